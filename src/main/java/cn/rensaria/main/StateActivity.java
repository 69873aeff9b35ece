package cn.rensaria.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.rensaria.sql.SignOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定位状态界面
 *
 */
public class StateActivity extends Activity
{
	TextView stateLatTxt;
	TextView stateLngTxt;
	TextView stateSateCountTxt;
	TextView stateTimeTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state);
		
		ImageButton state_refresh_btn = (ImageButton)findViewById(R.id.state_refresh_btn);
		state_refresh_btn.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		
		Button state_back_btn = (Button)findViewById(R.id.state_back_btn);
		state_back_btn.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshData();
	}
	
	/**
	 * Looks up a place description for the given coordinates. The response is decoded as GBK, and
	 * line breaks are stripped before trimming.
	 */
	public String mobileInfo(String latStr, String lngStr){
		String url = "http://" + getSharedPreferences("PGPS_MAP_TYPE", Activity.MODE_PRIVATE).getString("lip", "203.0.113.10") + ":89/posinfo/MapInfo?" + 
			"lng=" + lngStr + 
			"&lat=" + latStr + 
			"&svrid=-1&vhcid=-1";
		
		// 根据经纬度查询位置信息
		String result = HttpUtil.getHttpGet(url, "GBK").replaceAll("\r", "").replaceAll("\n", "").trim();
				
		// Whichever branch runs, the same result is stored against the current user's mobile
		// number.
		UserOpenHelper userOpenHelper = new UserOpenHelper(StateActivity.this, "pgps_user.db", 1);
		try {
			if(PgpsUserData.getInstance().provider != null && PgpsUserData.getInstance().provider != ""){
				userOpenHelper.update(PgpsUserData.getInstance().userMobile, result, "");
			}else{
				userOpenHelper.update(PgpsUserData.getInstance().userMobile, result, "");
			}
		} catch (Exception e) {
			userOpenHelper.update(PgpsUserData.getInstance().userMobile, result, "");
		}
		userOpenHelper.close();
		
		return result;
	}
	
	/**
	 * Rebuilds the whole status list from the database and preferences. It runs on creation and on
	 * every tap of the refresh button.
	 */
	private void refreshData()
	{
		UserOpenHelper userOpenHelper = new UserOpenHelper(StateActivity.this, "pgps_user.db", 1);
		List<Map<String, Object>> userlist = userOpenHelper.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();
		
		// These defaults are shown when the user has no stored row or no coordinates yet.
		String sateCount = "0", gpsTime = "未定位", userLng = "0.0", userLat = "0.0", posinfo = "未定位";
		if(userlist.size() > 0){
			// Only the first row returned for this mobile number is shown.
			Map<String, Object> mapObj = userlist.get(0);
			// The other fields are copied only when both coordinates are present. Otherwise all
			// five keep their defaults.
			if(mapObj.get("userLng") != null && mapObj.get("userLat") != null){
				sateCount = mapObj.get("sateCount").toString();
				gpsTime = mapObj.get("gpsTime").toString();
				userLng = mapObj.get("userLng").toString();
				userLat = mapObj.get("userLat").toString();
				posinfo = mobileInfo(userLat, userLng);
			}
		}
		
		ListView stateListView = (ListView) findViewById(R.id.stateListView);
		ArrayList<Map<String, Object>> maplist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "卫星颗数");
		map.put("time", sateCount);
		maplist.add(map);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("title", "定位时间");
		map1.put("time", gpsTime);
		maplist.add(map1);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("title", "经度");
		map2.put("time", userLng);
		maplist.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("title", "纬度");
		map3.put("time", userLat);
		maplist.add(map3);
		
		//===Start 记录位置用户在线时间====================
		SharedPreferences sharedPreferences = getSharedPreferences("PGPS_MAP_TYPE", Activity.MODE_PRIVATE);
		// An empty string is shown when no start or end time has been recorded.
		String PositInTime = sharedPreferences.getString("PositInTime", "");
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("title", "起始定位时间");
		map4.put("time", PositInTime);
		maplist.add(map4);
		
		String PositOutTime = sharedPreferences.getString("PositOutTime", "");
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("title", "结束定位时间");
		map5.put("time", PositOutTime);
		maplist.add(map5);
		//===End 记录位置用户在线时间====================
		
		//===Start 记录用户签到时间===================
		String signInTime = "未签到", signOutTime = "未签退";
		// Sign records are keyed by the local calendar day as eight digits. Times signed on an
		// earlier day are not shown after midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(new Date());
		SignOpenHelper signOpenHelper = new SignOpenHelper(StateActivity.this, "sign.db", 1);
		List<Map<String, Object>> signlist = signOpenHelper.query(PgpsUserData.getInstance().userMobile, date);
		signOpenHelper.close();
		if(signlist.size() > 0){
			Map<String, Object> signMap = signlist.get(0);
			if(signMap.get("signInTime") != null){
				signInTime = signMap.get("signInTime").toString();
			}
			if(signMap.get("signOutTime") != null){
				signOutTime = signMap.get("signOutTime").toString();
			}
		}
		
		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("title", "签到时间");
		map6.put("time", signInTime);
		maplist.add(map6);
		
		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("title", "签退时间");
		map7.put("time", signOutTime);
		maplist.add(map7);
		//===End 记录用户签到时间===================
		
		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("title", "当前位置");
		map8.put("time", posinfo);
		maplist.add(map8);
		
		// Every row keeps its value under "time", including the counts, coordinates and place
		// text, because the adapter binds only "title" and "time".
		SimpleAdapter adapter = new SimpleAdapter(StateActivity.this, maplist, R.layout.state_list_item, 
			new String[]{"title", "time"}, new int[]{R.id.stateContent, R.id.stateTime});
		stateListView.setAdapter(adapter);
	}
}
