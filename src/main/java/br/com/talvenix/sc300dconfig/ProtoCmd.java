/*
 * Builds and parses the command frames for the sensor. Each command method rewinds the shared
 * bbtx, puts a command byte and little-endian arguments, and calls send, which has DataLinkLayer
 * frame the payload before it is written out. Incoming bytes go one at a time to dll through
 * parseRx. dll holds this object as its ProtoCmdInterface, and ProtoCmd_OnRxFrame turns report
 * frames into subscriber.reportInfo calls. Because bbtx is shared by every command, one command
 * must be sent before the next one starts.
 */
package br.com.talvenix.sc300dconfig;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtoCmd implements ProtoCmdInterface {

    public DataLinkLayer dll;
    private ByteBuffer bbtx;
    private ByteBuffer bbrx;
    private WriteDataIntf writter;
    private SubscriberIntf subscriber;

    public ProtoCmd(WriteDataIntf write, SubscriberIntf sub) {

        // 30 bytes is room for the largest command here, the 8-byte tag, password and login
        // frames.
        bbtx = ByteBuffer.allocate(30);
        bbrx = ByteBuffer.allocate(30);
        bbtx.order(ByteOrder.LITTLE_ENDIAN);
        bbrx.order(ByteOrder.LITTLE_ENDIAN);
        dll = new DataLinkLayer();
        dll.setProtoCmdInterface(this);
        writter = write;
        subscriber = sub;
    }

    public void parseRx(byte[] readBuf, int len) {

        // Only the first len bytes are fed, since the read buffer may be larger than what was
        // received.
        for (int i = 0; i < len; i++) {

            if (dll.DLL_OnReceive(readBuf[i])) {
                dll.DLL_CheckRxFrame();
            }
        }
    }

    private void send() {
        dll.DLL_StartFrame();
        // The payload length is bbtx's position, that is, the bytes put since the rewind; the
        // framed length is dll.bbtx's position after DLL_EndFrame.
        dll.DLL_Send(bbtx.array(), bbtx.position());
        dll.DLL_EndFrame();
        writter.write(dll.bbtx.array(), dll.bbtx.position());
    }

    void reqReport(int item) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_REQREPORT);
        // The frame is two bytes: the command and the item number.
        bbtx.put((byte)item);
        send();
    }

    void blink() {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_BLINK);
        send();
    }

    void logoff() {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOGOFF);
        send();
    }

    void lock(boolean lock) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOCK);
        // Example: lock(true) sends 2, 1 and lock(false) sends 2, 0.
        bbtx.put((byte) (lock ? 1 : 0));
        send();
    }

    void setLevel(int item, int value) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETLEVEL); // 6 bytes frame
        bbtx.put((byte) item);
        // putInt writes the value low byte first, so 1000 goes out as E8 03 00 00.
        bbtx.putInt(value);
        send();
    }

    void setOutput(int value) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETOUT);
        bbtx.put((byte) value);
        send();
    }

    void setTag(String tag) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETTAG);
        byte[] namebytes;
        try {
            namebytes = tag.getBytes("ISO-8859-1");
            // fixed 7-byte field: up to 6 characters plus a terminating zero
            byte[] newarray = new byte[namebytes.length + 1 + 6];
            System.arraycopy(namebytes, 0, newarray, 0, namebytes.length);
            // newarray is always at least 7 bytes long, and index 6 is zeroed. A 6-character tag
            // such as TANK01 goes out as its six bytes and a zero, shorter tags are zero-padded,
            // and any seventh or later character is cut off.
            newarray[6] = 0;
            bbtx.put(newarray, 0, 7);
            send();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void setPass(String  newPass) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETPASS);
        byte[] namebytes;
        try {
            namebytes = newPass.getBytes("ISO-8859-1");
            // Uses the same 7-byte field as setTag.
            byte[] newarray = new byte[namebytes.length + 1 + 6];
            System.arraycopy(namebytes, 0, newarray, 0, namebytes.length);
            newarray[6] = 0;
            bbtx.put(newarray, 0, 7);
            send();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void login(String  pass) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOGIN);
        byte[] namebytes;
        try {
            namebytes = pass.getBytes("ISO-8859-1");
            // Uses the same 7-byte layout: at most 6 Latin-1 characters, then zero padding.
            byte[] newarray = new byte[namebytes.length + 1 + 6];
            System.arraycopy(namebytes, 0, newarray, 0, namebytes.length);
            newarray[6] = 0;
            bbtx.put(newarray, 0, 7);
            send();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ProtoCmd_OnRxFrame(byte[] buffer, int len) {
        ByteBuffer bblocal = ByteBuffer.wrap(buffer, 0, len);
        bblocal.order(ByteOrder.LITTLE_ENDIAN);
        byte cmd = bblocal.get();
        switch (cmd) {
            case EPC_REPORT:
                // The item is read as a signed byte, so items above 127 become negative; a 4-byte
                // little-endian value follows. Any other command byte is ignored.
                int item = bblocal.get();
                int value = bblocal.getInt();
                subscriber.reportInfo(item,value);
                break;
            default:
                break;
        }
    }

    /**
     * Command codes used by request and response frames; each is the first payload byte.
     */
    public final byte		EPC_REQREPORT	= 0;
    public final byte		EPC_BLINK	= 1;
    public final byte		EPC_LOCK	= 2;
    public final byte		EPC_SETLEVEL	= 3;
    public final byte		EPC_SETOUT	= 4;
    public final byte		EPC_SETTAG	= 5;
    public final byte		EPC_REPORT	= 6;
    public final byte		EPC_LOGIN	= 7;
    public final byte		EPC_SETPASS	= 8;
    public final byte		EPC_LOGOFF	= 9;
}
