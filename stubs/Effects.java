import javax.microedition.lcdui.Graphics;
final class Effects {
    static void setup(GameCanvas canvas, Font font) {}
    static boolean configure(boolean on) { return true; }
    static boolean shouldExit() { return false; }
    static boolean tryShow(boolean ask) { return false; }
    static boolean isShowing() { return false; }
    static boolean isWaiting() { return false; }
    static boolean paint(Graphics g) { return false; }
    static boolean handleKey(int k) { return false; }
    static boolean handleKeyRelease() { return false; }
    static void play() {}
}
