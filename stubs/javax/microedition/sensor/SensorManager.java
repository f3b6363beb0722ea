/*
 * Any quantity but acceleration finds no sensor.
 */
package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's SensorManager, which the emulator does not serve: it knows one sensor,
 * the stand-in Accelerometer.
 */
public final class SensorManager {
    private SensorManager() {
    }

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        return "acceleration".equals(quantity) ? new SensorInfo[] { Accelerometer.INSTANCE } : new SensorInfo[0];
    }
}
