/*
 * STAND-IN for the sensor, a device that cannot be had here. It plays the sensor at the far end of
 * the RFCOMM socket that Robolectric hands the app: it reads the app's frames from the socket's
 * output sink and answers through its input feeder, framed with the app's own DataLinkLayer. Its
 * state starts from the values that a test or the start gives its fields.
 */
package br.com.talvenix.sc300dconfig;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.Shadows.shadowOf;

public class SensorStandIn implements ProtoCmdInterface {

    public static final int STATUS_FIRED = 1 << 6;
    public static final int STATUS_LOCKED = 1 << 10;
    public static final int STATUS_LOGGED_IN = 1 << 14;

    public final String mac;
    public volatile String name;
    // product << 24 | hardware << 16 | protocol << 8 | software
    public volatile int version;
    public volatile int current, zero, span, water, status, temperature, filter;
    public volatile String password = "";
    public volatile int blinks;
    // connects refused from now on
    public volatile boolean refuseConnect;
    // connects held until releaseConnect
    public volatile boolean holdConnect;
    private volatile ShadowBluetoothSocket held;

    private final DataLinkLayer dll = new DataLinkLayer();
    private volatile ShadowBluetoothSocket link;

    public SensorStandIn(String mac, String name) {
        this.mac = mac;
        this.name = name;
        dll.setProtoCmdInterface(this);
    }

    public boolean isConnected() {
        return link != null;
    }

    /**
     * Takes the socket the app is about to connect: refused, or served on a thread of its own.
     */
    void accept(final BluetoothSocket socket) {
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        if (refuseConnect) {
            shadow.setConnectException(new IOException("connection refused"));
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            return;
        }
        if (holdConnect) {
            shadow.blockConnect();
            held = shadow;
        }
        new Thread(() -> serve(socket, shadow), "sensor " + mac).start();
    }

    public void releaseConnect() {
        held.unblockConnect();
    }

    /**
     * Ends the open link from the sensor's side, as when it goes out of range.
     */
    public void drop() throws IOException {
        ShadowBluetoothSocket shadow = link;
        if (shadow != null)
            shadow.getInputStreamFeeder().close();
    }

    private void serve(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
        InputStream fromApp = shadow.getOutputStreamSink();
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (!socket.isConnected()) {
                if (System.currentTimeMillis() > deadline)
                    return;
                Thread.sleep(2);
            }
            link = shadow;
            // Serves until the app closes its socket or the link is dropped.
            while (socket.isConnected()) {
                if (fromApp.available() > 0) {
                    int b = fromApp.read();
                    if (dll.DLL_OnReceive((byte) b))
                        dll.DLL_CheckRxFrame();
                } else {
                    Thread.sleep(2);
                }
            }
        } catch (IOException | InterruptedException e) {
            // link dropped
        } finally {
            link = null;
            try {
                shadow.getInputStreamFeeder().close();
                fromApp.close();
            } catch (IOException e) {
                // nothing left to close
            }
        }
    }

    @Override
    public void ProtoCmd_OnRxFrame(byte[] buffer, int len) {
        ByteBuffer frame = ByteBuffer.wrap(buffer, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        switch (frame.get()) {
            case 0: // REQREPORT
                report(frame.get());
                break;
            case 1: // BLINK
                blinks++;
                break;
            case 2: // LOCK
                if (protocol() == 0 || (status & STATUS_LOGGED_IN) != 0)
                    status = frame.get() != 0 ? status | STATUS_LOCKED : status & ~STATUS_LOCKED;
                break;
            case 3: // SETLEVEL
                int item = frame.get();
                int value = frame.getInt();
                if (item == 2)
                    zero = value == 0 ? current : value;
                else if (item == 3)
                    span = value == 0 ? current : value;
                else if (item == 7)
                    filter = value;
                break;
            case 5: // SETTAG
                name = LookForDevice.DEVICE_PREFIX_TAG + "_" + text(frame);
                break;
            case 7: // LOGIN
                if (text(frame).equals(password))
                    status |= STATUS_LOGGED_IN;
                break;
            case 8: // SETPASS
                if ((status & STATUS_LOGGED_IN) != 0)
                    password = text(frame);
                break;
            case 9: // LOGOFF
                status &= ~STATUS_LOGGED_IN;
                break;
            default:
                break;
        }
    }

    public int protocol() {
        return version >> 8 & 0xFF;
    }

    private static String text(ByteBuffer frame) {
        StringBuilder s = new StringBuilder();
        while (frame.hasRemaining()) {
            byte b = frame.get();
            if (b == 0)
                break;
            s.append((char) (b & 0xFF));
        }
        return s.toString();
    }

    private void report(int item) {
        int[] values = {version, current, zero, span, water, status, temperature, filter};
        if (item < 0 || item >= values.length)
            return;
        byte[] payload = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 6).put((byte) item).putInt(values[item]).array();
        dll.DLL_StartFrame();
        dll.DLL_Send(payload, payload.length);
        dll.DLL_EndFrame();
        ShadowBluetoothSocket shadow = link;
        if (shadow == null)
            return;
        try {
            OutputStream toApp = shadow.getInputStreamFeeder();
            toApp.write(dll.bbtx.array(), 0, dll.bbtx.position());
            toApp.flush();
        } catch (IOException e) {
            // the app has gone
        }
    }
}
