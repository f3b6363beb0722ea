/*
 * Gives the sensor's connection URL.
 */
package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's SensorInfo, with the one member the game calls.
 */
public interface SensorInfo {
    String getUrl();
}
