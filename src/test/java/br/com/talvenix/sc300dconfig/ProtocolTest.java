/*
 * Drives ProtoCmd with a sink that gathers every outgoing byte in sent and a subscriber that logs
 * each report as an item and value pair. The bytes are then decoded again through a fresh
 * DataLinkLayer, as a peer would decode them. The tests check escaping, the CRC and recovery after
 * a damaged frame, feed a report in through parseRx, and tick keepRequesting to check which item
 * each poll asks for. Because sent builds up across calls, polled runs are separated by reset.
 */
package br.com.talvenix.sc300dconfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The rules under the link: framing, checksums and the polling order.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final List<int[]> reports = new ArrayList<>();
    /**
     * Only the first len bytes of each packet are written, so sent holds exactly what went out.
     */
    private final ProtoCmd cmd = new ProtoCmd((pkt, len) -> sent.write(pkt, 0, len), new SubscriberIntf() {
        public void reportInfo(int item, int value) {
            reports.add(new int[] {item, value});
        }

        public void handleMessageSecond(int what, int arg) {
        }
    });

    /** What a peer's link layer takes out of the bytes. */
    private static List<byte[]> received(byte[] bytes) {
        List<byte[]> frames = new ArrayList<>();
        DataLinkLayer dll = new DataLinkLayer();
        // Copies the first len bytes, so each stored frame is kept apart from the buffer that was
        // passed in.
        dll.setProtoCmdInterface((buffer, len) -> frames.add(Arrays.copyOf(buffer, len)));
        // A frame is checked and delivered only when DLL_OnReceive returns true for a byte.
        for (byte b : bytes)
            if (dll.DLL_OnReceive(b))
                dll.DLL_CheckRxFrame();
        return frames;
    }

    @Test
    public void crcIsTheModbusCrc16() {
        // "123456789" is the usual check input, and 0x4B37 is the known CRC-16/MODBUS result for
        // it.
        assertEquals((short) 0x4B37, DataLinkLayer.calc_crc16("123456789".getBytes(StandardCharsets.US_ASCII), 9));
    }

    @Test
    public void framesEscapeTheirDelimitersAndSurviveTheTrip() {
        cmd.setLevel(2, 0x00C0DB01);
        byte[] frame = sent.toByteArray();
        // Command 3, item 2, then 0x00C0DB01 written little-endian as 01 DB C0 00.
        byte[] payload = {3, 2, 0x01, (byte) 0xDB, (byte) 0xC0, 0x00};
        short crc = DataLinkLayer.calc_crc16(payload, payload.length);
        // Inside the frame, 0xDB becomes DB DD and 0xC0 becomes DB DC; the CRC follows low byte
        // first, between the two C0 delimiters.
        assertArrayEquals(new byte[] {(byte) 0xC0, 3, 2, 0x01, (byte) 0xDB, (byte) 0xDD, (byte) 0xDB, (byte) 0xDC, 0x00,
                (byte) crc, (byte) (crc >> 8), (byte) 0xC0}, frame);
        assertArrayEquals(payload, received(frame).get(0));
    }

    @Test
    public void aDamagedFrameIsDroppedAndTheNextOneStillArrives() {
        cmd.blink();
        cmd.reqReport(5);
        byte[] bytes = sent.toByteArray();
        // Flipping a bit in blink's first payload byte breaks its CRC, so only reqReport(5)'s {0,
        // 5} gets through.
        bytes[1] ^= 0x10;
        List<byte[]> frames = received(bytes);
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[] {0, 5}, frames.get(0));
    }

    @Test
    public void tagsAndPasswordsGoInASevenByteField() {
        cmd.setTag("TAG_01");
        // Command 5, then the six bytes of "TAG_01" padded with a 0 to seven.
        assertArrayEquals(new byte[] {5, 'T', 'A', 'G', '_', '0', '1', 0}, received(sent.toByteArray()).get(0));
    }

    @Test
    public void reportFramesReachTheSubscriberWithSignedValues() {
        DataLinkLayer peer = new DataLinkLayer();
        // Report command 6, item 1, and FE FF FF FF, which is -2 read as a little-endian int.
        byte[] report = {6, 1, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        peer.DLL_StartFrame();
        peer.DLL_Send(report, report.length);
        peer.DLL_EndFrame();
        cmd.parseRx(peer.bbtx.array(), peer.bbtx.position());
        assertEquals(1, reports.size());
        assertArrayEquals(new int[] {1, -2}, reports.get(0));
    }

    private List<Integer> polled(int protocol, int ticks) {
        MyDataObject data = new MyDataObject();
        data.protoCmd = cmd;
        data.connectedState = true;
        data.setProtocolVersion(protocol);
        for (int i = 0; i < ticks; i++)
            data.keepRequesting();
        List<Integer> items = new ArrayList<>();
        for (byte[] frame : received(sent.toByteArray()))
            items.add((int) frame[1]);
        return items;
    }

    @Test
    public void pollingFavoursStatusAndCurrentAndAsksForTheFilterFromProtocol1() {
        // Item 5 takes every second request, and item 1 takes every fourth.
        assertEquals(Arrays.asList(0, 5, 1, 5, 2, 5, 1, 5, 3), polled(1, 9));
        sent.reset();
        List<Integer> roundRobin = new ArrayList<>();
        List<Integer> items = polled(1, 28);
        // Every fourth request, starting at the first, is the rotating slot; 28 ticks give seven
        // of them, and item 7 appears under protocol 1.
        for (int i = 0; i < items.size(); i += 4)
            roundRobin.add(items.get(i));
        assertEquals(Arrays.asList(0, 2, 3, 4, 6, 7, 0), roundRobin);
        sent.reset();
        items = polled(0, 24);
        // Under protocol 0, the slot after 6 returns to 0, so item 7 is skipped.
        assertEquals(Arrays.asList(6, 0), Arrays.asList(items.get(16), items.get(20)));
    }
}
