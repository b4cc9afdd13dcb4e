/*
 * Shows a pie chart and a bar chart of the ten domains that occur most often in the URL history
 * for PhoneList.SELECTED. onCreateView reduces each getUrl value to a short host key, counts the
 * keys, drops repeated pairs and sorts them by count. It then fills the parallel labels and counts
 * lists that loadBarChart reads, so loadBarChart must run after them. A back-stack listener added
 * in onCreate and removed in onDestroy finishes the activity when the back stack empties. The
 * layout is shared with the apps view; only the title string differs.
 */
package app.analysis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.genio.R;
import com.pelrelio.parent.audit.DataFilterHistory;
import com.pelrelio.parent.audit.DatoAnalisis;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.sync.PhoneList;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.Entry;

public class WebAnalysisFragment extends Fragment {

	private PieChart pieChart;
	private TextView titleText;
	private ArrayList<DatoAnalisis> analysisData;
	private ArrayList<String> labels;
	/**
	 * Index-aligned with labels, and capped at 10 entries to match the ten colours.
	 */
	private ArrayList<Integer> counts;
	private ArrayList<DataFilterHistory> filterHistory;
	private int totalCount= 0;
	private final int reservedSlot=7,reservedIndex=8;
	private BarChart barChart;
	private FragmentManager.OnBackStackChangedListener backStackListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Kept in a field so that onDestroy can unregister this exact instance.
		backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// Once the last back-stack entry is popped, the host activity finishes.
				if (getParentFragmentManager().getBackStackEntryCount() == 0) {
					getActivity().finish();
				}
			}
		};
		getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	@Override
	public void onDestroy() {
		getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.activity_analisis_apps, vg, false);
		try{
			pieChart = (PieChart) mView.findViewById(R.id.pieChart);
			titleText = (TextView) mView.findViewById(R.id.txtTitulo);
			barChart = ((BarChart) mView.findViewById(R.id.barChart));
			titleText.setText(R.string.monit1);
			pieChart.setHoleRadius(40f);
			pieChart.setDrawYValues(true);
			pieChart.setDrawXValues(true);
			pieChart.setRotationEnabled(true);
			pieChart.animateXY(1500, 1500);
			pieChart.setUsePercentValues(false);

			FilterHistoryStore fhs = new FilterHistoryStore(getContext(), PhoneList.SELECTED);
			filterHistory = fhs.getEntries();

			analysisData = new ArrayList<DatoAnalisis>();

			ArrayList<String> urls = new ArrayList<String>();
			String trimmedURL, url;


			// Every history entry is used here, with no filter-type check. A null URL throws, and
			// the catch below handles it.
			for(int i = 0; i < filterHistory.size();i++){
				url = filterHistory.get(i).getUrl();

				trimmedURL = url.replace("http://", "").replace("https://", "").replace("www.", "");
				for (int j=0; j<trimmedURL.length(); j++) {
					if (trimmedURL.charAt(j) == '/') {
						// Shortening the string at the first '/' also ends the loop, because j
						// then equals the new length. For example, "news.example.com/a/b" becomes
						// "news.example.com".
						trimmedURL = trimmedURL.substring(0,j);
					}
				}
				int dotCount = 0;
				for (int j=0; j<trimmedURL.length(); j++) {
					if (trimmedURL.charAt(j) == '.') {
						dotCount++;
					}
				}
				// With two or more dots, only the leading label up to the first dot is dropped,
				// and only once. For example, "news.example.com" becomes "example.com", and
				// "a.b.c.d" becomes "b.c.d".
				if (dotCount > 1) {
					for (int j=0; j<trimmedURL.length(); j++) {
						if (trimmedURL.charAt(j) == '.') {
							trimmedURL = trimmedURL.substring(++j);
							break;
						}
					}
				}
				urls.add(trimmedURL);

			}

			// Each occurrence adds its key with the total count. For example, [x, y, x] gives
			// (x,2), (y,1), (x,2).
			for (String u : urls) {
				analysisData.add(new DatoAnalisis(u, Collections.frequency(urls, u)));
			}


			// remove duplicates
			final List<DatoAnalisis> newList = new ArrayList<DatoAnalisis>();
			for (final DatoAnalisis datoAnalisis : analysisData) {
				// Collapsing repeats depends on DatoAnalisis.equals.
				if (!newList.contains(datoAnalisis)) {
					newList.add(datoAnalisis);
				}
			}

			labels = new ArrayList<String>();

			Collections.sort(newList, new Comparator<DatoAnalisis>() {
				public int compare(DatoAnalisis rodent1, DatoAnalisis rodent2) {
					// Sorts in descending order of count. Ties keep their first-seen order because
					// Collections.sort is stable.
					return rodent2.getCount() - rodent1.getCount();
				}
			});

			// Keeps only the first 10 labels after sorting, which are the ten highest counts.
			for(int i = 0; i < newList.size(); i++){
				if(i < 10){
					labels.add(newList.get(i).getLabel());
				}
			}

		counts = new ArrayList<Integer>();

			for(int i = 0; i < newList.size(); i++){
				if(i < 10){
					counts.add(newList.get(i).getCount());
				}
			}

			for(int i = 0; i < counts.size(); i++){
				totalCount = totalCount + counts.get(i).intValue();
			}

			ArrayList<Entry> entries = new ArrayList<Entry>();

			for(int i=0; i< counts.size();i++){
				int count=counts.get(i).intValue();
				// Slice i takes its label from labels.get(i).
				entries.add(new Entry(count, i));

			}

			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(requireContext().getColor(R.color.red_600));
			colors.add(requireContext().getColor(R.color.blue_800));
			colors.add(requireContext().getColor(R.color.green_800));
			colors.add(requireContext().getColor(R.color.yellow_500));
			colors.add(requireContext().getColor(R.color.purple_500));
			colors.add(requireContext().getColor(R.color.teal_500));
			colors.add(requireContext().getColor(R.color.pink_500));
			colors.add(requireContext().getColor(R.color.orange_500));
			colors.add(requireContext().getColor(R.color.green_400));
			colors.add(requireContext().getColor(R.color.cyan_500));

			PieDataSet dataset = new PieDataSet(entries, "");
			dataset.setSliceSpace(3f);
			dataset.setColors(colors);
			// An empty or all-filtered history leaves both lists empty, which draws an empty
			// chart.
			PieData dat = new PieData(labels,dataset);
			pieChart.setData(dat);
			pieChart.highlightValues(null);
			pieChart.invalidate();
			pieChart.setDescription("");
			pieChart.setDrawLegend(true);

			// Must follow the list building, since loadBarChart reads counts and labels.
			loadBarChart();
		}catch(Exception e){
			// Logs the error and still returns the inflated view, possibly partly set up.
			Log.e("WebAnalysisFragment", "Error building chart", e);
		}

		return mView;
	}



	/**
	 * Builds one bar per item in counts, in pie-slice order, with matching colours.
	 */
	public void loadBarChart(){

		try {
			barChart.animateXY(1500, 1500);
			barChart.set3DEnabled(true);
			barChart.setDrawGridBackground(false);
			barChart.setDrawMarkerViews(false);
			barChart.setDrawBarShadow(false);
			barChart.setDrawValueAboveBar(false);
			barChart.setDrawVerticalGrid(false);
			barChart.setDrawXLabels(false);
			barChart.setDrawMarkerViews(true);

			ArrayList<BarEntry> barEntries1 = new ArrayList<BarEntry>();

			for(int i = 0; i< counts.size();i++){
				float count= (float)counts.get(i).intValue();
				barEntries1.add(new BarEntry(count, i));
			}

			ArrayList<Integer> barColors1 = new ArrayList<Integer>();
			barColors1.add(requireContext().getColor(R.color.red_600));
			barColors1.add(requireContext().getColor(R.color.blue_800));
			barColors1.add(requireContext().getColor(R.color.green_800));
			barColors1.add(requireContext().getColor(R.color.yellow_500));
			barColors1.add(requireContext().getColor(R.color.purple_500));
			barColors1.add(requireContext().getColor(R.color.teal_500));
			barColors1.add(requireContext().getColor(R.color.pink_500));
			barColors1.add(requireContext().getColor(R.color.orange_500));
			barColors1.add(requireContext().getColor(R.color.green_400));
			barColors1.add(requireContext().getColor(R.color.cyan_500));

			BarDataSet barDataSet1 = new BarDataSet(barEntries1, "");
			barDataSet1.setColors(barColors1);

			// Labels are attached by index but hidden by setDrawXLabels(false).
			BarData theData = new BarData(labels, barDataSet1);
			barChart.setValueTextColor(requireContext().getColor(R.color.white));
			barChart.setValueTextSize(12f);
			barChart.setData(theData);
			barChart.invalidate();
			barChart.setDescription("");
			barChart.setDrawLegend(false);
		}catch(Exception e){

		}
	}

}
