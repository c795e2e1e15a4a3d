/*
 * Pages a fixed list of views, one view per page, for a ViewPager. Each view is added to the
 * container when its page is created and removed when the page is destroyed.
 */
package com.garrivik.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garrivik.widget.pageindicator.JazzyViewPager;

import java.util.List;

/**
 * 表情面板的分页，每页一个表情网格。
 */
public class FacePageAdeapter extends PagerAdapter {
	private List<View> views;

	public FacePageAdeapter(List<View> views, JazzyViewPager pager) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
