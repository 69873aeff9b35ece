/*
 * Stand-in for the AMap route service (an outside search service): a route is computed from the
 * two points and the mode - driving and walking go north/south first, then east/west; transit
 * walks to a stop, rides, and walks from the last stop. Distances are along the earth.
 */
package com.amap.api.search.route;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {
	public static final int BusDefault = 0;
	public static final int WalkDefault = 23;

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class Step {
		private final LatLonPoint first;
		private final LatLonPoint last;
		private final String instruction;

		Step(LatLonPoint first, LatLonPoint last, String action) {
			this.first = first;
			this.last = last;
			this.instruction = action + Math.round(getLength()) + "米";
		}

		public LatLonPoint getFirstPoint() {
			return first;
		}

		public LatLonPoint getLastPoint() {
			return last;
		}

		public double getLength() {
			return first.distanceTo(last);
		}

		public String getInstruction() {
			return instruction;
		}
	}

	private final List<Step> steps = new ArrayList<Step>();
	public LatLonPoint getTargetPos() {
		return steps.get(steps.size() - 1).getLastPoint();
	}

	public int getStepCount() {
		return steps.size();
	}

	public Step getStep(int index) {
		return steps.get(index);
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws AMapException {
		LatLonPoint a = fromAndTo.from, b = fromAndTo.to;
		if (a == null || b == null) {
			throw new AMapException("起点或终点为空");
		}
		Route route = new Route();
		if (mode == BusDefault) {
			LatLonPoint s1 = between(a, b, 0.25), s2 = between(a, b, 0.75);
			route.steps.add(new Step(a, s1, "步行到公交站"));
			route.steps.add(new Step(s1, s2, "乘公交"));
			route.steps.add(new Step(s2, b, "下车步行"));
		} else {
			String how = mode == WalkDefault ? "步行" : "驾车";
			LatLonPoint corner = new LatLonPoint(b.getLatitude(), a.getLongitude());
			route.steps.add(new Step(a, corner, how + (b.getLatitude() >= a.getLatitude() ? "向北" : "向南")));
			route.steps.add(new Step(corner, b, how + (b.getLongitude() >= a.getLongitude() ? "向东" : "向西")));
		}
		List<Route> routes = new ArrayList<Route>();
		routes.add(route);
		return routes;
	}

	private static LatLonPoint between(LatLonPoint a, LatLonPoint b, double f) {
		return new LatLonPoint(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f, a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
	}
}
