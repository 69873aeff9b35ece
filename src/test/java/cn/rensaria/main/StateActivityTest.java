/*
 * Tests the state screen, which shows label and value rows rendered as text by Host.describe. The
 * rows show defaults when there is no fix or sign-in. After a fix they show the position, today's
 * sign-in time, the time window and a place name, and a refresh after a new fix updates them. The
 * last test checks that the map popup's position line shows the same place text as the state
 * screen.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.staticdata.PgpsUserData;

import com.amap.api.maps.SupportMapFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StateActivityTest extends AppTest {

	private static String rows(StateActivity state) {
		return Host.describe(state.findViewById(R.id.stateListView));
	}

	private static void click(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Host.step();
	}

	@Test
	public void defaultsWithoutAFixOrSignIn() {
		// Only the mobile is set and no login runs, so every value row shows its default.
		PgpsUserData.getInstance().userMobile = MOBILE;
		String shown = rows(Host.launch(StateActivity.class, new Intent(Host.app(), StateActivity.class)));
		assertTrue(shown, shown.startsWith("- 卫星颗数\n0\n- 定位时间\n未定位\n- 经度\n0.0\n- 纬度\n0.0\n"));
		assertTrue(shown, shown.endsWith("- 签到时间\n未签到\n- 签退时间\n未签退\n- 当前位置\n未定位\n"));
	}

	@Test
	public void showsTheFixAndTodaysSignInAndRefreshes() {
		GridView grid = (GridView) loginToGrid(MOBILE, PWD).findViewById(R.id.funcGrid);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		click(grid, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> ((Map<?, ?>) grid.getAdapter().getItem(4)).get("funcName").equals("已签到/未签退"), 8000));
		click(grid, 5);
		ListView settings = (ListView) Host.find(SettingActivity.class).findViewById(R.id.setListView);
		// Settings row 2 opens the state screen.
		settings.performItemClick(settings.getAdapter().getView(2, null, settings), 2, 2);
		Host.step();
		StateActivity state = Host.find(StateActivity.class);
		String shown = rows(state);
		assertTrue(shown, shown.startsWith("- 卫星颗数\n7\n"));
		assertTrue(shown, shown.contains("- 经度\n116.4074\n- 纬度\n39.9042\n- 起始定位时间\n00:00\n- 结束定位时间\n23:59\n"));
		// The sign-in time is a full date and time, and the place is a name followed by a distance
		// in meters.
		assertTrue(shown, shown.matches("(?s).*- 签到时间\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n- 签退时间\n未签退\n- 当前位置\n北京市东城区天安门广场附近\\d+米\n"));
		Host.fix(LocationManager.GPS_PROVIDER, 39.9100, 116.4100, 9);
		state.findViewById(R.id.state_refresh_btn).performClick();
		shown = rows(state);
		assertTrue(shown, shown.startsWith("- 卫星颗数\n9\n"));
		// The fix at 39.9100 prints as 39.91, without trailing zeros.
		assertTrue(shown, shown.contains("- 纬度\n39.91\n"));
		assertTrue(shown, shown.matches("(?s).*- 当前位置\n北京市东城区王府井大街附近\\d+米\n"));
		// Takes the last value row, the place text, by searching back for the newline before the
		// final one.
		String place = shown.substring(shown.lastIndexOf("\n", shown.length() - 2) + 1).trim();
		state.finish();
		click(grid, 0);
		// The fix moves slightly after the map opens, yet the popup must show the place read from
		// the state screen.
		Host.fix(LocationManager.GPS_PROVIDER, 39.9110, 116.4110, 9);
		GridMapActivity map = Host.find(GridMapActivity.class);
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().clickMarker(PgpsUserData.getInstance().marker);
		assertEquals("位置:" + place, ((TextView) PgpsUserData.getInstance().marker.getInfoWindow().findViewById(R.id.popinfo)).getText().toString());
	}
}
