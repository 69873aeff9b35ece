/*
 * Tests the login screen. A good login saves the account, starts the location service, finishes
 * the login screen and reports to the server. Bad input, a wrong password and a host name are each
 * handled. A saved account logs in by itself unless the screen is opened for a user change, and a
 * newer server version is offered before login. Tests that raise server.version set it back to 1
 * in finally, so later tests see no update.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.service.LocationService;
import cn.rensaria.sql.UserOpenHelper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void loginSavesAccountStartsServicesAndOpensGridAndMap() {
		login(MOBILE, PWD);
		// The saved account row holds the mobile and the port that was used.
		List<Map<String, Object>> users = new UserOpenHelper(Host.app(), "pgps_user.db", 1).query();
		assertEquals(MOBILE, users.get(0).get("userMobile"));
		assertEquals(PORT, users.get(0).get("userPort"));
		assertNotNull(Host.service(LocationService.class));
		assertTrue(Host.find(MainActivity.class).isFinishing());
		assertTrue(Host.waitFor(() -> server.collected.size() > 0, 5000));
		// The first collected report carries the user id 7 returned by the server.
		assertTrue(server.collected.get(0).contains("\"uid\":7"));
	}

	/**
	 * Reads the message of the latest AlertDialog. It is used for validation errors and for the
	 * update offer.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wrongPasswordIsRefused() {
		typeLogin(Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)), MOBILE, "bad");
		// Waits up to 10 s for the refusal dialog, and no grid screen may appear.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().contains("用户名或密码错误"), 10000));
		assertNull(Host.find(FuncActivity.class));
	}

	@Test
	public void emptyFieldAndBadAddressAreRefused() {
		MainActivity main = typeLogin(Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)), "", PWD);
		// An empty device number is refused at once by a dialog.
		assertEquals("设备编号不能为空.", dialogMessage());
		typeLogin(main, MOBILE, PWD);
		((android.widget.EditText) main.findViewById(R.id.ipEdt)).setText("not an address");
		main.findViewById(R.id.LoginBtn).performClick();
		assertEquals("请输入正确的IP地址?", dialogMessage());
	}

	@Test
	public void hostNameIsLookedUpAsTyped() {
		MainActivity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
		// The password is left empty here, then the host and password fields are set by hand, so
		// the address box holds a name.
		typeLogin(main, MOBILE, "");
		((android.widget.EditText) main.findViewById(R.id.ipEdt)).setText("localhost");
		((android.widget.EditText) main.findViewById(R.id.pwdEdt)).setText(PWD);
		main.findViewById(R.id.LoginBtn).performClick();
		assertTrue(Host.waitFor(() -> Host.find(FuncActivity.class) != null, 15000));
		// The resolved address, not the typed name, is kept in the user data.
		assertEquals("127.0.0.1", cn.rensaria.staticdata.PgpsUserData.getInstance().userIP);
	}

	@Test
	public void savedAccountLogsInByItselfButNotOnChangeUser() {
		new UserOpenHelper(Host.app(), "pgps_user.db", 1).insert("2026-01-01 08:00:00", "127.0.0.1", PORT, "13800000002", "654321", null, null, 300, false, null, null, "0", "8", "06:30", "23:30", "");
		new UserOpenHelper(Host.app(), "pgps_user.db", 1).insert("2026-01-02 08:00:00", "127.0.0.1", PORT, MOBILE, PWD, null, null, 60, false, null, null, "0", "7", "00:00", "23:59", "");
		// With changeUser set, the saved account with mobile MOBILE fills the fields, but no login
		// happens within 1.5 s.
		MainActivity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class).putExtra("changeUser", true));
		assertEquals(MOBILE, ((android.widget.EditText) main.findViewById(R.id.mobileEdt)).getText().toString());
		Host.run(1500);
		assertNull(Host.find(FuncActivity.class));
		// Opened again without the extra, the screen logs in with that saved account, as the LOGIN
		// datagram shows.
		Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
		assertTrue(Host.waitFor(() -> Host.find(FuncActivity.class) != null, 15000));
		assertTrue(server.received.toString().contains("LOGIN," + MOBILE + "," + PWD));
	}

	@Test
	public void newerVersionIsOfferedAndLaterGoesOnWithLogin() {
		new UserOpenHelper(Host.app(), "pgps_user.db", 1).insert("2026-01-02 08:00:00", "127.0.0.1", PORT, MOBILE, PWD, null, null, 60, false, null, null, "0", "7", "00:00", "23:59", "");
		server.version = 2;
		try {
			Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
			// The update offer holds back login: after 1 s there is still no grid screen.
			assertEquals("检测到新版本,立即更新吗?", dialogMessage());
			Host.run(1000);
			assertNull(Host.find(FuncActivity.class));
			// The negative button declines the update, and login goes on.
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue(Host.waitFor(() -> Host.find(FuncActivity.class) != null, 15000));
		} finally {
			server.version = 1;
		}
	}

	@Test
	public void updateDownloadsTheFileAndAsksAndroidToInstallIt() {
		new UserOpenHelper(Host.app(), "pgps_user.db", 1).insert("2026-01-02 08:00:00", "127.0.0.1", PORT, MOBILE, PWD, null, null, 60, false, null, null, "0", "7", "00:00", "23:59", "");
		server.version = 2;
		try {
			Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// The first intent in Host.outside must be a view request typed as an APK, for a
			// downloaded file 8192 bytes long.
			assertTrue(Host.waitFor(() -> !Host.outside.isEmpty(), 8000));
			Intent install = Host.outside.get(0);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(8192, new java.io.File(install.getData().getPath()).length());
		} finally {
			server.version = 1;
		}
	}

	@Test
	public void debugScreenListsReceivedDatagrams() {
		login(MOBILE, PWD);
		DebugActivity debug = Host.launch(DebugActivity.class, new Intent(Host.app(), DebugActivity.class));
		String shown = Host.describe(debug.findViewById(R.id.debugViewList));
		// The list shows the LOGIN,TRUE# answer received during login; the shown text is the
		// failure message.
		assertTrue(shown, shown.contains("LOGIN,TRUE#"));
		assertFalse(((ListView) debug.findViewById(R.id.debugViewList)).getAdapter().isEmpty());
	}
}
