/*
 * Keeps at most one RFCOMM link to a sensor: connect() drops any current link and starts a
 * ConnectThread, which on success hands its socket to connected(), which starts a ConnectedThread
 * that reads until the link fails. Each outcome goes to the handler as a state change, a
 * device-name bundle, a copy of the read bytes or a toast code. The service's lock guards both
 * thread fields, and every callback compares the calling thread with the current one, so a thread
 * replaced by connect() or stop() reports nothing. write() goes through the current reading thread
 * and does nothing while no link is up.
 */
package br.com.talvenix.sc300dconfig;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link to one sensor over Bluetooth RFCOMM. Connecting and reading run on their own
 * threads; state changes, read bytes, the device name and failures are sent to the handler with
 * the message codes of MyDataObject.
 */
public class BluetoothCommService implements WriteDataIntf {

    private static final String TAG = "BluetoothCommService";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * State codes travel as arg1 of MESSAGE_STATE_CHANGE; no code 1 is defined here.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_FAILED = 4;

    // Values of MESSAGE_TOAST's arg1
    public static final int TOAST_CONNECT_FAILED = 1;
    public static final int TOAST_CONNECTION_LOST = 2;

    private final Handler mHandler;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;

    /**
     * The context is not kept; only the handler receives the service's reports.
     */
    public BluetoothCommService(Context context, Handler handler) {
        mHandler = handler;
    }

    private void setState(int state) {
        mHandler.obtainMessage(MyDataObject.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private void sendToast(int code) {
        mHandler.obtainMessage(MyDataObject.MESSAGE_TOAST, code, -1).sendToTarget();
    }

    /**
     * Called only from synchronized methods. Cancelling closes each thread's socket, which makes
     * its blocked connect or read throw and end the thread, and the nulled fields turn that
     * thread's later callback into a no-op.
     */
    private void closeThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * CONNECTING is posted before the thread starts, so it is queued ahead of any result the
     * thread can post.
     */
    public synchronized void connect(BluetoothDevice device) {
        closeThreads();
        mConnectThread = new ConnectThread(device);
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }

    /**
     * Closes the link and reports STATE_NONE; the closed threads report nothing more.
     */
    public synchronized void stop() {
        closeThreads();
        setState(STATE_NONE);
    }

    @Override
    public void write(byte[] pkt, int len) {
        // The field is read under the lock but the write runs outside it, so a slow socket write
        // does not hold up connect, stop or the callbacks.
        ConnectedThread r;
        // only a connected link has a reading thread
        synchronized (this) {
            r = mConnectedThread;
        }
        if (r != null)
            r.write(pkt, len);
    }

    /**
     * Runs on the connect thread after a successful connect. A thread replaced in the meantime
     * finds a different or null mConnectThread, so its socket is closed instead of used.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (from != mConnectThread) {
            closeSocket(socket);
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);

        // The name bundle is posted before CONNECTED, so the handler already has the device name
        // when it sees the state change.
        Message msg = mHandler.obtainMessage(MyDataObject.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MyDataObject.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    /**
     * Only the current connect thread may report failure; the toast is queued before the
     * CONNECT_FAILED state.
     */
    private synchronized void connectionFailed(ConnectThread from) {
        if (from != mConnectThread)
            return;
        mConnectThread = null;
        sendToast(TOAST_CONNECT_FAILED);
        setState(STATE_CONNECT_FAILED);
    }

    /**
     * The current reader closes its own socket before it is dropped; a reader already cancelled by
     * stop() or connect() no longer matches and reports nothing.
     */
    private synchronized void connectionLost(ConnectedThread from) {
        if (from != mConnectedThread)
            return;
        from.cancel();
        mConnectedThread = null;
        sendToast(TOAST_CONNECTION_LOST);
        setState(STATE_NONE);
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        /**
         * The socket is published under the thread's lock before connect() blocks, so cancel()
         * from another thread can close it and end the wait.
         */
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                synchronized (this) {
                    mSocket = socket;
                }
                socket.connect();
            } catch (IOException e) {
                // The socket is still null when creating it was what failed.
                if (socket != null)
                    closeSocket(socket);
                connectionFailed(this);
                return;
            }
            connected(this, socket, mDevice);
        }

        /**
         * If run() has not yet created the socket, there is nothing to close and the thread goes
         * on to connect. Its result is then dropped by connected() or connectionFailed(), because
         * the thread is no longer current.
         */
        synchronized void cancel() {
            if (mSocket != null)
                closeSocket(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not available", e);
            }
        }

        public void run() {
            // A read fills at most the 1024-byte buffer, and only the bytes read are sent: for
            // example, 7 bytes read give a 7-byte array with arg1 set to 7.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mInStream.read(buffer);
                    // read() returns -1 at end of stream; throwing here sends that case down the
                    // same lost-connection path as a failed read.
                    if (bytes < 0)
                        throw new IOException("end of stream");
                    // A copy, since the buffer is reused before the handler reads the message.
                    mHandler.obtainMessage(MyDataObject.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    connectionLost(this);
                    return;
                }
            }
        }

        /**
         * Write failures are only logged; a broken link is reported by the reading thread when its
         * read fails.
         */
        void write(byte[] pkt, int len) {
            try {
                mOutStream.write(pkt, 0, len);
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            closeSocket(mSocket);
        }
    }
}
