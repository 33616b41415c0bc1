/*
 * Sets up process-wide state when the app starts: the application context goes into a static
 * field, console logging is turned on, the build settings are logged, two local broadcast
 * receivers are registered and the server is asked for its services information. The reply returns
 * as a local broadcast on SERVICES_INFO_REQUEST, whose receiver passes it to a parser that logs
 * the analysis server and database details, or shows a toast when there is no reply. The static
 * user, orientation and expectedPhysilogCount fields are shared state that activities read and
 * write directly.
 */
package com.obvolor.app.obvolor;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.User;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application
{
    /**
     * Set in onCreate; getContext and setGugaClient return or use it, so they see null if called
     * before the application is created.
     */
    private static Context mContext;

    private LocalBroadcastManager localBroadcastManager;

    public static int orientation;

    private String selectedShoe = null;

    public static User user;
    /**
     * Starts at 2; nothing in this class changes it.
     */
    public static int expectedPhysilogCount=2;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = getApplicationContext();

        Console.LOGGING_ENABLED = true;

        logBuildConfigStatus();

        // The manager must exist before registerBroadcastEvents, which registers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        registerBroadcastEvents();

        // The receivers are registered first, so a reply broadcast sent on SERVICES_INFO_REQUEST
        // finds its listener.
        ServerInteraction.getRemoteServicesInformation();
    }



    private void logBuildConfigStatus()
    {
        Console.log("BUILD_CONFIG", "BuildConfig.RICH_LOGGING:" + (BuildConfig.RICH_LOGGING ? "enabled":"disabled") );
        Console.log("BUILD_CONFIG", "BuildConfig.BUILD_TYPE:" + BuildConfig.BUILD_TYPE );
        Console.log("BUILD_CONFIG", "BuildConfig.API_URL:" + BuildConfig.API_URL);
        Console.log("BUILD_CONFIG", "BuildConfig.IS_SECURE:" + BuildConfig.IS_SECURE);

    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on devices the receivers
        // normally stay registered until the process ends.
        unRegisterBroadcastEvents();
    }



    private BroadcastReceiver broadcastReceiverSensorFirmware = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The device extra is optional and the message then says "unidentified", but
            // getExtras() is used directly, so the sender must attach extras.
            BluetoothDevice device = intent.getExtras().get("BluetoothDevice") != null?(BluetoothDevice)intent.getExtras().get("BluetoothDevice"):null;
            String outdatedFirmwareMessage = "Physilog ["+ (device!=null?device.getName():"unidentified") +"] has incompatible firmware. Disconnecting...";
            Console.warn("OUTDATED_FIRMWARE", outdatedFirmwareMessage);

            // Uses the application context, so the toast appears over whichever activity is in
            // front.
            Toast.makeText(MainApplication.getContext(), outdatedFirmwareMessage, Toast.LENGTH_LONG).show();
        }
    };


    private BroadcastReceiver broadcastReceiverRemoteServerInfo = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing "response" extra gives null, which the parser handles as an unreachable
            // server.
            String responseString = intent.getExtras().getString("response");
            logRemoteServicesInfo(responseString);
        }
    };


    private void registerBroadcastEvents()
    {
        localBroadcastManager.registerReceiver(broadcastReceiverRemoteServerInfo, new IntentFilter(AppKeysAndIds.SERVICES_INFO_REQUEST));

        // This action is a literal rather than an AppKeysAndIds constant; senders must use exactly
        // this text.
        localBroadcastManager.registerReceiver(broadcastReceiverSensorFirmware, new IntentFilter("firmware_version_incompatible"));
    }

    private void unRegisterBroadcastEvents()
    {
        localBroadcastManager.unregisterReceiver(broadcastReceiverRemoteServerInfo);

        localBroadcastManager.unregisterReceiver(broadcastReceiverSensorFirmware);
    }


    /**
     * Stores the client on the shared user, then notifies listeners on ON_SET_GUGA_CLIENT; user
     * must already be set, as WelcomeActivity does after login.
     */
    public static void setGugaClient(Client client)
    {
        user.setGugaClient(client);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(AppKeysAndIds.ON_SET_GUGA_CLIENT));
    }

    public static Context getContext()
    {
        return mContext;
    }




    private void logRemoteServicesInfo(String infoString)
    {
        Console.log("RECEIVED_REMOTE_SERVER_INFO", infoString);
        try
        {
            if(infoString == null)
            {
                onServerNotReachable();
                return;
            }

            // getJSONObject throws JSONException when a key is missing, so a reply lacking
            // "analysisServer" or "db" skips the remaining logging and ends in the catch with the
            // parse error logged.
            JSONObject servicesInfo = new JSONObject(infoString);
            JSONObject analysisServerInfo = servicesInfo.getJSONObject("analysisServer");

            if(analysisServerInfo != null)
            {
                Console.info("REMOTE_ANALYSIS_SERVER", "address: "+analysisServerInfo.getString("address")+" port:"+analysisServerInfo.getString("port")+" bucket:"+analysisServerInfo.getString("bucket"));
            }

            JSONObject dbInfo = servicesInfo.getJSONObject("db");

            if(dbInfo != null)
            {
                Console.info("REMOTE_DATABASE", "host: "+dbInfo.getString("host")+" databases:" + dbInfo.getJSONObject("databases").toString());
            }
        } catch (JSONException exception) {
            Console.error("JSON_PARSING", exception.getLocalizedMessage());
        }
    }

    private void onServerNotReachable()
    {
        Toast.makeText(this.getApplicationContext(), R.string.noServer_connection, Toast.LENGTH_LONG).show();
    }

}
