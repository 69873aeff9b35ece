/*
 * Lists the current user's visit tasks from visit_cust.db and opens a record form for an
 * unfinished one or a read-only detail view for any other. The form fills in customer, coordinates
 * and text fields, and can launch the camera so that the photo's path lands in the form. On save
 * it updates the task row to 已完成 and reloads the list. The camera round-trip goes through
 * startActivityForResult, so the photo path and the form's path field are kept in fields
 * (photoPath, edzpdz) that onActivityResult reads later.
 */
package cn.rensaria.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.sql.VisitCustDBHelp;
import cn.rensaria.staticdata.PgpsUserData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 客户拜访: the visit tasks that the server pushed; an open one is recorded, a done one shown.
 */
public class VisitCustBoxActivity extends Activity {
	/**
	 * Request code that onActivityResult checks to tell the camera result apart from any other.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	ListView listView;
	List<Map<String, Object>> visitlist;
	SimpleAdapter adapter;
	EditText edzpdz;//照片地址
	/**
	 * Path the camera was asked to write to; set by camera() before launching and read back in
	 * onActivityResult.
	 */
	String photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitbox);
		listView = (ListView) findViewById(R.id.visitListView);
		visitlist = new ArrayList<Map<String, Object>>();
		adapter = new SimpleAdapter(this, visitlist, R.layout.visitcust_list_item, new String[] { "title", "userTime", "iscomplete" }, new int[] {
				R.id.visit_title, R.id.visit_time, R.id.visit_complate });
		listView.setAdapter(adapter);
		refreshList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
				// Only the exact text 未完成 opens the editable form; any other value, including a
				// missing one, shows the details.
				if ("未完成".equals(map.get("iscomplete"))) {
					showVisitForm(map);
				} else {
					showVisitInfo(map);
				}
			}
		});
	}

	private void refreshList() {
		VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(this, "visit_cust.db", 1);
		visitlist.clear();
		// Refilled in place because the adapter holds this list instance.
		visitlist.addAll(visitOpenHelper.queryByuserMobile(PgpsUserData.getInstance().userMobile));
		visitOpenHelper.close();
		adapter.notifyDataSetChanged();
	}

	/* 拜访详情 */
	private void showVisitInfo(Map<String, Object> map) {
		View v = getLayoutInflater().inflate(R.layout.visitcustinfo, null);
		// String.valueOf turns a missing key into the text "null", which is then shown and used as
		// the number to dial.
		final String phone = String.valueOf(map.get("phone"));
		((TextView) v.findViewById(R.id.khmc_text)).setText(String.valueOf(map.get("custname")));
		((TextView) v.findViewById(R.id.khdh_text)).setText(phone);
		((TextView) v.findViewById(R.id.bfzt_text)).setText(String.valueOf(map.get("title")));
		((TextView) v.findViewById(R.id.bfnr_text)).setText(String.valueOf(map.get("content")));
		((TextView) v.findViewById(R.id.zpdz_text)).setText(String.valueOf(map.get("path")));
		((TextView) v.findViewById(R.id.bfzj_text)).setText(String.valueOf(map.get("remark")));
		((TextView) v.findViewById(R.id.bfdz_text)).setText(String.valueOf(map.get("posinfo")));
		((TextView) v.findViewById(R.id.sfwc_text)).setText(String.valueOf(map.get("iscomplete")));
		((Button) v.findViewById(R.id.bddh)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// ACTION_DIAL only fills in the dialer; the user still has to place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
		});
		new AlertDialog.Builder(this).setTitle("拜访详情").setView(v).setNegativeButton("关闭", null).show();
	}

	/* 拜访记录 */
	private void showVisitForm(final Map<String, Object> map) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.visitcust);
		dialog.setTitle("拜访记录");
		((TextView) dialog.findViewById(R.id.add_vcust_title)).setText(String.valueOf(map.get("title")));
		final List<String> custNames = PgpsUserData.getInstance().custNames;
		final Spinner custspinner = (Spinner) dialog.findViewById(R.id.custspinner);
		ArrayAdapter<String> custAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, custNames);
		custspinner.setAdapter(custAdapter);
		// indexOf returns -1 when the task's customer is not in the list, leaving the spinner on
		// its default entry.
		int index = custNames.indexOf(map.get("custname"));
		if (index > -1) {
			custspinner.setSelection(index);
		}
		final EditText edbfzt = (EditText) dialog.findViewById(R.id.edbfzt);
		final EditText edbfnr = (EditText) dialog.findViewById(R.id.edbfnr);
		final EditText edbfzj = (EditText) dialog.findViewById(R.id.edbfzj);
		final EditText eddwjd = (EditText) dialog.findViewById(R.id.eddwjd);
		// Kept in a field so a photo taken from this form can write its path here; opening another
		// form repoints it.
		edzpdz = (EditText) dialog.findViewById(R.id.edzpdz);
		edbfzt.setText(String.valueOf(map.get("title")));
		edbfnr.setText(String.valueOf(map.get("content")));

		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		List<Map<String, Object>> userlist = userOpenHelper.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();
		// Only the first row is used; with no row, coordinates and posinfo are saved as null.
		final Map<String, Object> user = userlist.size() > 0 ? userlist.get(0) : null;
		if (user != null && user.get("userLat") != null && user.get("userLng") != null) {
			// Shown as longitude then latitude, e.g. 116.3,39.9.
			eddwjd.setText(user.get("userLng") + "," + user.get("userLat"));
		}

		((Button) dialog.findViewById(R.id.pzbt)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				camera();
			}
		});
		((Button) dialog.findViewById(R.id.bfcanel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.bfjlbt)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int pos = custspinner.getSelectedItemPosition();
				// The spinner position indexes custIds, custNames and Phones together, so these
				// three lists must stay aligned; a position of -1 (nothing selected, as with an
				// empty list) falls back to the task's own values.
				String custId = pos > -1 ? String.valueOf(PgpsUserData.getInstance().custIds.get(pos)) : String.valueOf(map.get("custId"));
				String custname = pos > -1 ? custNames.get(pos) : String.valueOf(map.get("custname"));
				String phone = pos > -1 ? PgpsUserData.getInstance().Phones.get(pos) : String.valueOf(map.get("phone"));
				String lat = user == null ? null : (String) user.get("userLat");
				String lng = user == null ? null : (String) user.get("userLng");
				String posinfo = user == null ? null : (String) user.get("posinfo");
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(VisitCustBoxActivity.this, "visit_cust.db", 1);
				// Rewrites the task row named by vid with the form contents and marks it 已完成, so
				// the next tap on it shows the details.
				visitOpenHelper.update(time, String.valueOf(map.get("vid")), custId, String.valueOf(map.get("userId")), lat, lng, edbfzt.getText().toString(),
						edbfnr.getText().toString(), posinfo, phone, edzpdz.getText().toString(), edbfzj.getText().toString(), "已完成", custname,
						PgpsUserData.getInstance().userMobile);
				visitOpenHelper.close();
				dialog.dismiss();
				// Reloaded after closing so the row's status column shows the change.
				refreshList();
			}
		});
		dialog.show();
	}

	private void camera() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/pgps");
		if (!dir.exists()) {
			// mkdir creates only the last directory level.
			dir.mkdir();
		}
		// Named by the current time to the second, so two photos taken within the same second get
		// the same name.
		photoPath = new File(dir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png").getPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the image to this file, so the result Intent's
		// data is not needed.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, or a result arriving before any form has been opened, leaves the
		// path field unchanged.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && edzpdz != null) {
			edzpdz.setText(photoPath);
		}
	}
}
