/*
 * Holds the state of one Bluetooth connection and polls the sensor for readings while connected. A
 * Timer tick every 50 ms is posted to handlerForTimer, so keepRequesting runs on the looper thread
 * that built this object, the same thread that runs mHandler. mHandler tracks the connection state
 * that gates polling and passes received bytes to protoCmd. Reports parsed by protoCmd come back
 * through reportInfo into cachedData and on to an optional second subscriber, which also gets
 * every handler message. protoCmd must be set before a connection is reported, and postInit must
 * run before releaseResources.
 */
package br.com.talvenix.sc300dconfig;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MyDataObject implements SubscriberIntf {

    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothCommService mCommService = null;
    // Message types sent from the BluetoothCommService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names received from the BluetoothCommService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public ProtoCmd protoCmd = null;
    /**
     * Report item numbers sent in request frames and used as indexes into cachedData.
     */
    public static final int ERIL_VERSION = 0;
    public static final int ERIL_CURRENT = 1;
    public static final int ERIL_ZERO = 2;
    public static final int ERIL_SPAN = 3;
    public static final int ERIL_WATER = 4;
    public static final int ERIL_ZSMskLockOutputLed = 5;
    public static final int ERIL_TEMPERATURE = 6;
    public static final int ERIL_FILTER = 7;
    /**
     * Exclusive upper bound on valid items; it starts at 7 and becomes 8 when setProtocolVersion
     * gets a positive version, which brings ERIL_FILTER into polling.
     */
    public int ERIL_INVALID = ERIL_FILTER;
    public int ERIL_INVALID_MAX = ERIL_INVALID + 1;
    /**
     * Sized once from the initial bound plus one, giving 8 slots, enough for the raised bound of a
     * newer protocol.
     */
    public int[] cachedData = new int[ERIL_INVALID_MAX];
    public int toast = 0;
    public boolean connectedState = false;
    public int blueToothState = 0;
    public boolean manualSetEnabled = false;
    private SubscriberIntf secondSubscriber = null;
    private int protocolVersion = 0;
    /**
     * reqCnt steps through the four-tick polling cycle; nextItem is the next item in the rotation.
     */
    int reqCnt = 0, nextItem = 0;
    private Timer timerAtual = new Timer();
    private TimerTask task;
    private final Handler handlerForTimer = new Handler();
    String mConnectedDeviceName = "unknown";

    public void setProtocolVersion(int version) {
        protocolVersion = version;
        // Example: version 1 gives a bound of 8, so item 7 is polled and accepted; version 0 gives
        // 7, and a report for item 7 is then dropped by reportInfo.
        if (version > 0) {
            ERIL_INVALID = ERIL_FILTER + 1;
        }
        else {
            ERIL_INVALID = ERIL_FILTER;
        }
    }

    public void setSecondSubscriber(SubscriberIntf ref) {
        secondSubscriber = ref;
        if (secondSubscriber != null) {
            // Replays the cached values and the current link state so a newly attached subscriber
            // starts with the same view as this object.
            for (int i = 0; i < ERIL_INVALID; i++) {
                secondSubscriber.reportInfo(i, cachedData[i]);
            }
            secondSubscriber.handleMessageSecond(MESSAGE_STATE_CHANGE, blueToothState);
        }
    }

    public void postInit() {
        nextItem = 0;
        task = new TimerTask() {
            @Override
            public void run() {
                handlerForTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        keepRequesting();
                    }
                });
            }
        };
        // The first tick comes after 100 ms, then one every 50 ms; once releaseResources has
        // cancelled timerAtual, this schedule call throws, so polling cannot be restarted.
        timerAtual.schedule(task, 100, 50);
    }

    /**
     * Each cycle of four ticks sends one rotating item, then ZSMskLockOutputLed, CURRENT and
     * ZSMskLockOutputLed again, so those two refresh every 200 ms. Traced from zero, the ticks
     * send items 0, 5, 1, 5, then 2, 5, 1, 5, then 3, and so on. While disconnected, nothing is
     * sent and the cycle does not advance.
     */
    public void keepRequesting() {

        if (connectedState == true) {

            if (reqCnt == 1) {
                protoCmd.reqReport(ERIL_ZSMskLockOutputLed);
            }
            else if (reqCnt == 2) {
                protoCmd.reqReport(ERIL_CURRENT);
            }
            else if (reqCnt == 3) {
                protoCmd.reqReport(ERIL_ZSMskLockOutputLed);
            }
            else {
                reqCnt = 0;
                // Items polled in every cycle are skipped in the rotation; with a bound of 7, it
                // visits 0, 2, 3, 4, 6 and then wraps.
                if (nextItem == ERIL_ZSMskLockOutputLed)
                    ++nextItem;
                else if (nextItem == ERIL_CURRENT)
                    ++nextItem;
                protoCmd.reqReport(nextItem++);
                if (nextItem >= ERIL_INVALID)
                    nextItem = 0;
            }
            ++reqCnt;
        }
    }

    public boolean setTag(String tag, MainActivity act) {
        protoCmd.setTag(tag);
        Toast.makeText(act.getApplicationContext(), "Setting: " + tag, Toast.LENGTH_SHORT).show();
        // A pause lets the tag frame go out before the link is stopped; it is posted, so the
        // caller is not blocked, and the caller waits 2.5 seconds before going on.
        handlerForTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCommService != null) {
                    mCommService.stop();
                    mCommService = null;
                }
            }
        }, 500);
        // Always returns true; whether the frame reached the device is not checked.
        return true;
    }

    @Override
    public void reportInfo(int what, int arg) {

        // Values outside the current bound, including negative items, are discarded and not
        // forwarded.
        if (what >= 0 && what < ERIL_INVALID) {
            cachedData[what] = arg;
            if (secondSubscriber != null) {
                secondSubscriber.reportInfo(what, arg);
            }
        }
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void releaseResources() {
        if (mCommService != null) {
            mCommService.stop();
            mCommService = null;
        }
        if (task != null) {
            task.cancel();
        }
        // Cancelling the Timer ends its thread; after this, postInit cannot schedule again.
        timerAtual.cancel();
    }

    /**
     * The Handler that gets information back from the BluetoothCommService
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    blueToothState = msg.arg1;
                    // Polling in keepRequesting runs only while this is true.
                    if (blueToothState == BluetoothCommService.STATE_CONNECTED) {
                        connectedState = true;
                    } else {
                        connectedState = false;
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 carries how many bytes of readBuf are valid.
                    protoCmd.parseRx(readBuf, msg.arg1);
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    toast = msg.arg1;
                    break;
            }
            // Every message, including writes and ones not handled above, is passed on with its
            // arg1.
            if (secondSubscriber != null) {
                secondSubscriber.handleMessageSecond(msg.what, msg.arg1);
            }
        }
    };

    @Override
    public void handleMessageSecond(int what, int arg) {
    }
}
