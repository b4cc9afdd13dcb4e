package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart's Highlight (the chart library is not served): a highlighted entry. */
public class Highlight {
}
