/*
 * Drives the function grid shown after login. Each test clicks a grid cell by its position, works
 * the dialog that cell opens through the latest-dialog shadows, and checks the toast text, the
 * cell label or what the test server recorded. The click and label helpers read the grid through
 * the func field, so they only work after open or loginToGrid has set it. The dialog helpers
 * always act on the most recently shown AlertDialog, so each must be called right after the step
 * that showed it.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.staticdata.PgpsUserData;

import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FuncActivityTest extends AppTest {

	private FuncActivity func;

	/**
	 * Logs in to the grid, then feeds a GPS fix so that photo upload and sign-in find a position.
	 * The last argument comes back as the satellite count on the state screen.
	 */
	private void open(String mobile, String pwd) {
		func = loginToGrid(mobile, pwd);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
	}

	private void click(int position) {
		GridView grid = (GridView) func.findViewById(R.id.funcGrid);
		// The view passed to performItemClick is built fresh by the adapter, and the position also
		// serves as the item id. Host.step() follows the click so the next assertion sees its
		// results.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Host.step();
	}

	private String label(int position) {
		// Each grid item is a map whose funcName entry is the cell's text; the sign-in test
		// watches this text change as the server answers.
		return ((Map<?, ?>) ((GridView) func.findViewById(R.id.funcGrid)).getAdapter().getItem(position)).get("funcName").toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	private static boolean toast(String text) {
		// Waits up to 8000 ms because upload results arrive later. The latest toast must equal the
		// text exactly.
		return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000);
	}

	@Test
	public void menuOpensEachScreen() {
		open(MOBILE, PWD);
		// Pairs of grid position and the activity class expected at that position. Positions 3, 4,
		// 6, 7 and 9 open dialogs instead, and other tests cover them.
		Object[][] screens = { { 0, GridMapActivity.class }, { 1, MSGBoxActivity.class }, { 2, LogBoxActivity.class }, { 5, SettingActivity.class },
				{ 8, VisitCustBoxActivity.class } };
		for (Object[] s : screens) {
			click((Integer) s[0]);
			// The newest tracked activity must be an instance of the expected class; the class
			// name is the failure message.
			assertTrue(s[1].toString(), ((Class<?>) s[1]).isInstance(Host.activities.get(Host.activities.size() - 1).get()));
		}
	}

	private File uploadCameraPhoto() {
		// Counting photos first lets the helper find the new upload by index, even after an
		// earlier upload in the same test.
		int before = server.photos.size();
		click(3);
		// Item 0 of the source chooser takes the camera path; the gallery test uses item 1.
		shadowOf(dialog()).clickOnItem(0);
		Host.step();
		type(R.id.remarkEditText, "韩记门店");
		// Clearing toasts first stops an earlier, identical success toast from satisfying the
		// wait.
		ShadowToast.reset();
		confirm();
		assertTrue(toast("上传照片成功."));
		assertEquals(before + 1, server.photos.size());
		assertEquals("韩记门店", server.photoRemarks.get(before));
		return server.photos.get(before);
	}

	@Test
	public void cameraPhotoIsUploadedWholeOrAsTheThumbnailChosenInSettings() throws Exception {
		open(MOBILE, PWD);
		File whole = uploadCameraPhoto();
		// With the default setting the whole image is sent, 800 pixels wide and in JPEG format.
		assertEquals(800, ImageIO.read(whole).getWidth());
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(whole)).next().getFormatName());
		click(5);
		SettingActivity setting = Host.find(SettingActivity.class);
		ListView rows = (ListView) setting.findViewById(R.id.setListView);
		// Settings row 3 picks the upload size. Choosing item 0 turns the row's content to the
		// thumbnail label.
		rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("缩略图", ((Map<?, ?>) rows.getAdapter().getItem(3)).get("setItemContent"));
		// The back button returns to the grid so the next click(3) reaches it again.
		setting.findViewById(R.id.set_back_btn).performClick();
		Host.step();
		// After the switch the upload is half width: 400 against 800.
		assertEquals(400, ImageIO.read(uploadCameraPhoto()).getWidth());
	}

	@Test
	public void galleryPhotoIsUploadedAndNoFixOrCardRefuses() throws Exception {
		// Logs in without a fix, so the first gallery attempt ends in the no-position toast.
		func = loginToGrid(MOBILE, PWD);
		click(3);
		shadowOf(dialog()).clickOnItem(1);
		Host.step();
		assertEquals("没有获取到位置", ShadowToast.getTextOfLatestToast());
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		click(3);
		shadowOf(dialog()).clickOnItem(1);
		Host.step();
		confirm();
		assertTrue(toast("上传照片成功."));
		assertEquals(800, ImageIO.read(server.photos.get(server.photos.size() - 1)).getWidth());
		// With external storage marked removed, the photo cell answers with the no-SD-card toast.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		click(3);
		assertEquals("手机未插入SD卡.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInThenSignOut() {
		open(MOBILE, PWD);
		assertEquals("签到", label(4));
		click(4);
		assertEquals("是否签到?", shadowOf(dialog()).getMessage().toString());
		confirm();
		// The label changes to signed in / not signed out once the server answers. The toast then
		// gives lateness or earliness as optional hours plus minutes, for example 迟到1时5分钟.
		assertTrue(Host.waitFor(() -> label(4).equals("已签到/未签退"), 8000));
		assertTrue(ShadowToast.getTextOfLatestToast().matches("(迟到|早到)(\\d+时)?\\d+分钟\\."));
		click(4);
		confirm();
		assertTrue(Host.waitFor(() -> label(4).equals("已签到/已签退"), 8000));
		assertTrue(ShadowToast.getTextOfLatestToast().matches("(加班|早退)(\\d+时)?\\d+分钟\\."));
	}

	@Test
	public void signingOnANonWorkdayIsRefused() {
		// For this second account, sign-in is refused with the non-workday toast straight from the
		// click.
		open("13800000002", "654321");
		click(4);
		assertEquals("非工作日不能考勤!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCustomerJoinsTheListAndNeedsAName() {
		open(MOBILE, PWD);
		click(6);
		confirm();
		assertEquals("提示:客户名称不能为空!", ShadowToast.getTextOfLatestToast());
		click(6);
		type(R.id.funcCusNameEditText, "韩六");
		type(R.id.funcCustPhoneEditText, "13977778888");
		confirm();
		assertEquals("提示:添加客户成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(PgpsUserData.getInstance().custNames.contains("韩六"));
		assertTrue(PgpsUserData.getInstance().Phones.contains("13977778888"));
		// The new customer is also stored on the server under user id 7, with its name in column
		// 1.
		assertTrue(server.custs.get("7").stream().anyMatch(c -> c[1].equals("韩六")));
	}

	@Test
	public void addMark() {
		open(MOBILE, PWD);
		click(7);
		type(R.id.funcMarkNameEditText, "仓库");
		confirm();
		assertEquals("提示:添加标注成功!", ShadowToast.getTextOfLatestToast());
		// Marks are kept under the same user id, with the mark name in column 2.
		assertTrue(server.marks.get("7").stream().anyMatch(m -> m[2].equals("仓库")));
	}

	@Test
	public void feedbackIsPostedAndNeedsBothFields() {
		open(MOBILE, PWD);
		click(9);
		type(R.id.funcyijiantitleEditText, "定位 建议");
		confirm();
		assertEquals("提示:意见内容不能为空!", ShadowToast.getTextOfLatestToast());
		click(9);
		type(R.id.funcyijiantitleEditText, "定位 建议");
		type(R.id.funcyijianEditText, "希望+更快");
		confirm();
		assertEquals("提示:添加意见成功,谢谢您的宝贵意见,我们会尽快处理...", ShadowToast.getTextOfLatestToast());
		// The server keeps feedback as title and content joined by a colon. The space and plus
		// sign check that both reach it unchanged.
		assertTrue(server.feedback.contains("定位 建议:希望+更快"));
	}
}
