/*
 * Stub overlay: tryShow(true) shows it once and play shows it again; the first key hides it, and
 * that key and its release are consumed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad / promo service the game links to. The service is on; it shows a plain
 * overlay the first time the game asks and again from the promo item, and any key closes it.
 */
final class Effects {
    private static final String TEXT = "Promo - press a key";
    private static Font font;
    private static boolean shown, showing, closing;

    static void setup(GameCanvas canvas, Font f) {
        font = f;
    }

    static boolean configure(boolean on) {
        return true;
    }

    static boolean shouldExit() {
        return false;
    }

    static boolean tryShow(boolean ask) {
        if (!ask || shown) {
            return false;
        }
        play();
        return true;
    }

    static boolean isShowing() {
        return showing;
    }

    static boolean isWaiting() {
        return false;
    }

    static boolean paint(Graphics g) {
        if (!showing) {
            return false;
        }
        g.setClip(0, 0, 132, 176);
        g.setColor(0x404040);
        g.fillRect(8, 64, 116, 48);
        g.setColor(0xFFFFFF);
        g.drawRect(8, 64, 115, 47);
        font.drawString(g, TEXT, (132 - font.stringWidth(TEXT)) >> 1, (176 - font.getHeight()) >> 1, 20);
        return true;
    }

    /**
     * The key that closes the overlay is swallowed, and so is its release.
     */
    static boolean handleKey(int k) {
        if (!showing) {
            return false;
        }
        showing = false;
        closing = true;
        return true;
    }

    static boolean handleKeyRelease() {
        if (!closing) {
            return false;
        }
        closing = false;
        return true;
    }

    static void play() {
        shown = true;
        showing = true;
    }
}
