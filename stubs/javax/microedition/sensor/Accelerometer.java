/*
 * Stub sensor registered with MicroEmulator for the sensor scheme; each reading from set, or from
 * a daemon thread rereading the file every 50 ms, goes to one static listener, and failed reads
 * are skipped.
 */
package javax.microedition.sensor;

import java.io.InputStream;
import java.io.FileInputStream;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for a phone's accelerometer behind JSR 256, which the emulator does not serve. It
 * registers the "sensor" scheme with the emulator's Connector, which then opens it. Readings are
 * whole m/s^2 on the channels axis_x, axis_y, axis_z, in that order. A test sets them with
 * set(x, y, z). A run names a text file holding "x y z" with -Daccelerometer=<path>; while a
 * listener is set, the file is read twenty times a second and each read is one reading.
 */
public final class Accelerometer extends ConnectorAdapter implements SensorInfo, SensorConnection, Runnable {
    static final Accelerometer INSTANCE = new Accelerometer();
    private static DataListener listener;
    private static Thread poller;

    static {
        ImplFactory.registerGCF("sensor", INSTANCE);
    }

    public String getUrl() {
        return "sensor:acceleration";
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return this;
    }

    public void setDataListener(DataListener l, int bufferSize) {
        listener = l;
        if (poller == null && System.getProperty("accelerometer") != null) {
            poller = new Thread(this);
            poller.setDaemon(true);
            poller.start();
        }
    }

    public void close() {
        listener = null;
    }

    public static void set(int x, int y, int z) {
        DataListener l = listener;
        if (l != null) {
            l.dataReceived(INSTANCE, new Data[] { new Reading(x), new Reading(y), new Reading(z) }, false);
        }
    }

    public void run() {
        byte[] b = new byte[64];
        int[] v = new int[3];
        while (true) {
            try {
                Thread.sleep(50L);
                InputStream in = new FileInputStream(System.getProperty("accelerometer"));
                int n = in.read(b);
                in.close();
                String s = new String(b, 0, n).trim() + " ";
                for (int i = 0, at = 0; i < 3; i++) {
                    int end = s.indexOf(' ', at);
                    v[i] = Integer.parseInt(s.substring(at, end));
                    at = end + 1;
                }
                set(v[0], v[1], v[2]);
            } catch (Exception e) {
            }
        }
    }

    private static final class Reading implements Data {
        private final int value;

        Reading(int value) {
            this.value = value;
        }

        public int[] getIntValues() {
            return new int[] { value };
        }
    }
}
