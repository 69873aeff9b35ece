/*
 * Drives the info window of a map marker. It registers itself with the AMap instance as the
 * marker-click listener, info-window-click listener and info-window adapter, and fills a popup
 * view supplied by the caller with device, time, mode and address text. The text comes from
 * setAdress or, when that is empty, from the shared PgpsUserData singleton, and is kept in fields
 * so later renders reuse it. The mBShow flag makes render switch between filling the popup and
 * hiding the info window through showPopView.
 */
package cn.rensaria.util;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.rensaria.main.R;
import cn.rensaria.staticdata.PgpsUserData;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.model.Marker;

/**
 * 地图标记点的信息窗口及点击处理
 */
public class MarkerFunActivity implements
	OnMarkerClickListener, OnInfoWindowClickListener,InfoWindowAdapter{
	 private AMap aMap;
	 private View mContents;
	 private View mWindow;
	 private Marker marker;
	 private Context context;
	 private String time="";
	 private String phone="";
	 private String address="";
	 private String provider="";
	 /**
	  * True once the popup has been filled or shown; render uses it to choose between filling and
	  * hiding.
	  */
	 private boolean mBShow=false;
	 
	 public MarkerFunActivity(AMap amap, Marker pmarker, Context pcontext,View mPopView) {
		 aMap=amap;
		 marker=pmarker;
		 context=pcontext;
		 mWindow=mPopView;
		 // With a null map no listeners are set, and CancelMarkerClickListener and
		 // registerListener would then fail because they use aMap without a check.
		 if(aMap!=null){
			 aMap.setOnMarkerClickListener(this);
			 aMap.setOnInfoWindowClickListener(this);
			 aMap.setInfoWindowAdapter(this);
		 }
	}

	@Override
	public View getInfoContents(Marker marker) {
		return mContents;
	}
	
	public void ChangeMarker(Marker pmarker){
		marker=pmarker;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		render(marker, mWindow);
		return mWindow;
	}
	
	/**
	 * Detaches all three callbacks and hides the popup view; registerListener undoes both steps.
	 */
	public void CancelMarkerClickListener(){
		aMap.setOnMarkerClickListener(null);
		aMap.setOnInfoWindowClickListener(null);
		aMap.setInfoWindowAdapter(null);
		mWindow.setVisibility(View.GONE);
	}
	 
	public void registerListener(){
		 aMap.setOnMarkerClickListener(this);
		 aMap.setOnInfoWindowClickListener(this);
		 aMap.setInfoWindowAdapter(this);
		 mWindow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public boolean onMarkerClick(Marker noupdatemarker) {
			render(marker, mWindow);	
		return false;
	}
	
	/**
	 * 渲染提示信息
	 * @param marker
	 * @param view
	 */
	public void render(Marker marker, View view) {
        if(view!=null){
		 if(!mBShow){
			TextView modile = ((TextView)view.findViewById(R.id.popdmp));
			// The fallback value is written back into the field, so once set it is not read again
			// from the singleton on later renders.
			if(phone==null||phone.equals(""))phone=PgpsUserData.getInstance().tmnNum;
			modile.setText("设备:"+phone);
			TextView times = ((TextView)view.findViewById(R.id.poptime));
			if(time==null||time.equals(""))time=PgpsUserData.getInstance().gpstime;
			times.setText("时间:"+time);
			TextView xprovider = ((TextView)view.findViewById(R.id.popprovider));
			if(provider==null||provider.equals(""))provider=PgpsUserData.getInstance().provider;
			xprovider.setText("模式:"+provider);
			TextView addstr = ((TextView)view.findViewById(R.id.popinfo));
			if(address==null||address.equals(""))address=PgpsUserData.getInstance().address;
			// Spaces are removed from a non-blank address, e.g. "Main Street 5" becomes
			// "MainStreet5". A null or blank address is shown as the no-location text.
			if(address!=null&&address!=""&&address.trim().length()>0)
				address=address.replace(" ", "");
			else
				address="没有获取到位置信息";
			addstr.setText("位置:"+address);
			// A new click listener is attached on each fill; pressing close hides the info window
			// and clears mBShow.
			Button btnCLose = (Button)view.findViewById(R.id.pop_close);
			btnCLose.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					System.out.println("================");
					showPopView(false);
				}
			});
			mBShow=true;
		 }
		 else{
			 showPopView(false);
		 }
        }
	}
	
	/**
	 * Stores the four values and writes them straight into mWindow, using the same singleton
	 * fallbacks and address cleanup as render. It leaves mBShow unchanged and needs mWindow to be
	 * non-null.
	 */
	public void setAdress(String adString,String tim,String mp,String xprovider){
		address=adString;
		time=tim;
		phone=mp;
		provider=xprovider;
		TextView modile = ((TextView)mWindow.findViewById(R.id.popdmp));
		if(phone==null||phone.equals(""))phone=PgpsUserData.getInstance().tmnNum;
		modile.setText("设备:"+phone);
		TextView times = ((TextView)mWindow.findViewById(R.id.poptime));
		if(time==null||time.equals(""))time=PgpsUserData.getInstance().gpstime;
		times.setText("时间:"+time);
		TextView tprovider = ((TextView)mWindow.findViewById(R.id.popprovider));
		if(provider==null||provider.equals(""))provider=PgpsUserData.getInstance().provider;
		tprovider.setText("精度:"+provider);
		TextView addstr = ((TextView)mWindow.findViewById(R.id.popinfo));
		if(address==null||address.equals(""))address=PgpsUserData.getInstance().address;
		if(address!=null&&address!=""&&address.trim().length()>0)
			address=address.replace(" ", "");
		else
			address="没有获取到位置信息";
		addstr.setText("位置:"+address);
	}
	
	/**
	 * 
	 * @param bShow
	 * 显示或隐藏信息窗口
	 */
	public void showPopView(boolean bShow){
		try{
			 if(bShow) {
				 System.out.println(marker);
				 // When showing, the singleton's marker is used only if no marker is held yet.
				 if(marker==null)
					 if(PgpsUserData.getInstance().marker!=null)
						 marker=PgpsUserData.getInstance().marker;
				 
				 marker.showInfoWindow();
				 mBShow=true;
			 }
			 else{
				 // When hiding, a non-null singleton marker always replaces the held one, so the
				 // window hidden belongs to the singleton's current marker.
				 if(PgpsUserData.getInstance().marker!=null)
					 marker=PgpsUserData.getInstance().marker;
				 marker.hideInfoWindow();
				 mBShow=false;
			 }
		}
		catch(Exception e){
			// Any exception, such as one from a null marker, is printed and mBShow keeps its
			// previous value.
			e.printStackTrace();
		}
	}
	
}
