package com.obvolor.app.obvolor.applications.Measure.Graph;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.Physilog.SensorValue;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * A GraphsDisplayView is the view for a graph display
 *
 * It enables to show a set of graphs from a list of sensors, each graph showing the list of all values of the corresponding sensor.
 * Each graph is a set of lines, each line being the graph of one value/axis of the sensor
 */
public class GraphsDisplayView extends LinearLayout {

    /**
     * There is one chart per sensor, in the same order as sensorValues. Only
     * charts.get(graphIndex) is attached to ll_charts at a time.
     */
    private List<LineChartView> charts; //All the views corresponding to the graph for each signal
    private LineChartData data; // work variable used to setup

    private int graphIndex = 0; // index showing which signal is actually displayed
    private Boolean initialized = false;
    private int updateGraphIdx = 0; //counting the number of updateData for a graphUpdate

    private List<SensorValue> sensorValues = null;
    /**
     * pointValues is indexed by sensor, then by channel.
     */
    private List<List<List<PointValue>>> pointValues = null;//points to be displayed in the current graph
    /**
     * This buffer collects points from updateData between two updateGraph calls and is guarded by
     * its own lock.
     */
    private List<List<List<PointValue>>> tempPointValues = null;//points to be added to pointValues before the next graph update
    /**
     * The window size: each channel keeps at most this many points.
     */
    private int numberOfPoints = 250;

    private Context context;
    private boolean hasAxes = true;
    private boolean hasLines = true;
    private boolean hasPoints = false;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean isFilled = false;
    private boolean hasLabels = false;
    private boolean isCubic = false;
    private boolean hasLabelForSelected = false;
    private float time = 0;

    private int chart_text_size;
    private List<TextView> labels;
    private LinearLayout ll_charts;

    private LinearLayout.LayoutParams layoutParamsCharts;

    public GraphsDisplayView(Context context) {
        this(context, null);
    }

    public GraphsDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphsDisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        ll_charts = new LinearLayout(this.context);
        ll_charts.setOrientation(HORIZONTAL);
        this.setOrientation(VERTICAL);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(2, 0x88AAAAAA);
        ll_charts.setBackground(gradientDrawable);

        this.addView(ll_charts);
        chart_text_size = (int) getResources().getDimension(R.dimen.text_size);
    }

    /**
     * Initialize the graphs
     * @param sensorValues: the list of sensors that will be displayed
     * @param width : the width of the graph view
     * @param height : the height of the graph view
     */
    public void init_view(List<SensorValue> sensorValues,  int width, int height) {

        synchronized (this) {

            initialized = false;
            graphIndex = 0;
            time = 0;
            charts = new ArrayList<LineChartView>();
            labels = new ArrayList<TextView>();

            ll_charts.removeAllViews();

            this.sensorValues = sensorValues;
            this.layoutParamsCharts = new LayoutParams(width - 16, height);

            ll_charts.setPadding(-2, 10, 10, 10);
            // One chart and one label are made per sensor, but only the first chart is attached.
            // selectSignal swaps in the others.
            for (int i = 0; i < this.sensorValues.size(); i++) {
                LineChartView tempChart = new LineChartView(this.context);
                tempChart.setZoomType(ZoomType.VERTICAL);
                charts.add(tempChart);

                TextView tv = new TextView(this.context);
                tv.setTextColor(Color.BLACK);
                tv.setText(this.sensorValues.get(i).getName());
                tv.setTextSize(chart_text_size);
                tv.setGravity(Gravity.CENTER);
                labels.add(tv);

                if (i == 0) {
                    ll_charts.addView(charts.get(0), layoutParamsCharts);
                }
            }

            pointValues = new ArrayList<List<List<PointValue>>>();
            tempPointValues = new ArrayList<List<List<PointValue>>>();

            for(int i = 0; i<this.sensorValues.size(); i++) {
                pointValues.add(new ArrayList<List<PointValue>>());
                tempPointValues.add(new ArrayList<List<PointValue>>());

                // one line per values
                for(int j = 0; j<this.sensorValues.get(i).getNbChannels(); j++) {
                    pointValues.get(i).add(new ArrayList<PointValue>());
                    tempPointValues.get(i).add(new ArrayList<PointValue>());
                }

                // generateGraph reads the channel lists of sensor i, so it runs only after they
                // are created.
                generateGraph(i);
            }

            // updateData and updateGraph do nothing until this is true.
            initialized = true;

        }
    }

    /**
     * Requires init_view first, since charts must exist. The currently selected chart is
     * re-attached at the new size, with a 10 px width margin.
     */
    public final void resizeGraph(int width, int height) {
        layoutParamsCharts = new LayoutParams(width - 10, height);
        ll_charts.removeAllViews();
        ll_charts.addView(charts.get(graphIndex), layoutParamsCharts);
    }

    public final void selectSignal(int index) {

        // The call is ignored with zero or one sensor. Otherwise index must be below the number of
        // sensors.
        if(sensorValues != null && sensorValues.size() > 1) {
            graphIndex = index;
            ll_charts.removeAllViews();
            ll_charts.addView(charts.get(graphIndex), layoutParamsCharts);
        }
    }

    /**
     * Add new points to the graph. All of them will compose the update
     */
    public synchronized void updateData() {
        if(initialized) {
            synchronized (tempPointValues) {
                // we add 1 because we need to add one more dot, in order to see the graph rolling
                time += 1;
                for(int i=0; i<sensorValues.size(); i++) {
                    for(int j=0; j<sensorValues.get(i).getNbChannels(); j++) {
                        tempPointValues.get(i).get(j).add(new PointValue(time, sensorValues.get(i).getValue()[j]));
                    }
                }
            }
        }
    }

    /**
     * Update the displayed graph.
     * We add all the data that are temporary saved
     */
    public void updateGraph() {
        synchronized (this) {
            if(initialized) {
                synchronized (tempPointValues) {
                    for(int i=0; i<sensorValues.size(); i++) {
                        for(int x=0; x<sensorValues.get(i).getNbChannels(); x++) {
                            // Add point from update
                            while(tempPointValues.get(i).get(x).size() > 0) {
                                // Points are moved in arrival order. Then the oldest are trimmed;
                                // for example, 240 shown plus 20 new gives 260, and the first 10
                                // are dropped.
                                pointValues.get(i).get(x).add(tempPointValues.get(i).get(x).remove(0) );
                            }

                            while(pointValues.get(i).get(x).size()>numberOfPoints){
                                pointValues.get(i).get(x).remove(0);
                            }
                        }
                    }
                }

                updateGraphIdx ++;
                if(updateGraphIdx >= 1) {
                    updateGraphIdx = 0;
                    for(int i=0; i<sensorValues.size(); i++) {
                        // Only the visible chart is refreshed; hidden sensors still collect
                        // points.
                        if(i == graphIndex) {
                            charts.get(i).setLineChartData(charts.get(i).getLineChartData());

                            if(sensorValues.get(i).hasRange()) {
                                // The viewport is fixed: x spans the last numberOfPoints samples
                                // and y runs from range[0] at the bottom to range[1] at the top.
                                // Example: at time 1000, x runs from 751 to 1000. Auto-scaling is
                                // switched off so the range holds.
                                charts.get(i).setMaximumViewport(new Viewport(1f+time - numberOfPoints, sensorValues.get(i).getRange()[1], time, sensorValues.get(i).getRange()[0]));
                                charts.get(i).setCurrentViewport(new Viewport(1f+time - numberOfPoints, sensorValues.get(i).getRange()[1], time, sensorValues.get(i).getRange()[0]));
                                charts.get(i).setViewportCalculationEnabled(false);
                            } else {
                                charts.get(i).setViewportCalculationEnabled(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generate the lineChartData for a sensor in charts and setup
     * @param chartNb the sensor number in sensorValues
     */
    private void generateGraph(int chartNb) {

        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < sensorValues.get(chartNb).getNbChannels(); i++) {
            Line line = new Line(pointValues.get(chartNb).get(i));
            // Colours are indexed by channel, so a sensor may not have more channels than
            // ChartUtils.COLORS has entries.
            line.setColor(ChartUtils.COLORS[i]);
            line.setShape(shape);
            line.setCubic(isCubic);
            line.setFilled(isFilled);
            line.setHasLabels(hasLabels);
            line.setHasLabelsOnlyForSelected(hasLabelForSelected);
            line.setHasLines(hasLines);
            line.setHasPoints(hasPoints);
            lines.add(line);
        }

        data = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = null; // Axis X not displayed
            Axis axisY = new Axis().setHasLines(true);
            axisY.setTextColor(Color.TRANSPARENT);
            axisY.setTextSize(5);
            axisY.setLineColor(Color.parseColor("#443CAA83"));
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }

        data.setBaseValue(Float.NEGATIVE_INFINITY);
        charts.get(chartNb).setLineChartData(data);
        if(sensorValues.get(chartNb).hasRange()) {
            // At init time is 0, so the window starts at -249 to 0 and scrolls once samples
            // arrive.
            charts.get(chartNb).setMaximumViewport(new Viewport(1f+time - numberOfPoints, sensorValues.get(chartNb).getRange()[1], time, sensorValues.get(chartNb).getRange()[0]));
            charts.get(chartNb).setCurrentViewport(new Viewport(1f+time-numberOfPoints, sensorValues.get(chartNb).getRange()[1], time, sensorValues.get(chartNb).getRange()[0]));
            charts.get(chartNb).setViewportCalculationEnabled(false);
        } else {
            charts.get(chartNb).setViewportCalculationEnabled(true);
        }

    }

}
