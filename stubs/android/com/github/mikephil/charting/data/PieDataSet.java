package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's PieDataSet (library not served): the slice values, their colours and spacing. */
public class PieDataSet {
	final List<Entry> entries;
	final String label;
	List<Integer> colors = new ArrayList<Integer>();
	float sliceSpace, selectionShift;

	public PieDataSet(List<Entry> entries, String label) { this.entries = entries; this.label = label; }

	public void setSliceSpace(float degrees) { sliceSpace = degrees; }

	public void setColors(List<Integer> colors) { this.colors = colors; }

	public void setSelectionShift(float px) { selectionShift = px; }
}
