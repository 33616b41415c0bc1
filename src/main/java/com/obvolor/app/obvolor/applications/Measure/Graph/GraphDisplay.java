package com.obvolor.app.obvolor.applications.Measure.Graph;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay.Physilog3DView;
import com.obvolor.app.obvolor.applications.Measure.Physilog.VisualizationData;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;

/**
 * <p>
 *     This class manages the graph slots and the configuration
 *     of the display with 3DPhysilog and one or more graphs.
 * </p>
 */

public class GraphDisplay {

    private SignalVisualizerActivity signalVisualizerActivity;

    /**
     * The max number of graph that can be displayed. According to the target.
     */
    private int MAXGRAPHDISPLAYED;

    /**
     * The view of the graph when only one graph is to be displayed
     */
    private LinearLayout graphAlone;

    /**
     * The title of this new graph when only one graph is to be displayed
     */
    private TextView graphAloneText;

    /**
     * The relative layout of this new graph when only one graph is to be displayed
     */
    private RelativeLayout graphAloneRl;
    /**
     * the layout of the graph when only one graph is to be displayed
     */
    private LinearLayout graphAloneLayout;

    /**
     * layout Left side
     */
    private LinearLayout graphLeft;
    /**
     * first graph of left side. The graph will display only one signal
     */
    private RelativeLayout graphLeftTop;
    /**
     * text displayed on the left upper graph
     */
    private TextView graphLeftTopText;
    /**
     * the view of graph for left top graph
     */
    private LinearLayout graphLeftTopGraph;
    /**
     * second graph of left side.  The graph will display only one signal
     */
    private RelativeLayout graphLeftBottom;
    /**
     * text displayed on the left bottom graph
     */
    private TextView graphLeftBottomText;
    /**
     * the view of graph for left bottom graph
     */
    private LinearLayout graphLeftBottomGraph;

    /**
     * layout Right side
     */
    private LinearLayout graphRight;
    /**
     * first graph of right side.  The graph will display only one signal
     */
    private RelativeLayout graphRightTop;
    /**
     * text displayed on the right upper graph
     */
    private TextView graphRightTopText;
    /**
     * the view of graph for right top graph
     */
    private LinearLayout graphRightTopGraph;
    /**
     * second graph of right side. The graph will display only one signal
     */
    private RelativeLayout graphRightBottom;
    /**
     * text displayed on the right bottom graph
     */
    private TextView graphRightBottomText;
    /**
     * the view of graph for right bottom graph
     */
    private LinearLayout graphRightBottomGraph;

    /**
     * true if a physilog is displayed  in a new 3DPhysilog View
     */
    private boolean physilog3DViewON;

    /**
     * Constructor of graph display
     * @param signalVisualizerActivity
     */
    public GraphDisplay(SignalVisualizerActivity signalVisualizerActivity) {
        this.signalVisualizerActivity = signalVisualizerActivity;
        // The slot count comes from a resource. 1 selects the single-graph layout; any other value
        // selects the 2 x 2 grid of left/right columns with top/bottom slots.
        this.MAXGRAPHDISPLAYED = this.signalVisualizerActivity.getResources().getInteger(R.integer.number_of_graphs);
        graphLeft = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeft);
        graphLeftTop = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftTop);
        graphLeftTopText = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftTopName);
        graphLeftTopGraph = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftTopGraph);
        graphLeftBottom = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftBottom);
        graphLeftBottomText = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftBottomName);
        graphLeftBottomGraph = this.signalVisualizerActivity.findViewById(R.id.measure_graphsLeftBottomGraph);
        graphRight = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRight);
        graphRightTop = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightTop);
        graphRightTopText = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightTopName);
        graphRightTopGraph = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightTopGraph);
        graphRightBottom = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightBottom);
        graphRightBottomText = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightBottomName);
        graphRightBottomGraph = this.signalVisualizerActivity.findViewById(R.id.measure_graphsRightBottomGraph);
        // The single graph takes the left top slot, which then fills the whole graph area.
        graphAloneLayout = graphLeft;
        graphAloneRl = graphLeftTop;
        graphAlone = graphLeftTopGraph;
        graphAloneText = graphLeftTopText;
        physilog3DViewON = false;
    }

    public int getMAXGRAPHDISPLAYED() {
        return MAXGRAPHDISPLAYED;
    }

    /**
     * This only switches the mode flag. 3D views are created by init3DPhysilogs or showGraph and
     * removed by changeGraphSignalDisplayed.
     */
    public void setPhysilog3DView(boolean b){
        physilog3DViewON = b;
    }

    /**
     * Display the graph of a physilog
     * @param pd physilog to add
     */
    public void graphOnScreen(VisualizationData pd) {

        // The physilog is flagged as displayed only when a free slot accepted its graph. When
        // every slot is taken, its display state and all sizes stay unchanged.
        if (graphSlotAvailable(pd)) {
            pd.setDisplay(true);
            resizeAllGraph();
        }

    }

    /**
     * graphs and 3D Physilog must have the same size : height and width.
     */
    protected void resizeAllGraph() {
        // 2 rows 2 columns

        // size of new graph need
        int width;
        int height;

        LinearLayout graphs = this.signalVisualizerActivity.findViewById(R.id.measure_graphs);
        // Each cell gets an equal share of the container. Example: a 1000 x 600 container with
        // both columns and two rows in use gives 500 x 300 cells. Sizes come from the laid-out
        // view, so they are 0 before the first layout pass.
        width = graphs.getWidth() / getGraphWidthNbr(); // we take 100% of width with "weight" property
        height = graphs.getHeight() / getGraphHeightNbr(); // we take 100% of height with "weight" property

        //for each graph or 3Dphlisog display resize them
        for (VisualizationData pd : this.signalVisualizerActivity.connectedPhysilogs()) {
            if (pd.getGraph() != null) { // on teste si il y a un graphque ouun 3D physilog
                // While the 3D mode is on, a physilog with a 3D view has that view sized to the
                // cell instead of its chart.
                if (physilog3DViewON && pd.getPhysilogView() != null) {
                    ViewGroup.LayoutParams rl;
                    rl = pd.getPhysilogView().getLayoutParams();
                    rl.width = width;
                    rl.height = height;
                    pd.getPhysilogView().setLayoutParams(rl);
                } else {
                    pd.getGraph().resizeGraph(width, height);
                }
            }
        }

    }

    /**
     * Remove a topPhysilog display
     * In function of max number of display, we resize all frameLayout
     * resize all graph
     */
    public void removeGraph(VisualizationData pd){

        // Emptying the inner layout makes the slot count as free in the checks below. Only a slot
        // with zero children is hidden.
        if( pd.getGraphLayout() != null) {
            pd.getGraphLayout().removeAllViews();
        }
        // remove text and graph, must set visibility to gone
        if (MAXGRAPHDISPLAYED == 1) {
            // hide the slot if it holds no graph, so graphSlotAvailable finds it free again
            if (graphAlone.getChildCount() == 0) {
                graphAloneRl.setVisibility(View.GONE);
                graphAlone.setVisibility(View.GONE);
                graphAloneLayout.setVisibility(View.GONE);
            }
        }else {
            // hide the left top slot if it holds no graph
            if (graphLeftTopGraph.getChildCount() == 0) {
                graphLeftTop.setVisibility(View.GONE);
            }
            // hide the left bottom slot if it holds no graph
            if (graphLeftBottomGraph.getChildCount() == 0){
                graphLeftBottom.setVisibility(View.GONE);
            }
            // in 4 graph mode, if the 2 graph are gone for the left part, remove left part of screen
            if ((graphLeftTop.getVisibility() == View.GONE) && (graphLeftBottom.getVisibility() == View.GONE)){
                this.graphLeft.setVisibility(View.GONE);
            }

            // hide the right top slot if it holds no graph
            if (graphRightTopGraph.getChildCount() == 0) {
                graphRightTop.setVisibility(View.GONE);
            }
            // hide the right bottom slot if it holds no graph
            if (graphRightBottomGraph.getChildCount() == 0){
                graphRightBottom.setVisibility(View.GONE);
            }
            // in 4 graph mode, if the 2 graph are gone for the Right part, remove Right part of screen
            if ((graphRightTop.getVisibility() == View.GONE) && (graphRightBottom.getVisibility() == View.GONE)){
                this.graphRight.setVisibility(View.GONE);
            }
        }

        // in function of max number of display, we resize all frameLayout
        // resize all graph

        resizeAllGraph();

    }

    /**
     * Change the displayed signal
     * @param index index of the signal to display
     */
    public void changeGraphSignalDisplayed(int index){
        // The 3D views are taken down while physilog3DViewON is still true, so the loop below
        // knows it must put graphs back into slots.
        if (physilog3DViewON){
            // remove the 3D physilogs and display the graphs
            removePhysilog3DView();
        }

        for (VisualizationData vd : this.signalVisualizerActivity.connectedPhysilogs()){
            if (vd.getGraph() != null && vd.isDisplay() ) {
                if (physilog3DViewON){
                    graphOnScreen(vd);
                }
                vd.getGraph().selectSignal(index);
            }
        }
        // The flag is cleared only after the loop, because the loop reads it to decide whether to
        // place graphs again.
        physilog3DViewON = false;
    }

    /**
     * setVisibility GONE of graphLayout for this physilog.
     * Physilog3DView is removed from screen in order to save CPU usage
     */
    public void hideGraph(VisualizationData pd){


        // pd must hold a graph layout. Its slot is hidden and the reference cleared, so showGraph
        // later claims a slot again through graphOnScreen.
        RelativeLayout parent = (RelativeLayout) pd.getGraphLayout().getParent();
        parent.setVisibility(View.GONE);
        pd.setGraphLayout(null);
        // The 3D view is detached rather than hidden, so it stops rendering. display3DPhysilog
        // builds a new one when the graph is shown again.
        Physilog3DView pl = pd.getPhysilogView();
        if (pl != null) {
            ViewManager vm = (ViewManager) pl.getParent();
            vm.removeView(pl);
            pd.setPhysilogView(null);
        }

        // The slot's parent is the left or right column, and every child of it is cast to
        // RelativeLayout. When no slot in the column is VISIBLE, the column is hidden, so
        // getGraphWidthNbr counts one column fewer.
        LinearLayout ll = (LinearLayout) parent.getParent();// Right or Left
        boolean slotVisible = false;
        for (int i = 0; i < ll.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout) ll.getChildAt(i);
            if (rl.getVisibility() == View.VISIBLE) {
                slotVisible = true;
            }
        }
        if (!slotVisible) { // all RelativeLayout of left or right are not visible => do parent gone
            ll.setVisibility(View.GONE);
        }

        resizeAllGraph();
    }

    /**
     * Show the graph (or the 3D physilog) of this physilog
     * @param pd
     */
    public void showGraph(VisualizationData pd){
        // A null layout means hideGraph released the slot, so a free slot is claimed again.
        // Otherwise the graph is still in its slot, and only the slot and its column are made
        // visible.
        LinearLayout ll = pd.getGraphLayout();//can be null, 3DPhisilog is removed

        if(ll == null){
            graphOnScreen(pd);
            // display3DPhysilog reads the layout that graphOnScreen has just assigned.
            if ( physilog3DViewON) {
                //Create 3D Physilog
                display3DPhysilog(pd);
            }
        } else {
            RelativeLayout parent = (RelativeLayout) ll.getParent();
            LinearLayout parentParent = (LinearLayout) parent.getParent(); // right or Left LL
            parent.setVisibility(View.VISIBLE);
            parentParent.setVisibility(View.VISIBLE);
            if (physilog3DViewON) {
                //Create 3D Physilog
                display3DPhysilog(pd);
            }else {
                resizeAllGraph();
            }
        }

    }

    /**
     * Display a 3D physilog for every connected physilog that is displayed
     */
    public void init3DPhysilogs(){
        // Only physilogs flagged as displayed get a 3D view, and each must already own a slot.
        for (VisualizationData pd : this.signalVisualizerActivity.connectedPhysilogs()) {
            if (pd.isDisplay()){
                display3DPhysilog(pd);
            }
        }
    }


    /**
     * Create or recreate a 3D Physilog display on the UI
     * @param pd
     */
    private void display3DPhysilog(VisualizationData pd) {
        LinearLayout ll;
        Physilog3DView pl;
        TextView tv;

        // Requires a graph layout set by graphSlotAvailable. The slot's RelativeLayout is expected
        // to hold the title TextView at child index 1.
        ll = pd.getGraphLayout();

        // We can have 3DPhysilog in the other view and the title must be set
        RelativeLayout rl = (RelativeLayout) ll.getParent();
        tv = (TextView) rl.getChildAt(1); //TODO injection to avoid dependency
        tv.setText(pd.getName());

        // if a graph exists => replace it by a 3D physilog
        ll.removeAllViews();
        // An existing 3D view is reused. A new one is created only after hideGraph or
        // removePhysilog3DView cleared it, and it is built on the application context.
        pl = pd.getPhysilogView();
        if (pl == null) {
            pl = new Physilog3DView(this.signalVisualizerActivity.getApplicationContext());
            pl.setActivity(this.signalVisualizerActivity);
        }
        // keep the same size as the graphs display

        LinearLayout graphs = this.signalVisualizerActivity.findViewById(R.id.measure_graphs);
        // This uses the same cell computation as resizeAllGraph, so the 3D view matches the graph
        // cells.
        int width = graphs.getWidth() / getGraphWidthNbr(); // we take 100% of width with "weight" property
        int height = graphs.getHeight() / getGraphHeightNbr(); // we take 100% of height with "weight" property

        pl.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        pd.setPhysilogView(pl);
        pl.setPhysilog(pd);
        ll.addView(pl);

    }

    /**
     * try to Display a Graph for this physilog in a frame inside mainLayout.
     * @param pd
     * @return true if graphObject from physilog is add to the ui
     */
    private boolean graphSlotAvailable(VisualizationData pd){

        // getGraph must not be null here. A view can have only one parent, and addView throws if
        // the graph is still attached elsewhere, so it is detached first.
        GraphsDisplayView graph = pd.getGraph();

        // remove it is already attach to a parent
        if((graph.getParent()) != null) {
            ViewGroup vg = (ViewGroup) graph.getParent();
            vg.removeView(graph);
        }

        switch (MAXGRAPHDISPLAYED){
            case 1:
                // In single mode the slot is free only while its layout is GONE. Otherwise this
                // returns false and nothing changes.
                if (graphAloneRl.getVisibility() == View.GONE){
                    // remove previous graph from phone
                    graphAlone.removeAllViews();
                    // add graph from new physilog
                    graphAlone.addView(graph);
                    //set graph visibilite and layout
                    graphAloneRl.setVisibility(View.VISIBLE);
                    graphAlone.setVisibility(View.VISIBLE);
                    graphAloneLayout.setVisibility(View.VISIBLE);

                    pd.setGraphLayout(graphAlone);
                    graphAloneText.setText(pd.getName()); // constructor is not call for this one but .xml
                } else{
                    return false;
                }
                break;
            default:
                // Slots fill in the order left top, right top, left bottom, right bottom, so two
                // graphs sit side by side before a second row is used. A slot counts as free only
                // while it is GONE.
                if (graphLeftTop.getVisibility() == View.GONE){
                    graphLeftTopGraph.removeAllViews();
                    graphLeftTopGraph.addView(graph); // constructor is not call for this one but .xml
                    graphLeft.setVisibility(View.VISIBLE);
                    graphLeftTop.setVisibility(View.VISIBLE);
                    pd.setGraphLayout(graphLeftTopGraph);
                    graphLeftTopText.setText(pd.getName());
                } else if (graphRightTop.getVisibility() == View.GONE){
                    graphRightTopGraph.removeAllViews();
                    graphRightTopGraph.addView(graph);
                    graphRight.setVisibility(View.VISIBLE);
                    graphRightTop.setVisibility(View.VISIBLE);
                    pd.setGraphLayout(graphRightTopGraph);
                    graphRightTopText.setText(pd.getName());
                } else if (graphLeftBottom.getVisibility() == View.GONE){
                    graphLeftBottomGraph.removeAllViews();
                    graphLeftBottomGraph.addView(graph); // constructor is not call for this one but .xml
                    graphLeft.setVisibility(View.VISIBLE);
                    graphLeftBottom.setVisibility(View.VISIBLE);
                    pd.setGraphLayout(graphLeftBottomGraph);
                    graphLeftBottomText.setText(pd.getName());
                } else if (graphRightBottom.getVisibility() == View.GONE){
                    graphRightBottomGraph.removeAllViews();
                    graphRightBottomGraph.addView(graph); // constructor is not call for this one but .xml
                    graphRight.setVisibility(View.VISIBLE);
                    graphRightBottom.setVisibility(View.VISIBLE);
                    pd.setGraphLayout(graphRightBottomGraph);
                    graphRightBottomText.setText(pd.getName());
                } else {
                    return false;
                }

                break;

        }
        return true;
    }

    /**
     * Return the number of graphs side by side in width.
     * It include the physilog 3D is displayed in graphs
     * @return
     */
    private int getGraphWidthNbr() {

        int columns = 1; // default value for a screen

        // according to the number of screen displayed, value can be 1 or2
        switch (MAXGRAPHDISPLAYED) {
            case 1: // only one graph
                columns = 1;
                break;
            case 4: // 4 graph : 2 X 2
            case 2: // 2 graph : 1 X 2
            default :
                // This counts the columns that have at least one visible slot. Example: only right
                // top visible gives 1; left bottom and right top visible gives 2.
                int visibleColumns = 0;

                if ((this.graphLeftTop.getVisibility() == View.VISIBLE) ||
                        (this.graphLeftBottom.getVisibility() == View.VISIBLE)) {
                    visibleColumns = visibleColumns + 1;
                }

                if((this.graphRightTop.getVisibility() == View.VISIBLE) ||
                        (this.graphRightBottom.getVisibility() == View.VISIBLE)) {
                    visibleColumns = visibleColumns + 1;
                }

                // The minimum of 1 keeps the divisor in resizeAllGraph non-zero when every slot is
                // hidden.
                columns = Math.max(visibleColumns, 1) ;
                break;
        }
        return columns;
    }

    /**
     * get Number of graph in height to display correctly
     * @return
     */
    private int getGraphHeightNbr() {
        // 2 only when a column shows both its top and bottom slot; graphs side by side use one row
        return ((graphLeftTop.getVisibility() == View.VISIBLE && graphLeftBottom.getVisibility() == View.VISIBLE) ||
                (graphRightTop.getVisibility() == View.VISIBLE && graphRightBottom.getVisibility() == View.VISIBLE)) ? 2 : 1;
    }

    /**
     * Remove the 3D physilogs from mainLayout
     */
    private void removePhysilog3DView(){
        // Each physilog that has a 3D view gets it detached, and its slot is emptied and hidden,
        // so changeGraphSignalDisplayed can place the graphs again.
        for (VisualizationData pd : this.signalVisualizerActivity.connectedPhysilogs()) {
            Physilog3DView pl = pd.getPhysilogView();
            if (pl != null) {

                ViewManager vm = (ViewManager) pl.getParent();
                vm.removeView(pl);

                // The reference is cleared before hideGraph so that hideGraph does not try to
                // detach the same view a second time.
                pd.setPhysilogView(null);
                // removeGraph must run before hideGraph, because hideGraph clears the graph layout
                // that removeGraph empties.
                removeGraph(pd);
                hideGraph(pd);

            }
        }
    }

}
