package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

/** Stand-in for MPAndroidChart's PieChart (library not served): draws the data's slices as a ring or pie,
 *  the centre text, the values, a legend and the description. */
public class PieChart extends View {
	private PieData data;
	private final Legend legend = new Legend();
	private String description = "", centerText = "";
	private float holeRadius = 50f, transparentCircleRadius = 55f, rotationAngle = 270f, phase = 1f;
	private boolean holeTransparent, drawCenterText = true, drawHole = true, rotationEnabled = true, usePercent;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart(Context context) { super(context); }

	public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setHoleColorTransparent(boolean enabled) { holeTransparent = enabled; invalidate(); }
	public void setHoleRadius(float percent) { holeRadius = percent; invalidate(); }
	public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; invalidate(); }
	public void setDescription(String desc) { description = desc; invalidate(); }
	public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; invalidate(); }
	public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; invalidate(); }
	public void setRotationAngle(float angle) { rotationAngle = angle; invalidate(); }
	/**
	 * rotationEnabled is stored but never read, and this view handles no touches, so the pie never
	 * turns under a finger, unlike MPAndroidChart, where a drag rotates it when rotation is
	 * enabled.
	 */
	public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
	public void setUsePercentValues(boolean enabled) { usePercent = enabled; invalidate(); }
	public void setCenterText(String text) { centerText = text; invalidate(); }
	public void setData(PieData data) { this.data = data; invalidate(); }
	public Legend getLegend() { return legend; }

	/** Grows the slices from nothing over the longer of the two times. */
	public void animateXY(int xMillis, int yMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(xMillis, yMillis));
		animator.addUpdateListener(animation -> { phase = (Float) animation.getAnimatedValue(); invalidate(); });
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density, w = getWidth(), h = getHeight();
		paint.setTextSize(12 * d);
		paint.setStyle(Paint.Style.FILL);
		if (data == null) {
			paint.setColor(Color.GRAY);
			canvas.drawText("No chart data available.", 10 * d, h / 2, paint);
			return;
		}
		float left = 0, total = 0;
		for (Entry e : data.getEntries()) total += e.getVal();
		// A legend is drawn only for LEFT_OF_CHART and no other position draws one, whereas
		// MPAndroidChart draws the legend in any position.
		if (legend.position == Legend.LegendPosition.LEFT_OF_CHART) {
			for (int i = 0; i < data.xVals.size(); i++) {
				float y = 10 * d + i * (16 * d + legend.yEntrySpace * d);
				paint.setColor(data.getColor(i));
				canvas.drawRect(4 * d, y, 14 * d, y + 10 * d, paint);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(data.xVals.get(i), 14 * d + legend.xEntrySpace * d, y + 10 * d, paint);
				left = Math.max(left, 20 * d + legend.xEntrySpace * d + paint.measureText(data.xVals.get(i)));
			}
		}
		float cx = (left + w) / 2, cy = h / 2, r = Math.min(w - left, h) / 2 - 8 * d;
		float inner = drawHole ? r * holeRadius / 100f : 0, angle = rotationAngle;
		RectF oval = new RectF(cx - (r + inner) / 2, cy - (r + inner) / 2, cx + (r + inner) / 2, cy + (r + inner) / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r - inner);
		for (int i = 0; i < data.getEntries().size() && total > 0; i++) {
			float sweep = data.getEntries().get(i).getVal() / total * 360f * phase;
			paint.setColor(data.getColor(i));
			canvas.drawArc(oval, angle + data.getSliceSpace() / 2, Math.max(0, sweep - data.getSliceSpace()), false, paint);
			angle += sweep;
		}
		if (drawHole && transparentCircleRadius > holeRadius) {
			float t = r * transparentCircleRadius / 100f;
			paint.setColor(0x64ffffff);
			paint.setStrokeWidth(t - inner);
			canvas.drawCircle(cx, cy, (t + inner) / 2, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		if (drawHole && !holeTransparent) {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, inner, paint);
		}
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		angle = rotationAngle;
		for (Entry e : data.getEntries()) {
			float sweep = total > 0 ? e.getVal() / total * 360f * phase : 0, mid = (float) Math.toRadians(angle + sweep / 2);
			if (sweep > 0)
				canvas.drawText(usePercent ? Math.round(e.getVal() * 100 / total) + " %" : "" + Math.round(e.getVal()),
						cx + (float) Math.cos(mid) * (r + inner) / 2, cy + (float) Math.sin(mid) * (r + inner) / 2, paint);
			angle += sweep;
		}
		paint.setColor(Color.DKGRAY);
		if (drawCenterText && centerText != null) canvas.drawText(centerText, cx, cy, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(description, w - 6 * d, h - 6 * d, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
