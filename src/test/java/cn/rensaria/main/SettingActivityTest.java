/*
 * Tests the settings list opened from grid cell 5. Row 0 toggles start on boot and saves it in
 * pgps_user.db, row 1 toggles background running only for the account allowed to, and row 4
 * switches account. open keeps the list in rows. checked asserts that the row's checkbox is
 * visible and agrees with the row's setItemCheck entry, then returns that entry.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.service.LocationService;
import cn.rensaria.service.RecvService;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends AppTest {

	private ListView rows;

	private void open(String mobile, String pwd) {
		FuncActivity func = loginToGrid(mobile, pwd);
		GridView grid = (GridView) func.findViewById(R.id.funcGrid);
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		Host.step();
		// rows is the settings screen's list found after the click; tap and checked depend on it.
		rows = (ListView) Host.find(SettingActivity.class).findViewById(R.id.setListView);
	}

	private void tap(int row) {
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		Host.step();
	}

	private Object checked(int row) {
		View view = rows.getAdapter().getView(row, null, rows);
		assertEquals(View.VISIBLE, view.findViewById(R.id.setItemCheck).getVisibility());
		assertEquals(((Map<?, ?>) rows.getAdapter().getItem(row)).get("setItemCheck"), ((android.widget.CheckBox) view.findViewById(R.id.setItemCheck)).isChecked());
		return ((Map<?, ?>) rows.getAdapter().getItem(row)).get("setItemCheck");
	}

	private static String savedPowerBoot(String mobile) {
		// Reads powerBoot from the account's first saved row in pgps_user.db, where it is kept as
		// text.
		return (String) new UserOpenHelper(Host.app(), "pgps_user.db", 1).query(mobile).get(0).get("powerBoot");
	}

	@Test
	public void bootAndBackgroundTogglesWithPermission() {
		open(MOBILE, PWD);
		tap(0);
		assertEquals(true, checked(0));
		assertEquals("true", savedPowerBoot(MOBILE));
		tap(1);
		assertEquals(true, checked(1));
		// Turning on background running also sets nohup in the shared user data.
		assertEquals(true, PgpsUserData.getInstance().nohup);
	}

	@Test
	public void bootAndBackgroundStayWithoutPermission() {
		open("13800000002", "654321");
		tap(0);
		assertEquals(true, checked(0));
		assertEquals("true", savedPowerBoot("13800000002"));
		tap(1);
		// For the second account the background row stays unchecked and nohup stays false, while
		// the boot row still toggles.
		assertEquals(false, checked(1));
		assertEquals(false, PgpsUserData.getInstance().nohup);
	}

	@Test
	public void changeAccountReopensTheLoginWithoutLoggingIn() {
		open(MOBILE, PWD);
		// Background running is turned on first; then row 4 asks for the account change, and the
		// positive button confirms it.
		tap(1);
		tap(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Takes the received count after confirming. It must be unchanged after 1 s, so the
		// reopened login screen does not log in by itself.
		int logins = server.received.size();
		assertTrue(Host.waitFor(() -> Host.find(MainActivity.class) != null && !Host.find(MainActivity.class).isFinishing(), 5000));
		MainActivity main = Host.find(MainActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("changeUser", false));
		assertEquals(MOBILE, ((EditText) main.findViewById(R.id.mobileEdt)).getText().toString());
		// Both services are stopped, and the grid screen is destroyed.
		assertNull(Host.service(LocationService.class));
		assertNull(Host.service(RecvService.class));
		assertTrue(Host.find(FuncActivity.class).isDestroyed());
		Host.run(1000);
		assertEquals(logins, server.received.size());
	}
}
