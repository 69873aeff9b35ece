/*
 * Stand-in for the AMap search SDK (an outside search service): searches the small POI table
 * pois.txt beside it (name|address|lat|lng|citycode) by keyword, city and bound.
 */
package com.amap.api.search.poisearch;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	public static class Query {
		final String query;
		final String city;

		public Query(String query, String category, String city) {
			this.query = query;
			this.city = city;
		}
	}

	public static class SearchBound {
		final LatLonPoint center;
		final int radius;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}
	}

	private final Query query;
	private SearchBound bound;
	private int pageSize = 10;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setPageSize(int size) {
		pageSize = size;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public PoiPagedResult searchPOI() throws AMapException {
		List<PoiItem> found = new ArrayList<PoiItem>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(PoiSearch.class.getResourceAsStream("/pois.txt"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\\|");
				if (f.length < 5 || !f[0].contains(query.query) || (query.city != null && !query.city.equals(f[4]))) {
					continue;
				}
				LatLonPoint p = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
				if (bound == null || bound.center.distanceTo(p) <= bound.radius) {
					found.add(new PoiItem(p, f[0], f[1]));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new AMapException("搜索失败");
		}
		return new PoiPagedResult(found, pageSize);
	}
}
