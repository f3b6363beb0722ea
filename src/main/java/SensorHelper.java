/*
 * Opens the first sensor listed for the "acceleration" quantity and registers a listener with a
 * buffer of one, so dataReceived runs for each reading. A reading whose first channel passes TILT
 * either way turns the player by sensitivity + 1, and readings inside the band between -TILT and
 * TILT do nothing.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

/**
 * Tilt control. Readings of the first acceleration sensor turn the player while the tilt option
 * is on and play runs, at the speed keys 1 and 3 turn. Tilting to the right (right edge down)
 * reads a negative axis_x, the first channel.
 */
final class SensorHelper implements DataListener {
    static final int TILT = 3; // m/s^2, about 18 degrees

    /**
     * Throws when no sensor is found or it cannot be opened, so the caller's probe fails.
     */
    static void start() throws IOException {
        // The [0] index throws an unchecked exception when no sensor is listed, and Connector.open
        // throws IOException when the URL cannot be opened.
        SensorConnection sensor = (SensorConnection) Connector.open(SensorManager.findSensors("acceleration", null)[0].getUrl());
        sensor.setDataListener(new SensorHelper(), 1);
    }

    public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
        // The same guards as the turn keys in GameCanvas.handleKeys.
        if (!GameCanvas.tiltEnabled || MenuScreen.menuActive || GameCanvas.paused || Dialog.visible || GameEngine.players[0].dead) {
            return;
        }
        int x = data[0].getIntValues()[0];
        if (x < -TILT) {
            GameEngine.turnRight((byte) (GameCanvas.sensitivity + 1));
        } else if (x > TILT) {
            GameEngine.turnLeft((byte) (GameCanvas.sensitivity + 1));
        }
    }
}
