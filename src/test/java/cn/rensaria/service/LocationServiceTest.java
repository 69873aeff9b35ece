package cn.rensaria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.main.R;
import cn.rensaria.main.SettingActivity;
import cn.rensaria.sql.LocOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pgps.PgpsServer;

public class LocationServiceTest extends AppTest {

	private static Map<String, Object> user() {
		return new UserOpenHelper(Host.app(), "pgps_user.db", 1).query(MOBILE).get(0);
	}

	private static long moves() {
		return server.received.stream().filter(s -> s.contains(",MOVE,")).count();
	}

	private static List<Intent> listen(String action) {
		List<Intent> got = new ArrayList<>();
		Host.app().registerReceiver(new android.content.BroadcastReceiver() {
			public void onReceive(android.content.Context c, Intent i) {
				got.add(i);
			}
		}, new IntentFilter(action));
		return got;
	}

	@Test
	public void fixIsSavedAndAnnounced() {
		login(MOBILE, PWD);
		List<Intent> announced = listen("cn.rensaria.broadcast.UpdateLocReceiver");
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		Map<String, Object> user = user();
		assertEquals("39.9042", user.get("userLat"));
		assertEquals("116.4074", user.get("userLng"));
		assertEquals("gps", user.get("provider"));
		assertEquals("7", user.get("sateCount"));
		assertEquals("gps", announced.get(0).getStringExtra("provider"));
	}

	@Test
	public void alarmInsideTheWindowUploadsTheFix() {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		long before = moves();
		Host.fireAlarm();
		assertTrue(Host.waitFor(() -> moves() == before + 1, 5000));
		assertTrue(server.received.get(server.received.size() - 1).matches("\\*EX," + MOBILE + ",MOVE,\\d{6},A,3954.2520,N,11624.4439,E,0.00,000," + today() + ",FBFFFFFF#"));
	}

	@Test
	public void alarmOutsideTheWindowUploadsNothing() {
		PgpsUserData.getInstance().userMobile = MOBILE;
		new UserOpenHelper(Host.app(), "pgps_user.db", 1).insert("2026-01-02 08:00:00", "127.0.0.1", PORT, MOBILE, PWD, "39.9", "116.4", 60, false, null, null, "0", "7", "23:59", "00:00", "");
		Host.app().startService(new Intent(Host.app(), LocationService.class).putExtra("uip", "127.0.0.1").putExtra("uport", PORT).putExtra("umobile", MOBILE)
				.putExtra("ureIntval", "60").putExtra("uPositInTime", "23:59").putExtra("uPositOutTime", "00:00"));
		Host.step();
		List<Intent> outside = listen("cn.rensaria.broadcast.PostionTimeReceiver");
		Host.app().sendBroadcast(new Intent("android.alarm.pgps.action"));
		Host.step();
		assertEquals(1, outside.size());
		assertTrue(new LocOpenHelper(Host.app(), "loc.db", 1).query(MOBILE).isEmpty());
	}

	@Test
	public void uploadsMissedWhileOfflineGoUpWithTheNextAcknowledgedOne() throws Exception {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		server.stop();
		Host.fireAlarm();
		Host.fix(LocationManager.GPS_PROVIDER, 39.9100, 116.4100, 7);
		Host.fireAlarm();
		Host.run(300);
		assertEquals(2, new LocOpenHelper(Host.app(), "loc.db", 1).query(MOBILE).size());
		server = new PgpsServer(Integer.parseInt(PORT), "stubs/pgps/data.txt");
		server.start();
		Host.fireAlarm();
		assertTrue(Host.waitFor(() -> moves() == 3, 8000));
		Host.run(500);
		assertEquals(3, moves());
		assertTrue(new LocOpenHelper(Host.app(), "loc.db", 1).query(MOBILE).isEmpty());
	}

	@Test
	public void serverAskingForThePositionMakesAnUpload() throws Exception {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		long before = moves();
		server.push("uploc " + MOBILE);
		assertTrue(Host.waitFor(() -> moves() == before + 1, 5000));
	}

	@Test
	public void gpsRowSwitchesToTheNetworkProvider() {
		login(MOBILE, PWD);
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent(Host.app(), SettingActivity.class));
		ListView list = (ListView) setting.findViewById(R.id.setListView);
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Host.step();
		assertFalse(PgpsUserData.getInstance().isgps);
		assertEquals(Boolean.FALSE, ((Map<?, ?>) list.getAdapter().getItem(5)).get("setItemCheck"));
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		assertNull(user().get("userLat"));
		Host.fix(LocationManager.NETWORK_PROVIDER, 39.9042, 116.4074, 0);
		assertEquals("network", user().get("provider"));
	}
}
