package com.garrivik.widget.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * 折线图的一组数据点, 按加入顺序连线。index 是点在调用方数据中的位置, 点击时原样交回。
 */
public class ChartSeries {

	List<float[]> points = new ArrayList<float[]>();

	public void clear() {
		points.clear();
	}

	public void add(float x, float y, int index) {
		points.add(new float[] { x, y, index });
	}
}
