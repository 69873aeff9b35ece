/*
 * Shows the user's last stored position on a map together with downloaded department and customer
 * markers, and toggles a route search panel and a POI search panel. onCreate gets the map, reads
 * the connection and user details from the PgpsUserData singleton, builds the marker popup helper
 * and the route helper, wires the buttons, starts two downloads, registers two receivers and
 * places the position marker. mobileLocation reads the latest row for the phone number from the
 * local user database, then creates or moves the position marker and copies its details into
 * shared fields on PgpsUserData for the popup helper. Location-update broadcasts refresh provider
 * and citycode, then call mobileLocation again. Both receivers are unregistered in onDestroy.
 */
package cn.rensaria.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.rensaria.route.RouteFunActivity;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.AMapUtil;
import cn.rensaria.util.HttpUtil;
import cn.rensaria.util.MarkerFunActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GridMapActivity extends FragmentActivity {

	private AMap aMap;
	private View mPopView;
	private MarkerOptions EmpOptions;
	/**
	 * Set to null whenever a search panel closes, so the next mobileLocation call builds a fresh
	 * marker instead of moving the old one.
	 */
	private Marker empMarker;
	/**
	 * Replaced by each download task with a new helper for every marker it adds, so later calls
	 * reach whichever helper was created last.
	 */
	private MarkerFunActivity mk;
	private RouteFunActivity rda;
	/**
	 * Filled from the "provider" extra of location broadcasts. Any value containing "gps" selects
	 * the marker_gps icon.
	 */
	private String provider = "";
	/**
	 * Both lists keep the markers from the last download, so the next download can remove them
	 * before adding the new set.
	 */
	List<Marker> markerlist = new ArrayList<Marker>();
	List<Marker> custlist = new ArrayList<Marker>();
	private UpdateLocBroadcastReceiver updateLocBroadcastReceiver = null;
	private PostionTimeBroadcastReceiver postionTimeBroadCast = null;
	private String ip;
	private String port;
	private String mobile;
	private RelativeLayout rtl;
	private LinearLayout llyt;
	private RelativeLayout pois;
	/**
	 * Starts at "010" and is overwritten from PgpsUserData.cityCode on each location broadcast.
	 */
	private String citycode = "010";
	/**
	 * The last parsed position, which mobileLocation passes to the route helper through
	 * changedata.
	 */
	private double poilat = 0;
	private double poilng = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridmap);
		// One popup view is inflated here and shared by every MarkerFunActivity this screen
		// creates.
		mPopView = getLayoutInflater().inflate(R.layout.map_popup, null);
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				aMap.clear();
			}
		}
		ip = PgpsUserData.getInstance().userIP;
		port = PgpsUserData.getInstance().userPort;
		mobile = PgpsUserData.getInstance().userMobile;
		// empMarker is still null at this point, so the helper starts without a marker. The
		// mobileLocation call at the end of onCreate gives it one through ChangeMarker.
		mk = new MarkerFunActivity(aMap, empMarker, this, mPopView);

		rtl = (RelativeLayout) findViewById(R.id.RelativeLayout_roadsearch_top);
		llyt = (LinearLayout) findViewById(R.id.LinearLayoutLayout_index_bottom);
		pois = (RelativeLayout) findViewById(R.id.RelativeLayout_POIsearch_top);
		// The route helper receives the default city code and 0,0 coordinates. mobileLocation
		// sends the real position later.
		rda = new RouteFunActivity(aMap, this, rtl, llyt, pois, citycode,
				poilat, poilng);

		final ImageButton mobtn = (ImageButton) findViewById(R.id.gmoLocation);
		mobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobileLocation();
			}
		});
		Button sysmap_back_btn = (Button) findViewById(R.id.gmap_back_btn);
		sysmap_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GridMapActivity.this.finish();
			}
		});
		Button ptdt = (Button) findViewById(R.id.ptId);
		ptdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				aMap.setTrafficEnabled(false);
			}
		});
		Button wxdt = (Button) findViewById(R.id.wxId);
		wxdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				aMap.setTrafficEnabled(false);
			}
		});
		Button lkck = (Button) findViewById(R.id.lkId);
		lkck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns traffic on but keeps whichever map type the two buttons above last chose.
				aMap.setTrafficEnabled(true);
			}
		});
		Button xlcx = (Button) findViewById(R.id.xlId);
		xlcx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route button closes the POI panel first, so at most one panel stays open.
				int poiboo = pois.getVisibility();
				if (poiboo == View.VISIBLE) {
					pois.setVisibility(View.GONE);
				}
				// Closing the route panel releases the route listener, clears the route markers
				// and drops empMarker, so mobileLocation re-creates the marker and marker clicks
				// work again. Opening the panel cancels marker clicks so map taps reach the route
				// helper.
				int boo = rtl.getVisibility();
				if (boo == View.VISIBLE) {
					if (rtl != null) {
						rtl.setVisibility(View.GONE);
					}
					if (rda != null) {
						rda.releaseListener();
						rda.ClearXLMarker();
						empMarker = null;
						mobileLocation();
						if (mk != null) {
							mk.registerListener();
						}
					}
				} else {
					if (mk != null) {
						mk.CancelMarkerClickListener();
					}
					if (rda != null) {
						rda.registerListener();
						rda.ClearPoiMarker();
					}
					if (rtl != null) {
						rtl.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		Button poicx = (Button) findViewById(R.id.poiId);
		poicx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the route button: the route panel is closed first, then the POI panel
				// is toggled with the same listener hand-over.
				int rtlboo = rtl.getVisibility();
				if (rtlboo == View.VISIBLE) {
					if (rtl != null) {
						rtl.setVisibility(View.GONE);
					}
				}
				int boo = pois.getVisibility();
				if (boo == View.VISIBLE) {
					if (pois != null) {
						pois.setVisibility(View.GONE);
					}
					if (rda != null) {
						rda.releaseListener();
						rda.ClearPoiMarker();
						empMarker = null;
						mobileLocation();
						if (mk != null) {
							mk.registerListener();
						}
					}
				} else {
					if (pois != null) {
						pois.setVisibility(View.VISIBLE);
					}
					if (mk != null) {
						mk.CancelMarkerClickListener();
					}
					if (rda != null) {
						rda.ClearXLMarker();
						rda.registerListener();
					}
				}
			}
		});
		// Each task fetches a JSON text in the background and replaces its own set of markers in
		// onPostExecute, on the UI thread.
		MarkerAsyncTask mat = new MarkerAsyncTask();
		mat.execute(0);
		CustAsyncTask customer = new CustAsyncTask();
		customer.execute(0);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.rensaria.broadcast.UpdateLocReceiver");
		updateLocBroadcastReceiver = new UpdateLocBroadcastReceiver();
		// Passing a broadcast permission means only senders that hold it can deliver to these
		// receivers.
		registerReceiver(updateLocBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);

		IntentFilter intent3 = new IntentFilter();
		intent3.addAction("cn.rensaria.broadcast.PostionTimeReceiver");
		postionTimeBroadCast = new PostionTimeBroadcastReceiver();
		registerReceiver(postionTimeBroadCast, intent3, PgpsUserData.BROADCAST_PERMISSION, null);

		mobileLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks cover the case where onCreate stopped before a receiver was registered.
		if (this.updateLocBroadcastReceiver != null) {
			this.unregisterReceiver(updateLocBroadcastReceiver);
		}
		if (this.postionTimeBroadCast != null) {
			this.unregisterReceiver(postionTimeBroadCast);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uses only local data: the first row stored for the phone number, plus the provider field set
	 * by the latest broadcast.
	 */
	public void mobileLocation() {
		List<Map<String, Object>> list = null;
		UserOpenHelper userOpenHelper = null;
		try {
			userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
			// Falls back to the singleton's phone number when the field is still empty.
			if (mobile == null || mobile == "") {
				if (PgpsUserData.getInstance().userMobile != null
						&& PgpsUserData.getInstance().userMobile != "") {
					mobile = PgpsUserData.getInstance().userMobile;
				}
			}
			// Without a phone number no query runs, list stays null and the "no position" toast is
			// shown.
			if (mobile != null && mobile != "") {
				list = userOpenHelper.query(mobile);
			}
			userOpenHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The helper is also closed on failure, so it does not stay open after an exception in
			// the query.
			if (userOpenHelper != null) {
				userOpenHelper.close();
			}
		}
		// When several rows come back, only the first is used.
		if (list != null && list.size() > 0) {
			Map<String, Object> map = list.get(0);
			if (map.get("userLng") != null && map.get("userLat") != null) {
				String lngStr = map.get("userLng").toString();
				String latStr = map.get("userLat").toString();
				String gpsTime = map.get("gpsTime").toString();
				String posinfo = map.get("posinfo").toString();
				String userMobile = map.get("userMobile").toString();
				// A non-numeric string throws NumberFormatException here. That is outside the
				// inner try, so it propagates to the caller. For example "116.4" parses to 116.4.
				poilng = Double.parseDouble(lngStr);
				poilat = Double.parseDouble(latStr);
				LatLng lastGeoPoint = new LatLng(poilat, poilng);
				rda.changedata(citycode, poilat, poilng);
				try {
					// The first call, or any call after empMarker was dropped, adds a new marker.
					// Later calls only move the existing one.
					if (this.empMarker == null) {
						EmpOptions = new MarkerOptions();
						EmpOptions.position(lastGeoPoint);
						EmpOptions.title("\u4eba\u5458");
						EmpOptions.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.marker_jizhan));
						empMarker = aMap.addMarker(EmpOptions);

					} else {
						empMarker.setPosition(lastGeoPoint);
					}
					if (empMarker != null) {
						// For example, a provider of "gps" gives marker_gps. Anything else,
						// including an empty provider, gives marker_jizhan.
						if (provider != null
								&& provider.trim().indexOf("gps") > -1) {
							empMarker
									.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_gps));
						} else {
							empMarker
									.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_jizhan));
						}
						// Only non-empty values overwrite the shared fields. An empty posinfo
						// keeps the previously stored address for the popup.
						if (!"".equals(posinfo)) {
							PgpsUserData.getInstance().address = posinfo;
						}
						if (!"".equals(gpsTime)) {
							PgpsUserData.getInstance().gpstime = gpsTime;
						}
						if (!"".equals(provider)) {
							PgpsUserData.getInstance().provider = provider;
						}
						if (!"".equals(userMobile)) {
							PgpsUserData.getInstance().tmnNum = userMobile;
						}
						// The popup helper reads the four shared values, so they are stored before
						// setAdress and ChangeMarker run.
						PgpsUserData.getInstance().marker = empMarker;
						mk.setAdress(PgpsUserData.getInstance().address,
								PgpsUserData.getInstance().gpstime,
								PgpsUserData.getInstance().tmnNum,
								PgpsUserData.getInstance().provider);
						// Only recenter the map when neither search panel is open
						if (pois != null || rtl != null) {
							int rtlboo = rtl.getVisibility();
							int poisboo = pois.getVisibility();
							if (rtlboo == View.GONE && poisboo == View.GONE) {
								aMap.moveCamera(CameraUpdateFactory
										.newLatLngZoom(lastGeoPoint, 15));
							}
						}
						mk.ChangeMarker(PgpsUserData.getInstance().marker);
					} else {
						// Reached only if addMarker returned null. The marker kept on the
						// singleton is reused and given the icon for the current provider.
						if (PgpsUserData.getInstance().marker != null) {
							empMarker = PgpsUserData.getInstance().marker;
							if (empMarker != null) {
								if (PgpsUserData.getInstance().provider != null
										&& provider != null
										&& provider.trim().indexOf(
												"gps") > -1) {
									PgpsUserData.getInstance().marker
											.setIcon(BitmapDescriptorFactory
													.fromResource(R.drawable.marker_gps));
								} else {
									PgpsUserData.getInstance().marker
											.setIcon(BitmapDescriptorFactory
													.fromResource(R.drawable.marker_jizhan));
								}
							}
							mk.ChangeMarker(PgpsUserData.getInstance().marker);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showMsg("\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
			}
		} else {
			showMsg("\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
		}
	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Downloads the customers created by the current user id from port 89 on the user's IP. It
	 * rebuilds the singleton's three customer lists and replaces the customer markers.
	 */
	class CustAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String url = "http://" + PgpsUserData.getInstance().userIP
					+ ":89/pgps/cust/custAction_MobileCustJson.action?creater="
					+ PgpsUserData.getInstance().userId;
			return HttpUtil.getHttpGet(url, "UTF-8");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty reply shows the "no customer data" toast instead of parsing.
			if (result != "" && result.length() > 0) {
				JSONTokener tokener = new JSONTokener(result);
				JSONObject userJson;
				try {
					userJson = (JSONObject) tokener.nextValue();
					// The reply text must contain "cust" before the array is read. Otherwise the
					// same toast is shown.
					if (userJson.toString().indexOf("cust") > -1) {
						JSONArray custs = userJson.getJSONArray("cust");
						if (custs != null && custs.length() > 0) {
							try {
								// The three lists are cleared together so that equal indexes keep
								// referring to the same customer.
								PgpsUserData.getInstance().custNames.clear();
								PgpsUserData.getInstance().Phones.clear();
								PgpsUserData.getInstance().custIds.clear();
							} catch (Exception e) {
							}
							List<String> cNames = PgpsUserData.getInstance().custNames;
							List<Integer> cIds = PgpsUserData.getInstance().custIds;
							List<String> cphones = PgpsUserData.getInstance().Phones;
							if (custlist != null && custlist.size() > 0) {
								for (Marker marker : custlist) {
									marker.remove();
								}
							}
							for (int i = 0; i < custs.length(); i++) {
								JSONObject cust = custs.getJSONObject(i);
								Integer cId = cust.getInt("cId");
								// Only positive ids are stored, and a repeated id is skipped. For
								// ids 5, 7, 5 the lists end with two entries, [5, 7], and the
								// matching names and phones. The empty-list branch adds entries
								// the same way.
								if (cId != null && cId > 0) {
									if (cIds != null && cIds.size() > 0) {
										if (cIds.contains(cId) == false) {
											cIds.add(cId);
											String cName = cust
													.getString("cName");
											cNames.add(cName);
											String cPhone = cust
													.getString("cPhone");
											cphones.add(cPhone);
										}
									} else {
										cIds.add(cId);
										String cName = cust.getString("cName");
										cNames.add(cName);
										String cPhone = cust
												.getString("cPhone");
										cphones.add(cPhone);
									}
								}
								// A marker is added for every array entry, including entries whose
								// id was skipped above.
								Double lng = cust.getDouble("cLng");
								Double lat = cust.getDouble("cLat");
								LatLng lastGeoPoint = new LatLng(lat, lng);
								MarkerOptions COptions = new MarkerOptions();
								COptions.position(lastGeoPoint);
								COptions.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.custmark));
								Marker mark = aMap.addMarker(COptions);
								// Each customer marker gets its own popup helper built on the
								// shared popup view.
								mk = new MarkerFunActivity(aMap, mark,
										GridMapActivity.this, mPopView);
								custlist.add(mark);
							}
						}
					} else {
						showMsg("\u6ca1\u6709\u5ba2\u6237\u6570\u636e");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("\u6ca1\u6709\u5ba2\u6237\u6570\u636e");
				}
			} else {
				showMsg("\u6ca1\u6709\u5ba2\u6237\u6570\u636e");
			}

		}
	}

	/**
	 * Same flow as CustAsyncTask, for the department markers requested by the user's phone number.
	 * It reads "markers" with "lng" and "lat" keys and uses the mark icon.
	 */
	class MarkerAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String url = "http://"
					+ PgpsUserData.getInstance().userIP
					+ ":89/pgps/mark/markAction_MobileDeptMarkJson.action?phone="
					+ PgpsUserData.getInstance().userMobile;
			return HttpUtil.getHttpGet(url, "UTF-8");

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != "" && result.length() > 0) {
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject userJson;
				try {
					userJson = (JSONObject) jsonParser.nextValue();
					if (userJson.toString().indexOf("markers") > -1) {
						JSONArray markers = userJson.getJSONArray("markers");

						if (markers != null && markers.length() > 0) {
							// The old markers are removed only when the new reply holds at least
							// one marker. An empty array leaves the current set on the map.
							if (markerlist != null && markerlist.size() > 0) {
								for (Marker marker1 : markerlist) {
									marker1.remove();
								}
							}
							for (int i = 0; i < markers.length(); i++) {
								JSONObject marker = markers.getJSONObject(i);
								Double lng = marker.getDouble("lng");
								Double lat = marker.getDouble("lat");
								LatLng lastGeoPoint = new LatLng(lat, lng);
								MarkerOptions MOptions = new MarkerOptions();
								MOptions.position(lastGeoPoint);
								MOptions.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.mark));

								Marker mark = aMap.addMarker(MOptions);
								mk = new MarkerFunActivity(aMap, mark,
										GridMapActivity.this, mPopView);
								markerlist.add(mark);

							}

						}
					} else {
						showMsg("\u6ca1\u6709\u6807\u6ce8\u6570\u636e");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("\u6ca1\u6709\u6807\u6ce8\u6570\u636e");
				}
			} else {
				showMsg("\u6ca1\u6709\u6807\u6ce8\u6570\u636e");
			}

		}
	}

	/**
	 * Only shows a toast on this action. Position tracking itself is not changed here.
	 */
	public class PostionTimeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.rensaria.broadcast.PostionTimeReceiver")) {
				try {
					showMsg("\u4e0d\u5728\u5b9a\u4f4d\u65f6\u95f4\u6bb5,\u7a0b\u5e8f\u505c\u6b62\u5b9a\u4f4d!!!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the provider and city code carried by each location update, then redraws the position
	 * marker.
	 */
	public class UpdateLocBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.rensaria.broadcast.UpdateLocReceiver")) {
				try {
					provider = intent.getStringExtra("provider");
					citycode = PgpsUserData.getInstance().cityCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (pois != null || rtl != null) {
					int rtlboo = rtl.getVisibility();
					int poisboo = pois.getVisibility();
					// The redraw runs when at least one panel is hidden. mobileLocation itself
					// recenters the camera only when both panels are hidden.
					if (rtlboo == View.GONE || poisboo == View.GONE) {
						mobileLocation();
					}
				}
			}
		}
	}

}
