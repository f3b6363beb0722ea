/*
 * Only int values are offered.
 */
package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's Data (one channel's values), with the one member the game calls.
 */
public interface Data {
    int[] getIntValues();
}
