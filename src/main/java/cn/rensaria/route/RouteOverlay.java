/*
 * Draws a searched route on an AMap map and steps through it. addMarkerLine places one marker per
 * step, an end marker and a polyline, and removeFormMap takes them all off again. The
 * previous/next methods move an index over the step markers, opening that marker's info window and
 * centring the camera on it. index names the marker whose window was last opened, starting at the
 * first step.
 */
package cn.rensaria.route;

import android.content.Context;

import cn.rensaria.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路图层: a marker at each step's start (the first one the start marker), an end marker and the
 * route's line; the step buttons walk through the step markers' info windows.
 */
public class RouteOverlay {
	private AMap mMap;
	private Route route;
	private List<Marker> stepMarkers = new ArrayList<Marker>();
	private Marker endMarker;
	private Polyline line;
	private int index = 0;

	public RouteOverlay(Context context, AMap map, Route route) {
		this.mMap = map;
		this.route = route;
	}

	public void addMarkerLine() {
		PolylineOptions lineOptions = new PolylineOptions();
		for (int i = 0; i < route.getStepCount(); i++) {
			Route.Step step = route.getStep(i);
			// For three steps the titles are 起点, 第2步 and 第3步, and the polyline gets four points:
			// each step's start, then the target.
			stepMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(step.getFirstPoint())).title(i == 0 ? "起点" : "第" + (i + 1) + "步")
					.snippet(step.getInstruction()).icon(BitmapDescriptorFactory.fromResource(i == 0 ? R.drawable.start : R.drawable.point))));
			lineOptions.add(toLatLng(step.getFirstPoint()));
		}
		lineOptions.add(toLatLng(route.getTargetPos()));
		endMarker = mMap.addMarker(new MarkerOptions().position(toLatLng(route.getTargetPos())).title("终点")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
		line = mMap.addPolyline(lineOptions);
		index = 0;
	}

	public void removeFormMap() {
		for (Marker m : stepMarkers) {
			m.remove();
		}
		// Cleared so a later addMarkerLine starts from an empty list instead of stacking on
		// removed markers.
		stepMarkers.clear();
		if (endMarker != null) {
			endMarker.remove();
		}
		if (line != null) {
			line.remove();
		}
	}

	/* 上一步: true while an earlier step remains */
	public boolean showPrePopInfo() {
		if (index > 0) {
			showStep(index - 1);
		}
		// Tested after the move: from index 1 it shows step 0 and returns false.
		return index > 0;
	}

	/* 下一步: true while a later step remains */
	public boolean showNextPopInfo() {
		if (index < stepMarkers.size() - 1) {
			showStep(index + 1);
		}
		// With three markers, starting at index 1 it shows index 2 and returns false; with no
		// markers it does nothing and returns false.
		return index < stepMarkers.size() - 1;
	}

	private void showStep(int i) {
		// Expects at least one marker, since it first closes the window at the current index.
		stepMarkers.get(index).hideInfoWindow();
		index = i;
		Marker marker = stepMarkers.get(index);
		marker.showInfoWindow();
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
	}

	private static LatLng toLatLng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}
}
