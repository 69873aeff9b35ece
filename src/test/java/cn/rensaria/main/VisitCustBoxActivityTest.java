/*
 * Tests customer visit tasks pushed by the server. pushVisit logs in, gives a fix, waits until two
 * customers are loaded, pushes visit 501 and waits until it is stored in visit_cust.db before
 * opening the list. The stored visit takes its customer's name and phone from the loaded customer
 * data. Recording the visit marks it done with a summary and the fix, and tapping it again shows
 * the phone with a call button.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.sql.VisitCustDBHelp;
import cn.rensaria.staticdata.PgpsUserData;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VisitCustBoxActivityTest extends AppTest {

	private static Map<String, Object> stored() {
		// Returns the first stored row of visit 501.
		return new VisitCustDBHelp(Host.app(), "visit_cust.db", 1).query("501").get(0);
	}

	private ListView pushVisit() throws Exception {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		// Waiting for both customer ids first lets the pushed visit find its customer's name and
		// phone.
		assertTrue(Host.waitFor(() -> PgpsUserData.getInstance().custIds.size() == 2, 5000));
		server.push("visit " + MOBILE + " 501 102 回访 了解需求 带上资料");
		assertTrue(Host.waitFor(() -> !new VisitCustDBHelp(Host.app(), "visit_cust.db", 1).query("501").isEmpty(), 8000));
		VisitCustBoxActivity box = Host.launch(VisitCustBoxActivity.class, new Intent(Host.app(), VisitCustBoxActivity.class));
		return (ListView) box.findViewById(R.id.visitListView);
	}

	private static void tap(ListView list) {
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	@Test
	public void pushedVisitIsStoredWithTheCustomersPhoneAndListed() throws Exception {
		ListView list = pushVisit();
		Map<String, Object> visit = stored();
		assertEquals("李四", visit.get("custname"));
		assertEquals("13933334444", visit.get("phone"));
		assertEquals("", visit.get("posinfo"));
		// The stored content is the second text of the push.
		assertEquals("了解需求", visit.get("content"));
		// A new visit is listed with its title, one more line, and the not-done state.
		assertTrue(Host.describe(list).matches("- 回访\n.+\n未完成\n"));
	}

	@Test
	public void recordingAVisitCompletesItWithSummaryAndPosition() throws Exception {
		ListView list = pushVisit();
		tap(list);
		Dialog form = ShadowDialog.getLatestDialog();
		// The customer spinner preselects the visit's customer, the second of the two.
		assertEquals(1, ((Spinner) form.findViewById(R.id.custspinner)).getSelectedItemPosition());
		// The position box holds the longitude, then the latitude, of the current fix.
		assertEquals("116.4074,39.9042", ((EditText) form.findViewById(R.id.eddwjd)).getText().toString());
		((EditText) form.findViewById(R.id.edbfzj)).setText("已签约");
		form.findViewById(R.id.bfjlbt).performClick();
		Map<String, Object> visit = stored();
		assertEquals("已完成", visit.get("iscomplete"));
		assertEquals("已签约", visit.get("remark"));
		assertEquals("116.4074", visit.get("userLng"));
		// The fix is stored as text, split into longitude and latitude.
		assertEquals("39.9042", visit.get("userLat"));
		assertEquals("13933334444", visit.get("phone"));
		assertTrue(Host.describe(list).endsWith("已完成\n"));
		tap(list);
		// Tapping the completed visit opens a dialog showing the phone; its call button starts an
		// activity with a tel: URI.
		TextView phone = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.khdh_text);
		assertEquals("13933334444", phone.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.bddh).performClick();
		assertEquals("tel:13933334444", org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity().getDataString());
	}
}
