/*
 * Shows a pie chart and a bar chart of the ten most frequent getValbloq values in the filter
 * history for PhoneList.SELECTED. onCreateView reads that history and keeps entries whose filter
 * type is above 1. It counts each value, drops repeated pairs, sorts them by count and fills the
 * parallel labels and counts lists that both charts index by position. loadBarChart only reads
 * those lists, so it must run after them. A back-stack listener added in onCreate and removed in
 * onDestroy closes the host activity once the back stack is empty.
 */
package app.analysis;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class AppsAnalysisFragment extends Fragment {

	private PieChart pieChart;
	private TextView titleText;
	private ArrayList<DatoAnalisis> analysisData;
	/**
	 * labels and counts stay index-aligned: labels.get(i) names the slice and bar whose value is
	 * counts.get(i), and both hold at most 10 items.
	 */
	private ArrayList<String> labels;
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

		// Kept in a field so that onDestroy can unregister the same instance.
		backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// With nothing left on the back stack, this screen would be empty, so the whole
				// activity finishes.
				if (getParentFragmentManager().getBackStackEntryCount() == 0) {
					getActivity().finish();
				}
			}
		};
		getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	@Override
	public void onDestroy() {
		// Removing the listener here keeps the manager from calling back into a destroyed
		// fragment.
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
			titleText.setText(R.string.monit2);
			pieChart.setHoleRadius(40f);
			pieChart.setDrawYValues(true);
			pieChart.setDrawXValues(true);
			pieChart.setRotationEnabled(true);
			pieChart.animateXY(1500, 1500);
			pieChart.setUsePercentValues(false);

			// Nothing from the history is cached between view creations, so each new view reloads
			// the entries.
			FilterHistoryStore fhs = new FilterHistoryStore(getContext(), PhoneList.SELECTED);
			filterHistory = fhs.getEntries();

			analysisData = new ArrayList<DatoAnalisis>();

			ArrayList<String> urls = new ArrayList<String>();


			for(int i = 0; i < filterHistory.size();i++){
				// Only entries with a filter type above 1 are counted; all others are skipped.
				if(filterHistory.get(i).getTipoFiltro() > 1){
					urls.add(filterHistory.get(i).getValbloq());
				}
			}

			// A value seen n times adds n objects, each carrying count n. For example, [a, b, a]
			// gives (a,2), (b,1), (a,2).
			for (String u : urls) {
				analysisData.add(new DatoAnalisis(u, Collections.frequency(urls, u)));
			}


			// remove duplicates
			final List<DatoAnalisis> newList = new ArrayList<DatoAnalisis>();
			for (final DatoAnalisis datoAnalisis : analysisData) {
				// contains relies on DatoAnalisis.equals, so repeats collapse only as far as that
				// equality treats them as equal.
				if (!newList.contains(datoAnalisis)) {
					newList.add(datoAnalisis);
				}
			}

			labels = new ArrayList<String>();

			Collections.sort(newList, new Comparator<DatoAnalisis>() {
				public int compare(DatoAnalisis rodent1, DatoAnalisis rodent2) {
					// Subtracting the first count from the second sorts in descending order.
					// Collections.sort is stable, so tied counts keep their first-seen order.
					return rodent2.getCount() - rodent1.getCount();
				}
			});

			// The cap of 10 matches the ten colours below, so every slice and bar gets its own
			// colour.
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
				// The x index i ties this slice to labels.get(i).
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
			// PieData pairs labels with the entries by index. An empty history gives an empty
			// chart.
			PieData dat = new PieData(labels,dataset);
			pieChart.setData(dat);
			pieChart.highlightValues(null);
			pieChart.invalidate();
			pieChart.setDescription("");
			pieChart.setDrawLegend(true);

			// Runs last because it reads the counts and labels built above.
			loadBarChart();
		}catch(Exception e){
			// Any failure, such as a missing view or unreadable history, is logged, and the view
			// is still returned with whatever setup had finished.
			Log.e("AppsAnalysisFragment", "Could not load chart data", e);

		}


		return mView;
	}

	/**
	 * Builds one bar per item in counts, indexed as in the pie chart. If counts is still null, the
	 * exception is caught and logged.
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

			// Same colour order as the pie chart, so bar i and slice i share a colour.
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

			// Labels are given to the data even though setDrawXLabels(false) hides them on the
			// axis.
			BarData theData = new BarData(labels, barDataSet1);
			barChart.setValueTextColor(requireContext().getColor(R.color.white));
			barChart.setValueTextSize(12f);
			barChart.setData(theData);
			barChart.invalidate();
			barChart.setDescription("");
			barChart.setDrawLegend(false);
		}catch(Exception e){
			Log.e("AppsAnalysisFragment", "Could not set up bar chart", e);

		}

	}

}
