package com.garrivik.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 折线图: 在 setRange 给定的坐标范围内画网格、Y 轴分段标签、X 轴标签和各组数据的折线(线下填色)。
 * 点击离某点足够近时, 通过 OnChartItemClickListener 交回该点在视图中的坐标、组号和点的 index。
 */
public class ChartView extends View {

	public interface OnChartItemClickListener {
		void onClick(float x, float y, int series, int index);
	}

	private List<ChartSeries> seriesList = new ArrayList<ChartSeries>();
	private List<int[]> seriesColors = new ArrayList<int[]>();
	private List<float[]> yBands = new ArrayList<float[]>();
	private List<String> yTexts = new ArrayList<String>();
	private List<Float> xLabelPos = new ArrayList<Float>();
	private List<String> xLabels = new ArrayList<String>();
	private float x0, x1 = 1, y0, y1 = 1;
	private float xGridSpace, yGridSpace;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnChartItemClickListener listener;

	public ChartView(Context context) {
		super(context);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void addSeries(ChartSeries series, int color, int fillColor) {
		seriesList.add(series);
		seriesColors.add(new int[] { color, fillColor });
	}

	public void setLabelsTextSize(float size) {
		paint.setTextSize(size);
	}

	public void addYLabel(float from, float to, int color, String text) {
		yBands.add(new float[] { from, to, color });
		yTexts.add(text);
	}

	public void setyGridSpace(float space) {
		yGridSpace = space;
	}

	public void setxGridSpace(float space) {
		xGridSpace = space;
	}

	public void setRange(float x0, float x1, float y0, float y1) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
	}

	public void clearXLabel() {
		xLabelPos.clear();
		xLabels.clear();
	}

	public void addXLabel(float x, String text) {
		xLabelPos.add(x);
		xLabels.add(text);
	}

	public void setOnChartItemClickListener(OnChartItemClickListener listener) {
		this.listener = listener;
	}

	// 绘图区: 左边留给 Y 轴标签, 下边留给 X 轴标签
	private float left() {
		float w = 0;
		for (String text : yTexts) {
			w = Math.max(w, paint.measureText(text));
		}
		return w + paint.getTextSize();
	}

	private float bottom() {
		return getHeight() - paint.getTextSize() * 2;
	}

	private float top() {
		return paint.getTextSize();
	}

	private float right() {
		return getWidth() - paint.getTextSize();
	}

	private float toX(float x) {
		return left() + (x - x0) / (x1 - x0) * (right() - left());
	}

	private float toY(float y) {
		return bottom() - (y - y0) / (y1 - y0) * (bottom() - top());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xffdddddd);
		for (float y = y0; yGridSpace > 0 && y <= y1; y += yGridSpace) {
			canvas.drawLine(left(), toY(y), right(), toY(y), paint);
		}
		for (float x = x0; xGridSpace > 0 && x <= x1; x += xGridSpace) {
			canvas.drawLine(toX(x), top(), toX(x), bottom(), paint);
		}
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < yBands.size(); i++) {
			float[] band = yBands.get(i);
			paint.setColor((int) band[2]);
			canvas.drawRect(left() - 4, toY(band[1]), left(), toY(band[0]), paint);
			canvas.drawText(yTexts.get(i), paint.getTextSize() / 2,
					(toY(band[0]) + toY(band[1]) + paint.getTextSize()) / 2, paint);
		}
		paint.setColor(0xff666666);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xLabels.size(); i++) {
			canvas.drawText(xLabels.get(i), toX(xLabelPos.get(i)), bottom() + paint.getTextSize() * 1.5f, paint);
		}
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < seriesList.size(); i++) {
			List<float[]> points = seriesList.get(i).points;
			if (points.size() == 0) {
				continue;
			}
			Path line = new Path();
			for (int j = 0; j < points.size(); j++) {
				if (j == 0) {
					line.moveTo(toX(points.get(j)[0]), toY(points.get(j)[1]));
				} else {
					line.lineTo(toX(points.get(j)[0]), toY(points.get(j)[1]));
				}
			}
			Path fill = new Path(line);
			fill.lineTo(toX(points.get(points.size() - 1)[0]), bottom());
			fill.lineTo(toX(points.get(0)[0]), bottom());
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(seriesColors.get(i)[1]);
			canvas.drawPath(fill, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(seriesColors.get(i)[0]);
			canvas.drawPath(line, paint);
			paint.setStyle(Paint.Style.FILL);
			for (float[] p : points) {
				canvas.drawCircle(toX(p[0]), toY(p[1]), 5, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			// 找离点击处最近的点, 在 24dp 之内才算点中
			float best = 24 * getResources().getDisplayMetrics().density;
			float[] hit = null;
			int hitSeries = -1;
			for (int i = 0; i < seriesList.size(); i++) {
				for (float[] p : seriesList.get(i).points) {
					float d = (float) Math.hypot(toX(p[0]) - event.getX(), toY(p[1]) - event.getY());
					if (d <= best) {
						best = d;
						hit = p;
						hitSeries = i;
					}
				}
			}
			if (hit != null) {
				listener.onClick(toX(hit[0]), toY(hit[1]), hitSeries, (int) hit[2]);
			}
		}
		return true;
	}
}
