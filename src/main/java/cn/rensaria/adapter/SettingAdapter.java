/*
 * Feeds a ListView of settings rows from a list of maps: each row shows the map's setItemTitle and
 * setItemContent text, and either a check box or a selection arrow depending on whether the map
 * holds a setItemCheck key.
 */
package cn.rensaria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rensaria.main.R;

import java.util.List;
import java.util.Map;

/**
 * 设置列表: a switch row shows its check box, any other row its arrow.
 */
public class SettingAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public SettingAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the backing list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_item, null);
		}
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.setItemTitle)).setText(String.valueOf(map.get("setItemTitle")));
		((TextView) convertView.findViewById(R.id.setItemContent)).setText(String.valueOf(map.get("setItemContent")));
		CheckBox check = (CheckBox) convertView.findViewById(R.id.setItemCheck);
		ImageView select = (ImageView) convertView.findViewById(R.id.setItemSelect);
		// A row counts as a switch whenever the key is present, even with a null value; both
		// visibilities are set on every call because recycled views keep the previous row's state.
		boolean isSwitch = map.containsKey("setItemCheck");
		check.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
		select.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
		// Only a Boolean TRUE checks the box; null, a missing key or any other object leaves it
		// unchecked.
		check.setChecked(Boolean.TRUE.equals(map.get("setItemCheck")));
		return convertView;
	}
}
