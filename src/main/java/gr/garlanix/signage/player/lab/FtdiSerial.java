package gr.garlanix.signage.player.lab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A minimal FTDI USB-serial driver over the platform's "android.hardware.usb" API: vendor
 * control transfers program the chip, bulk packets stream the 2-byte FTDI status header
 * that prefixes every frame the device sends. Just enough to open an interface, write,
 * and drain response bytes.
 */
public final class FtdiSerial {

    private static final String TAG = "maiPlayer";

    public static final String ACTION_PERMISSION = "gr.garlanix.signage.player.USB_PERMISSION";

    private static final int VENDOR_FTDI = 0x0403;
    private static final int[] FTDI_PRODUCTS = {
            0x6001,
            0x6010,
            0x6011,
            0x6014,
            0x6015,
    };

    // FTDI vendor control requests (SIO) and the OUT|VENDOR|DEVICE request type.
    private static final int REQ_RESET = 0x00;
    private static final int REQ_SET_FLOW_CTRL = 0x02;
    private static final int REQ_SET_BAUD_RATE = 0x03;
    private static final int REQ_SET_DATA = 0x04;
    private static final int REQ_SET_LATENCY = 0x09;
    private static final int TYPE_OUT = 0x40;

    // Baud rate divisors for the SET_BAUD_RATE request.
    private static final Map<Integer, Integer> DIVISORS = new HashMap<>();
    static {
        // Only these ten rates are accepted; any other baud makes open throw before the device is
        // touched.
        DIVISORS.put(300, 0x2710);
        DIVISORS.put(600, 0x1388);
        DIVISORS.put(1200, 0x09C4);
        DIVISORS.put(2400, 0x04E2);
        DIVISORS.put(4800, 0x0271);
        DIVISORS.put(9600, 0x4138);
        DIVISORS.put(19200, 0x809C);
        DIVISORS.put(38400, 0xC04E);
        DIVISORS.put(57600, 0x0034);
        DIVISORS.put(115200, 0x001A);
    }

    private final UsbManager usb;

    private UsbDeviceConnection connection;
    private UsbInterface iface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private int packetSize = 64;
    private UsbDevice device;

    public FtdiSerial(Context context) {
        usb = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    /** The first attached FTDI adapter, or null when none is plugged in. */
    public UsbDevice find() {
        if (usb == null) return null;
        // Any device with the FTDI vendor id is returned, listed product or not, so the first FTDI
        // device the map yields wins.
        for (final UsbDevice device : usb.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_FTDI) continue;
            for (final int pid : FTDI_PRODUCTS) {
                if (device.getProductId() == pid) return device;
            }
            return device;  // another FTDI chip: still worth trying
        }
        return null;
    }

    /** A human description of every attached device, for the port listing. */
    public String describeAttached() {
        if (usb == null) return "no USB service";
        final Map<String, UsbDevice> devices = usb.getDeviceList();
        if (devices.isEmpty()) return "no USB devices attached";
        final StringBuilder out = new StringBuilder();
        for (final UsbDevice device : devices.values()) {
            if (out.length() > 0) out.append(", ");
            // Each device is shown as four-digit hex vendor:product, e.g. 0403:6001.
            out.append(String.format("%04x:%04x %s", device.getVendorId(), device.getProductId(),
                    device.getProductName() == null ? "?" : device.getProductName()));
        }
        return out.toString();
    }

    public boolean hasPermission(UsbDevice device) {
        return usb != null && device != null && usb.hasPermission(device);
    }

    /** Asks for access; the grant arrives later as an {@link #ACTION_PERMISSION} broadcast. */
    public void requestPermission(Context context, UsbDevice device) {
        if (usb == null || device == null) return;
        // Request code 0 with the same intent reuses one PendingIntent for every request.
        // setPackage keeps the broadcast inside this app. Android 12+ requires an explicit
        // mutability flag.
        final PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        usb.requestPermission(device, intent);
    }

    /** Opens and programs the port; throws when permission or claim is missing. */
    public synchronized void open(UsbDevice device, int baud) throws SerialException {
        // The baud is validated first, so an unsupported rate leaves nothing open to release.
        final Integer divisor = DIVISORS.get(baud);
        if (divisor == null) throw new SerialException("unsupported baud rate " + baud);
        if (usb == null) throw new SerialException("no USB service on this device");
        if (!usb.hasPermission(device)) throw new SerialException("no USB permission for the adapter yet");
        final UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new SerialException("could not open the adapter");
        // Only interface 0 is claimed; any other interfaces on the adapter are left alone.
        final UsbInterface iface = device.getInterface(0);  // the first interface
        // force=true detaches a kernel driver already bound to the interface.
        if (!connection.claimInterface(iface, true)) {
            connection.close();
            throw new SerialException("another driver holds the adapter");
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // If there are several bulk endpoints per direction, the last one found is used.
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            final UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        // The interface is released and the connection closed before throwing, so the device is
        // not left claimed.
        if (in == null || out == null) {
            connection.releaseInterface(iface);
            connection.close();
            throw new SerialException("the adapter has no bulk endpoints");
        }
        // Reset, no flow control, the baud rate, 8N1, 1 ms latency.
        try {
            control(connection, REQ_RESET, 0, 0);
            control(connection, REQ_SET_FLOW_CTRL, 0, 0);
            // The low 16 bits go in value and the rest in index. Every table entry fits in 16 bits,
            // so index is 0, e.g. 0xC04E gives value 0xC04E, index 0.
            control(connection, REQ_SET_BAUD_RATE, divisor & 0xffff, (divisor >> 16) & 0xffff);
            control(connection, REQ_SET_DATA, 8, 0);  // 8 bits, no parity, 1 stop, no break
            control(connection, REQ_SET_LATENCY, 1, 0);
        } catch (SerialException e) {
            // The fields are not set yet, so close() could not release the adapter: do it here.
            connection.releaseInterface(iface);
            connection.close();
            throw e;
        }
        // Fields are set only after programming succeeds, so isOpen stays false until the chip is
        // configured.
        this.device = device;
        this.connection = connection;
        this.iface = iface;
        this.in = in;
        this.out = out;
        // Receive buffers are at least 64 bytes, whatever the endpoint reports.
        this.packetSize = Math.max(in.getMaxPacketSize(), 64);
        Log.i(TAG, "lab: FTDI open " + String.format("%04x:%04x", device.getVendorId(),
                device.getProductId()) + " @" + baud + " 8N1");
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                // Release can throw if the adapter was unplugged; close still runs.
                if (iface != null) connection.releaseInterface(iface);
            } catch (RuntimeException ignored) {
                // the connection is closed regardless
            }
            connection.close();
        }
        connection = null;
        iface = null;
        in = null;
        out = null;
        device = null;
    }

    public String description() {
        if (device == null) return "closed";
        return String.format("%04x:%04x", device.getVendorId(), device.getProductId());
    }

    public synchronized void write(byte[] data) throws SerialException {
        final UsbDeviceConnection c = connection;
        if (c == null) throw new SerialException("port is closed");
        // A short transfer within the 2 s timeout counts as a failed write.
        final int sent = c.bulkTransfer(out, data, data.length, 2_000);
        if (sent != data.length) throw new SerialException("write failed (" + sent + " of " + data.length + ")");
    }

    /**
     * Drains response bytes for up to {@code millis}: each packet leads with the 2 status bytes
     * stripped on the spot. Returns what arrived within the window (possibly empty).
     */
    public synchronized byte[] read(int maxBytes, int millis) throws SerialException {
        final UsbDeviceConnection c = connection;
        if (c == null) throw new SerialException("port is closed");
        final ByteArrayOutputStream collected = new ByteArrayOutputStream();
        final byte[] packet = new byte[packetSize];
        final long deadline = SystemClock.elapsedRealtime() + millis;
        // The result can exceed maxBytes by one packet's payload: with maxBytes 10, one 64-byte
        // packet yields 62 bytes. Each transfer may wait up to 50 ms past the deadline. A zero or
        // negative millis returns empty at once.
        while (collected.size() < maxBytes && SystemClock.elapsedRealtime() < deadline) {
            final int n = c.bulkTransfer(in, packet, packet.length, 50);
            // Packets of 2 bytes or fewer carry only status and are dropped. A negative result
            // sleeps 2 ms so a failing endpoint does not spin the loop.
            if (n > 2) collected.write(packet, 2, n - 2);  // the first two bytes are FTDI status
            else if (n < 0) SystemClock.sleep(2);
        }
        return collected.toByteArray();
    }

    /** Discards up to four pending packets of response bytes. */
    public synchronized void drain() {
        final UsbDeviceConnection c = connection;
        if (c == null) return;
        final byte[] packet = new byte[packetSize];
        for (int i = 0; i < 4; i++) {
            // Draining stops at the first status-only or failed transfer, after at most four
            // packets.
            if (c.bulkTransfer(in, packet, packet.length, 20) <= 2) return;
        }
    }

    private static void control(UsbDeviceConnection c, int request, int value, int index)
            throws SerialException {
        // A null buffer with length 0 means the request has no data stage; only a negative result
        // is treated as failure.
        final int n = c.controlTransfer(TYPE_OUT, request, value, index, null, 0, 2_000);
        if (n < 0) throw new SerialException("control transfer 0x" + Integer.toHexString(request) + " failed");
    }

    /** A serial-layer failure. */
    public static class SerialException extends Exception {
        public SerialException(String message) {
            super(message);
        }
    }
}
