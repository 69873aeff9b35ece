/*
 * Runs in the background, writing each location fix to the user row in pgps_user.db. On every
 * android.alarm.pgps.action broadcast it sends the stored fix to the server as an *EX MOVE
 * command. Connection details and the locating window arrive as extras on start. The location
 * manager doubles as the flag that the listener and both receivers are set up, so repeated starts
 * register them once. Sent commands are also logged in loc.db, and a SendCmdReceiver broadcast
 * carrying boo switches between the GPS and network providers.
 */
package cn.rensaria.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import cn.rensaria.sql.LocOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 位置服务: keeps the user's last fix in pgps_user.db and uploads it as MOVE on each alarm inside
 * the locating window (PositInTime - PositOutTime).
 */
public class LocationService extends Service {

	private String ip;
	private String port;
	private String mobile;
	private String positInTime;
	private String positOutTime;
	private LocationManager locationManager;
	private UploadBroadcastReceiver uploadBroadcastReceiver;
	private GpsBroadcastReceiver gpsBroadcastReceiver;

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			saveLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Extras are taken only when umobile is present, so a start without them keeps the values
		// from an earlier start.
		if (intent != null && intent.getStringExtra("umobile") != null) {
			ip = intent.getStringExtra("uip");
			port = intent.getStringExtra("uport");
			mobile = intent.getStringExtra("umobile");
			positInTime = intent.getStringExtra("uPositInTime");
			positOutTime = intent.getStringExtra("uPositOutTime");
		}
		// Done once per service instance; onDestroy undoes the same three registrations under the
		// same check.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			requestUpdates();
			uploadBroadcastReceiver = new UploadBroadcastReceiver();
			registerReceiver(uploadBroadcastReceiver, new IntentFilter("android.alarm.pgps.action"), PgpsUserData.BROADCAST_PERMISSION, null);
			gpsBroadcastReceiver = new GpsBroadcastReceiver();
			registerReceiver(gpsBroadcastReceiver, new IntentFilter("cn.rensaria.broadcast.SendCmdReceiver"), PgpsUserData.BROADCAST_PERMISSION, null);
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			unregisterReceiver(uploadBroadcastReceiver);
			unregisterReceiver(gpsBroadcastReceiver);
		}
		super.onDestroy();
	}

	private void requestUpdates() {
		String provider = PgpsUserData.getInstance().isgps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			// Zero time and zero distance ask for every fix the provider delivers; if the request
			// throws, the error is printed and the service runs without updates.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveLocation(Location location) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The satellite count comes from the fix's extras, and is 0 when they or the key are
		// absent.
		int sateCount = location.getExtras() == null ? 0 : location.getExtras().getInt("satellites", 0);
		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		userOpenHelper.updateLocation(mobile, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), sdf.format(new Date()),
				location.getProvider(), String.valueOf(sateCount));
		userOpenHelper.close();
		Intent intent = new Intent("cn.rensaria.broadcast.UpdateLocReceiver");
		intent.putExtra("provider", location.getProvider());
		// Tells listeners that a fix was stored, naming the provider that produced it.
		sendBroadcast(intent);
	}

	/* 上传当前位置 */
	private void upload() {
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		// This is a plain string comparison of HH:mm, so the window times must be zero-padded the
		// same way. With 08:00-18:00, both 07:59 and 18:01 fall outside and are skipped with a
		// PostionTimeReceiver broadcast.
		if (now.compareTo(positInTime) < 0 || now.compareTo(positOutTime) > 0) {
			sendBroadcast(new Intent("cn.rensaria.broadcast.PostionTimeReceiver"));
			return;
		}
		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		List<Map<String, Object>> list = userOpenHelper.query(mobile);
		userOpenHelper.close();
		// Nothing is sent until a fix with both coordinates has been stored.
		if (list.size() == 0 || list.get(0).get("userLat") == null || list.get(0).get("userLng") == null) {
			return;
		}
		double lat = Double.parseDouble(list.get(0).get("userLat").toString());
		double lng = Double.parseDouble(list.get(0).get("userLng").toString());
		Date sent = new Date();
		// Same layout as the MSG command in MSGBoxActivity, but with MOVE and no text, ending at
		// the status word and '#'.
		String cmd = "*EX," + mobile + ",MOVE," + new SimpleDateFormat("HHmmss").format(sent) + ",A," + degreeMinute(lat) + ",N," + degreeMinute(lng) + ",E,0.00,000," + new SimpleDateFormat("ddMMyy").format(sent) + ",FBFFFFFF#";
		LocOpenHelper locOpenHelper = new LocOpenHelper(this, "loc.db", 1);
		// Logged in loc.db before it is broadcast for sending.
		locOpenHelper.insert(cmd, mobile);
		locOpenHelper.close();
		Intent cmdIntent = new Intent("cn.rensaria.broadcast.SendCmdReceiver");
		cmdIntent.putExtra("cmd", cmd);
		cmdIntent.putExtra("ip", ip);
		cmdIntent.putExtra("port", port);
		sendBroadcast(cmdIntent);
	}

	/* 度分格式, as FuncActivity signs in */
	public static String degreeMinute(double value) {
		// Degrees are the truncated integer part, unpadded; the fraction becomes minutes, cut (not
		// rounded) to six places.
		int d = (int) value;
		String str = new java.math.BigDecimal((value - d) * 60).setScale(6, java.math.RoundingMode.DOWN).toPlainString();
		if (str.length() > 7) {
			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if (i.length() < 2) {
				i = "0" + i;
			}
			// Keeps two-digit minutes with four decimals. 30.5 gives 30 and 30.000000, hence
			// 3030.0000; 30.1 gives minutes 6.000000, padded to 06.0000, hence 3006.0000.
			str = i + str.substring(dex, dex + 5);
		}
		return d + str;
	}

	public class UploadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			upload();
		}
	}

	/* GPS定位开关: boo is the state before the tap */
	public class GpsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("boo")) {
				// The new mode is the opposite of boo, so boo=true switches to the network
				// provider. The listener is removed and re-requested so the new provider takes
				// effect; broadcasts on this action without boo, such as command sends, are
				// ignored here.
				PgpsUserData.getInstance().isgps = !intent.getBooleanExtra("boo", true);
				locationManager.removeUpdates(locationListener);
				requestUpdates();
			}
		}
	}
}
