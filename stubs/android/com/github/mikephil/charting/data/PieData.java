package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's PieData (library not served): the slice names and one data set. */
public class PieData {
	public final List<String> xVals;
	public final PieDataSet dataSet;

	public PieData(List<String> xVals, PieDataSet dataSet) { this.xVals = xVals; this.dataSet = dataSet; }

	public List<Entry> getEntries() { return dataSet.entries; }

	public int getColor(int i) { return dataSet.colors.isEmpty() ? 0xff888888 : dataSet.colors.get(i % dataSet.colors.size()); }

	public float getSliceSpace() { return dataSet.sliceSpace; }
}
