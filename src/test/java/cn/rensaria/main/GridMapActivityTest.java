/*
 * Checks the map screen opened by login. It covers the user's own marker and the camera following
 * fixes, marks and customers loaded from the server, the map type buttons, the marker popup,
 * keyword search, and a route between two points with step navigation. open logs in, gives a GPS
 * fix, then waits until two mark icons and two customer icons are drawn, so each test starts with
 * the server data on the map. The helpers read the map's screen markers, so their counts include
 * every marker shown at that moment.
 */
package cn.rensaria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.rensaria.AppTest;
import cn.rensaria.Host;
import cn.rensaria.staticdata.PgpsUserData;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GridMapActivityTest extends AppTest {

	private GridMapActivity map;
	/**
	 * The map of the map fragment, taken in open. All marker, polyline and camera checks read it.
	 */
	private AMap aMap;

	private void open() {
		login(MOBILE, PWD);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 7);
		map = Host.find(GridMapActivity.class);
		aMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The wait's result is not asserted here; marksAndCustomersComeFromTheServer asserts the
		// two counts itself.
		Host.waitFor(() -> icons(R.drawable.mark) == 2 && icons(R.drawable.custmark) == 2, 5000);
	}

	private long icons(int drawable) {
		// Markers are told apart by the drawable resource of their icon.
		return aMap.getMapScreenMarkers().stream().filter(m -> m.getIcon().getResourceId() == drawable).count();
	}

	private List<String> titles() {
		return aMap.getMapScreenMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
	}

	private int background(int id) {
		// Returns the drawable resource the view's background was created from. This is how the
		// enabled and disabled step buttons are told apart.
		return shadowOf(map.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void ownMarkerFollowsTheFixWithItsProviderIcon() {
		open();
		Marker own = PgpsUserData.getInstance().marker;
		assertEquals(39.9042, own.getPosition().latitude, 1e-9);
		// The own marker's icon follows the provider of the latest fix: marker_gps for GPS here,
		// and marker_jizhan after the network fix below.
		assertEquals(R.drawable.marker_gps, own.getIcon().getResourceId());
		assertEquals(39.9042, aMap.getCameraTarget().latitude, 1e-9);
		Host.fix(LocationManager.GPS_PROVIDER, 39.9100, 116.4100, 5);
		assertEquals(39.9100, own.getPosition().latitude, 1e-9);
		// The broadcast with boo set to true is sent and stepped before the network fix, so the
		// icon check sees the state that follows it.
		Host.app().sendBroadcast(new android.content.Intent("cn.rensaria.broadcast.SendCmdReceiver").putExtra("boo", true));
		Host.step();
		Host.fix(LocationManager.NETWORK_PROVIDER, 39.9200, 116.4200, 0);
		assertEquals(R.drawable.marker_jizhan, own.getIcon().getResourceId());
	}

	@Test
	public void marksAndCustomersComeFromTheServer() {
		open();
		assertEquals(2, icons(R.drawable.mark));
		assertEquals(2, icons(R.drawable.custmark));
		// Names and phones come back in server order, and index i of each list belongs to the same
		// customer.
		assertEquals(Arrays.asList("张三", "李四"), PgpsUserData.getInstance().custNames);
		assertEquals(Arrays.asList("13911112222", "13933334444"), PgpsUserData.getInstance().Phones);
	}

	@Test
	public void mapTypeAndTrafficButtons() {
		open();
		map.findViewById(R.id.wxId).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
		map.findViewById(R.id.lkId).performClick();
		assertTrue(aMap.isTrafficEnabled());
		// The normal button resets both settings: the map type goes back to normal and traffic is
		// turned off.
		map.findViewById(R.id.ptId).performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());
		assertFalse(aMap.isTrafficEnabled());
	}

	@Test
	public void markerClickShowsTheInfoPopup() {
		open();
		Marker own = PgpsUserData.getInstance().marker;
		aMap.clickMarker(own);
		assertTrue(own.isInfoWindowShown());
		View popup = own.getInfoWindow();
		// The popup labels the device with the login mobile and gives the provider in lower case.
		assertEquals("设备:" + MOBILE, ((android.widget.TextView) popup.findViewById(R.id.popdmp)).getText().toString());
		assertEquals("模式:gps", ((android.widget.TextView) popup.findViewById(R.id.popprovider)).getText().toString());
		popup.findViewById(R.id.pop_close).performClick();
		assertFalse(own.isInfoWindowShown());
	}

	@Test
	public void poiSearchPutsMatchesOnTheMap() {
		open();
		map.findViewById(R.id.poiId).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.RelativeLayout_POIsearch_top).getVisibility());
		map.findViewById(R.id.poisearchbtn).performClick();
		// An empty keyword is refused with a toast.
		assertEquals("提示:请输入关键字", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.poikeyEdt)).setText("天安门");
		map.findViewById(R.id.poisearchbtn).performClick();
		assertTrue(Host.waitFor(() -> titles().containsAll(Arrays.asList("天安门", "天安门东")), 5000));
		// Exactly two markers remain, so the own, mark and customer markers are no longer on
		// screen after a search.
		assertEquals(2, aMap.getMapScreenMarkers().size());
		((EditText) map.findViewById(R.id.poikeyEdt)).setText("上海站");
		map.findViewById(R.id.poisearchbtn).performClick();
		// A keyword with no results gives the no-data toast; waitFor polls because the search
		// answers later.
		assertTrue(Host.waitFor(() -> "没有搜索到数据！".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private void choose(int row) {
		// Waits for the POI chooser dialog to show, then picks the given row. The route search
		// needs it twice: once for the start and once for the goal.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof cn.rensaria.route.RouteSearchPoiDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView_nav_search_list_poi);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void routeBetweenTwoPoisIsDrawnAndWalked() {
		open();
		map.findViewById(R.id.xlId).performClick();
		map.findViewById(R.id.imagebtn_roadsearch_search).performClick();
		// Start and goal are checked in that order, and each missing one gets its own toast.
		assertEquals("请选择起点", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.autotextview_roadsearch_start)).setText("北京站");
		map.findViewById(R.id.imagebtn_roadsearch_search).performClick();
		assertEquals("请选择终点", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.autotextview_roadsearch_goals)).setText("北京西站");
		map.findViewById(R.id.imagebtn_roadsearch_tab_driving).performClick();
		map.findViewById(R.id.imagebtn_roadsearch_search).performClick();
		choose(0);
		choose(0);
		// One polyline is drawn. Its first latitude and last longitude are the route ends the
		// server returns.
		assertTrue(Host.waitFor(() -> aMap.getPolylines().size() == 1, 5000));
		List<com.amap.api.maps.model.LatLng> line = aMap.getPolylines().get(0).getPoints();
		assertEquals(39.902900, line.get(0).latitude, 1e-9);
		assertEquals(116.321500, line.get(line.size() - 1).longitude, 1e-9);
		assertEquals(View.VISIBLE, map.findViewById(R.id.LinearLayoutLayout_index_bottom).getVisibility());
		assertTrue(titles().containsAll(Arrays.asList("起点", "第2步", "终点")));
		// On the first step the previous button shows its disabled image. With three markers
		// (start, step 2, goal), one press of next reaches the last step and disables next; going
		// back restores next's normal image.
		assertEquals(R.drawable.prev_disable, background(R.id.pre_index));
		map.findViewById(R.id.next_index).performClick();
		assertEquals(R.drawable.next_disable, background(R.id.next_index));
		map.findViewById(R.id.pre_index).performClick();
		assertEquals(R.drawable.prev_disable, background(R.id.pre_index));
		assertEquals(R.drawable.btn_route_next, background(R.id.next_index));
		// The goal option makes a map click drop a marker. Clicking that newest marker's info
		// window fills the goal box with the map-point label.
		map.findViewById(R.id.imagebtn_roadsearch_goalsoption).performClick();
		aMap.clickMap(new com.amap.api.maps.model.LatLng(39.8652, 116.3785));
		aMap.clickInfoWindow(aMap.getMapScreenMarkers().get(aMap.getMapScreenMarkers().size() - 1));
		assertEquals("地图上的点", ((EditText) map.findViewById(R.id.autotextview_roadsearch_goals)).getText().toString());
	}
}
