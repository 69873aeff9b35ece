/*
 * Runs a map screen's route panel and keyword search panel: the constructor finds widgets in three
 * supplied views and attaches listeners, and user actions then start background searches whose
 * results come back through two Handlers. For a route, the start text becomes a point, either from
 * a POI search plus a pick dialog or from a marker tapped on the map. The end text is resolved the
 * same way, then Route.calculateRoute runs with the current mode and a RouteOverlay draws the
 * first route. The keyword search runs a POI query around the stored lat/lng and marks the first
 * page of results on the map. Fields such as citycode, mode, startPoint and endPoint link these
 * steps, and worker threads write result fields that the Handlers later read.
 */
package cn.rensaria.route;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.rensaria.main.R;
import cn.rensaria.util.AMapUtil;
import cn.rensaria.util.ToastUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.Inputtips;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.poisearch.PoiItem;
import com.amap.api.search.poisearch.PoiPagedResult;
import com.amap.api.search.poisearch.PoiSearch;
import com.amap.api.search.route.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map callbacks itself and extends no class, so registerListener can hand this
 * object to the map while the user is picking a point.
 */
public class RouteFunActivity implements AMap.OnMarkerClickListener,
		AMap.OnMapClickListener,AMap.OnInfoWindowClickListener,AMap.InfoWindowAdapter{
	private AutoCompleteTextView startTextView;
	private AutoCompleteTextView endTextView;
	/**
	 * Written by the worker threads in startSearchResult and endSearchResult, then read by
	 * routeHandler when the 2000 or 2001 message arrives.
	 */
	private PoiPagedResult startSearchResult;
	private PoiPagedResult endSearchResult;
	
	private ImageButton startImageButton;
	private ImageButton endImageButton;
	private Button drivingButton;
	private Button transitButton;
	private Button walkButton;
	private ImageButton routeSearchImagebtn;
	private ProgressDialog progDialog;
	/**
	 * Holds the list from the latest Route.calculateRoute call; message 2002 draws only its first
	 * element.
	 */
	private List<Route> routeResult;
	private Route route;
	private AMap mMap;
	private Context context;
	/**
	 * Holds only the latest marker placed by onMapClick; an earlier tap's marker stays on the map
	 * but is no longer referenced.
	 */
	private Marker startMk;
	private Marker targetMk;
	/**
	 * Passed as the mode argument of Route.calculateRoute. It starts at 0, the same value the
	 * transit button stores, and the driving and walk buttons change it to 10 or 23.
	 */
	private int mode=0;
	/**
	 * Stays null until a map marker is confirmed or a POI is picked from the dialog.
	 */
	private LatLonPoint startPoint = null;
	private LatLonPoint endPoint = null;
	/**
	 * Tells onMapClick which kind of marker the next tap places; the start and end buttons each
	 * set one flag and clear the other.
	 */
	private boolean isClickStart = false;
	private boolean isClickTarget = false;
	private String strStart;
	private String strEnd;
	
	private LinearLayout routeNav;
	private ImageButton routePre;
	private ImageButton routeNext;
	private RouteOverlay routeOverlay;
	
	private View fmview;
		
	private View poiview;
	private EditText poikeytext;
	private Button PoiButton;	
	/**
	 * Page number used by message 5000; doSearchQuery resets it to 1 before each new keyword
	 * search.
	 */
	private int curpage=1;
	private PoiPagedResult result;
	/**
	 * Page count of the last keyword search, reset to 0 at the start of each search.
	 */
	private int cnt=0;
	/**
	 * Null means no keyword progress dialog is stored, and showProgressDialog builds one only in
	 * that case.
	 */
	private ProgressDialog poiDialog = null;
	
	/**
	 * Shared by both text fields and replaced by a new adapter each time a tips callback arrives.
	 */
	public  ArrayAdapter<String> aAdapter;
	
	/**
	 * The constructor always overwrites these defaults. A lat or lng of 0.0 turns off the radius
	 * bound in doSearchQuery.
	 */
	private double lat=39.90403;
	private double lng=116.407525;
	private String citycode="010";
	
	private View view;
	
	/**
	 * view must hold the route panel widgets, fmview the step navigation bar, and poiV the keyword
	 * search button. Each binder except poiSearchBtn catches its own exceptions, so a null poiV or
	 * missing search button makes the constructor throw.
	 */
	public RouteFunActivity(AMap amap,Context context,View view,View fmview,View poiV,String citycode,double lat,double lng){
		mMap=amap;
		this.context=context;
		this.view=view;
		this.fmview=fmview;
		this.poiview=poiV;
		this.citycode=citycode;
		this.lat=lat;
		this.lng=lng;
		routeNav=(LinearLayout)fmview.findViewById(R.id.LinearLayoutLayout_index_bottom);
		startTextView();
		endTextView();
		drivingButton();
		transitButton();
		walkButton();
		startImageButton();
		endImageButton();
		routeSearchImagebtn();
		
		routePre();
		routeNext();
		
		
		poiSearchBtn();
		
	}
	
	/**
	 * Only replaces the values read by later searches; nothing is rerun, and a search thread
	 * already running may see either the old or the new values.
	 */
	public void changedata(String citycode,double lat,double lng){
		this.citycode=citycode;
		this.lat=lat;
		this.lng=lng;
	}
	
	
/**
 * Each text change sends an Inputtips request for the whole current text, and the callback
 * installs a fresh adapter built from the returned tip list. No request is made while context is
 * null.
 */
public void startTextView(){
	
	try{
	  
	
	startTextView=(AutoCompleteTextView)view.findViewById(R.id.autotextview_roadsearch_start);
	if(startTextView!=null){
		startTextView.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence arg0,int arg1, int arg2, int arg3) {
			}
			@SuppressWarnings("unused")
			public void onTextChanged(CharSequence cs, int st, int b, int cnt) {
				final String newText = cs.toString();
		

				 if(context!=null){
				 Inputtips inputTips = new Inputtips(context, new Inputtips.InputtipsListener() {
							@Override
							public void onGetInputtips(List<String> tipList) {
								aAdapter=new ArrayAdapter<String>(context.getApplicationContext(),R.layout.item,tipList); 
								 startTextView.setAdapter(aAdapter);  
								
								 aAdapter.notifyDataSetChanged();
								
							} 
						});
				 try {
					 // A null or blank citycode falls back to the fixed default, which is written
					 // back to the field, so later searches also use it.
					 if(citycode==null || citycode.trim()=="" || citycode.trim().length()==0)
					 {
						 citycode="010";
					 }
					 inputTips.requestInputtips(newText, citycode);

				} catch (AMapException e) {
					e.printStackTrace();
				}
				}
			}
		});
	 }
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Works like startTextView for the destination field, except that it has no null check on context
 * before building Inputtips.
 */
public void endTextView(){
	try{
	endTextView=(AutoCompleteTextView)view.findViewById(R.id.autotextview_roadsearch_goals);
	if(endTextView!=null){
		endTextView.addTextChangedListener(new TextWatcher(){
		@Override

		public void afterTextChanged(Editable s) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence cs, int start, int before,int count) {
			final String newText = cs.toString();

				Inputtips inputTips = new Inputtips(context, new Inputtips.InputtipsListener() {
						@Override
						public void onGetInputtips(List<String> tipList) {
							
						aAdapter=new ArrayAdapter<String>(context.getApplicationContext(),R.layout.item,tipList); 
						endTextView.setAdapter(aAdapter);  
							aAdapter.notifyDataSetChanged();
							
						
						} 
					});
				 try {
					 
					 if(citycode==null || citycode.trim()=="" || citycode.trim().length()==0)
					 {
						 citycode="010";
					 }
					 
					 
					 inputTips.requestInputtips(newText, citycode);
					 
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Stores the driving mode and swaps all three tab backgrounds so only the driving tab is shown as
 * on. The constructor binds the transit and walk buttons before any click can arrive.
 */
public void drivingButton(){
	try{
	drivingButton=(Button)view.findViewById(R.id.imagebtn_roadsearch_tab_driving);
	if(drivingButton!=null){
		drivingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				mode=10;
				drivingButton.setBackgroundResource(R.drawable.mode_driving_on);
				transitButton.setBackgroundResource(R.drawable.mode_transit_off);
				walkButton.setBackgroundResource(R.drawable.mode_walk_off);
			}
		});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Stores mode 0, the initial value, and shows only the transit tab as on.
 */
public void transitButton(){
	
	try{
	transitButton=(Button)view.findViewById(R.id.imagebtn_roadsearch_tab_transit);
	if(transitButton!=null){
		transitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode=0;
				drivingButton.setBackgroundResource(R.drawable.mode_driving_off);
				transitButton.setBackgroundResource(R.drawable.mode_transit_on);
				walkButton.setBackgroundResource(R.drawable.mode_walk_off);
			}
		});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Confirms a tapped info window as the start or the end. It writes the map-point label into the
 * matching field, converts the marker position into startPoint or endPoint, and removes the
 * marker. For example, after the start button and a map tap, tapping that marker's window sets
 * startPoint, and startSearchResult later sees the label and skips its POI search.
 */
@Override
public void onInfoWindowClick(Marker marker) {
	// Both flags are cleared before anything else, so further map taps add no markers even if the
	// steps below throw.
	isClickStart=false;
	isClickTarget=false;
	try{
	
	if(startMk!=null||targetMk!=null){
	if(startMk!=null&&startMk.equals(marker)){
		startTextView.setText("地图上的点");
		startPoint = AMapUtil.convertToLatLonPoint(startMk.getPosition());
		
		startMk.hideInfoWindow();
		startMk.remove();
	}else if(targetMk.equals(marker)){
		endTextView.setText("地图上的点");
		endPoint = AMapUtil.convertToLatLonPoint(targetMk.getPosition());
		targetMk.hideInfoWindow();
		targetMk.remove();
	}

	
	// The map listeners are released only when no keyword result markers are on record; otherwise
	// they stay registered.
	if(poimlist!=null && poimlist.size()==0){
		releaseListener();
	}
	}	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Stores mode 23 and shows only the walk tab as on.
 */
public void walkButton(){
	try{
	walkButton=(Button)view.findViewById(R.id.imagebtn_roadsearch_tab_walk);
	if(walkButton!=null){
		walkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mode=23;
				drivingButton.setBackgroundResource(R.drawable.mode_driving_off);
				transitButton.setBackgroundResource(R.drawable.mode_transit_off);
				walkButton.setBackgroundResource(R.drawable.mode_walk_on);
			}
		});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Arms start-point picking and attaches this object to the map so the next tap places a start
 * marker.
 */
public void startImageButton(){
	
	try{
	startImageButton=(ImageButton)view.findViewById(R.id.imagebtn_roadsearch_startoption);
	if(startImageButton!=null){
		startImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showToast("在地图上点击您的起点");
				isClickStart = true;
				isClickTarget = false;
				registerListener();
			}
		});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Arms end-point picking and attaches this object to the map so the next tap places a destination
 * marker.
 */
public void endImageButton(){
	
	try{
	endImageButton=(ImageButton)view.findViewById(R.id.imagebtn_roadsearch_goalsoption);
	if(endImageButton!=null){
	endImageButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showToast("在地图上点击您的终点");
			isClickTarget = true;
			isClickStart = false;
			registerListener();
		}
	});
	}
	
	
	}catch(Exception e){
		e.printStackTrace();
	}
}
//路线搜素按钮
public void routeSearchImagebtn(){
	
	// Requires non-empty start and end text before starting the chain startSearchResult,
	// endSearchResult, searchRouteResult, in which each step may wait for the user to pick a POI.
	try{
	routeSearchImagebtn=(ImageButton)view.findViewById(R.id.imagebtn_roadsearch_search);
	if(routeSearchImagebtn!=null){
	routeSearchImagebtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			strStart=startTextView.getText().toString().trim();
			strEnd=endTextView.getText().toString().trim();
			//如果起点为空
			if(strStart==null || strStart.length()==0){
				Toast.makeText(context, "请选择起点", Toast.LENGTH_SHORT).show();
			}else if(strEnd==null|| strEnd.length()==0){
				//终点为空
				Toast.makeText(context, "请选择终点", Toast.LENGTH_SHORT).show();
			}else{
				startSearchResult();
			}
		}
	});
	}
	
	
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Asks the overlay to step back. A false return makes the previous button show as disabled; the
 * next button is shown enabled in both cases.
 */
public void routePre(){
	try{
	routePre = (ImageButton)fmview.findViewById(R.id.pre_index);
	if(routePre!=null){
	routePre.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(routeOverlay!=null){
				boolean enablePre=routeOverlay.showPrePopInfo();
				if(!enablePre){
					routePre.setBackgroundResource(R.drawable.prev_disable);
					routeNext.setBackgroundResource(R.drawable.btn_route_next);
				}else{
					routePre.setBackgroundResource(R.drawable.btn_route_pre);
					routeNext.setBackgroundResource(R.drawable.btn_route_next);
				}
			}
		}
	});
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
}


/**
 * Asks the overlay to step forward. A false return makes the next button show as disabled; the
 * previous button is shown enabled in both cases.
 */
public void routeNext(){
	try{
	routeNext =(ImageButton)fmview.findViewById(R.id.next_index);
	if(routeNext!=null){
	routeNext.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if(routeOverlay!=null){
				boolean enableNext=routeOverlay.showNextPopInfo();
				if(!enableNext){
					routePre.setBackgroundResource(R.drawable.btn_route_pre);
					routeNext.setBackgroundResource(R.drawable.next_disable);
				}else{
					routePre.setBackgroundResource(R.drawable.btn_route_pre);
					routeNext.setBackgroundResource(R.drawable.btn_route_next);
				}
			}
		}
	});
	}
	}catch(Exception e){
		e.printStackTrace();
	}
}


/**
 * The keyword field is looked up again on every click. Blank input only shows a hint, and anything
 * else starts doSearchQuery.
 */
public void poiSearchBtn(){
	PoiButton=(Button)poiview.findViewById(R.id.poisearchbtn);
	PoiButton.setOnClickListener(new View.OnClickListener() {				
		@Override
		public void onClick(View arg0) {
		poikeytext=(EditText)poiview.findViewById(R.id.poikeyEdt);
		String poiv=poikeytext.getText().toString();
		if(poiv !=null && !poiv.trim().equals("")){
			doSearchQuery(poiv);
		}else{
			showToast("提示:请输入关键字");
		}
	}
	});
}

@Override
public boolean onMarkerClick(Marker arg0) {
	return false;
}
/**
 * Adds a marker at the tapped point with a title that tells the user to tap it. Its info window is
 * opened at once, so onInfoWindowClick can confirm it.
 */
@Override
public void onMapClick(LatLng latng) {

	if(isClickStart){
	 startMk = mMap.addMarker(new MarkerOptions()
	.anchor(0.5f, 1)
	.icon(BitmapDescriptorFactory.fromResource(R.drawable.point))
	.position(latng).title("点击选择为起点"));
	  startMk.getPosition();
	  startMk.showInfoWindow();
	}else if(isClickTarget){
		targetMk = mMap.addMarker(new MarkerOptions()
		.anchor(0.5f, 1)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.point))
		.position(latng).title("点击选择为目的地"));
		targetMk.showInfoWindow();
	}
	if(isClickStart && isClickTarget){
		mMap.clear();
	}
	
}
/**
 * Returning null from both adapter methods leaves the map to draw its default info window from the
 * marker title.
 */
@Override
public View getInfoContents(Marker arg0) {
	return null;
}
@Override
public View getInfoWindow(Marker arg0) {
	return null;
}

/**
 * Replaces any listeners already set on this map with this object for all four callbacks.
 */
public void registerListener() {
	mMap.setOnMapClickListener(this);
	mMap.setOnMarkerClickListener(this);
	mMap.setOnInfoWindowClickListener(this);
	mMap.setInfoWindowAdapter(this);
}

/**
 * Detaches all four callbacks so map taps stop placing markers.
 */
public void releaseListener() {
	mMap.setOnMapClickListener(null);
	mMap.setOnMarkerClickListener(null);
	mMap.setOnInfoWindowClickListener(null);
	mMap.setInfoWindowAdapter(null);
}

public void showToast(String showString){
	Toast.makeText(context.getApplicationContext(), showString, Toast.LENGTH_SHORT).show();
}

//Route功能*****************************************************


private Handler routeHandler = new Handler(){
	// The Handler is created with the object and runs on its thread, so dialogs and views are
	// changed there. Code 2000 means start POIs are ready, 2001 end POIs, 2002 a route list, and
	// 2004 an error whose message is in obj.
	@Override
	public void handleMessage(Message msg) {
		// Shows page 1 of the start matches in a pick dialog. Picking one sets startPoint and its
		// title, then moves on to endSearchResult.
		if (msg.what == 2000) {
			progDialog.dismiss();			
			try {
			if(startSearchResult!=null){			
				List<PoiItem> poiItems = startSearchResult.getPage(1);
				if (poiItems != null && poiItems.size() > 0) {

				RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
						context, poiItems);
				dialog.setTitle("您要找的起点是:");
				dialog.show();
				dialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
					@Override
					public void onListItemClick(RouteSearchPoiDialog dialog,
							PoiItem startpoiItem) {
						startPoint = startpoiItem.getPoint();
						strStart = startpoiItem.getTitle();
						startTextView.setText(strStart);
						endSearchResult();
					}
				});
				// Returning here skips the no-result toast, which is reached only when the result
				// or its first page is null or empty.
				return;
			}
			}
			showToast("无搜索起点结果,建议重新设定...");
			} catch (AMapException e) {
				e.printStackTrace();
			}
		}else if(msg.what == 2001){
			progDialog.dismiss();
			try {
			if(endSearchResult!=null){
				// As in the start case, picking an item sets endPoint, and the route request then
				// starts with the stored startPoint.
				List<PoiItem> poiItems = endSearchResult.getPage(1);	
				if (poiItems != null && poiItems.size() > 0) {
				RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
						context, poiItems);
				dialog.setTitle("您要找的终点是:");
				dialog.show();
				dialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
					@Override
					public void onListItemClick(RouteSearchPoiDialog dialog,
							PoiItem endpoiItem) {
						endPoint = endpoiItem.getPoint();
						strEnd = endpoiItem.getTitle();
						endTextView.setText(strEnd);

						searchRouteResult(startPoint, endPoint);
					}

				});
				return;
			}
			}
			showToast("无搜索起点结果,建议重新设定...");
			} catch (AMapException e) {
				e.printStackTrace();
			}
		} else if (msg.what == 2002) {
			progDialog.dismiss();	
			try{	
			if(routeResult!=null && routeResult.size()>0){			
				// Only the first route is drawn. The overlay is removed and then redrawn, the step
				// bar is shown, and the previous button starts disabled because the overlay starts
				// at its first step.
				route = routeResult.get(0);
				if (route != null) {
					routeOverlay = new RouteOverlay(context, mMap,route);
					routeOverlay.removeFormMap();
					routeOverlay.addMarkerLine();
					if(routeNav!=null){
					routeNav.setVisibility(View.VISIBLE);
					}
					if(routePre!=null){
					routePre.setBackgroundResource(R.drawable.prev_disable);
					}
					if(routeNext!=null){
					routeNext.setBackgroundResource(R.drawable.btn_route_next);
					}
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (msg.what == 2004) {
			// Shows the AMap error message that the worker thread placed in obj.
			progDialog.dismiss();
			showToast((String)msg.obj);
		}
	}

};

/**
 * If the start is a confirmed map point and the field still shows the map-point label, the POI
 * search is skipped. Otherwise the search runs on a worker thread, and the results are posted only
 * if the progress dialog is still showing, so cancelling it drops them. Errors are always posted
 * as 2004.
 */
public void startSearchResult(){
	strStart=startTextView.getText().toString().trim();
	if(startPoint!=null && strStart.equals("地图上的点")){
		endSearchResult();
	}else{
		if(citycode==null || citycode.trim()=="" || citycode.trim().length()==0)
		 {
			 citycode="010";
		 }
		 
		// Searches by keyword alone, with an empty category, limited to the current city code.
		PoiSearch.Query startQuery = new PoiSearch.Query(strStart, "", citycode);
		progDialog = ProgressDialog.show(context, null, "正在搜索您所需信息...", true, true);
		Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
			PoiSearch poiSearch = new PoiSearch(context, startQuery);
			try {
			startSearchResult = poiSearch.searchPOI();
				if (progDialog.isShowing()) {
					routeHandler.sendMessage(Message.obtain(routeHandler,2000));
				}
				
			} catch (AMapException e) {
				Message msg = new Message();
				msg.what = 2004;
				msg.obj = e.getErrorMessage();
				routeHandler.sendMessage(msg);
			}
		}
		});
		t.start();
	}
}

/**
 * Mirrors startSearchResult for the destination, but its progress dialog cannot be cancelled (last
 * argument false).
 */
public void endSearchResult(){
	strEnd = endTextView.getText().toString().trim();
	if(endPoint!=null && strEnd.equals("地图上的点")){
		searchRouteResult(startPoint, endPoint);
	}else{
		if(citycode==null || citycode.trim()=="" || citycode.trim().length()==0)
		 {
			 citycode="010";
		 }
		 
		PoiSearch.Query endQuery = new PoiSearch.Query(strEnd, "", citycode);
		progDialog = ProgressDialog.show(context, null, "正在搜索您所需信息...", true, false);
		Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
			PoiSearch poiSearch = new PoiSearch(context, endQuery);
			try {
			endSearchResult = poiSearch.searchPOI();
			
				if (progDialog.isShowing()) {
					routeHandler.sendMessage(Message.obtain(routeHandler,2001));
				}
				
			} catch (AMapException e) {
				Message msg = new Message();
				msg.what = 2004;
				msg.obj = e.getErrorMessage();
				routeHandler.sendMessage(msg);
			}
		}
		});
		t.start();
	}
}


/**
 * Requests a route between the two points with the current mode on a worker thread. Message 2002
 * is sent only for a non-empty list while the dialog is showing, and an AMapException becomes
 * message 2004.
 */
public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) {
	progDialog = ProgressDialog.show(context, null, "正在获取线路", true, true);
	Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);
	
	Thread t = new Thread(new Runnable() {
		@Override
		public void run() {			
				try {
				routeResult=Route.calculateRoute(context, fromAndTo, mode);
				if (progDialog.isShowing() && (routeResult!=null && routeResult.size()>0))
					routeHandler.sendMessage(Message.obtain(routeHandler,2002));
			} catch (AMapException e) {
				Message msg = new Message();
				msg.what = 2004;
				msg.obj = e.getErrorMessage();
				routeHandler.sendMessage(msg);
			}
		}
	});
	t.start();
}



/**
 * Builds the smallest bounds that contain every POI. showPoiItem calls it only with a non-empty
 * list.
 */
private LatLngBounds getLatLngBounds(List<PoiItem> poiItems) {
	LatLngBounds.Builder b = LatLngBounds.builder();
	for (int i = 0; i < poiItems.size(); i++) {
		b.include(new LatLng(poiItems.get(i).getPoint().getLatitude(),
				poiItems.get(i).getPoint().getLongitude()));
	}
	return b.build();
}

/**
 * Handles the keyword search: 1000 means results are ready, 1001 means failure, and 5000 moves on
 * to the next page. Each page is fetched on a new thread, then posted back with handler.post so
 * showPoiItem changes the map on this Handler's thread.
 */
private Handler handler = new Handler() {

public void handleMessage(android.os.Message msg) {
	if(msg.what==1000){
		dissmissProgressDialog();
		if(result!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {						
						List<PoiItem> poiItems = result.getPage(1);	
			    		handler.post(new Runnable() {
							@Override
							public void run() {
								showPoiItem(poiItems);								
							}
						});						
					} catch (AMapException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}else if (msg.what==1001) {
		dissmissProgressDialog();
		ToastUtil.show(context.getApplicationContext(), "搜索失败,请检查网络连接！");
	} else if (msg.what == 5000) {
		// curpage is increased before the fetch, so after a new search (page 1) the first 5000
		// loads page 2.
		curpage++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {	
					List<PoiItem> poiItems = result.getPage(curpage);	
					handler.post(new Runnable() {
					@Override
					public void run() {
						showPoiItem(poiItems);								
					}
					});
					
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}		
	
};
};


/**
 * Clearing the map also removes any drawn route and any pick markers. The camera then fits all
 * results with 5 pixels of padding before the markers are added.
 */
private void showPoiItem(List<PoiItem> poiItems) {
	if (poiItems != null && poiItems.size() > 0) {
		if(mMap!=null){
		mMap.clear();// 清理之前的图标
		
		LatLngBounds bounds = getLatLngBounds(poiItems);
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
		addMarkers(poiItems);
		}
		
	} else {
		ToastUtil.show(context.getApplicationContext(), "没有搜索到数据！");
	}
}

/**
 * Builds a dialog only when none is stored, so repeated searches do not stack dialogs; the user
 * can cancel it.
 */
private void showProgressDialog() {
		if (poiDialog == null) {
			poiDialog = new ProgressDialog(context);
			poiDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			poiDialog.setIndeterminate(false);
			poiDialog.setCancelable(true);
			poiDialog.setMessage("正在搜索:\n");
			poiDialog.show();			
		}
}


/**
 * Nulls the field after dismissing it, so the next showProgressDialog builds a new dialog.
 */
private void dissmissProgressDialog() {
		if (poiDialog != null) {
			poiDialog.dismiss();
			poiDialog = null;
		}
}

/**
 * Runs a keyword POI search on a worker thread with 20 results per page. When lat and lng are both
 * non-zero, it is limited to a 5000-metre radius around them; for example, lat 0.0 searches the
 * whole city. Message 1000 is sent even for a null result, which the handler checks, and an
 * AMapException sends 1001.
 */
public void doSearchQuery(final String searchName) {	
	curpage = 1;
	cnt=0;
	showProgressDialog();// 显示进度框
	new Thread(new Runnable() {				
		@SuppressWarnings("deprecation")
		@Override
		public void run() {	
			try {
				try{		
					if(citycode==null || citycode.trim()=="" || citycode.trim().length()==0)
					 {
						 citycode="010";
					 }
					
					if(null ==searchName && searchName.trim()=="" && searchName.trim().length()==0 ){
						showToast("请输入关键字?");
					}else{
					if(mMap!=null){
					mMap.clear();// 清理之前的图标
					}
					PoiSearch poiSearch = new PoiSearch(context, new PoiSearch.Query(searchName, "",citycode)); //构造poisearch类
					poiSearch.setPageSize(20);//设置每页多少个数据
					if(lat!=0.0 && lng!=0.0){
						poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat,lng), 5000));
					}
			        result = poiSearch.searchPOI();
			        if(result!=null){
			        	cnt=result.getPageCount();
			        }
			        handler.sendMessage(Message.obtain(handler,1000));
					}
				} catch (AMapException e) {
					handler.sendMessage(Message.obtain(handler,1001));
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}).start();
}

 /**
  * Adds one default marker per POI with its title and snippet, and records each one in poimlist,
  * which onInfoWindowClick checks.
  */
 private void addMarkers(List<PoiItem> poiItems){
	 for(int i=0;i<poiItems.size();i++){
		 Marker mark=mMap.addMarker(new MarkerOptions().position(
			new LatLng(poiItems.get(i).getPoint().getLatitude(), poiItems.get(i).getPoint().getLongitude()))
			.title(poiItems.get(i).getTitle())
			.snippet(poiItems.get(i).getSnippet())
			.icon(BitmapDescriptorFactory.defaultMarker()));
			poimlist.add(mark);
	 }
	 }
 
 /**
  * Grows with every keyword search. Clearing the map elsewhere does not empty it; only
  * ClearPoiMarker does.
  */
 private  List<Marker> poimlist=new ArrayList<Marker>();
 /**
  * Clears the whole map, including routes and pick markers, not just the POI markers.
  */
 public void ClearPoiMarker(){
	 try{
	 if(poimlist!=null && mMap!=null ){
		 mMap.clear();
		 poimlist.clear();
	 }
	 }catch(Exception e){
	 e.printStackTrace();
	 }
 }
 
 /**
  * Removes the drawn route but keeps routeOverlay, so the previous and next buttons still step
  * through it.
  */
 public void ClearXLMarker(){
	 if(routeOverlay!=null){
		 routeOverlay.removeFormMap();
	 }
 }
}
