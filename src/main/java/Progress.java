final class Progress {
    static javax.microedition.media.Player player;
    static int loopMode;
    static int volume = 100;
    static void init(GameCanvas canvas) {}
    static void applyVolume() {}
    static void playTrack(int id) {}
    static void play(String name, int mode) {}
    static void stop(int mode) {}
    static void pause() {}
    static void resume() {}
    static void release() {}
}
