/*
 * STAND-IN for the Bluetooth radio around the phone, a device that cannot be had here. Robolectric's
 * adapter sends no discovery broadcasts; this shadow of it does what the radio would for the
 * devices put in range and nothing else: a started discovery is followed by ACTION_DISCOVERY_STARTED,
 * one ACTION_FOUND per device in range and, when the round ends, ACTION_DISCOVERY_FINISHED. Its
 * device shadow hands each RFCOMM socket to the stand-in sensor at that address, and answers a
 * service discovery with the device's present name as a name change.
 */
package br.com.talvenix.sc300dconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothAdapter.class)
public class RadioStandIn extends ShadowBluetoothAdapter {

    public static final long ROUND_MS = 12000;
    private static final long FOUND_STEP_MS = 200;

    private static final Map<String, SensorStandIn> sensors = new LinkedHashMap<>();
    // devices in range that are not sensors, by address
    private static final Map<String, String> others = new LinkedHashMap<>();

    private Handler radio;

    public static void clear() {
        sensors.clear();
        others.clear();
    }

    public static SensorStandIn putInRange(SensorStandIn sensor) {
        sensors.put(sensor.mac, sensor);
        return sensor;
    }

    public static void putInRange(String mac, String name) {
        others.put(mac, name);
    }

    public static void outOfRange(String mac) {
        sensors.remove(mac);
        others.remove(mac);
    }

    static String nameInRange(String mac) {
        SensorStandIn sensor = sensors.get(mac);
        return sensor != null ? sensor.name : others.get(mac);
    }

    /**
     * Broadcasts a device with its present name under the given action.
     */
    static void announce(String action, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        String name = nameInRange(mac);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
    }

    private static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }

    @Implementation
    protected boolean startDiscovery() {
        if (!isEnabled())
            return false;
        if (radio == null)
            radio = new Handler(Looper.getMainLooper());
        radio.removeCallbacksAndMessages(null);
        super.startDiscovery();
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        long delay = 0;
        for (String mac : sensors.keySet())
            radio.postDelayed(() -> announce(BluetoothDevice.ACTION_FOUND, mac), delay += FOUND_STEP_MS);
        for (String mac : others.keySet())
            radio.postDelayed(() -> announce(BluetoothDevice.ACTION_FOUND, mac), delay += FOUND_STEP_MS);
        radio.postDelayed(() -> {
            super.cancelDiscovery();
            send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }, ROUND_MS);
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (radio != null)
            radio.removeCallbacksAndMessages(null);
        if (isDiscovering()) {
            super.cancelDiscovery();
            send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }
        return true;
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            SensorStandIn sensor = sensors.get(device.getAddress());
            if (sensor != null) {
                sensor.accept(socket);
            } else {
                // nothing answers at this address
                shadowOf(socket).setConnectException(new IOException("no sensor in range"));
                socket.close();
            }
            return socket;
        }

        @Implementation
        protected boolean fetchUuidsWithSdp() {
            boolean started = super.fetchUuidsWithSdp();
            if (nameInRange(device.getAddress()) != null)
                announce(BluetoothDevice.ACTION_NAME_CHANGED, device.getAddress());
            return started;
        }
    }
}
