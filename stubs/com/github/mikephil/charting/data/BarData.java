package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's BarData (the chart library is not served). */
public class BarData extends ChartData<BarDataSet> {
    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, dataSet);
    }
}
