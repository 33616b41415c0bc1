package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;

/**
 * Abstract class for all applications
 */
public abstract class ApplicationObvoLor {


    // State variables
    private boolean isClicked, someoneIsClicked, hasPermission;

    /**
     * ApplicationObvoLor constructor
     */
    public ApplicationObvoLor() {
        // All three flags start false. The setters below store the value as given, with no checks
        // or side effects.
        isClicked = someoneIsClicked = hasPermission = false;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setIsClicked(boolean isClicked) {
        this.isClicked = isClicked;
    }

    /**
     * someoneIsClicked is a separate field from isClicked, so setting one never changes the other.
     * Callers must keep the two in step themselves.
     */
    public boolean isSomeoneIsClicked() {
        return someoneIsClicked;
    }

    public void setSomeoneIsClicked(boolean someoneIsClicked) {
        this.someoneIsClicked = someoneIsClicked;
    }

    /**
     * Stays false until setPermission(true) is called. Each subclass instance keeps its own value,
     * so granting it on one application does not grant it on another.
     */
    public boolean getPermission() {
        return hasPermission;
    }

    /**
     * The flag is read only through getPermission. Nothing in this class checks it before the
     * subclasses build their intents.
     */
    public void setPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    /**
     *
     * @return the userfriendly name of the application
     */
    public abstract String getName();

    /**
     *
     * @return the identifier of the application
     */
    public abstract String getAppName();

    /**
     *
     * @return the drawable id of the application image
     */
    public abstract int getImage();

    /**
     *
     * @return the description of the app
     */
    public abstract String getDescription();

    /**
     *
     * @return the payment link of the app
     */
    public abstract String getBuyLink();

    /**
     * Returns the seen state of button 0
     * @return the visibility of button 0
     */
    public abstract int getButton0Visibility();

    /**
     * Returns the seen state of button 1
     * @return the visibility of button 1
     */
    public abstract int getButton1Visibility();

    /**
     * Returns the seen state of button 2
     * @return the visibility of button 2
     */
    public abstract int getButton2Visibility();

    /**
     * Returns the seen state of button 3
     * @return the visibility of button 3
     */
    public abstract int getButton3Visibility();

    /**
     * Returns the targated activity intent from actual activity
     * @param actualActivity Activity which is executing the query
     * @return the New intent to launch from the actual activity
     */
    public abstract Intent getIntentForTargetActivity_1(Activity actualActivity);

    /**
     * Returns the targated activity intent from actual activity
     * @param actualActivity Activity which is executing the query
     * @return the New intent to launch from the actual activity
     */
    public abstract Intent getIntentForTargetActivity_2(Activity actualActivity);

    /**
     * Returns the targated activity intent from actual activity
     * @param actualActivity Activity which is executing the query
     * @return the New intent to launch from the actual activity
     */
    public abstract Intent getIntentForTargetActivity_3(Activity actualActivity);

    /**
     * Returns the targated activity intent from actual activity
     * @param actualActivity Activity which is executing the query
     * @return the New intent to launch from the actual activity
     */
    public abstract Intent getIntentForTargetActivity_4(Activity actualActivity);

    /**
     * Returns the name of the first action
     * @return the label of the first action
     */
    public abstract String getFirstActionName();

    /**
     * Returns the name of the second action
     * @return the label of the second action
     */
    public abstract String getSecondActionName();

    /**
     * Returns the name of the third action
     * @return the label of the third action
     */
    public abstract String getThirdActionName();

    /**
     * Returns the name of the fourth action
     * @return the label of the fourth action
     */
    public abstract String getForthActionName();
}
