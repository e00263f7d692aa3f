package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend (library not served): where the chart draws its colour key. */
public class Legend {
	public enum LegendPosition { LEFT_OF_CHART, RIGHT_OF_CHART, BELOW_CHART_LEFT }

	public LegendPosition position = LegendPosition.RIGHT_OF_CHART;
	public float xEntrySpace = 6f, yEntrySpace = 0f;

	public void setPosition(LegendPosition position) { this.position = position; }

	public void setXEntrySpace(float space) { xEntrySpace = space; }

	public void setYEntrySpace(float space) { yEntrySpace = space; }
}
