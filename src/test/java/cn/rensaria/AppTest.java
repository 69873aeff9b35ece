package cn.rensaria;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import cn.rensaria.main.FuncActivity;
import cn.rensaria.main.GridMapActivity;
import cn.rensaria.main.MainActivity;
import cn.rensaria.main.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pgps.PgpsServer;

/** Runs the app under the host against the PGPS server stand-in, in the users' locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public abstract class AppTest {
	public static final String PORT = "17000";
	public static final String MOBILE = "13800000001";
	public static final String PWD = "123456";
	protected static PgpsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PgpsServer(Integer.parseInt(PORT), "stubs/pgps/data.txt");
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpHost() {
		Host.setUp();
	}

	@After
	public void tearDownHost() {
		Host.tearDown();
	}

	/* the date field of a datagram the phone sends now */
	public static String today() {
		return new java.text.SimpleDateFormat("ddMMyy").format(new java.util.Date());
	}

	/* types the account on the login screen and presses 登录 */
	public static MainActivity typeLogin(MainActivity main, String mobile, String pwd) {
		((EditText) main.findViewById(R.id.ipEdt)).setText("127.0.0.1");
		((EditText) main.findViewById(R.id.portEdt)).setText(PORT);
		((EditText) main.findViewById(R.id.mobileEdt)).setText(mobile);
		((EditText) main.findViewById(R.id.pwdEdt)).setText(pwd);
		main.findViewById(R.id.LoginBtn).performClick();
		return main;
	}

	/* a login as the user makes it, through to the function grid and the map */
	public static FuncActivity login(String mobile, String pwd) {
		typeLogin(Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)), mobile, pwd);
		assertTrue("login", Host.waitFor(() -> Host.find(FuncActivity.class) != null && Host.find(GridMapActivity.class) != null, 15000));
		return Host.find(FuncActivity.class);
	}

	/* after the login the user goes back from the map to the function grid */
	public static FuncActivity loginToGrid(String mobile, String pwd) {
		FuncActivity func = login(mobile, pwd);
		Host.find(GridMapActivity.class).findViewById(R.id.gmap_back_btn).performClick();
		Host.step();
		return func;
	}
}
