/*
 * Adds the listener hook to Connection.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR 256's SensorConnection, with the one member the game calls.
 */
public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
