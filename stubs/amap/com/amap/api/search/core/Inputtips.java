/* Stand-in for the AMap search SDK: input tips are the names in the POI table that hold the typed text. */
package com.amap.api.search.core;

import android.content.Context;

import com.amap.api.search.poisearch.PoiItem;
import com.amap.api.search.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
	public interface InputtipsListener {
		void onGetInputtips(List<String> tipList);
	}

	private final Context context;
	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void requestInputtips(String keyword, String city) throws AMapException {
		List<String> tips = new ArrayList<String>();
		for (PoiItem item : new PoiSearch(context, new PoiSearch.Query(keyword, "", city)).searchPOI().getPage(1)) {
			tips.add(item.getTitle());
		}
		listener.onGetInputtips(tips);
	}
}
