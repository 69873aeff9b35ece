/*
 * Drives one manual session inside a test method: with printing on, each screen that Host.launch
 * opens is dumped as text, and system properties decide how far the session goes. Without a mobile
 * property it ends at the login screen; a failed login prints that screen's text again rather than
 * failing.
 */
package cn.rensaria;

import android.content.Intent;
import android.location.LocationManager;

import cn.rensaria.main.GridMapActivity;
import cn.rensaria.main.MainActivity;
import cn.rensaria.main.StateActivity;
import cn.rensaria.staticdata.PgpsUserData;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;

import org.junit.Test;

/**
 * The start (README): the server stand-in and MainActivity under the host, printing each screen
 * that opens. -Dmobile and -Dpwd type that account and log in; -Dfix=lat,lng then gives a GPS fix.
 */
public class Start extends AppTest {

	@Test
	public void start() {
		Host.print(true);
		MainActivity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
		String mobile = System.getProperty("mobile");
		if (mobile == null) {
			return;
		}
		System.out.println(">> typing " + mobile + " and pressing 登录");
		typeLogin(main, mobile, System.getProperty("pwd", ""));
		// waitFor gives up after 15 s; run then keeps the app going 2 s more, so markers added
		// after the map opens are in the list below.
		Host.waitFor(() -> Host.find(GridMapActivity.class) != null, 15000);
		Host.run(2000);
		GridMapActivity map = Host.find(GridMapActivity.class);
		if (map == null) {
			System.out.println("== login screen\n" + Host.describe(main.getWindow().getDecorView()));
			return;
		}
		AMap aMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(cn.rensaria.main.R.id.map)).getMap();
		System.out.println("== map markers");
		for (Marker m : aMap.getMapScreenMarkers()) {
			System.out.println(m.getPosition() + " " + (m.getTitle() == null ? "" : m.getTitle()));
		}
		String fix = System.getProperty("fix");
		if (fix != null) {
			// For example, -Dfix=31.2,121.5 gives latitude 31.2 and longitude 121.5; both fixes
			// report 7 satellites.
			String[] latLng = fix.split(",");
			System.out.println(">> a GPS fix at " + fix + ", then the status screen, the same fix again and a tap on the worker's marker");
			Host.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 7);
			Host.launch(StateActivity.class, new Intent(Host.app(), StateActivity.class));
			Host.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 7);
			// The tap goes to the marker held in PgpsUserData, and the text printed is that
			// marker's info window view.
			aMap.clickMarker(PgpsUserData.getInstance().marker);
			System.out.println("== map popup\n" + Host.describe(PgpsUserData.getInstance().marker.getInfoWindow()));
		}
	}
}
