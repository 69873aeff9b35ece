/*
 * Holds app-wide state in one shared object: the current map marker, user and terminal
 * identifiers, the latest position time, address and provider, customer lists and pending intents.
 * Other classes read and write its public fields directly after calling getInstance, so a value
 * set in one place is seen everywhere else in the same process.
 */
package cn.rensaria.staticdata;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.SimpleAdapter;

import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储app的静态数据
 */
public class PgpsUserData {
	// Held by this app alone (signature): its receivers take broadcasts from the app itself only.
	public static final String BROADCAST_PERMISSION = "cn.rensaria.main.permission.BROADCAST";
	/**
	 * Created on the first getInstance call; because the field is public, code can also replace it
	 * directly.
	 */
	public static PgpsUserData pgpsUserData = null;
	public  Marker marker; //标记点
	public  Boolean nohup;
	public  Boolean powerBoot;
	public  Boolean pmsNohup;
	public  Boolean pmsPowerBoot;
	public  String gpstime;
	public  String userIP;
	public  String userId;
	public  String userPort;
	public  String userMobile;
	public  String tmnNum;
	public  String PositOutTime;
	public  String PositInTime;
	public  String reIntval;
	public  String provider;
	public  String address;
	public  SimpleAdapter adapter;
	public  Intent recvIntent;
	public  boolean week;
	public  List<Integer> custIds = new ArrayList<Integer>();
	public  List<String> custNames=new ArrayList<String>();
	public  List<String> Phones=new ArrayList<String>();
	public  String cityCode;
	public  PendingIntent pendingIntent;
	public  PendingIntent pendingcheckNetIntent;
	/**
	 * isgps starts as true, while the other Boolean fields start as null, so unboxing one of them
	 * before it is set throws.
	 */
	public  Boolean isgps=true;
	public  String getCityCode() {
		return cityCode;
	}
	public  void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public PgpsUserData(){
	}
	public static PgpsUserData getInstance(){
		if(pgpsUserData==null) pgpsUserData = new PgpsUserData();
		return pgpsUserData;
	}
	
}
