package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's BarDataSet (the chart library is not served): the bars of one series. */
public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
