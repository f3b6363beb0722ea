/*
 * Checks music playback through Progress, which keeps players keyed by resource path in
 * Progress.players and the current one in Progress.player. fake builds a java.lang.reflect.Proxy
 * Player that logs every call to calls, as the method name plus its first argument. The
 * VolumeControl it hands out is logged the same way. Tests can then assert on loop counts, start
 * order and volume. Before each test, reset calls Progress.release and sets sound on and volume
 * 100.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    private final Vector calls = new Vector();

    @Before
    public void reset() {
        Progress.release();
        GameCanvas.soundOn = true;
        Progress.volume = 100;
    }

    /**
     * A player that records its calls and those of its volume control.
     */
    private javax.microedition.media.Player fake() {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                calls.addElement(m.getName() + (args == null ? "" : " " + args[0]));
                if (m.getName().equals("getControl")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class}, this);
                }
                if (m.getName().equals("getState")) {
                    return Integer.valueOf(javax.microedition.media.Player.PREFETCHED);
                }
                // Primitive return types get 0, because a proxy that returns null for an int or
                // long method throws when the value is unboxed.
                if (m.getReturnType() == long.class) {
                    return Long.valueOf(0);
                }
                return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
            }
        };
        return (javax.microedition.media.Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {javax.microedition.media.Player.class}, handler);
    }

    @Test
    public void soundOnAtStartPlaysMenuTrack() {
        Progress.init(null);
        GameCanvas.playMenuMusic();
        assertSame(Progress.players.get("/t11.mid"), Progress.player);
        assertEquals(javax.microedition.media.Player.STARTED, Progress.player.getState());
    }

    @Test
    public void levelStartInMusicModeLoopsItsTrack() {
        GameCanvas.musicMode = true;
        javax.microedition.media.Player track = fake();
        Progress.players.put("/mm1.mid", track);
        GameCanvas.playLevelMusic(8);
        assertSame(track, Progress.player);
        // A loop count of -1 makes the track repeat without end.
        assertTrue(calls.contains("setLoopCount -1"));
        assertEquals("start", calls.lastElement());
    }

    @Test
    public void effectsModePlaysOnceAndVolumeReachesPlayer() {
        GameCanvas.musicMode = false;
        GameCanvas.currentLevel = 1;
        Progress.players.put("/t11.mid", fake());
        Progress.init(null);
        GameCanvas.playMenuMusic();
        assertTrue(calls.contains("setLoopCount 1"));
        GameCanvas.playLevelSfx(3);
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) Progress.players.get("/t3.mid")).getState());
        // The effect track starts while the menu track stays the current player.
        assertSame(Progress.players.get("/t11.mid"), Progress.player);
        Progress.volume = 40;
        Progress.applyVolume();
        assertEquals("setLevel 40", calls.lastElement());
    }

    @Test
    public void soundOffStopsMusic() {
        Progress.init(null);
        GameCanvas.playMenuMusic();
        GameCanvas.soundOn = false;
        GameCanvas.resumeSound();
        // A player that has been stopped returns to PREFETCHED, so the music is no longer STARTED.
        assertEquals(javax.microedition.media.Player.PREFETCHED, Progress.player.getState());
    }
}
