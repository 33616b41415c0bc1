/*
 * Hides a WebView while a page loads, then shows it again with share and print buttons and the
 * page-navigation buttons that fit the given page number. The constructor looks up all four
 * floating action buttons in the host activity, so the activity's content view must already
 * contain them when this client is built. Both onPageFinished and the end of the slide animation
 * reveal the buttons through redrawViewContent. Nothing in this class hides the buttons again.
 */
package com.obvolor.app.obvolor.applications.Report;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvolor.app.obvolor.R;

public class CustomWebViewClient extends WebViewClient {
    private String orientation;
    private Activity activity;
    /**
     * Chooses the navigation buttons: 0 shows only next, 1 shows next and previous, 2 shows only
     * previous, and any other value shows neither, though share and print still appear.
     */
    private int pageNumber;

    private FloatingActionButton reportPrint;
    private FloatingActionButton reportShare;
    private FloatingActionButton nextButton;
    private FloatingActionButton previousButton;


    CustomWebViewClient(String orientation, Activity activity, int pageNumber){
        this.orientation = orientation;

        this.activity = activity;

        this.pageNumber = pageNumber;

        reportPrint = (FloatingActionButton) activity.findViewById(R.id.reportPrintFAB);
        reportShare = (FloatingActionButton) activity.findViewById(R.id.reportShareFAB);

        nextButton = (FloatingActionButton) activity.findViewById(R.id.nextPageFAB);
        previousButton = (FloatingActionButton) activity.findViewById(R.id.previousPageFAB);
    }

    private void animate(final WebView view, String where) {
        // Any value other than "left", "right" included, picks slide_right.
        int resID = where.equals("left") ? R.anim.slide_left : R.anim.slide_right;
        Animation anim = AnimationUtils
                .loadAnimation(activity.getApplicationContext(), resID);

        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                    // When the slide ends, the buttons are revealed by the same path a finished
                    // page load uses.
                    redrawViewContent();
            }
        });
    }

    // Override the function that loads all the URL pages
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Keep the current view invisible until everything is loaded.
        view.setVisibility(View.GONE);

        // Returning false lets the WebView load the URL itself, and the view stays GONE until
        // onPageFinished makes it visible again.
        return false;
    }

    // Called when a page is loaded: shows the WebView and the navigation buttons.
    @Override
    public void onPageFinished(WebView view, String url) {
        // Setting the invisible WebView to visible.
        view.setAlpha(1.0f);

        redrawViewContent();

        // The buttons are revealed before the page itself becomes visible.
        view.setVisibility(View.VISIBLE);
        super.onPageFinished(view, url);
    }

    private void redrawViewContent(){
        switch(this.pageNumber){
            case 0:
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                previousButton.setVisibility(View.VISIBLE);
                break;
        }

        reportShare.setVisibility(View.VISIBLE);
        reportPrint.setVisibility(View.VISIBLE);
    }
}
