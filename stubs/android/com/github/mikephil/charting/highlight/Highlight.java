package com.github.mikephil.charting.highlight;

/** Stand-in for MPAndroidChart's Highlight (library not served): which entry of which data set is selected. */
public class Highlight {
	public final int xIndex, dataSetIndex;

	public Highlight(int xIndex, int dataSetIndex) { this.xIndex = xIndex; this.dataSetIndex = dataSetIndex; }
}
