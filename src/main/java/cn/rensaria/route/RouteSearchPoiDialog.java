/*
 * Shows a list of POI search results in a dialog and reports the tapped one through an optional
 * callback before closing itself.
 */
package cn.rensaria.route;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.rensaria.main.R;

import com.amap.api.search.poisearch.PoiItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 起点/终点选择: lists the found POIs; a tap hands the chosen one on and closes the list.
 */
public class RouteSearchPoiDialog extends Dialog {

	public interface OnListItemClick {
		void onListItemClick(RouteSearchPoiDialog dialog, PoiItem item);
	}

	private OnListItemClick mOnClickListener;

	public RouteSearchPoiDialog(Context context, final List<PoiItem> poiItems) {
		super(context);
		setContentView(R.layout.navsearch_list_poi);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Rows are built in the same order as poiItems, so a list position maps straight back to
		// its PoiItem.
		for (PoiItem item : poiItems) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("poiName", item.getTitle());
			map.put("poiAddress", item.getSnippet());
			rows.add(map);
		}
		ListView listView = (ListView) findViewById(R.id.ListView_nav_search_list_poi);
		listView.setAdapter(new SimpleAdapter(context, rows, R.layout.poi_result_list, new String[] { "poiName", "poiAddress" }, new int[] { R.id.poiName,
				R.id.poiAddress }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener field is read at tap time, so it may be set after construction;
				// without one, a tap just closes the dialog.
				if (mOnClickListener != null) {
					mOnClickListener.onListItemClick(RouteSearchPoiDialog.this, poiItems.get(position));
				}
				// Dismissed after the callback runs, so the callback still receives an open
				// dialog.
				dismiss();
			}
		});
	}

	public void setOnListClickListener(OnListItemClick l) {
		// Replaces any earlier listener; passing null turns reporting off.
		mOnClickListener = l;
	}
}
