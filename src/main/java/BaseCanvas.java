/*
 * A full-screen MIDP canvas base: the constructor turns full-screen mode on, and mapKey renames
 * the host's key codes into the game's, passing every unlisted code through unchanged.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {

    BaseCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The host's arrows, fire and soft keys become the codes of the phone the game was written for:
     * up -59, down -60, left -61, right -62, fire -26, left soft -1, right soft -4.
     */
    static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1: return -59;
            case -2: return -60;
            case -3: return -61;
            case -4: return -62;
            case -5: return -26;
            case -6: return -1;
            case -7: return -4;
            default: return keyCode;
        }
    }
}
