/*
 * Runs Bluetooth discovery for a chooser screen and keeps it running in a loop until it is
 * cancelled. The constructor registers one broadcast receiver on the given context. startDiscovery
 * clears the chooser's list and checks coarse location permission, then either starts a scan or
 * asks for the permission and waits for OnPermissionReply. Found or renamed devices that pass the
 * SC300D name filter go into DeviceGroupsDB. Found devices and scan start and end also go to the
 * chooser, and each finished scan starts another unless cancelDiscovery has set scanCancel.
 */
package br.com.talvenix.sc300dconfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class LookForDevice {
    public static final String DEVICE_PREFIX_TAG = "SC300D";
    /**
     * Receives the list reset, found devices and scan state; while it is null, startDiscovery does
     * nothing, but the receiver still fills DeviceGroupsDB.
     */
    ChooseSensorActivity chooser = null;
    /**
     * Set by cancelDiscovery and cleared by startDiscovery; the receiver reads it to decide
     * whether a finished scan is restarted.
     */
    boolean scanCancel = false;
    /**
     * Counts scan starts reported by the adapter since the last startDiscovery call, so each
     * automatic restart adds one.
     */
    int scanCounter = 0;
    /**
     * When true, only devices whose name starts with DEVICE_PREFIX_TAG are recorded; only
     * startDiscovery changes it, and only while a chooser is attached.
     */
    boolean showOnlySC300DDevices = true;
    /**
     * Last scan state sent to the chooser: 1 after a scan starts and 2 after it ends; it holds the
     * adapter constant only until the first scan broadcast.
     */
    private int btState = BluetoothAdapter.STATE_DISCONNECTED;
    private final String NAME_CHANGED = BluetoothDevice.ACTION_NAME_CHANGED;

    BluetoothAdapter bluetoothAdapter = null;
    private BroadcastReceiver ActionFoundReceiver = null;
    int UUIDRequestCount = 0;
    long UUIDRequestStartTime = 0;

    /**
     * Registers the receiver at once, so the caller must pair this with unregisterReceiver on the
     * same context.
     */
    LookForDevice(Context contextRef) {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        register(contextRef);
    }

    int getLastBtState() {
        return btState;
    }

    void setChooser(ChooseSensorActivity ref) {
        chooser = ref;
    }

    /**
     * The flag is set before the adapter is told to stop, so the finished broadcast that follows
     * sees it and does not restart the scan.
     */
    void cancelDiscovery() {
        scanCancel = true;
        bluetoothAdapter.cancelDiscovery();
    }

    void startDiscovery(boolean showOnlySC300D) {
        scanCounter = 0;
        scanCancel = false;
        // Without a chooser there is no list to clear and no activity for the permission check, so
        // no scan starts.
        if (chooser != null) {
            chooser.onClearDevices();
            showOnlySC300DDevices = showOnlySC300D;
            int checkSelfPermission =
                    ActivityCompat.checkSelfPermission(chooser,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                // The scan is deferred here; request code 200 identifies this request in the
                // activity's permission result, and OnPermissionReply(true) then starts the scan.
                ActivityCompat.requestPermissions(chooser,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        200);
            } else {
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    /**
     * A denied reply leaves discovery stopped and the chooser's list empty.
     */
    public void OnPermissionReply (boolean granted ) {
        if (true == granted) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Asks the device for its service UUIDs by calling fetchUuidsWithSdp through reflection.
     * Returns true only when the method was found and invoked without throwing. A failed lookup or
     * invoke is logged and gives false, and a null device makes invoke throw, which is caught the
     * same way. True means the request was made, not that any UUIDs were received.
     */
    public static boolean startServiceDiscovery(BluetoothDevice device) {
        boolean serviceDiscoveryStarted = false;
        Class<?> cl = null;
        try {
            cl = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            Log.e("startServiceDiscovery", "android.bluetooth.BluetoothDevice not found.");
        }
        if (cl != null) {
            Class<?>[] paramTypes = new Class[0];
            Method method = null;
            try {
                method = cl.getMethod("fetchUuidsWithSdp", paramTypes);
            } catch (NoSuchMethodException e) {
                Log.e("startServiceDiscovery", "fetchUuidsWithSdp not found.");
            }
            if (method != null) {
                Object[] params = new Object[0];
                try {
                    method.invoke(device, params);
                    serviceDiscoveryStarted = true;
                } catch (Exception e) {
                    Log.e("startServiceDiscovery", "Failed to invoke fetchUuidsWithSdp method.");
                }
            }
        }
        return serviceDiscoveryStarted;
    }

    void register(Context contextRef)
    {
        initBroadCastReceiver();

        // Scan results, scan start and end, and name changes all reach the one receiver.
        IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(NAME_CHANGED);

        contextRef.registerReceiver(ActionFoundReceiver, mFilter);
    }

    void unregisterReceiver (Context contextRef) {
        // Clearing the field makes a second call a no-op rather than an unregister of a receiver
        // that is no longer registered.
        if (ActionFoundReceiver != null) {
            contextRef.unregisterReceiver(ActionFoundReceiver);
            ActionFoundReceiver = null;
        }
    }

    void initBroadCastReceiver()
    {
        ActionFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }

                String action = intent.getAction();

                if (action != null) {
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            // Devices found without a name are skipped; if the name arrives later,
                            // the name-changed branch can still record them.
                            if (device.getName() != null) {
                                // Example: with the filter on, a device named SC300D-A passes and
                                // one named Phone is dropped; with the filter off, both pass.
                                if (device.getName().startsWith(DEVICE_PREFIX_TAG) || showOnlySC300DDevices == false) {
                                    DeviceGroupsDB.getInstance().addDeviceFromScan(
                                            new DeviceItem(device.getAddress(), device.getName()),
                                            1);
                                    if (chooser != null) {
                                        // The chooser is told of devices only from this branch,
                                        // not on name changes.
                                        chooser.onNewDevice(device);
                                    }
                                }
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        // Each new scan, including an automatic restart, resets the UUID request
                        // count and adds one to scanCounter.
                        UUIDRequestCount = 0;
                        ++scanCounter;
                        btState = 1;
                        if (chooser != null) {
                            chooser.onBlueToothChangeState(btState);
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        btState = 2;
                        if (chooser != null) {
                            chooser.onBlueToothChangeState(btState);
                        }
                        // keep scanning until discovery is cancelled explicitly
                        if (bluetoothAdapter != null) {
                            // Each restart produces a new started broadcast, which counts again in
                            // scanCounter; the adapter null check covers a phone that had no
                            // default adapter at construction.
                            if (scanCancel == false) {
                                bluetoothAdapter.startDiscovery();
                            }
                        }
                    } else if (NAME_CHANGED.equals(action)) {
                        BluetoothDevice device =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            if (device.getName() != null) {
                                // Applies the same name filter as a found device but updates only
                                // DeviceGroupsDB, so a device whose name first appears here is
                                // recorded without reaching the chooser's list.
                                if (device.getName().startsWith(DEVICE_PREFIX_TAG) || showOnlySC300DDevices == false) {
                                    DeviceGroupsDB.getInstance().addDeviceFromScan(
                                            new DeviceItem(device.getAddress(), device.getName()),
                                            1);
                                }
                            }
                        }
                    }
                }
            }
        };
    }
}
