/*
 * Keeps one process-wide registry of Physilog devices, drives their Bluetooth LE connections and
 * relays device events to the app as local broadcasts. Callers obtain the object through
 * getInstance, which builds the Bluetooth objects and starts two repeating timers: one reads a
 * characteristic from connected devices about every second, the other about every 30 seconds.
 * Connection events (newPhysilogConnected, physilogDisconnected) update each Physilog's state and
 * the reconnection bookkeeping. Auto-reconnect shares three lists (disconnectedDevices,
 * physilogNamesToConnect, physilogAddressesToConnect) guarded by lockAutoConnect. A reconnect
 * timer scans while any of those lists is non-empty, and a scan listener connects to one listed
 * device per scan. Most bulk commands loop over the registry and act only on devices in the
 * Connected state.
 */
package com.obvolor.lib.physilog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PhysilogManager
{
    /**
     * Static timer handles, so cancel and start always act on the single shared instance; each
     * timer's onFinish restarts it, which turns a one-shot CountDownTimer into a repeating loop.
     */
    static CountDownTimer readStateTimer;
    static CountDownTimer batteryTimer;
    static CountDownTimer recordTimer;

    String TAG = "PhysilogManager";
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 188;
    private static final String DEFAULT_FILES_DIRECTORY = "/Physilog";
    private static PhysilogManager manager;
    /**
     * Every device the manager has been told about, in any connection state; addNewPhysilog
     * appends and only clearPhysilogList removes entries.
     */
    private static List<Physilog> physilogs;
    private static String filesDirectory;
    private static Context context;
    private static BluetoothLEService bluetoothLEService;
    private static BluetoothAdapter bluetoothAdapter;
    private static PhysilogFinder physilogFinder;
    private static List<FileRecording> files;

    /**
     * Allows at most one scan-and-connect attempt at a time: cleared when the reconnect timer
     * starts a scan, and set again when that scan finds nothing to connect, when a device
     * connects, or when one disconnects.
     */
    boolean scanAllowed = true;
    /**
     * Guards the three auto-reconnect lists, which the timer, the scan listener and the public
     * auto-connect methods all read and change.
     */
    private final Object lockAutoConnect = new Object();
    /**
     * Runs for 100 seconds and ticks about every 2 seconds, so one run gives roughly 50 chances to
     * scan; onFinish starts another run while work remains. Its callbacks read lists that the
     * constructor assigns, which is fine because the timer only runs after start is called.
     */
    CountDownTimer reconnectTimer = new CountDownTimer(100000, 2000)
    {
        public void onTick(long millisUntilFinished)
        {
            synchronized (lockAutoConnect)
            {
                // With nothing waiting for reconnection, the timer stops itself, so restarting it
                // from anywhere costs at most one tick.
                if (disconnectedDevices.size() == 0 && physilogNamesToConnect.size() == 0  && physilogAddressesToConnect.size() == 0)
                {
                    Log.d("reconnectTimer ", "Cancel");
                    reconnectTimer.cancel();
                } else
                {
                    Log.d("reconnectTimer ", "starting ");
                    // A tick only starts a scan when no other attempt is in flight and the adapter
                    // is on; otherwise the tick is skipped and the next one tries again about 2
                    // seconds later.
                    if(scanAllowed && getBluetoothAdapter().isEnabled()) {
                        scanAllowed = false;
                        Log.d("reconnectTimer ", "Allowed to go ");
                        scanForPhysilogs(physilogListener);
                    }
                }
            }
        }

        // Keeps retrying for as long as there is pending work; when every list is empty the timer
        // ends and stays stopped until an auto-connect request or a disconnection restarts it.
        public void onFinish()
        {
            synchronized (lockAutoConnect)
            {
                if (disconnectedDevices.size() != 0  || physilogNamesToConnect.size() != 0  || physilogAddressesToConnect.size() != 0)
                {
                    Log.d("reconnectTimer ", "restarting ");
                    reconnectTimer.start();
                }
            }
        }
    };

    /**
     * Devices to reconnect: those that dropped without a requested disconnect, plus devices found
     * by a scan that matched a waiting name or address. newPhysilogConnected removes a device's
     * entries once it connects.
     */
    private List<BluetoothDevice> disconnectedDevices;
    /**
     * Names and addresses requested for auto-connect that no scan has matched yet. A matching scan
     * result moves the entry into disconnectedDevices.
     */
    private List<String> physilogNamesToConnect;
    private List<String> physilogAddressesToConnect;

    /**
     * Receives each scan's results. First it moves matched waiting names, then matched waiting
     * addresses, into disconnectedDevices. Then it connects to the first scanned device whose
     * address is in disconnectedDevices.
     */
    private AvailblePhysilogListener physilogListener = new AvailblePhysilogListener()
    {
        public void availablePhysilogs(List<Physilog> physilogToConnect)
        {

            synchronized (lockAutoConnect)
            {
                Log.d("PhysilogScan", "Got List of available physilog");

                // Each scanned device takes at most one waiting name, because of the break after
                // the match. For example, a waiting list of "A","A" and a scan showing one device
                // named "A" leaves one "A" still waiting.
                for (int j = 0; j < physilogToConnect.size(); j++)
                {
                    for (Iterator<String> it = physilogNamesToConnect.iterator(); it.hasNext(); ) {
                        String name = it.next();
                        if (name.equals(physilogToConnect.get(j).getDevice().getName()))
                        {
                            Log.d("adding ", "to the list of disconnected device " + name);
                            disconnectedDevices.add(physilogToConnect.get(j).getDevice());
                            it.remove();
                            break;
                        }

                    }
                }

                // Address matching runs after name matching. A device listed by both name and
                // address is therefore added to disconnectedDevices twice.
                for (int j = 0; j < physilogToConnect.size(); j++)
                {
                    for (Iterator<String> it = physilogAddressesToConnect.iterator(); it.hasNext(); ) {
                        String address = it.next();
                        if (address.equals(physilogToConnect.get(j).getDevice().getAddress()))
                        {
                            Log.d("adding ", "to the list of disconnected device " + address);
                            disconnectedDevices.add(physilogToConnect.get(j).getDevice());
                            it.remove();
                            break;
                        }

                    }
                }

                // Set once a connection has been started, so only one connect call is made per
                // scan result.
                boolean connectState = false;

                for (Physilog physilog : physilogToConnect)
                {
                    Log.d("PhysilogScan", "Available: " + physilog.getName());
                    // Matches on address, because disconnectedDevices may hold BluetoothDevice
                    // objects from earlier scans or callbacks.
                    for (int j = 0; j < disconnectedDevices.size(); j++)
                    {
                        if (physilog.getDevice().getAddress().equals(disconnectedDevices.get(j).getAddress()))
                        {
                            Log.d("reconnectTimer ", "connecting to " + physilog.getDevice().getAddress());
                            connectToPhysilog(physilog.getDevice());
                            connectState = true;
                            break;
                        }
                    }


                    if (connectState == true) {
                        break;
                    }
                }

                // If nothing was connected, scanning is allowed again so the next timer tick can
                // scan. If something was connected, scanAllowed stays false until
                // newPhysilogConnected or physilogDisconnected sets it back.
                if (connectState == false)
                {
                    scanAllowed = true;
                }
            }
        }
    };




    /**
     * Lazily creates the single manager. The context is needed only on the first call; later calls
     * return the existing manager and ignore the argument, including a null one.
     */
    public static PhysilogManager getInstance(Context cont) {
        if (manager == null) {
            if (cont == null) {
                throw new IllegalArgumentException("Can not create a PhysilogManager with a null context");
            }
            manager = new PhysilogManager(cont);
        }
        return manager;
    }

    /**
     * The application context is kept rather than the caller's context, so the static field does
     * not hold on to an Activity. The files directory defaults to the external storage root plus
     * "/Physilog".
     */
    private PhysilogManager(Context cont) {
        context = cont.getApplicationContext();
        physilogs = new ArrayList<Physilog>()               ;
        filesDirectory = Environment.getExternalStorageDirectory().toString() + DEFAULT_FILES_DIRECTORY;

        // Runs before any list is created. On a device without BLE it throws before the finder or
        // the timers exist, so a failed construction leaves manager null and the next getInstance
        // tries again.
        initializeBLEConnection();
        physilogFinder = new PhysilogFinder(this);
        files = new ArrayList<FileRecording>();
        disconnectedDevices = new ArrayList<BluetoothDevice>();
        physilogNamesToConnect = new ArrayList<String>();
        physilogAddressesToConnect = new ArrayList<String>();
        // The timers start last because their callbacks iterate physilogs and use
        // bluetoothLEService, both of which must already be set.
        startReadStateTimer();
        startBatteryTimer();

    }

    /**
     * Throws BluetoothUnavailableException when the platform lacks the BLE feature or has no
     * adapter. Otherwise it creates the BLE service that the rest of the manager sends reads,
     * writes and connects through.
     */
    private void initializeBLEConnection() {
        if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothUnavailableException();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            throw new BluetoothUnavailableException();
        }

        bluetoothLEService = new BluetoothLEService(bluetoothManager, this);

    }

    /**
     * Replays a "new_physilog_connected" broadcast for each device that is already connected, so a
     * receiver registered after those connections happened can still rebuild its view, and then
     * re-runs each device's settings setup.
     */
    public void initActivity()
    {
        for(Physilog physilog : physilogs)
        {
            if(physilog.getConnectionState() == ConnectionState.Connected)
            {
                Intent intent = new Intent("new_physilog_connected");
                intent.putExtra("BluetoothDevice", physilog.getDevice());
                // Uses the FileRecording kept for the device's address; getFileForDevice returns
                // null when no recording is registered for that address.
                intent.putExtra("fileOpened", getFileForDevice(physilog.getDevice().getAddress()).fileOpened);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                physilog.initSettings();
            }

        }
    }

    /**
     * A 1-second countdown whose onFinish polls connected devices and then restarts itself, so
     * polling repeats about once per second for the manager's lifetime.
     */
    void startReadStateTimer()
    {
        //Time to scan for state change
        readStateTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                readStateConnectedPhysilogs();
                // The restart happens after the poll, so each interval is measured from the end of
                // the previous pass.
                readStateTimer.start();

            }
        }.start();
    }


    /**
     * Same self-restarting pattern as the state timer, with a 30-second period.
     */
    void startBatteryTimer()
    {


        batteryTimer = new CountDownTimer(30000, 30000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                readBatteryConnectedPhysilogs();
                batteryTimer.start();

            }
        }.start();
    }


    /**
     * Repeats every 2 seconds. Each pass only logs for devices that are recording and whose state
     * equals Physilog.STATE_FILE_TRANSFER.
     */
    void startRecordingTimer()
    {


        recordTimer = new CountDownTimer(2000, 2000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                for (Physilog physilog : physilogs)
                {
                    if(physilog.getIsRecording()) {
                        if (physilog.getState() == Physilog.STATE_FILE_TRANSFER) {
                            Log.d(TAG, "read sector - Timer Fired");
                        }
                    }
                }
                recordTimer.start();

            }
        }.start();
    }


    /**
     * Polls devices that are Connected or Disconnecting. A device whose sensor settings are not
     * loaded yet gets loadSensorSettings instead of the characteristic read, so the read waits
     * until the settings are in place.
     */
    public void readStateConnectedPhysilogs(){
        for(Physilog physilog : physilogs){
            // Disconnecting devices are polled too, so a device that disconnectFromPhysilog has
            // marked keeps getting one read per timer pass.
            if(physilog.getConnectionState() == ConnectionState.Connected ||
                    physilog.getConnectionState() == ConnectionState.Disconnecting){
                if(physilog.areSensorsSettingsLoaded())
                    bluetoothLEService.readBLECharacteristics(physilog.getDevice(), "0000e772-1212-efde-1523-785fef13d123");
                else
                    physilog.loadSensorSettings();
            }
        }
    }

    /**
     * Requests one characteristic from each connected device. Any device not in the Connected
     * state gets its battery level set to -1.
     */
    public void readBatteryConnectedPhysilogs(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                bluetoothLEService.readBLECharacteristics(physilog.getDevice(), "00007917-1212-efde-1523-785fef13d123");
            }
            else
            {
                physilog.setBatteryLevel(-1);
            }
        }
    }

    /**
     * Like every stop and start command below, acts only on devices in the Connected state;
     * devices in any other state are skipped without error.
     */
    public void stopAllStreams(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                physilog.stopStreaming();
            }
        }
    }


    public void stopAllFilesStreaming(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.stopFileStreaming();
            }
        }
    }

    public void discardAllFiles(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                physilog.discardFile();
            }
        }
    }

    public void stopAllFilesTransfer(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.stopFileTransfer();
            }
        }
    }


    public void stopAllRemoteFiles(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.stopRemoteFile();
            }
        }
    }

    /**
     * Builds a 6-byte event from the phone's local time plus the caller's byte: hour, minute,
     * second, milliseconds high byte, milliseconds low byte, then ev. The same array goes to every
     * connected device.
     */
    public void sendEventToAllPhysilogs(byte ev){
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
        String[] timeStampArray =  timeStamp.split("-");
        byte[] event = new byte[6];
        event[0] = Integer.valueOf(timeStampArray[3]).byteValue();
        event[1] = Integer.valueOf(timeStampArray[4]).byteValue();
        event[2] = Integer.valueOf(timeStampArray[5]).byteValue();
        // Worked example: at 14:05:09.300 the bytes are 14, 5, 9, then 300>>8 = 1 and 300
        // truncated to a byte = 44, then ev. Milliseconds never exceed 999, so two bytes hold
        // them.
        event[3] = Integer.valueOf(Integer.valueOf(timeStampArray[6])>>8).byteValue();
        event[4] = Integer.valueOf(timeStampArray[6]).byteValue();
        event[5] = ev;
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.sendEvent(event);
            }
        }
    }

    public void startAllFilesStreaming(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.startFileStreaming();
            }
        }
    }

    /**
     * The same name and fileSelection arrays are passed to every connected device.
     */
    public void startAllFilesTransfer(byte[] name, byte[] fileSelection){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.startFileTransfer(name, fileSelection);
            }
        }
    }


    public void startAllRemoteFiles(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.startRemoteFile();
            }
        }
    }

    public void stopAllConfigs(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected) {
                physilog.stopConfigure();
            }
        }
    }

    /**
     * Delegates to the finder. The reconnect timer passes its own listener here, and other callers
     * may pass theirs.
     */
    public void scanForPhysilogs(AvailblePhysilogListener physilogListener) {
        physilogFinder.scanForPhysilogs(physilogListener);
    }

    /**
     * Handles a successful connection. Matching uses BluetoothDevice.equals, which compares
     * addresses. Every copy of the device is then dropped from disconnectedDevices, so
     * auto-reconnect stops chasing it.
     */
    public void newPhysilogConnected(BluetoothDevice phys){


        for(Physilog physilog : physilogs)
        {
            if(physilog.getDevice().equals(phys))
            {
                // Removes all matching entries, not just the first, because the same device can be
                // listed more than once.
                Iterator<BluetoothDevice> it = disconnectedDevices.iterator();
                while (it.hasNext()) {
                    BluetoothDevice device = it.next();
                    if (device.getAddress().equals(physilog.getDevice().getAddress())) {
                        it.remove();
                    }
                }
                // Frees the reconnect timer to scan for any other devices still waiting.
                scanAllowed = true;

                Intent intent = new Intent("new_physilog_connected");
                intent.putExtra("BluetoothDevice", phys);
                intent.putExtra("fileOpened", getFileForDevice(physilog.getDevice().getAddress()).fileOpened);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // The broadcast goes out before the state is set to Connected. A receiver that
                // checks the connection state synchronously during delivery could still see the
                // earlier state.
                physilog.checkFile();
                physilog.setConnectionState(ConnectionState.Connected);

                bluetoothLEService.readBLECharacteristics(physilog.getDevice(), "00007917-1212-efde-1523-785fef13d123");
                // Restarting the state timer delays the first state poll to one full second after
                // the connection.
                readStateTimer.cancel();
                readStateTimer.start();
            }
        }
    }

    /**
     * Counts list entries, not distinct devices; a device listed twice counts twice.
     */
    public int getCountDisconnectedDevice(){
        return disconnectedDevices.size();
    }


    /**
     * Does not check for duplicates, so callers use isNewPhysilog first; a second entry for the
     * same device would receive every per-device command twice.
     */
    public void addNewPhysilog(BluetoothDevice dev)
    {
        Physilog phys = new Physilog(dev, bluetoothLEService, this);
        physilogs.add(phys);
    }

    /**
     * Returns true when no registered Physilog has an equal device (equal means same address),
     * including when the registry is empty.
     */
    public boolean isNewPhysilog(BluetoothDevice dev)
    {
        for(Physilog phys : physilogs)
        {
            if(phys.getDevice().equals(dev))
                return false;
        }

        return true;
    }

    /**
     * Counts only devices in the Connected state; Connecting and Disconnecting devices are not
     * included.
     */
    public int nbrPhysilogConnected() {
        int count = 0;
        for (Physilog physilog : physilogs) {
            if (physilog.getConnectionState() == ConnectionState.Connected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the live registry list, not a copy, so changes made by the caller affect the manager
     * directly.
     */
    public List<Physilog> getPhysilogs(){
        return physilogs;
    }

    /**
     * Returns null when the device is not registered.
     */
    public Physilog getPhysilog(BluetoothDevice btDevice){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice))
                return physilog;
        }
        return null;
    }

    /**
     * Returns the live list that getFileForDevice searches; the constructor creates it empty.
     */
    public List<FileRecording> getFiles(){
        return files;
    }


    /**
     * Does nothing for unregistered devices. For a registered one it resets the Physilog with
     * init, marks it Connecting and asks the BLE service to connect. The Connected state is set
     * later, in newPhysilogConnected.
     */
    public void connectToPhysilog(BluetoothDevice btDevice){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)) {
                physilog.init();
                physilog.setConnectionState(ConnectionState.Connecting);
                bluetoothLEService.connect(physilog.getDevice(), context);
            }
        }
    }

    /**
     * Removes at most one matching name from the waiting list and every matching device from
     * disconnectedDevices (a device dropped again while waiting is listed more than once). A
     * device that is already connected is not affected.
     */
    public void disableAutoConnect(String physilogName)
    {
        synchronized (lockAutoConnect)
        {
            for (Iterator<String> it = physilogNamesToConnect.iterator(); it.hasNext(); ) {
                String name = it.next();
                if (name.equals(physilogName))
                {
                    Log.d("disableAutoConnect ", "removing from physilogNamesToConnect list " + name);
                    it.remove();
                    break;
                }
            }

            Iterator<BluetoothDevice> it = disconnectedDevices.iterator();
            while (it.hasNext()) {
                BluetoothDevice device = it.next();
                String deviceName = device.getName();
                if (deviceName.equals(physilogName))
                {
                    Log.d("disableAutoConnect ", "removing from disconnectedDevice list " + deviceName);
                    it.remove();
                }
            }
        }
    }

    /**
     * Queues a name for auto-connect only if it is not already pending in disconnectedDevices, not
     * already connected, and not already waiting. If it is queued, the reconnect timer restarts so
     * scanning begins at once. Example: a device named "P1" that is already Connected is left
     * alone and the timer is not touched.
     */
    public void autoConnectToPhysilog(String physilogName){

        synchronized (lockAutoConnect) {

            boolean deviceFound = false;
            for (int i=0; i<disconnectedDevices.size(); i++) {
                if (disconnectedDevices.get(i).getName().equals(physilogName))
                {
                    deviceFound = true;
                    Log.d("autoConnectToPhysilog", "deviceFound - 1"+ physilogName);
                    break;
                }
            }

            //Checking connected
            for (int i=0; i<physilogs.size(); i++) {
                // Compares by name, so a name shared by two registered devices is treated as
                // connected if either one is.
                if (physilogs.get(i).getName().equals(physilogName))
                {
                    if(physilogs.get(i).getConnectionState() == ConnectionState.Connected)
                    {
                        deviceFound = true;
                        Log.d("autoConnectToPhysilog", "deviceFound - 2"+ physilogName);
                        break;
                    }
                }
            }
            for (int i=0; i<physilogNamesToConnect.size(); i++) {
                if (physilogNamesToConnect.get(i).equals(physilogName))
                {
                    deviceFound = true;
                    Log.d("autoConnectToPhysilog", "deviceFound - 3"+ physilogName);
                    break;
                }
            }

            // Restarting rather than just starting resets the 100-second window and avoids a
            // second concurrent countdown on the same timer.
            if(deviceFound == false)
            {
                Log.d("autoConnectToPhysilog", "adding "+ physilogName);
                physilogNamesToConnect.add(physilogName);
                reconnectTimer.cancel();
                reconnectTimer.start();
            }
        }
    }

    /**
     * Address counterpart of disableAutoConnect: removes at most one waiting address and every
     * disconnectedDevices entry with that address, so a connected device is not affected.
     */
    public void disableAutoConnectAddress(String physilogAddress)
    {
        synchronized (lockAutoConnect)
        {
            for (Iterator<String> it = physilogAddressesToConnect.iterator(); it.hasNext(); ) {
                String address = it.next();
                if (address.equals(physilogAddress))
                {
                    Log.d("disableAutoConnect ", "removing from physilogAddressesToConnect list " + address);
                    it.remove();
                    break;
                }
            }

            Iterator<BluetoothDevice> it = disconnectedDevices.iterator();
            while (it.hasNext()) {
                BluetoothDevice device = it.next();
                String deviceAddress = device.getAddress();
                if (deviceAddress.equals(physilogAddress))
                {
                    Log.d("disableAutoConnect ", "removing from disconnectedDevice list " + deviceAddress);
                    it.remove();
                }
            }
        }
    }

    /**
     * Address counterpart of autoConnectToPhysilog, with the same three checks. The connected
     * check here matches on the device address instead of the Physilog name.
     */
    public void autoConnectToPhysilogAddress(String physilogAddress){

        synchronized (lockAutoConnect) {

            boolean deviceFound = false;
            for (int i=0; i<disconnectedDevices.size(); i++) {
                if (disconnectedDevices.get(i).getAddress().equals(physilogAddress))
                {
                    deviceFound = true;
                    Log.d("autoConnectToPhysilog", "deviceFound - 1"+ physilogAddress);
                    break;
                }
            }

            //Checking connected
            for (int i=0; i<physilogs.size(); i++) {
                if (physilogs.get(i).getDevice().getAddress().equals(physilogAddress))
                {
                    if(physilogs.get(i).getConnectionState() == ConnectionState.Connected)
                    {
                        deviceFound = true;
                        Log.d("autoConnectToPhysilog", "deviceFound - 2"+ physilogAddress);
                        break;
                    }
                }
            }
            for (int i=0; i<physilogAddressesToConnect.size(); i++) {
                if (physilogAddressesToConnect.get(i).equals(physilogAddress))
                {
                    deviceFound = true;
                    Log.d("autoConnectToPhysilog", "deviceFound - 3"+ physilogAddress);
                    break;
                }
            }

            if(deviceFound == false)
            {
                Log.d("autoConnectToPhysilog", "adding "+ physilogAddress);
                physilogAddressesToConnect.add(physilogAddress);
                reconnectTimer.cancel();
                reconnectTimer.start();
            }
        }
    }

    /**
     * Returns a new list on each call, so the caller may change it without affecting the registry.
     */
    public ArrayList<Physilog> getConnectedPhysilogs(){
        ArrayList<Physilog> physilogConnected = new ArrayList<Physilog>();

        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                physilogConnected.add(physilog);
            }
        }
        return physilogConnected;
    }


    /**
     * Only the Disconnected state counts; devices in the Connecting or Disconnecting state are in
     * neither this list nor the connected one.
     */
    public ArrayList<Physilog> getDisconnectedPhysilogs(){
        ArrayList<Physilog> physilogDisconnected = new ArrayList<Physilog>();

        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Disconnected){
                physilogDisconnected.add(physilog);
            }
        }
        return physilogDisconnected;
    }
    /**
     * Returns null for an unregistered device, which is distinct from any ConnectionState value.
     */
    public ConnectionState getPhysilogConnectionState(BluetoothDevice btDevice){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice))
                return physilog.getConnectionState();
        }
        return null;
    }

    /**
     * True unless some connected device whose targeted state is Physilog.STATE_PHYSILOG_ON_FILE
     * reports isSyncFirst false. With no connected devices, or none targeting that state, the
     * result is true.
     */
    public boolean areAllPhysilogsFirstSynced(){
        boolean isFirstSync = true;
        for(Physilog physilog : physilogs) {

            if(physilog.getConnectionState() == ConnectionState.Connected) {
                if(physilog.getTargetedState() == Physilog.STATE_PHYSILOG_ON_FILE) {
                    if (!physilog.isSyncFirst()) {
                        isFirstSync = false;
                    }
                }
            }
        }
        return isFirstSync;
    }

    /**
     * True when every connected device is recording; also true when nothing is connected.
     */
    public boolean areAllPhysilogsRecording(){
        boolean isRecording = true;
        for(Physilog physilog : physilogs) {

            if(physilog.getConnectionState() == ConnectionState.Connected) {
                if(!physilog.getIsRecording())
                    isRecording = false;
            }
        }
        return isRecording;
    }


    /**
     * Unlike the first-sync check, this one filters on the current state from getState rather than
     * the targeted state. It is also true when no device qualifies.
     */
    public boolean areAllPhysilogsLastSynced(){
        boolean isLastSync = true;
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                if(physilog.getState() == Physilog.STATE_PHYSILOG_ON_FILE) {
                    if (!physilog.isSyncLast()) {
                        isLastSync = false;
                    }
                }
            }
        }
        return isLastSync;
    }

    /**
     * Updates every registered entry equal to the device.
     */
    public void setPhysilogConnectionState(BluetoothDevice btDevice, ConnectionState connectionState){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)) {
                physilog.setConnectionState(connectionState);
            }
        }
    }

    /**
     * Stores the GATT handle on the matching Physilog; the GATT object is kept there rather than
     * in the BLE service.
     */
    public void setBluetoothGatt(BluetoothDevice device, BluetoothGatt bg){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(device))
                physilog.setmBluetoothGatt(bg);
        }
    }

    /**
     * Returns null both for an unregistered device and for a registered one without a GATT handle.
     */
    public BluetoothGatt getBluetoothGatt(BluetoothDevice device){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(device))
                return physilog.getmBluetoothGatt();
        }
        return null;
    }

    /**
     * Handles a dropped link. It unregisters the device's receivers, then disconnects and closes
     * its GATT handle and sets it to null, so a later disconnect request finds no handle to act
     * on.
     */
    public void physilogDisconnected(BluetoothDevice btDevice)
    {
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)) {

                physilog.unregisterBroadcast();
                if(physilog.getmBluetoothGatt() != null) {
                    physilog.getmBluetoothGatt().disconnect();
                    physilog.getmBluetoothGatt().close();
                    physilog.setmBluetoothGatt(null);
                }

                // Only an unrequested drop queues the device for reconnection; a device the app
                // asked to disconnect stays disconnected.
                if(!physilog.getDisconnectRequested())
                {
                    disconnectedDevices.add(btDevice);
                }

                Log.d("reconnectTimer ", "cancel & starting  ");
                // The timer is restarted even when nothing was queued; the first tick then finds
                // empty lists and cancels it.
                reconnectTimer.cancel();
                reconnectTimer.start();
                scanAllowed = true;

                Intent intent = new Intent("physilog_disconnected");
                intent.putExtra("BluetoothDevice", btDevice);
                // The intent is filled in before the state changes to Disconnected, and it is sent
                // only after the state has changed.
                intent.putExtra("fileOpened", getFileForDevice(physilog.getDevice().getAddress()).fileOpened);

                physilog.setConnectionState(ConnectionState.Disconnected);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Marks the device Disconnecting. When it has a GATT handle, this also records that the
     * disconnect was requested and restarts the state timer. The requested flag is what later
     * keeps physilogDisconnected from queuing the device for reconnection.
     */
    public void disconnectFromPhysilog(BluetoothDevice btDevice){

        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)) {
                physilog.setConnectionState(ConnectionState.Disconnecting);

                // Without a GATT handle the device just stays in the Disconnecting state, and the
                // loop keeps looking for further equal entries.
                if(physilog.getmBluetoothGatt() != null) {
                    physilog.setDisconnectRequested(true);
                    readStateTimer.cancel();
                    readStateTimer.start();
                    break;
                }
            }
        }
    }


    /**
     * Uses equals instead of == on the enum; for enum constants both give the same result.
     */
    public void loadPhysilogsConfig(){
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState().equals(ConnectionState.Connected)){
                physilog.loadConfig();
            }
        }
    }

    /**
     * Saves the state byte on the device and broadcasts it as "state_read" with the device and the
     * raw byte.
     */
    public void physilogStateRead(BluetoothDevice btDevice, byte state) {

        for (Physilog physilog : physilogs) {
            if (physilog.getDevice().equals(btDevice)) {
                physilog.setState(state);
                Intent intent = new Intent("state_read");
                intent.putExtra("BluetoothDevice", btDevice);
                intent.putExtra("StateValue", state);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public void physilogTimerConfigured(BluetoothDevice btDevice) {

        for (Physilog physilog : physilogs) {
            if (physilog.getDevice().equals(btDevice)) {
                physilog.setTimerConfigured(true);
            }
        }
    }

    /**
     * Stores the config bytes and broadcasts "config_read", doing exactly what physilogConfigRead
     * does.
     */
    public void physilogConfigReceived(BluetoothDevice btDevice, byte[] config) {

        for (Physilog physilog : physilogs) {
            if (physilog.getDevice().equals(btDevice)) {
                physilog.setReadConfig(config);
                Intent intent = new Intent("config_read");
                intent.putExtra("BluetoothDevice", btDevice);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }


    /**
     * Same steps as physilogConfigReceived, so receivers of "config_read" cannot tell which of the
     * two methods fired.
     */
    public void physilogConfigRead(BluetoothDevice btDevice, byte[] config) {

        for (Physilog physilog : physilogs) {
            if (physilog.getDevice().equals(btDevice)) {
                physilog.setReadConfig(config);
                Intent intent = new Intent("config_read");
                intent.putExtra("BluetoothDevice", btDevice);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores the bytes without any broadcast. readStateConnectedPhysilogs later checks
     * areSensorsSettingsLoaded to decide between a state read and another settings load.
     */
    public void physilogSensorSettingsRead(BluetoothDevice btDevice, byte[] config){
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)) {
                physilog.setSensorSettingsRead(config);
            }
        }
    }

    /**
     * Only sets the recording flag on the matching Physilog; nothing is sent to the device from
     * here.
     */
    public void activateRecording(BluetoothDevice btDevice) {
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)){
               physilog.setIsRecording(true);
            }
        }
    }

    public void deactivateRecording(BluetoothDevice btDevice) {
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)){
                physilog.setIsRecording(false);
            }
        }
    }



    /**
     * Returns the device's recording flag. Returns false for unknown devices.
     */
    public boolean isRecording(BluetoothDevice btDevice) {
        for(Physilog physilog : physilogs){
            if(physilog.getDevice().equals(btDevice)){
                return physilog.getIsRecording();

            }
        }
        return false;
    }



    /**
     * Counts Connected devices the same way nbrPhysilogConnected does.
     */
    public int getNumberConnectedPhysilog(){

        int count = 0;
        for(Physilog physilog : physilogs){
            if(physilog.getConnectionState() == ConnectionState.Connected){
                count++;
            }
        }

        return count;
    }


    /**
     * On Android 6.0 and later, collects every storage and location permission not yet granted and
     * requests them all in one call. When any are missing it returns false, and the result arrives
     * in the activity with request code 188.
     */
    public boolean checkAndRequestPermissions(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int writeFilePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readFilePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int locationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            int fineLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (writeFilePermission != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (readFilePermission != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (locationPermission != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Returning early skips the Bluetooth check, so a caller has to call this method again
            // after the permissions are granted.
            if (!listPermissionsNeeded.isEmpty())
            {
                ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        // Reached on older Android versions, or when every permission is already granted; the
        // finder then checks the Bluetooth connection using the activity.
        physilogFinder.checkBluetoothConnection(activity);
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }
    protected BluetoothLEService getBLEService() {
        return bluetoothLEService;
    }
    public String getFilesDirectory() {
        return filesDirectory;
    }

    /**
     * Writes the static field, so the new directory applies to every later caller of
     * getFilesDirectory.
     */
    public void setFilesDirectory(String filesDirectory) {
        PhysilogManager.filesDirectory = filesDirectory;
    }

    /**
     * Null until the first successful getInstance; afterwards it is the application context.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Linear search by address string; returns null when no recording for that address is in
     * files.
     */
    public FileRecording getFileForDevice(String deviceAddress){
        for(FileRecording fileRecording : files){
            if(fileRecording.deviceAddress.equals(deviceAddress))
                return fileRecording;
        }
        return null;
    }

    public void writePhysilogMessaging(BluetoothDevice dev, byte[] cmd, String charId)
    {
        bluetoothLEService.writePhysilogMessaging(dev, cmd, charId);
    }
    /**
     * Returns a fixed characteristic UUID string meant to be passed as charId to
     * writePhysilogMessaging.
     */
    public String get_FILE_MESSAGING_WRITE_CHAR()
    {
        return  "00005751-1212-efde-1523-785fef13d123";
    }
    public String get_DEV_MESSAGING_WRITE_CHAR()
    {
        return  "0000e7a2-1212-efde-1523-785fef13d123";
    }

    /**
     * Removes every registry entry that is not Connected and keeps the Connected ones. It first
     * cancels the BLE service's FIFO timer, if one exists.
     */
    public void clearPhysilogList(){
        if(bluetoothLEService.fifoBleTimer != null){
            bluetoothLEService.fifoBleTimer.cancel();
        }

        Iterator<Physilog> it = physilogs.iterator();
        Log.d("PhysilogManager ", "len " + physilogs.size());
        while (it.hasNext()) {
            Physilog physilog = it.next();
            // Before removal, each entry's GATT handle is closed and its own timers and receivers
            // are stopped, so nothing belonging to the removed object keeps running.
            if (physilog.getConnectionState() != ConnectionState.Connected) {
                if (physilog.getmBluetoothGatt() != null) {
                    physilog.getmBluetoothGatt().close();
                }

                if(physilog.configTimer != null ){
                    physilog.configTimer.cancel();
                }

                if(physilog.sensorSettingsTimer != null ){
                    physilog.sensorSettingsTimer.cancel();
                }

                if(physilog.recordTimer != null ){
                    physilog.recordTimer.cancel();
                }
                if(physilog.writeTimerBLEConfig != null ){
                    physilog.writeTimerBLEConfig.cancel();
                }

                //clearing broadcast registers
                physilog.unregisterBroadcast();
                Log.d("PhysilogManager ", "clearing " + physilog.getName() + " " + physilog.getDevice().getAddress());
                // Also unregisters the receivers of the FileRecording with the same address; this
                // assumes such a recording exists, since getFileForDevice returns null otherwise.
                this.getFileForDevice(physilog.getDevice().getAddress()).unregisterBroadcast();

                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                it.remove();
            }
        }

    }

}
