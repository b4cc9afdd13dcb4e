package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's DataSet (the chart library is not served): the entries of one
 * series with its label and colours (entry i is drawn in colour i modulo their number).
 */
public abstract class DataSet<T extends Entry> {
    private final List<T> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<Integer>();

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xFF888888 : colors.get(index % colors.size());
    }

    public float getYValueSum() {
        float sum = 0;
        for (T e : yVals) sum += e.getVal();
        return sum;
    }

    public float getYMax() {
        float max = 0;
        for (T e : yVals) max = Math.max(max, e.getVal());
        return max;
    }
}
