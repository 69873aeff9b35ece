/*
 * Shows the user's message box from msg.db and lets the user send a new message to the server. A
 * new text goes out as an *EX MSG command broadcast to SendCmdReceiver. When a SendMSGReceiver
 * broadcast comes back, the receiver stores the text as a sent row, clears the editor and closes
 * the progress spinner. Any broadcast on either registered action reloads the list, so incoming
 * messages written elsewhere appear at once. msgEditText and proDialog are fields because the
 * receiver reads them after the dialog that set them has closed.
 */
package cn.rensaria.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.rensaria.service.LocationService;
import cn.rensaria.sql.MsgOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MSGBoxActivity extends Activity {
	ListView listView;//短信列表
	List<Map<String, Object>> msglist;//短信列表对象
	EditText msgEditText;//短信输入框
	SimpleAdapter adapter;
	ProgressDialog proDialog;
	MSGBoxBroadcastReceiver msgBoxBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox);

		((Button) findViewById(R.id.msg_back_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		((ImageButton) findViewById(R.id.msg_new_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				editMSGWindow();
			}
		});
		listView = (ListView) findViewById(R.id.msgsListView);
		msglist = new ArrayList<Map<String, Object>>();
		// The adapter is bound to msglist itself, so refreshList refills that same list in place
		// and then notifies.
		adapter = new SimpleAdapter(this, msglist, R.layout.msgbox_list_item, new String[] { "img", "content", "time" }, new int[] { R.id.msg_img,
				R.id.msg_title, R.id.msg_time });
		listView.setAdapter(adapter);
		refreshList();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.rensaria.broadcast.MSGReceiver");
		intentFilter.addAction("cn.rensaria.broadcast.SendMSGReceiver");
		msgBoxBroadcastReceiver = new MSGBoxBroadcastReceiver();
		// Only senders holding PgpsUserData.BROADCAST_PERMISSION reach this receiver; it stays
		// registered until onDestroy unregisters it.
		registerReceiver(msgBoxBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);
	}

	protected void onDestroy() {
		unregisterReceiver(msgBoxBroadcastReceiver);
		super.onDestroy();
	}

	/* 收到的短信与发出的短信, 新的在前 */
	private void refreshList() {
		MsgOpenHelper msgOpenHelper = new MsgOpenHelper(this, "msg.db", 1);
		// Cleared and refilled rather than replaced, since the adapter keeps a reference to this
		// exact list.
		msglist.clear();
		msglist.addAll(msgOpenHelper.query(PgpsUserData.getInstance().userMobile));
		msgOpenHelper.close();
		for (Map<String, Object> map : msglist) {
			// type comes back from MsgOpenHelper as an Integer, so equals(1) matches received
			// rows; every other type, such as 0 for sent, gets the reply icon.
			map.put("img", map.get("type").equals(1) ? R.drawable.messagebox : R.drawable.social_reply);
		}
		adapter.notifyDataSetChanged();
	}

	private void sendMsg(String content) {
		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		List<Map<String, Object>> userlist = userOpenHelper.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();
		// The message carries the last stored fix, so nothing is sent unless a user row exists
		// with both coordinates.
		if (userlist.size() > 0 && userlist.get(0).get("userLng") != null && userlist.get(0).get("userLat") != null) {
			showProgressMsg("正在发送短信中...");
			Map<String, Object> map = userlist.get(0);
			String latStr = LocationService.degreeMinute(Double.parseDouble(map.get("userLat").toString()));
			String lngStr = LocationService.degreeMinute(Double.parseDouble(map.get("userLng").toString()));
			Date sent = new Date();
			// Fields in order: mobile, MSG, send time as HHmmss (e.g. 140509), A, latitude and
			// longitude in degree-minute form, the fixed fields 0.00 and 000, send date as ddMMyy,
			// a status word, then the trimmed text Base64-encoded from its default-charset bytes,
			// closed by '#'.
			String cmd = "*EX," + PgpsUserData.getInstance().userMobile + ",MSG," + new SimpleDateFormat("HHmmss").format(sent) + ",A," + latStr + ",N," + lngStr + ",E,0.00,000," + new SimpleDateFormat("ddMMyy").format(sent) + ",FBFFFFFF,"
					+ Base64.encode(content.trim().getBytes()) + '#';
			Intent intent = new Intent();
			intent.putExtra("cmd", cmd);
			intent.putExtra("ip", PgpsUserData.getInstance().userIP);
			intent.putExtra("port", PgpsUserData.getInstance().userPort);
			intent.setAction("cn.rensaria.broadcast.SendCmdReceiver");
			// setPackage limits delivery to receivers inside this app's package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else {
			showMsg("发送失败,原因:可能未获取到当前位置.");
		}
	}

	public void showProgressMsg(String msg) {
		proDialog = new ProgressDialog(this);
		proDialog.setMessage(msg);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setCancelable(true);
		proDialog.show();
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void editMSGWindow() {//编辑短信
		View msgbox_formView = LayoutInflater.from(this).inflate(R.layout.msgbox_form, null);
		// Stored in a field so the receiver can read the sent text and clear it after
		// confirmation; while it is still null, a confirmation is ignored.
		msgEditText = (EditText) msgbox_formView.findViewById(R.id.msgEditText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("编辑新短信").setIcon(android.R.drawable.ic_dialog_info).setView(msgbox_formView).setNegativeButton("取消", null);
		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String content = msgEditText.getText().toString();
				// Blank or whitespace-only input is rejected before any command is built.
				if (!content.trim().equals(""))
					sendMsg(content);
				else
					showMsg("短信内容不能为空.");
			}
		});
		builder.create().show();
	}

	public class MSGBoxBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only for a send confirmation after the editor has been opened at least once;
			// the stored text is whatever the editor holds at that moment.
			if (intent.getAction().equals("cn.rensaria.broadcast.SendMSGReceiver") && msgEditText != null) {
				//短信发送成功
				showMsg("短信已发送.");
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxActivity.this, "msg.db", 1);
				// Saved with state "0", type 0 (sent) and the user's own mobile as both sender and
				// owner.
				msgOpenHelper.insert(time, "0", PgpsUserData.getInstance().userMobile, msgEditText.getText().toString().trim(), 0,
						PgpsUserData.getInstance().userMobile);
				msgOpenHelper.close();
				msgEditText.setText("");
				proDialog.dismiss();
			}
			refreshList();
		}
	}
}
