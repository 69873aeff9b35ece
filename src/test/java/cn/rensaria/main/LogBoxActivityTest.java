/*
 * Tests the log screen. Writing a log sends a BIGMSG datagram to the server, lists the log, and
 * lets it be deleted; a blank title is refused and nothing is sent. open logs in, gives a GPS fix
 * so the datagram carries a position, and launches the screen directly.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LogBoxActivityTest extends AppTest {

	private LogBoxActivity open() {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		return Host.launch(LogBoxActivity.class, new Intent(Host.app(), LogBoxActivity.class));
	}

	private static void write(LogBoxActivity box, String title, String content) {
		// write fills the form from the latest AlertDialog, so the form must be the dialog this
		// click just opened.
		box.findViewById(R.id.log_new_btn).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.logTitleEditText)).setText(title);
		((EditText) form.findViewById(R.id.logContentEditText)).setText(content);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	@Test
	public void logIsSentAcknowledgedListedAndDeleted() {
		LogBoxActivity box = open();
		ListView list = (ListView) box.findViewById(R.id.logsListView);
		write(box, "巡店", "三家门店");
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 8000));
		assertEquals("日志已发送.", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.describe(list).startsWith("- 巡店\n三家门店\n"));
		// The datagram carries the device, a six-digit time, the fix in degrees and minutes,
		// today's date and fixed fields, and ends with the encoded title and content. For example,
		// 39.9042 becomes 3954.2520, since 0.9042 × 60 = 54.252 minutes.
		assertTrue(server.received.stream().anyMatch(s -> s.matches("\\*EX," + MOBILE + ",BIGMSG,\\d{6},A,3954.2520,N,11624.4439,E,0.00,000," + today() + ",FBFFFFFF,.*") && s.endsWith(",5beh5bqX,5LiJ5a626Zeo5bqX#")));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Tapping the row opens a chooser whose item 0 deletes the log, which empties the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void emptyTitleIsRefused() {
		LogBoxActivity box = open();
		int sent = server.received.size();
		// A title of one space counts as empty, so the title is trimmed before the check.
		write(box, " ", "内容");
		assertEquals("日志标题不能为空.", ShadowToast.getTextOfLatestToast());
		// Waits 300 ms so that any late send would show up in the received count.
		Host.run(300);
		assertEquals(sent, server.received.size());
	}
}
