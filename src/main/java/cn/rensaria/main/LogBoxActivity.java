/*
 * Lets the signed-in user browse, write, send and delete their own log entries. onCreate loads the
 * rows for the current user's mobile from log.db into loglist, which backs a SimpleAdapter. The
 * new-log button opens a form dialog whose EditText fields are kept in instance fields. sendLog
 * reads the user's last position from pgps_user.db, builds a text command and broadcasts it with
 * the server IP and port to a send receiver. When a success broadcast arrives, the inner receiver
 * stores the form's text as a new row, reloads the list and closes the progress dialog that
 * sendLog opened.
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
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.rensaria.sql.LogOpenHelper;
import cn.rensaria.sql.SysLogOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LogBoxActivity extends Activity{
	Button log_back_btn;//返回按钮
	ImageButton log_new_btn;//编辑新日志按钮
	ListView listView;//日志列表
	/**
	 * Refreshes clear and refill this same list instance, then call notifyDataSetChanged, so the
	 * adapter built in onCreate keeps seeing the current rows.
	 */
	List<Map<String, Object>> loglist;//日志列表对象
	/**
	 * Both inputs are reassigned each time editMSGWindow inflates a form, and the success handlers
	 * read them later, so they always refer to the most recently opened form.
	 */
	EditText logTitleEditText;//日志标题输入框
	EditText logContentEditText;//日志详细内容输入框
	InputMethodManager mInputMethodManager;//输入管理
	SimpleAdapter adapter;//适配器
	/**
	 * Filled from the tapped row in showItemWindow; the delete action then uses it together with
	 * the user's mobile as the row key.
	 */
	String time;//选中日志的时间
	/**
	 * Created anew by each showProgressMsg call and dismissed by the success handlers, so a
	 * success broadcast must follow a showProgressMsg call.
	 */
	ProgressDialog proDialog;//进度对话框
	Button logSendBtn;//发送按钮
	LogBoxBroadcastReceiver logBoxBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logbox);//设置该窗口的布局文件
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//设置软键盘实时随显示隐藏
		
		log_back_btn=(Button)findViewById(R.id.log_back_btn);//获取类引用
		log_back_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				finish();//关闭窗口
			}
			
		});
		log_new_btn=(ImageButton)findViewById(R.id.log_new_btn);//获取类引用
		log_new_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				editMSGWindow();
			}
			
		});
		listView=(ListView)findViewById(R.id.logsListView);
		loglist = new ArrayList<Map<String,Object>>();//日志列表数据
		LogOpenHelper logOpenHelper = new LogOpenHelper(this, "log.db", 1);//日志表对象化
		// Only rows stored under the current user's mobile are loaded, and the helper is closed as
		// soon as the query returns.
		loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));//取出
		logOpenHelper.close();//关闭
		// Each row map's "title", "content" and "time" values are bound, in that order, to the
		// three text views of the list item layout.
		adapter = new SimpleAdapter(this,loglist,R.layout.logbox_list_item,new String[] {"title","content","time"},new int[] {R.id.logBoxTitle,R.id.logBoxContent,R.id.logBoxTime});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			//列表项点击处理程序
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				showItemWindow(arg0.getItemAtPosition(arg2));//显示删除窗口
			}
			
		});
		//注册广播接收者
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.rensaria.broadcast.LogBoxReceiver");
		logBoxBroadcastReceiver=new LogBoxBroadcastReceiver();
		// Registered with a permission, so only senders holding it can deliver the success
		// broadcast; it is unregistered in onDestroy.
		this.registerReceiver(logBoxBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);
	}
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	protected void onDestroy() {
		this.unregisterReceiver(logBoxBroadcastReceiver);//注销广播
		super.onDestroy();
	}
	
	private void sendLog(String title, String content){
		UserOpenHelper userOpenHelper = new UserOpenHelper(LogBoxActivity.this,
				"pgps_user.db", 1);// 用户表对象化
		List<Map<String, Object>> userlist = userOpenHelper
				.query(PgpsUserData.getInstance().userMobile);// 查询出当前用户的当前经纬度数据
		userOpenHelper.close();//关闭
		// If the user table has no row for this mobile, the method returns without any message or
		// dialog.
		if (userlist.size() > 0) {
			//发送大尺寸文本说明数据
			Map<String, Object> map = userlist.get(0);//获取当前用户
			// Without a stored position, only a toast is shown and no progress dialog is opened.
			if(map.get("userLng")!=null&&map.get("userLat")!=null){
				//进程显示
				showProgressMsg("正在发送日志中...");
				//获取经纬度数据并转为指定格式
				//经度
				Double lng = Double.parseDouble(map.get("userLng").toString());
				//纬度
				Double lat = Double.parseDouble(map.get("userLat").toString());
				//WGS GPS
				//纬度转为度分
				int wgslat = (int)((double)lat);
				// Converts the fractional degrees to minutes, for example lat 31.5 gives 31
				// degrees and 60*0.5 = 30.0 minutes, which substr formats so latStr becomes
				// "3130.0000".
				double wgslatm = 60*(lat-wgslat);
				String latStr = wgslat+substr(String.valueOf(wgslatm));
				//经度转为度分
				int wgslng = (int)((double)lng);
				double wgslngm = 60*(lng-wgslng);
				String lngStr = wgslng+substr(String.valueOf(wgslngm));
				//数据拼装 *EX号码BIGMSG时间扫描方式纬度N/S经度N/E速度方向时间标志信息标题内容#
				Date sent = new Date();
				// Fields are comma-separated and the command ends with '#'; both time stamps come
				// from the same Date, and title and content are trimmed, turned into bytes with
				// the platform default charset, then Base64-encoded.
				String cmd = "*EX,"+PgpsUserData.getInstance().userMobile + ",BIGMSG,"+new SimpleDateFormat("HHmmss").format(sent)+',' +"A"+',' + latStr+',' + "N"+',' +lngStr +',' + "E" +',' + "0.00"+',' +"000"+',' + new SimpleDateFormat("ddMMyy").format(sent)+',' + "FBFFFFFF"+',' + Base64.encode(title.trim().getBytes()) +',' + Base64.encode(content.trim().getBytes()) +'#';

				//使用广播接收者模式来实现数据的发送
				Intent intent= new Intent();
				intent.putExtra("cmd", cmd);
				intent.putExtra("ip", PgpsUserData.getInstance().userIP);
				intent.putExtra("port", PgpsUserData.getInstance().userPort);
				intent.setAction("cn.rensaria.broadcast.SendCmdReceiver");  
				// Limiting the broadcast to this app's package keeps the command and server
				// address from reaching other apps' receivers.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			else
				showMsg("发送失败,原因:可能未获取到当前位置.");
		}
	}
	
	private void logResult(){
		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(LogBoxActivity.this, "syslog.db", 1);
		List<Map<String, Object>> list = sysLogOpenHelper.query();
		sysLogOpenHelper.close();
		
		for(Map<String, Object> map : list){
			// Scans the stored system log for an entry containing the acknowledgement text; the
			// first match saves the log and the loop stops.
			if (map.get("logContent").toString().trim().indexOf("RECVED,BIGMSG#") > -1){
				showMsg("日志已发送.");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date();
				String time = formatter.format(curDate);// 当前时间
				LogOpenHelper logOpenHelper = new LogOpenHelper(LogBoxActivity.this, "log.db", 1);
				logOpenHelper.insert(time, logTitleEditText.getText().toString().trim(), logContentEditText.getText().toString().trim(), PgpsUserData.getInstance().userMobile);
				
				logTitleEditText.setText("");
				logContentEditText.setText("");
				loglist.clear();
				loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
				logOpenHelper.close();
				adapter.notifyDataSetChanged();//更新列表
				proDialog.dismiss();
				break;
			}
		}
	}
	
	private void showItemWindow(final Object obj){//删除列表项
		System.out.println(obj);
		// The clicked item is the row map supplied to the adapter, so its "time" entry identifies
		// the log to delete.
		time = ((Map) obj).get("time").toString();
		final CharSequence[] items = { "删除" };//下拉列表项目
		AlertDialog.Builder builder = new AlertDialog.Builder(LogBoxActivity.this);
		builder.setTitle("选择操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0://删除
					LogOpenHelper logOpenHelper = new LogOpenHelper(LogBoxActivity.this, "log.db", 1);
					// Deletes by time and mobile and then reloads from the database, so the list
					// shows what is actually stored.
					logOpenHelper.delete(time, PgpsUserData.getInstance().userMobile);
					loglist.clear();
					loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
					logOpenHelper.close();
					adapter.notifyDataSetChanged();//更新列表
					break;
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showProgressMsg(String msg) {
		proDialog = new ProgressDialog(LogBoxActivity.this);
		proDialog.setMessage(msg);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelable, so the user can close the spinner with back before any reply arrives.
		proDialog.setCancelable(true);
		proDialog.show();
	}
	
	private void showMsg(String msg){
		Toast toast = Toast.makeText(LogBoxActivity.this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void editMSGWindow() {//编辑日志
		LayoutInflater factory = LayoutInflater.from(LogBoxActivity.this); // 视图容器
		final View logbox_formView = factory.inflate(R.layout.logbox_form, null);
		logTitleEditText = (EditText) logbox_formView.findViewById(R.id.logTitleEditText);
		logContentEditText = (EditText) logbox_formView.findViewById(R.id.logContentEditText);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LogBoxActivity.this);   
        builder.setTitle("编辑新日志").setIcon(android.R.drawable.ic_dialog_info).setView(logbox_formView).setNegativeButton("取消", null);
        builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String title = logTitleEditText.getText().toString();
				String content = logContentEditText.getText().toString();
				// Only the title must be non-blank; an empty content is still sent.
				if(!title.trim().equals(""))
					sendLog(title, content);
				else{
					showMsg("日志标题不能为空.");
				}
			}
		});  
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	private String substr(String str){
		// 补足小数位,避免科学计数法
		str = new java.math.BigDecimal(str).setScale(6, java.math.RoundingMode.DOWN).toPlainString();
		if(str.length()>7){
			int index = str.indexOf(".");
			String before = str.substring(0,index);
			// Pads a single-digit minute value, for example "5.250000" becomes "05.2500".
			if(before.length()<2){
				before="0"+before;
			}
			// Keeps the dot and four decimals, so "30.000000" becomes "30.0000".
			String after = str.substring(index, index+5);
			str=before+after;
		}
		return str;
	}
	
	public class LogBoxBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			//日志发送成功的广播
			if(intent.getAction().equals("cn.rensaria.broadcast.LogBoxReceiver")){
				showMsg("日志已发送.");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date();
				String time = formatter.format(curDate);// 当前时间
				LogOpenHelper logOpenHelper = new LogOpenHelper(LogBoxActivity.this, "log.db", 1);
				// Saves whatever the form fields hold when the broadcast arrives, trimmed, stamped
				// with the current local time, then clears the fields so the next log starts
				// empty.
				logOpenHelper.insert(time, logTitleEditText.getText().toString().trim(), logContentEditText.getText().toString().trim(), PgpsUserData.getInstance().userMobile);
				
				logTitleEditText.setText("");
				logContentEditText.setText("");
				loglist.clear();
				loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
				logOpenHelper.close();
				adapter.notifyDataSetChanged();//更新列表
				proDialog.dismiss();
			}
			
		}
	
	}
}
