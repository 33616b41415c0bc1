package com.obvolor.app.obvolor.applications;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.ApplicationObvoLor;
import com.obvolor.app.obvolor.applications.Applications.Application_RTK;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The card grid without an account (no login, MainApplication.user stays null): only the research
 * toolkit, which runs without the server, unlocked as ApplicationPanelActivity grants it.
 */
public class LocalPanelActivity extends FragmentActivity {

    private RecyclerView.Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_panel);

        boolean forcePortraitMode = getResources().getBoolean(R.bool.report_portrait_only);
        if (forcePortraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ArrayList<ApplicationObvoLor> applications = new ArrayList<>();
        applications.add(new Application_RTK());
        applications.get(0).setPermission(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, forcePortraitMode ? 1 : 2));
        mAdapter = new ApplicationCardList(this, applications);
        recyclerView.setAdapter(mAdapter);

        // No account here, so no account settings
        findViewById(R.id.account_settings_hamburger_menu).setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebinds every card after a card tap, as ApplicationPanelActivity does.
     */
    protected void applicationCardListChange() {
        mAdapter.notifyDataSetChanged();
    }
}
