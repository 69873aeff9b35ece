/* Stand-in for the AMap search SDK: search results in pages of the search's page size. */
package com.amap.api.search.poisearch;

import com.amap.api.search.core.AMapException;

import java.util.List;

public class PoiPagedResult {
	private final List<PoiItem> items;
	private final int pageSize;

	PoiPagedResult(List<PoiItem> items, int pageSize) {
		this.items = items;
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return (items.size() + pageSize - 1) / pageSize;
	}

	/* pages count from 1 */
	public List<PoiItem> getPage(int page) throws AMapException {
		if (page < 1) {
			throw new AMapException("页码错误");
		}
		int from = Math.min((page - 1) * pageSize, items.size());
		return items.subList(from, Math.min(from + pageSize, items.size()));
	}
}
