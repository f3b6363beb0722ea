/*
 * The app's life cycle: the first startApp loads the menu's sprite table and sprites, then builds
 * and starts the canvas. Later startApp calls only resume sound, pauseApp pauses music, and
 * destroying the app saves settings.
 */
import javax.microedition.midlet.MIDlet;

public class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    static GameCanvas canvas;

    protected void startApp() {
        if (instance != null) {
            GameCanvas.resumeSound();
            return;
        }
        instance = this;
        MenuScreen.loadSpriteTable();
        MenuScreen.loadSprites();
        canvas = new GameCanvas();
        canvas.start();
    }

    protected void pauseApp() {
        GameCanvas.pauseMusic();
    }

    protected void destroyApp(boolean unconditional) {
        // Forced so saveSettings writes even when no option changed, though it still returns early
        // while storage is disabled.
        ResourceLoader.settingsChanged = true;
        ResourceLoader.saveSettings();
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
