/*
 * Map helpers: checkReady toasts the map_not_ready string and returns false for a null map, and
 * convertToLatLonPoint copies a LatLng into the search library's LatLonPoint.
 */
package cn.rensaria.util;

import android.content.Context;

import cn.rensaria.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.search.core.LatLonPoint;

public class AMapUtil {

	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			ToastUtil.show(context, context.getString(R.string.map_not_ready));
			return false;
		}
		return true;
	}

	public static LatLonPoint convertToLatLonPoint(LatLng latlng) {
		return new LatLonPoint(latlng.latitude, latlng.longitude);
	}
}
