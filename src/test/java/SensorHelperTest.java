/*
 * Feeds readings through the stub Accelerometer's set, which reaches the listener
 * SensorHelper.start registers, and checks that tilt turns players[0] only while tiltEnabled is
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.sensor.Accelerometer;

import org.junit.Before;
import org.junit.Test;

public class SensorHelperTest {
    @Before
    public void play() throws Exception {
        SensorHelper.start();
        MenuScreen.menuActive = false;
        GameCanvas.paused = false;
    }

    @Test
    public void tiltTurnsThePlayerWhileTheOptionIsOn() {
        GameCanvas.tiltEnabled = true;
        int angle = GameEngine.players[0].angle;
        Accelerometer.set(-6, 0, 8);
        assertTrue(GameEngine.players[0].angle != angle);
    }

    @Test
    public void tiltDoesNothingWhileTheOptionIsOff() {
        GameCanvas.tiltEnabled = false;
        int angle = GameEngine.players[0].angle;
        Accelerometer.set(-6, 0, 8);
        assertEquals(angle, GameEngine.players[0].angle);
    }
}
