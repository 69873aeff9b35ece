package cn.rensaria.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.rensaria.adapter.SettingAdapter;
import cn.rensaria.service.LocationService;
import cn.rensaria.service.RecvService;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 程序设置界面
 *
 */
public class SettingActivity extends Activity
{
	private Context context;
	ArrayList<Map<String, Object>> maplist;
	
	Button setCancelBtn, setSaveBtn;
	
	Boolean isBootUpload = true; // 开机启动标志
	
	SettingAdapter settingAdapter;
	SharedPreferences sharedPreferences;
	
	String mobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		// This preferences file is shared: StateActivity reads the recorded start and end locating
		// times from the same store.
		sharedPreferences = getSharedPreferences("PGPS_MAP_TYPE", Activity.MODE_PRIVATE);
		
		mobile = PgpsUserData.getInstance().userMobile;
		
		context = SettingActivity.this;
		
		Button set_back_btn = (Button)findViewById(R.id.set_back_btn);
		set_back_btn.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView setListView = (ListView) findViewById(R.id.setListView);
		
		// Keep the rows in this order. onItemClick picks its action by list position, and
		// showPicItemWindow rewrites the row at index 3.
		maplist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("setItemTitle", "开机定位");
		map.put("setItemContent", "开机后在后台启动定位,将位置数据传送至服务器.");
		// setItemCheck holds the current switch state. pmsPowerBoot decides whether a tap may
		// change it.
		map.put("setItemCheck", PgpsUserData.getInstance().powerBoot);
		map.put("pmsPowerBoot", PgpsUserData.getInstance().pmsPowerBoot);
		maplist.add(map);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("setItemTitle", "后台定位");
		map1.put("setItemContent", "退出程序后在后台继续定位,将位置数据传送至服务器.");
		map1.put("setItemCheck", PgpsUserData.getInstance().nohup);
		map1.put("pmsNohup", PgpsUserData.getInstance().pmsNohup);
		maplist.add(map1);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("setItemTitle", "状态");
		map2.put("setItemContent", "查看个人定位状态.");
		maplist.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("setItemTitle", "照片大小");
		map3.put("setItemContent", "上传照片的大小,分为缩略图和原图.");
		maplist.add(map3);
		
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("setItemTitle", "切换账号");
		map4.put("setItemContent", "用另一个账号重新登录.");
		maplist.add(map4);
		
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("setItemTitle", "GPS定位");
		map5.put("setItemContent", "是否开启GPS定位");
		map5.put("setItemCheck", PgpsUserData.getInstance().isgps);
		maplist.add(map5);
		
		settingAdapter = new SettingAdapter(this, maplist);
		setListView.setAdapter(settingAdapter);
		
		setListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingAdapter adapter = (SettingAdapter) parent.getAdapter();
				Map<String, Object> map = (Map<String, Object>) adapter.getItem(position);
				Boolean setItemCheck = false;
				// A new helper is opened on every tap and closed once the switch ends, whichever
				// branch ran.
				UserOpenHelper userOpenHelper = new UserOpenHelper(SettingActivity.this, "pgps_user.db", 1);
				
				switch (position) {
					case 0:
						// Without the pmsPowerBoot flag the tap changes nothing, and the row keeps
						// its shown state.
						if(PgpsUserData.getInstance().pmsPowerBoot){
							// The value goes round through toString so it parses whether the map
							// holds a Boolean or a String. The new state is the inverse of the old
							// one.
							setItemCheck = Boolean.parseBoolean(map.get("setItemCheck").toString());
							isBootUpload = setItemCheck == false ? true : false;
							// The toggled boot flag is written to the user database, the in-memory
							// user data and the row, so all three agree.
							userOpenHelper.update(mobile, isBootUpload);
							
							PgpsUserData.getInstance().powerBoot = isBootUpload;
							map.put("setItemCheck", isBootUpload);
						}
					break;
					case 1:
						if(PgpsUserData.getInstance().pmsNohup){
							setItemCheck = Boolean.parseBoolean(map.get("setItemCheck").toString());
							// The background locating flag is changed only in memory and in the
							// row. It is not written to the database here.
							PgpsUserData.getInstance().nohup = setItemCheck == false ? true : false;
							map.put("setItemCheck", PgpsUserData.getInstance().nohup);
						}
					break;
					case 2:
						Intent intent = new Intent(SettingActivity.this, StateActivity.class);
						startActivity(intent);
					break;
					case 3:
						showPicItemWindow();
					break;
					case 4:
						changeUser();
					break;
					case 5:
						// The row shows the new state, but the broadcast extra "boo" carries the
						// state from before the tap.
						setItemCheck = Boolean.parseBoolean(map.get("setItemCheck").toString());
						map.put("setItemCheck", setItemCheck == false ? true : false);
						Intent cmdIntent = new Intent();
						cmdIntent.putExtra("boo", setItemCheck);
						cmdIntent.setAction("cn.rensaria.broadcast.SendCmdReceiver");
						context.sendBroadcast(cmdIntent);	
					break;
					default:
					break;
				}
				userOpenHelper.close();
				// Redraws the list so the changed check state or content of the row appears.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void toggleGPS() {
		Intent gpsIntent = new Intent();
		gpsIntent.setClassName("com.android.settings","com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
		gpsIntent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	//turn on the GPS
	public void turnGPSOn(Context context){
	    Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
	    intent.putExtra("enabled", true);
	    context.sendBroadcast(intent);
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    if(!provider.contains("gps")){
	        final Intent poke = new Intent();
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        poke.setData(Uri.parse("3")); 
	        context.sendBroadcast(poke);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Asks for confirmation before switching account. Cancel only closes the dialog.
	 */
	public void changeUser(){
		new AlertDialog.Builder(this).setTitle("提示")
		.setMessage("确定切换账号吗?")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					
				// The result is set before finish() so the calling activity receives RESULT_OK.
				setResult(RESULT_OK);
				Intent i = new Intent();
				i.setClass(SettingActivity.this, LocationService.class);
				// Both background services are stopped before this screen closes, so neither keeps
				// running for the previous account.
				stopService(i);
				
				Intent r = new Intent();
				r.setClass(SettingActivity.this, RecvService.class);
				stopService(r);

				finish();
			}
		}).show();
	}
	
	private void showItemWindow() {
		final CharSequence[] items = {"GPS定位","基站定位"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("定位方式");
		builder.setSingleChoiceItems(items, sharedPreferences.getInt("map_type", 1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putInt("map_type", item);
				edit.commit();
				
				Map<String, Object> map = maplist.get(2);
				if(item == 0){
					map.put("setItemContent", "GPS定位");
				}else{
					map.put("setItemContent", "基站定位");
				}
				
				settingAdapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Photo-size chooser. Index 0 means thumbnail and 1 means original. When "pic_type" was never
	 * saved, original is preselected.
	 */
	private void showPicItemWindow() {
		final CharSequence[] items = {"缩略图","原图"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("照片大小");
		builder.setSingleChoiceItems(items, sharedPreferences.getInt("pic_type", 1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putInt("pic_type", item);
				// commit() writes synchronously, so the choice is stored before the dialog closes.
				edit.commit();
				
				// Row 3 is the photo-size row. Its description is replaced by the chosen label.
				Map<String, Object> map = maplist.get(3);
				if(item == 0){
					map.put("setItemContent", "缩略图");
				}else{
					map.put("setItemContent", "原图");
				}
				
				settingAdapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
