/*
 * Tests the message screen against the test server. A pushed message is listed, acknowledged and
 * stored in msg.db; a typed message is refused without a position and listed only after the server
 * answers. open logs in and launches the screen without a fix, which the second test relies on.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.sql.MsgOpenHelper;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MSGBoxActivityTest extends AppTest {

	private MSGBoxActivity box;
	private ListView list;

	private void open() {
		login(MOBILE, PWD);
		box = Host.launch(MSGBoxActivity.class, new Intent(Host.app(), MSGBoxActivity.class));
		list = (ListView) box.findViewById(R.id.msgsListView);
	}

	private Map<?, ?> row(int i) {
		// Each list row is a map with content, sender and img entries.
		return (Map<?, ?>) list.getAdapter().getItem(i);
	}

	private void send(String text) {
		box.findViewById(R.id.msg_new_btn).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.msgEditText)).setText(text);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	@Test
	public void pushedMessageIsAcknowledgedStoredAndListed() throws Exception {
		open();
		// The push names the target device, the sender and the text; the comma stays inside the
		// text.
		server.push("msg " + MOBILE + " 调度 今天,下午开会");
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 8000));
		assertEquals("今天,下午开会", row(0).get("content"));
		assertEquals("调度", row(0).get("sender"));
		assertEquals(R.drawable.messagebox, row(0).get("img"));
		// The server counts message 1 as delivered once the app acknowledges it.
		assertTrue(Host.waitFor(() -> server.delivered.contains(1), 5000));
		// Exactly one message is stored in msg.db under the login mobile.
		assertEquals(1, new MsgOpenHelper(Host.app(), "msg.db", 1).query(MOBILE).size());
	}

	@Test
	public void sentMessageIsListedAfterTheServerAnswersAndNeedsAPosition() {
		open();
		send("收到");
		// Without a fix the send is refused with a toast, and nothing is listed.
		assertEquals("发送失败,原因:可能未获取到当前位置.", ShadowToast.getTextOfLatestToast());
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		send("收到");
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 8000));
		assertEquals("收到", row(0).get("content"));
		// Sent messages carry the reply icon, while pushed ones carry the message box icon.
		assertEquals(R.drawable.social_reply, row(0).get("img"));
		// Same layout as the log datagram but of type MSG, ending with the encoded text.
		assertTrue(server.received.stream().anyMatch(s -> s.matches("\\*EX," + MOBILE + ",MSG,\\d{6},A,3954.2520,N,11624.4439,E,0.00,000," + today() + ",FBFFFFFF,5pS25Yiw#")));
	}
}
