/*
 * Caches one MIDI player per track name, built from the jar's bytes on first use or once it has
 * closed, and starts tracks from the beginning at the current volume. Track 11 goes through play,
 * which stops the current music player and takes its place, looping without end when loopMode is
 * 0. Other ids play once in their own player and leave player alone. pause, resume and applyVolume
 * act only on player, and release closes every cached player.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects, a player per track made on first use. The menu track (11) and the
 * level tracks are music and play in player; the effects (0..10) play once beside it.
 */
final class Progress {
    static javax.microedition.media.Player player;
    /**
     * 0 in music mode (the music repeats), -1 in effects mode (it plays once).
     */
    static int loopMode;
    static int volume = 100;
    /**
     * Track name to its player.
     */
    static Hashtable players = new Hashtable();

    static void init(GameCanvas canvas) {
        try {
            // Builds the menu track ahead; on any failure player keeps its old value.
            player = get(track(11));
        } catch (Exception e) {
        }
    }

    private static String track(int id) {
        return new StringBuffer().append("/t").append(id).append(".mid").toString();
    }

    private static javax.microedition.media.Player get(String name) throws Exception {
        javax.microedition.media.Player p = (javax.microedition.media.Player) players.get(name);
        // A player that has played to its end closes itself.
        if (p == null || p.getState() == javax.microedition.media.Player.CLOSED) {
            // -1 reads the whole entry; a missing file throws, and every caller's catch swallows
            // it.
            p = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.archive.load(name, -1)), "audio/midi");
            p.realize();
            p.prefetch();
            players.put(name, p);
        }
        return p;
    }

    private static void start(javax.microedition.media.Player p, int loopCount) throws Exception {
        // Stop and rewind so a cached player starts from the beginning, even if it is still
        // playing.
        p.stop();
        p.setMediaTime(0);
        // -1 loops without end, 1 plays once.
        p.setLoopCount(loopCount);
        setLevel(p);
        p.start();
    }

    private static void setLevel(javax.microedition.media.Player p) {
        try {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    static void applyVolume() {
        if (player != null) {
            setLevel(player);
        }
    }

    static void playTrack(int id) {
        if (id == 11) {
            play(track(id), 0);
            return;
        }
        try {
            start(get(track(id)), 1);
        } catch (Exception e) {
        }
    }

    /**
     * Plays a music track in player, in place of the one before.
     */
    static void play(String name, int mode) {
        try {
            // The new player is fetched before the old one stops, so a failed load leaves the
            // current music playing.
            javax.microedition.media.Player p = get(name);
            stop(mode);
            player = p;
            start(p, loopMode == 0 ? -1 : 1);
        } catch (Exception e) {
        }
    }

    static void stop(int mode) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    static void pause() {
        stop(0);
    }

    static void resume() {
        // With sound off, resume keeps the music stopped instead of restarting it.
        if (!GameCanvas.soundOn) {
            stop(0);
            return;
        }
        try {
            if (player != null) {
                setLevel(player);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    static void release() {
        // Every cached player is closed and the table emptied, so the next use of any track builds
        // a fresh player.
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((javax.microedition.media.Player) e.nextElement()).close();
        }
        players.clear();
        player = null;
    }
}
