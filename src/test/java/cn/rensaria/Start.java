package cn.rensaria;

import android.content.Intent;

import cn.rensaria.main.GridMapActivity;
import cn.rensaria.main.MainActivity;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;

import org.junit.Test;

/**
 * The start (README): the server stand-in and MainActivity under the host, printing each screen
 * that opens. -Dmobile and -Dpwd type that account and log in.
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
		Host.waitFor(() -> Host.find(GridMapActivity.class) != null, 15000);
		Host.run(2000);
		GridMapActivity map = Host.find(GridMapActivity.class);
		if (map == null) {
			System.out.println("== login screen\n" + Host.describe(main.getWindow().getDecorView()));
			return;
		}
		System.out.println("== map markers");
		for (Marker m : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(cn.rensaria.main.R.id.map)).getMap().getMapScreenMarkers()) {
			System.out.println(m.getPosition() + " " + (m.getTitle() == null ? "" : m.getTitle()));
		}
	}
}
