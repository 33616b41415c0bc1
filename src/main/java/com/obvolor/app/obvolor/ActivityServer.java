/*
 * Base activity type whose subclasses take the server's reply text when communication is done.
 */
package com.obvolor.app.obvolor;

import android.support.v4.app.FragmentActivity;

public abstract class ActivityServer extends FragmentActivity
{
    public abstract void onServerCommunicationDone(String responseString);
}
