package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.obvolor.lib.physilog.PhysilogManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the Physilog motion sensor, a Bluetooth LE device, under Robolectric: it advertises a
 * name and answers the GATT protocol com.obvolor.lib.physilog speaks (../shared/notes/sensor-protocol.md)
 * from a small model of the sensor, so the library's own code (PhysilogManager, Physilog,
 * BluetoothLEService, FileRecording, PhysilogFinder) runs unchanged. Every callback is posted on the
 * main looper, as a real stack delivers them. Characteristics are named by their 4-hex-digit id
 * ("7922", "e771", "5751", ...).
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;Config(shadows = PhysilogSensor.Gatt.class)          // required: the GATT side of the stand-in
 * public class SomeTest {
 *     &#64;After public void tearDown() { PhysilogSensor.reset(); }   // forgets sensors, PhysilogManager, broadcast receivers
 *
 *     &#64;Test public void record() {
 *         PhysilogSensor.enableBluetooth();              // FEATURE_BLUETOOTH_LE, adapter on, location and storage permissions
 *         PhysilogSensor a = PhysilogSensor.add("PHY5-0001");          // found by every scan from now on
 *         PhysilogSensor b = PhysilogSensor.add("PHY5-0002")
 *                 .settings(256, 16, 256, 2000, 32)        // acc Hz, acc g, gyro Hz, gyro dps, baro Hz (0 = off)
 *                 .firmware(null)                          // no version: the library refuses it
 *                 .battery(50)                             // percent shown once connected
 *                 .samples();                              // recorded sectors carry samples, sent compressed
 *         ... start the screen, click its buttons, shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)) ...
 *         a.written("7922");     // every value the app wrote to 7922 (sync and event frames), in order
 *         a.state();             // 0 standby, 1 recording, 4 configure, 5 file transfer, 6 streaming
 *         a.recording();         // the bytes of its last recording (what a pulled .BIN must hold)
 *     }
 * }
 * </pre>
 * Defaults: acc 128 Hz 8 g, gyro 128 Hz 1000 dps, baro 16 Hz, body location 0, firmware 1.2.3,
 * battery 80 %, a 4-sector recording on its card. While recording it adds one 512-byte sector every
 * 500 ms; while streaming it notifies ace1 and e791 every 50 ms.
 * Timings the library gives (simulated time): a scan lasts 5 s (idle 6 s before clicking Connect; the
 * list order follows a set of scan results, so find rows by name); connect sensors one at a time with
 * 1 s between them; a connection is ready, settings read and clock set, within 3 s; the
 * state poll runs every second; startAllFilesStreaming records within 2 s, stopAllFilesStreaming pulls
 * the file (file_generated) within 10 s.
 */
public class PhysilogSensor {

    private static int added;

    // code = index in these tables (the units the app shows); a frequency of 0 is off (code FF)
    private static final int[] FREQ_HZ = {0, 8, 16, 32, 64, 128, 256, 512};
    private static final int[] ACC_G = {2, 16, 4, 8};
    private static final int[] GYRO_DPS = {245, 500, 1000, 2000, 125};
    private static final int[] BARO_HZ = {0, 1, 8, 16, 32, 64};
    private static final byte OFF = (byte) 0xFF;

    private static final String[][] GATT_TABLE = {
            // service, then characteristic ids with R(ead), W(rite), N(otify)
            {"7916", "7917R", "7918R", "7919WN", "7920WN", "7921R", "7922W", "7923N"},
            {"e770", "e771W", "e772R"},
            {"5750", "5751W", "5752N", "5753R"},
            {"ace0", "ace1N"},
            {"e790", "e791N"},
    };

    public final String name;
    public final BluetoothDevice device;

    private byte accFreq = 5, accRange = 3, gyroFreq = 5, gyroRange = 2, baroFreq = 3, bodyLocation = 0;
    private byte[] firmware = {1, 2, 3};
    private int batteryRaw;
    private byte state;
    private boolean samples;

    private final Map<String, List<byte[]>> written = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    private final List<byte[]> sectors = new ArrayList<>();
    private final ArrayDeque<byte[]> readySectors = new ArrayDeque<>();
    private final byte[] configUpload = new byte[25 * 18 + 10];
    private boolean sectorStreaming;
    private int tick;
    private Gatt gatt;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PhysilogSensor(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        battery(80);
        for (int k = 0; k < 4; k++) {
            sectors.add(sector(k));
        }
    }

    /** The phone's side: Bluetooth LE present and on, and the permissions PhysilogManager asks for granted. */
    public static void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A sensor in range that advertises this name; call enableBluetooth() first. */
    public static PhysilogSensor add(String name) {
        String address = String.format("00:1A:7D:DA:71:%02X", ++added);
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        PhysilogSensor sensor = new PhysilogSensor(name, device);
        shadowOf(device).setGattConnectionInterceptor(sensor::connect);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return sensor;
    }

    /**
     * Forgets every sensor and the app's PhysilogManager singleton, and the receivers registered with the
     * LocalBroadcastManager singleton, which stays (ServerResponse holds it) (call in @After).
     */
    public static void reset() {
        added = 0;
        setStatic(PhysilogManager.class, "manager");
        android.support.v4.content.LocalBroadcastManager broadcasts =
                android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (String field : new String[]{"mReceivers", "mActions"}) {
            try {
                Field f = broadcasts.getClass().getDeclaredField(field);
                f.setAccessible(true);
                ((Map<?, ?>) f.get(broadcasts)).clear();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sensor settings in the app's units: Hz, g, Hz, dps, Hz; a frequency of 0 turns that sensor off. */
    public PhysilogSensor settings(int accHz, int accG, int gyroHz, int gyroDps, int baroHz) {
        accFreq = code(FREQ_HZ, accHz);
        accRange = code(ACC_G, accG);
        gyroFreq = code(FREQ_HZ, gyroHz);
        gyroRange = code(GYRO_DPS, gyroDps);
        baroFreq = code(BARO_HZ, baroHz);
        return this;
    }

    /** Firmware version "major.minor.patch", or null for a firmware that sends no version. */
    public PhysilogSensor firmware(String version) {
        firmware = null;
        if (version != null) {
            String[] parts = version.split("\\.");
            firmware = new byte[]{Byte.parseByte(parts[0]), Byte.parseByte(parts[1]), Byte.parseByte(parts[2])};
        }
        return this;
    }

    /** Battery level in percent, as the app will compute it from the raw value. */
    public PhysilogSensor battery(int percent) {
        batteryRaw = (int) Math.ceil((3.0 + percent * 1.2 / 100.0) * 1024.0 / 6.0);
        return this;
    }

    /**
     * Sectors recorded from now on (but the header sector 0) carry samples: 40 accelerometer packets
     * (13) and 20 offset packets (14), [type, counter, x, y, z], as a pulled .BIN holds them; over
     * Bluetooth the sensor sends each such sector compressed (wire()).
     */
    public PhysilogSensor samples() {
        samples = true;
        return this;
    }

    /** Values the app wrote to this characteristic, in order (empty if none). */
    public List<byte[]> written(String charId) {
        List<byte[]> values = written.get(charId);
        return values == null ? new ArrayList<byte[]>() : values;
    }

    public byte state() {
        return state;
    }

    public boolean isConnected() {
        return gatt != null && gatt.linked;
    }

    /** Settings as the app shows them: acc Hz, acc g, gyro Hz, gyro dps, baro Hz (0 when off), body location. */
    public int[] currentSettings() {
        return new int[]{value(FREQ_HZ, accFreq), value(ACC_G, accRange), value(FREQ_HZ, gyroFreq),
                value(GYRO_DPS, gyroRange), value(BARO_HZ, baroFreq), bodyLocation};
    }

    /** The last recording on the sensor's card: its sectors one after the other. */
    public byte[] recording() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] sector : sectors) {
            out.write(sector, 0, sector.length);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the sensor's side of the protocol

    private void onWrite(String id, byte[] v) {
        switch (id) {
            case "e771":
                setState(v[0]);
                break;
            case "7920": // clock set
                send("7920", new byte[]{0});
                break;
            case "7922": // sync frames are acknowledged; event frames are only kept
                if (v.length > 3 && v[3] == 0x06) {
                    send("7923", new byte[]{0, 5, 6});
                }
                break;
            case "5751":
                onFileMessage(v);
                break;
            case "7919": // configuration packet [index, 25, 18 bytes]
                int index = v[0];
                System.arraycopy(v, 2, configUpload, index * 18, Math.min(v.length - 2, configUpload.length - index * 18));
                if (index < 25) {
                    send("7919", new byte[]{1, 0, (byte) index});
                } else {
                    applyConfig();
                    send("7919", new byte[]{0, 0, 0});
                }
                break;
        }
    }

    private void onFileMessage(byte[] v) {
        switch (v[3]) {
            case 0x00: // file name frame
                send("5752", new byte[]{0, 5, 0});
                break;
            case 0x05: // file path frame
                send("5752", new byte[]{0, 5, 5});
                break;
            case 0x01: // sector count
                int n = sectors.size();
                send("5752", new byte[]{0, 5, 1, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
                break;
            case 0x02: // one sector: 50 35 05 02 05 i3 i2 i1 i0 f FF FE
                int i = ((v[5] & 0xFF) << 24) | ((v[6] & 0xFF) << 16) | ((v[7] & 0xFF) << 8) | (v[8] & 0xFF);
                if (i < sectors.size()) {
                    readySectors.add(wire(sectors.get(i)));
                    send("5752", new byte[]{0, 5, 2});
                }
                break;
            case 0x03: // announce each new sector while recording
                sectorStreaming = true;
                break;
        }
    }

    private byte[] onRead(String id) {
        switch (id) {
            case "7917":
                return new byte[]{(byte) (batteryRaw >> 8), (byte) batteryRaw};
            case "e772":
                return new byte[]{state};
            case "7921":
                byte[] settings = {on(accFreq), accFreq, accRange, on(gyroFreq), gyroFreq, gyroRange, on(baroFreq), baroFreq, 0, 0};
                if (firmware == null) {
                    return settings;
                }
                settings = Arrays.copyOf(settings, 11);
                System.arraycopy(firmware, 0, settings, 8, 3);
                return settings;
            case "7918":
                return config();
            case "5753": // the announced sector, else the recording's file name and path frames
                if (!readySectors.isEmpty()) {
                    return readySectors.poll();
                }
                byte[] names = new byte[40];
                System.arraycopy(nameFrame(0x00, "REC00001.BIN"), 0, names, 0, 20);
                System.arraycopy(nameFrame(0x05, ""), 0, names, 20, 20);
                return names;
        }
        return new byte[0];
    }

    private void setState(byte newState) {
        if (newState == 1 && state != 1) {
            sectors.clear();
            readySectors.clear();
            sectorStreaming = false;
            sectors.add(sector(0));
            handler.postDelayed(recorder, 500);
        }
        if (newState == 6 && state != 6) {
            handler.postDelayed(streamer, 50);
        }
        state = newState;
    }

    private final Runnable recorder = new Runnable() {
        public void run() {
            if (state != 1) {
                return;
            }
            byte[] sector = sector(sectors.size());
            sectors.add(sector);
            if (sectorStreaming) {
                readySectors.add(wire(sector));
                send("5752", new byte[]{0, 5, 3});
            }
            handler.postDelayed(this, 500);
        }
    };

    private final Runnable streamer = new Runnable() {
        public void run() {
            if (state != 6 || !isConnected()) {
                return;
            }
            tick++;
            double wave = Math.sin(tick * 0.2);
            int accFull = value(ACC_G, accRange) == 0 ? 8 : value(ACC_G, accRange);
            int gyroFull = value(GYRO_DPS, gyroRange) == 0 ? 1000 : value(GYRO_DPS, gyroRange);
            int baro = 1013 * 4096;
            byte[] imu = new byte[19];
            put16(imu, 0, tick >> 16);
            put16(imu, 2, tick);
            put16(imu, 4, (int) (0.5 * wave / accFull * 32768));
            put16(imu, 8, (int) (1.0 / accFull * 32768));
            put16(imu, 10, (int) (20 * wave / gyroFull * 32768));
            imu[16] = (byte) baro;
            imu[17] = (byte) (baro >> 8);
            imu[18] = (byte) (baro >> 16);
            send("ace1", imu);

            double half = tick * 0.025;
            byte[] quaternion = new byte[12];
            put16(quaternion, 0, (int) (Math.cos(half) * 10000 + 10000));
            put16(quaternion, 2, 10000);
            put16(quaternion, 4, 10000);
            put16(quaternion, 6, (int) (Math.sin(half) * 10000 + 10000));
            put16(quaternion, 8, (tick * 50) >> 16);
            put16(quaternion, 10, tick * 50);
            send("e791", quaternion);
            handler.postDelayed(this, 50);
        }
    };

    /** Sector 0 is the file header; the others carry their number and time, and samples if asked. */
    private byte[] sector(int k) {
        byte[] sector = new byte[512];
        sector[1] = (byte) (k >> 16);
        sector[2] = (byte) (k >> 8);
        sector[3] = (byte) k;
        if (k == 0) {
            byte[] header = ("PHYSILOG " + name).getBytes();
            System.arraycopy(header, 0, sector, 8, header.length);
            sector[40] = accFreq;
            sector[41] = accRange;
            sector[42] = gyroFreq;
            sector[43] = gyroRange;
            sector[44] = baroFreq;
        } else {
            put16(sector, 4, (k * 500) >> 16);
            put16(sector, 6, k * 500);
            for (int i = 0, p = 8; samples && i < 40; i++) {
                int t = k * 40 + i, j = k * 20 + i; // sample (its counter) and offset numbers in the recording
                p = packet(sector, p, 0x13, t, (int) (400 * Math.sin(t * 0.2)), (int) (100 * Math.cos(t * 0.1)), 512);
                if (i < 20) {
                    p = packet(sector, p, 0x14, t, -j / 3, 0, 64 - j / 5);
                }
                while (i == 39 && p < 512) {
                    p = packet(sector, p, 0x19, t + 1, 0, 0, 0);
                }
            }
        }
        return sector;
    }

    /** Writes the 8-byte packet [type, counter, x, y, z] at p, values 13-bit, stored as 16-bit; returns the next p. */
    private static int packet(byte[] sector, int p, int type, int counter, int x, int y, int z) {
        sector[p] = (byte) type;
        sector[p + 1] = (byte) counter;
        put16(sector, p + 2, x << 3);
        put16(sector, p + 4, y << 3);
        put16(sector, p + 6, z << 3);
        return p + 8;
    }

    /**
     * The sector as the sensor sends it over Bluetooth. A sector with samples goes compressed: after its
     * first 8 bytes, bit by bit from the top: counts of accelerometer (13), offset (14) and accelerometer
     * samples (6 bits each); for each of the two streams that has samples, the bits of each axis' deltas
     * (5 bits each, 16 for plain values), then the first x, y, z (16 bits each); the first counter of
     * each stream (8 bits each); then each stream's deltas, axis by axis. Other sectors go as they are.
     */
    private static byte[] wire(byte[] sector) {
        List<List<int[]>> streams = Arrays.asList(new ArrayList<int[]>(), new ArrayList<int[]>());
        for (int p = 8; p < 512; p += 8) {
            if (sector[p] == 0x13 || sector[p] == 0x14) {
                streams.get(sector[p] - 0x13).add(new int[]{sector[p + 1] & 0xFF,
                        (short) get16(sector, p + 2) >> 3, (short) get16(sector, p + 4) >> 3, (short) get16(sector, p + 6) >> 3});
            }
        }
        if (streams.get(0).isEmpty()) {
            return sector;
        }
        byte[] wire = Arrays.copyOf(sector, 512);
        Arrays.fill(wire, 8, 512, (byte) 0);
        int[] at = {64};
        putBits(wire, at, 6, streams.get(0).size());
        putBits(wire, at, 6, streams.get(1).size());
        putBits(wire, at, 6, streams.get(0).size());
        int[][] bits = new int[2][3];
        for (int s = 0; s < 2; s++) {
            for (int axis = 0; axis < 3 && !streams.get(s).isEmpty(); axis++) {
                bits[s][axis] = deltaBits(streams.get(s), axis + 1);
                putBits(wire, at, 5, bits[s][axis]);
            }
        }
        for (List<int[]> stream : streams) {
            for (int axis = 1; axis <= 3 && !stream.isEmpty(); axis++) {
                putBits(wire, at, 16, stream.get(0)[axis]);
            }
        }
        for (List<int[]> stream : streams) {
            putBits(wire, at, 8, stream.isEmpty() ? 0 : stream.get(0)[0]);
        }
        for (int s = 0; s < 2; s++) {
            for (int axis = 1; axis <= 3; axis++) {
                for (int n = 1; n < streams.get(s).size(); n++) {
                    int value = streams.get(s).get(n)[axis];
                    putBits(wire, at, bits[s][axis - 1], bits[s][axis - 1] == 16 ? value : value - streams.get(s).get(n - 1)[axis]);
                }
            }
        }
        return wire;
    }

    /** The fewest bits that hold each delta of this axis as a signed number; 16 (plain values) when over 15. */
    private static int deltaBits(List<int[]> stream, int axis) {
        int bits = 1;
        for (int n = 1; n < stream.size(); n++) {
            int delta = stream.get(n)[axis] - stream.get(n - 1)[axis];
            while (delta < -(1 << (bits - 1)) || delta >= 1 << (bits - 1)) {
                bits++;
            }
        }
        return bits > 15 ? 16 : bits;
    }

    /** Writes the low n bits of value at bit at[0] of b, highest first, and moves at[0] past them. */
    private static void putBits(byte[] b, int[] at, int n, int value) {
        for (int i = n - 1; i >= 0; i--, at[0]++) {
            if ((value >> i & 1) != 0) {
                b[at[0] / 8] |= (byte) (0x80 >> (at[0] % 8));
            }
        }
    }

    private static byte[] nameFrame(int type, String text) {
        byte[] frame = {0x50, 0x35, 0x05, (byte) type, 0x0D, (byte) text.length(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFE};
        System.arraycopy(text.getBytes(), 0, frame, 6, text.length());
        return frame;
    }

    /** 7918: accelerometer, gyroscope, barometer and body location frames: 50 35 TT SS LEN payload FF FE. */
    private byte[] config() {
        byte[] acc = new byte[34];
        byte[] gyro = new byte[34];
        for (byte[] frame : new byte[][]{acc, gyro}) {
            frame[0] = 0x50;
            frame[1] = 0x35;
            frame[2] = 0x02;
            frame[4] = 0x1B;
            for (int i = 20; i < 32; i += 4) {
                frame[i + 2] = 0x27;
                frame[i + 3] = 0x10;
            }
            frame[32] = (byte) 0xFF;
            frame[33] = (byte) 0xFE;
        }
        acc[5] = 0x13;
        acc[6] = accFreq;
        acc[7] = accRange;
        gyro[3] = 0x01;
        gyro[5] = 0x14;
        gyro[6] = gyroFreq;
        gyro[7] = gyroRange;
        byte[] baro = {0x50, 0x35, 0x02, 0x02, 0x02, 0x15, baroFreq, (byte) 0xFF, (byte) 0xFE};
        byte[] body = {0x50, 0x35, 0x01, 0x01, 0x06, 0, 0, 0, 0, 0, bodyLocation, (byte) 0xFF, (byte) 0xFE};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : new byte[][]{acc, gyro, baro, body}) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** Takes the settings from the uploaded frames; a sensor whose frame is missing is off. */
    private void applyConfig() {
        accFreq = OFF;
        gyroFreq = OFF;
        baroFreq = OFF;
        byte[] c = configUpload;
        for (int i = 0; i + 7 < c.length && c[i] == 0x50 && c[i + 1] == 0x35; i += c[i + 4] + 7) {
            if (c[i + 2] == 0x02 && c[i + 3] == 0x00) {
                accFreq = c[i + 6];
                accRange = c[i + 7];
            } else if (c[i + 2] == 0x02 && c[i + 3] == 0x01) {
                gyroFreq = c[i + 6];
                gyroRange = c[i + 7];
            } else if (c[i + 2] == 0x02 && c[i + 3] == 0x02) {
                baroFreq = c[i + 6];
            } else if (c[i + 2] == 0x01 && c[i + 3] == 0x01) {
                bodyLocation = c[i + 4 + c[i + 4]];
            }
        }
    }

    private void send(final String id, final byte[] value) {
        final Gatt g = gatt;
        handler.post(() -> {
            if (g != null && g.linked && subscribed.contains(id)) {
                BluetoothGattCharacteristic characteristic = g.characteristic(id);
                characteristic.setValue(value);
                g.getGattCallback().onCharacteristicChanged(g.realGatt, characteristic);
            }
        });
    }

    private void connect(BluetoothGatt bluetoothGatt) {
        Object shadow = Shadow.extract(bluetoothGatt);
        if (!(shadow instanceof Gatt)) {
            throw new IllegalStateException("the sensor stand-in needs @Config(shadows = PhysilogSensor.Gatt.class)");
        }
        final Gatt g = (Gatt) shadow;
        g.sensor = this;
        gatt = g;
        subscribed.clear();
        handler.post(() -> {
            g.linked = true;
            g.getGattCallback().onConnectionStateChange(g.realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    // ---------------------------------------------------------------- helpers

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static String id(UUID uuid) {
        return uuid.toString().substring(4, 8);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-1212-efde-1523-785fef13d123");
    }

    private static byte code(int[] table, int value) {
        if (value <= 0 && table[0] == 0) {
            return OFF;
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return (byte) i;
            }
        }
        throw new IllegalArgumentException("no sensor setting " + value);
    }

    private static int value(int[] table, byte code) {
        return code >= 0 && code < table.length ? table[code] : 0;
    }

    private static byte on(byte freq) {
        return (byte) (freq == OFF ? 0 : 1);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static int get16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }

    private static void setStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The phone's GATT client connection to a stand-in sensor: each call the library makes is answered
     * by the sensor through callbacks posted on the main looper, never from inside the call.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt realGatt;
        PhysilogSensor sensor;
        boolean linked;
        private boolean busy;
        private final List<BluetoothGattService> services = new ArrayList<>();

        /** Starts one operation: like a real stack, refuses it while another one on this link awaits its callback. */
        private boolean start(Runnable callback) {
            if (busy || !linked) {
                return false;
            }
            busy = true;
            sensor.handler.post(() -> {
                busy = false;
                if (linked) {
                    callback.run();
                }
            });
            return true;
        }

        BluetoothGattCharacteristic characteristic(String id) {
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(id));
                if (characteristic != null) {
                    return characteristic;
                }
            }
            return null;
        }

        @Implementation
        protected boolean discoverServices() {
            sensor.handler.post(() -> {
                services.clear();
                for (String[] row : GATT_TABLE) {
                    BluetoothGattService service = new BluetoothGattService(uuid(row[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    for (int i = 1; i < row.length; i++) {
                        String kinds = row[i].substring(4);
                        int properties = (kinds.contains("R") ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                                | (kinds.contains("W") ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0)
                                | (kinds.contains("N") ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
                        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(row[i].substring(0, 4)), properties,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                        if (kinds.contains("N")) {
                            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                        }
                        service.addCharacteristic(characteristic);
                    }
                    services.add(service);
                }
                if (linked) {
                    getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Implementation
        protected List<BluetoothGattService> getServices() {
            return new ArrayList<>(services);
        }

        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }

        @Implementation
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            final String id = id(descriptor.getCharacteristic().getUuid());
            final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return start(() -> {
                if (enable) {
                    sensor.subscribed.add(id);
                }
                getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Implementation
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final String id = id(characteristic.getUuid());
            final byte[] value = characteristic.getValue().clone();
            boolean started = start(() -> {
                getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                sensor.onWrite(id, value);
            });
            if (started) {
                List<byte[]> values = sensor.written.get(id);
                if (values == null) {
                    sensor.written.put(id, values = new ArrayList<>());
                }
                values.add(value);
            }
            return started;
        }

        @Implementation
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            return start(() -> {
                characteristic.setValue(sensor.onRead(id(characteristic.getUuid())));
                getGattCallback().onCharacteristicRead(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Implementation
        protected void disconnect() {
            if (linked) {
                linked = false;
                busy = false;
                final BluetoothGattCallback callback = getGattCallback();
                sensor.handler.post(() -> callback.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Implementation
        protected void close() {
            linked = false;
        }
    }
}
