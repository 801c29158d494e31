/*
 * Tests the player's serial bridge against a simulated FT232R adapter under Robolectric. attach()
 * registers the device with the shadowed UsbManager, with or without permission. The Adapter
 * shadow is installed for every test by the class's Config: it records bulk OUT data in one shared
 * buffer and answers IN transfers from one shared queue. Each test starts the player, takes its
 * Bridge, drives serialOpen, serialWrite, serialRead and serialClose, and checks the JSON strings
 * they return. Because sent and incoming are static and outlive a test, a test that checks output
 * resets sent first.
 */
package gr.garlanix.signage.player;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import gr.garlanix.signage.player.lab.FtdiSerial;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialTest.Adapter.class)
public class SerialTest {
    /**
     * The shadow of this manager holds the attached devices and their permission state, which the
     * bridge sees when it looks for an adapter.
     */
    private final UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    /** An FT232R as a device reports it: interface 0 with a bulk IN and a bulk OUT endpoint. */
    private UsbDevice attach(boolean permitted) {
        UsbInterface iface = new UsbInterface(0, 0, "FT232R", 255, 255, 255);
        // Address 0x81 has the USB direction bit set, so getDirection() reports IN; 0x02 reports
        // OUT. Adapter tells the two bulk endpoints apart only by that direction.
        iface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0x80, 45);
        config.setInterfaces(new Parcelable[]{iface});
        // Vendor 0x0403 and product 0x6001 are what a successful open echoes back as "0403:6001".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "FT232R USB UART", "6.00", new UsbConfiguration[]{config}, "A10K1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A10K1";
                    }
                });
        // With permitted false the manager reports no permission, which sends serialOpen down its
        // permission-request path.
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * The adapter's end of the port. Robolectric's connection sends every bulk transfer out,
     * whatever the endpoint's direction; this one answers IN transfers as an FTDI chip does,
     * with the queued packets and otherwise a packet of the two status bytes alone.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Adapter extends ShadowUsbDeviceConnection {
        /**
         * Static, so bytes written in one test stay here until a test calls reset().
         */
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        static final Deque<byte[]> incoming = new ArrayDeque<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.write(buffer, 0, length);
                return length;
            }
            // An empty queue yields a two-byte packet of status bytes alone, so a read that finds
            // nothing queued gets no payload rather than an error.
            byte[] packet = incoming.isEmpty() ? new byte[]{0x01, 0x60} : incoming.poll();
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            // The count includes the two status bytes, just as a real packet's would.
            return packet.length;
        }
    }

    @Test
    public void withoutPermissionTheOpenAsksForIt() throws Exception {
        Bridge bridge = BridgeTest.bridgeOf(StartupTest.start());
        attach(false);
        assertEquals("{\"error\":\"no USB permission for the adapter yet\"}", bridge.serialOpen(115200));
        // FLAG_NO_CREATE makes getBroadcast return null unless a matching broadcast was already
        // registered, so a non-null result proves the failed open requested permission with
        // FtdiSerial.ACTION_PERMISSION.
        assertNotNull(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                new Intent(FtdiSerial.ACTION_PERMISSION).setPackage("gr.garlanix.signage.player"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void aPermittedAdapterOpensWritesAndReads() throws Exception {
        Bridge bridge = BridgeTest.bridgeOf(StartupTest.start());
        attach(true);
        // Clears bytes left by earlier tests, so the later array check sees only this test's
        // write.
        Adapter.sent.reset();
        assertEquals("{\"open\":\"0403:6001\"}", bridge.serialOpen(115200));
        assertEquals("{}", bridge.serialWrite("G1\n"));
        assertArrayEquals("G1\n".getBytes(ISO_8859_1), Adapter.sent.toByteArray());
        // Two status bytes, then the payload 'o','k'. Reading 2 bytes returns "ok", so the bridge
        // strips the leading pair.
        Adapter.incoming.add(new byte[]{0x31, 0x60, 'o', 'k'});
        assertEquals("{\"data\":\"ok\"}", bridge.serialRead(2, 1000));
    }

    @Test
    public void serialErrorsComeBackAsJson() throws Exception {
        Bridge bridge = BridgeTest.bridgeOf(StartupTest.start());
        // This check comes before attach(), when the manager lists no device.
        assertEquals("{\"devices\":\"no USB devices attached\"}", bridge.serialDevices());
        assertEquals("{\"error\":\"no FTDI adapter attached\"}", bridge.serialOpen(115200));
        attach(true);
        // 12345 is rejected, while 115200 and 9600 elsewhere open the port.
        assertEquals("{\"error\":\"unsupported baud rate 12345\"}", bridge.serialOpen(12345));
        bridge.serialOpen(9600);
        bridge.serialClose();
        // A write after serialClose reports the closed port as JSON rather than throwing.
        assertEquals("{\"error\":\"port is closed\"}", bridge.serialWrite("G1\n"));
    }
}
