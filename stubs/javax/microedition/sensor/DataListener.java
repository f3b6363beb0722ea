/*
 * Receives every reading set.
 */
package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's DataListener.
 */
public interface DataListener {
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
