/*
 * Feeds a RecyclerView with report rows, optionally narrowed by a case-insensitive substring match
 * on the client name, and tracks selection per report through row checkboxes. Until setFilter
 * runs, the filtered list is the very same object as the full list, and add tells the two states
 * apart by identity. After setFilter runs, it is a separate list that setFilter builds. Every
 * position given to getId, getReportAtPosition and the binding methods indexes the filtered list.
 * Selection is stored on each Report, so it survives scrolling and view recycling, and
 * getCheckedReportIds reads it back.
 */
package com.obvolor.app.obvolor.applications.Report;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obvolor.app.obvolor.Data.Report.Report;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.util.ArrayList;
import java.util.List;

/**
 * Report data adapter for attaching data into the row
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportsViewHolder> {
    private List<Report> reportList;
    /**
     * Same object as reportList until setFilter is called; after that a separate list holding only
     * the matching reports.
     */
    private List<Report> filteredReportList;
    /**
     * Null until setFilter runs; add reads it only once the two lists differ, which only setFilter
     * brings about.
     */
    private String filter;

    /**
     * Starts false and is flipped by changeCheckBoxVisibility; each row picks it up when it is
     * next bound.
     */
    private boolean checkBoxVisibility;

    public ReportAdapter(List<Report> reportList) {
        this.reportList = reportList;
        this.filteredReportList = reportList;
        checkBoxVisibility = false;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        filteredReportList = new ArrayList<>();
        for (Report report : reportList) {
            // Both sides are lowercased, so the filter "ann" matches "Joanne" and "ANNA", and an
            // empty filter matches every report.
            if (report.getClientName().toLowerCase().contains(filter.toLowerCase())) {
                filteredReportList.add(report);
            }
        }
    }

    public void changeCheckBoxVisibility() {
        checkBoxVisibility = !checkBoxVisibility;
    }

    /**
     * Only reports in the filtered list are cleared; reports hidden by the filter keep their
     * selection.
     */
    public void clearCheckBoxes(){
        for (Report r : filteredReportList) {
            r.setSelected(false);
        }
    }

    public String getId(int position) {
        return filteredReportList.get(position).getId();
    }

    public Report getReportAtPosition(int position) {
        return filteredReportList.get(position);
    }

    /**
     * Two passes: the first counts selected reports to size the array exactly, and the second
     * fills it in list order. With A, B and C shown and A and C selected, the count is 2 and the
     * result is A's id followed by C's id.
     */
    public String[] getCheckedReportIds() {
        Console.debug("filteredReportList", filteredReportList.toString());
        int i = 0;
        for (Report r : filteredReportList) {
            if (r.isSelected()) {
                i++;
            }
        }
        String[] ids = new String[i];
        i = 0;
        for (Report r : filteredReportList) {
            if (r.isSelected()) {
                ids[i] = r.getId();
                i++;
            }
        }
        return ids;
    }


    // Report data structure to be shown
    public class ReportsViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView date;
        public TextView subInfo;
        public CheckBox checkBox;

        public ReportsViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.report_subjectname);
            subInfo = (TextView) view.findViewById(R.id.subInfo);
            date = (TextView) view.findViewById(R.id.report_date);
            checkBox = (CheckBox) view.findViewById(R.id.reportItemCheckBox);

        }
    }

    // Using the current structure show the view in the proper place.
    @Override
    public ReportsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_list_row, parent, false);
        return new ReportsViewHolder(itemView);
    }

    // Associate each field of the data with its particular field in the view.
    @Override
    public void onBindViewHolder(final ReportsViewHolder holder, int position) {
        if (holder != null) {
            final int pos = holder.getAdapterPosition();

            final Report report = filteredReportList.get(pos);

            holder.name.setText(report.getClientName());
            holder.date.setText(report.getDate());
            holder.subInfo.setText(report.getSubInfo());

            // The old listener is removed before setChecked, so restoring this report's state on a
            // recycled view does not fire the previous report's listener and change that report's
            // selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(report.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes to the report captured at bind time, so toggling updates the model
                    // this row currently shows.
                    report.setSelected(isChecked);
                }
            });

            // Both branches set the visibility, so a recycled row never keeps the state from its
            // earlier binding.
            if (checkBoxVisibility) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            Console.error("UNEXPECTED_STATE", "holder is null");
        }
    }

    @Override
    public int getItemCount() {
        return filteredReportList.size();
    }

    /**
     * This method will be used to add new items into the report list. Once setFilter has run, the
     * report is also shown when it passes the filter.
     */
    void add(Report report) {
        reportList.add(report);
        // Identity check: the lists are one object only before any setFilter call, and then the
        // add above already made the report visible.
        if (filteredReportList != reportList) {
            // A report that fails the filter is kept in the full list but not shown, so no
            // insertion is announced.
            if (!report.getClientName().toLowerCase().contains(filter.toLowerCase())) {
                return;
            }
            filteredReportList.add(report);
        }
        // The new row is the last one shown, so its index is size minus 1; a fourth shown report
        // is inserted at index 3.
        notifyItemInserted(filteredReportList.size() - 1);
    }
}
