/*
 * Shows the sites most often recorded in the selected phone's filter history as a pie chart and a
 * bar chart. onCreate registers a back-stack listener that finishes the host activity once the
 * parent back stack empties, and onDestroy unregisters it. onCreateView loads the history, reduces
 * the URL of each entry whose filter type is above zero to a host name, then counts and ranks the
 * hosts and stores the top ten names and counts in the labels and counts fields. setupBarChart
 * reads those same fields, so it has to run after they are filled. Any exception during setup is
 * logged and the inflated view is still returned.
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

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class AnalysisFragment extends Fragment {

    private final int pieLimit = 7;
    private final int barLimit = 8;
    private PieChart pieChart;
    private BarChart barChart;
    private TextView titleView;
    /**
     * Entries loaded from FilterHistoryStore for PhoneList.SELECTED each time the view is created.
     */
    private ArrayList<DataFilterHistory> filterHistory;
    /**
     * Top ten counts, highest first; index i matches labels index i, and both charts are fed from
     * this list.
     */
    private ArrayList<Integer> counts;
    private int totalCount = 0;

    private ArrayList<DatoAnalisis> analysisData;
    /**
     * Host names paired index by index with counts, used as the x-values of both charts.
     */
    private ArrayList<String> labels;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means the last back-stack entry was popped, so popping it finishes
                // the host activity.
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }
            }
        };
        // Registered on the parent manager here and removed in onDestroy, so it only fires while
        // this fragment exists.
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

    }

    @Override
    public void onDestroy() {
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    //***********************************************************************
    // onCreateView
    //***********************************************************************

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        final View v = inflater.inflate(R.layout.activity_analisis_apps, container, false);
        try {
            pieChart = (PieChart) v.findViewById(R.id.pieChart);
            titleView = (TextView) v.findViewById(R.id.txtTitulo);
            barChart = (BarChart) v.findViewById(R.id.barChart);
            titleView.setText(R.string.monit3);

            pieChart.setHoleRadius(40f);
            pieChart.setDrawYValues(true);
            pieChart.setDrawXValues(true);
            pieChart.setRotationEnabled(true);
            pieChart.animateXY(1500, 1500);
            // Slices show the raw visit counts, not percentages.
            pieChart.setUsePercentValues(false);

            //Obtener historial seleccionado por phoneselect al crear el fragment
            FilterHistoryStore store = new FilterHistoryStore(getContext(), PhoneList.SELECTED);
            filterHistory = store.getEntries();


            analysisData = new ArrayList<DatoAnalisis>();
            String webString;
            ArrayList<String> webListTemp = new ArrayList<String>();

            for (int i = 0; i < filterHistory.size(); i++) {
                // Only entries with a filter type above zero are counted; all others are skipped.
                if (filterHistory.get(i).getTipoFiltro() > 0) {
                    webString = filterHistory.get(i).getUrl();

                    webString = webString.replace("http://", "");
                    webString = webString.replace("https://", "");
                    webString = webString.replace("www.", "");

                    // Truncates at the first slash: after the cut the string ends at x, so the
                    // loop stops, and mail.example.com/inbox becomes mail.example.com.
                    for (int x = 0; x < webString.length(); x++) {
                        if (webString.charAt(x) == '/') {
                            webString = webString.substring(0, x);
                        }
                    }

                    int countDot = 0;
                    for (int x = 0; x < webString.length(); x++) {
                        if (webString.charAt(x) == '.') {
                            countDot++;
                        }
                    }

                    // With two or more dots, only the first label is dropped, once:
                    // mail.example.com becomes example.com, a.b.example.com becomes b.example.com,
                    // and example.com stays as it is.
                    if (countDot > 1) {
                        for (int x = 0; x < webString.length(); x++) {
                            if (webString.charAt(x) == '.') {
                                webString = webString.substring(x + 1);
                                break;
                            }
                        }
                    }

                    // Kept in history order with repeats, since the repeats drive the frequency
                    // count below.
                    webListTemp.add(webString);
                }
            }

            for (String web : webListTemp) {
                // Every occurrence gets an item carrying its full frequency, e.g. [a, b, a] yields
                // (a,2), (b,1), (a,2); frequency scans the whole list on each pass.
                int frequency = Collections.frequency(webListTemp, web);
                DatoAnalisis analisisData = new DatoAnalisis(web, frequency);
                analysisData.add(analisisData);

            }

            // Duplicates are removed with contains, which relies on DatoAnalisis equality;
            // first-appearance order is kept.
            List<DatoAnalisis> listWebAnalisis = new ArrayList<>();
            for (DatoAnalisis element : analysisData) {
                if (!listWebAnalisis.contains(element))
                    listWebAnalisis.add(element);
            }

            labels = new ArrayList<String>();
            Collections.sort(listWebAnalisis, new Comparator<DatoAnalisis>() {
                public int compare(DatoAnalisis arg0, DatoAnalisis arg1) {
                    // Sorts descending by count. Counts are positive frequencies, so the
                    // subtraction cannot overflow, and because the sort is stable, ties stay in
                    // first-appearance order.
                    return arg1.getCount() - arg0.getCount();
                }
            });

            // At most ten labels are kept, or fewer when there are fewer distinct hosts.
            for (int i = 0; i < listWebAnalisis.size(); i++) {
                if (i < 10) {
                    labels.add(listWebAnalisis.get(i).getLabel());
                }
            }

            counts = new ArrayList<Integer>();
            // Same ten-item cut in the same order, so counts.get(i) belongs to labels.get(i).
            for (int i = 0; i < listWebAnalisis.size(); i++) {
                if (i < 10) {
                    counts.add(listWebAnalisis.get(i).getCount());
                }
            }

            // obtains sum of the counts
            for (int i = 0; i < counts.size(); i++) {
                totalCount += counts.get(i);
            }

            ArrayList<Entry> pieData = new ArrayList<Entry>();

            for (int i = 0; i < counts.size(); i++) {
                int data = (int) ((counts.get(i)));
                // The x-index i ties each slice to labels.get(i) in the PieData built below.
                pieData.add(new Entry(data, i));
            }

            // Ten colors for up to ten slices; setupBarChart builds the same list in the same
            // order, so a host gets the same color in both charts.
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

            PieDataSet pieDataSet = new PieDataSet(pieData, "");
            pieDataSet.setSliceSpace(3f);
            pieDataSet.setColors(colors);

            PieData pieData1 = new PieData(labels, pieDataSet);
            pieChart.setData(pieData1);

            // Passing null clears any highlighted slice.
            pieChart.highlightValues(null);

            // Redraws the pie with the new data; the bar chart is set up afterwards because it
            // reads the counts and labels filled above.
            pieChart.invalidate();

            // no description
            pieChart.setDescription("");

            // show legend
            pieChart.setDrawLegend(true);

            /** Bar Chart setup */
            setupBarChart();
        } catch (Exception e) {
            // Logs the error and continues, so a failed load still returns the inflated layout,
            // possibly with empty charts.
            Log.e("AnalysisFragment", "Chart setup failed", e);
        }

        return v;
    }

    //***********************************************************************
    // setupBarChart
    //***********************************************************************

    public void setupBarChart() {
        // Depends on counts and labels filled in onCreateView, which calls this once the pie is
        // set up.
        try {

            // bar chart setup
            barChart.animateXY(1500, 1500);
            barChart.set3DEnabled(true);

            barChart.setDrawGridBackground(false);
            barChart.setDrawMarkerViews(false);

            barChart.setDrawBarShadow(false);
            // Value labels sit inside the bars, which is why their text is set to white below.
            barChart.setDrawValueAboveBar(false);
            barChart.setDrawVerticalGrid(false);
            barChart.setDrawXLabels(false);
            barChart.setDrawMarkerViews(true);

            ArrayList<BarEntry> barChartData = new ArrayList<BarEntry>();

            for (int i = 0; i < counts.size(); i++) {
                float data = counts.get(i);
                // One bar per kept count at x-index i, matching labels.get(i).
                barChartData.add(new BarEntry(data, i));
            }

            ArrayList<Integer> barChartColors = new ArrayList<Integer>();
            barChartColors.add(requireContext().getColor(R.color.red_600));
            barChartColors.add(requireContext().getColor(R.color.blue_800));
            barChartColors.add(requireContext().getColor(R.color.green_800));
            barChartColors.add(requireContext().getColor(R.color.yellow_500));
            barChartColors.add(requireContext().getColor(R.color.purple_500));
            barChartColors.add(requireContext().getColor(R.color.teal_500));
            barChartColors.add(requireContext().getColor(R.color.pink_500));
            barChartColors.add(requireContext().getColor(R.color.orange_500));
            barChartColors.add(requireContext().getColor(R.color.green_400));
            barChartColors.add(requireContext().getColor(R.color.cyan_500));

            BarDataSet barDataSet = new BarDataSet(barChartData, "");
            barDataSet.setColors(barChartColors);

            // Uses the same labels as the pie, so bar i and slice i name the same host.
            BarData barData = new BarData(labels, barDataSet);

            barChart.setValueTextColor(requireContext().getColor(R.color.white));
            barChart.setValueTextSize(12f);

            barChart.setData(barData);

            // refresh
            barChart.invalidate();

            // no description
            barChart.setDescription("");

            // hide legend
            barChart.setDrawLegend(false);
        } catch (Exception e) {
        }

    }

}
