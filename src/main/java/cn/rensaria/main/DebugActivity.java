/*
 * Lists the stored log rows on screen. onCreate opens the log database helper, copies every row
 * its query returns into a list of maps and closes the helper. A SimpleAdapter then binds each
 * map's "logContent" and "logTime" values to the two text views of one list item.
 */
package cn.rensaria.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.rensaria.sql.SysLogOpenHelper;

import java.util.ArrayList;
import java.util.Map;

public class DebugActivity extends Activity {

	ListView listView;
	SimpleAdapter adapter;

	ArrayList<Map<String, Object>> debuglist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debuglist);
		listView = (ListView) findViewById(R.id.debugViewList);
		debuglist = new ArrayList<Map<String, Object>>();
		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this,
				"syslog.db", 1);
		debuglist.addAll(sysLogOpenHelper.query());
		// The rows were already copied into debuglist, so the helper can be closed before the
		// adapter reads them.
		sysLogOpenHelper.close();

		adapter = new SimpleAdapter(this, debuglist, R.layout.debug_list_item,
				new String[] { "logContent", "logTime" }, new int[] {
						R.id.logContent, R.id.logTime });

		listView.setAdapter(adapter);

	}

}
