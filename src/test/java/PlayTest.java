/*
 * Steps level 1 by reflection through GameCanvas' private updateGame and handleKeys, so play runs
 * as one game frame and one key poll would, without a canvas thread. load silences sound,
 * vibration and the timer and rebuilds the message table. It then calls init, resetRun and
 * loadLevel in that order. The other test classes reuse frame, keys, load and me. The tests here
 * check movement, turning, shooting, reloads, enemy fire and the restart after death.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Play through GameCanvas' own frame (updateGame) and key handling, on level 1.
 */
public class PlayTest {
    static Player me;

    static void frame() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("updateGame");
        m.setAccessible(true);
        m.invoke(null);
    }

    static void keys(int mask) throws Exception {
        GameCanvas.keyMask = (short) mask;
        Method m = GameCanvas.class.getDeclaredMethod("handleKeys");
        m.setAccessible(true);
        m.invoke(null);
        // The mask is cleared after one poll, so no key stays held into the next frame; the masks
        // used here are 1 to walk, 4 and 0x20 to turn, and 0x40 to fire.
        GameCanvas.keyMask = 0;
    }

    static void load(int n) throws Exception {
        // Fonts are null only before the first load, so the headless device is started once per
        // run.
        if (GameCanvas.fonts == null) {
            org.microemu.app.Headless.main(new String[0]);
        }
        GameCanvas.soundOn = false;
        GameCanvas.vibrationEnabled = false;
        GameCanvas.showTimer = false;
        GameCanvas.fonts = new Font[] { Font.createDefault(), null };
        MenuScreen.fonts = GameCanvas.fonts;
        GameCanvas.messages = ResourceLoader.archive.wrapText(ResourceLoader.archive.getText("tm"), GameCanvas.fonts[0], 0, false);
        MenuScreen.menuActive = false;
        MenuScreen.menuState = 2;
        GameCanvas.paused = false;
        GameEngine.init(false, false);
        GameEngine.resetRun();
        GameEngine.loadLevel(n);
        GameEngine.mission = false;
        me = GameEngine.players[0];
    }

    /**
     * Puts a unit of the given type at (x, y) and removes the others.
     */
    static Player only(int type, int x, int y) {
        Player u = GameEngine.players[1];
        u.type = type;
        u.health = GameEngine.maxHealth[type];
        u.x = x;
        u.y = y;
        // With a count of 2, only players[0] and this unit are counted.
        GameEngine.playerCount = 2;
        return u;
    }

    @Before
    public void setUp() throws Exception {
        load(1);
    }

    @Test
    public void walkingStopsAtTheWall() throws Exception {
        me.angle = 90; // facing -x: the start is next to the west wall
        for (int i = 0; i < 20; i++) {
            keys(1);
            frame();
        }
        // After 20 walking frames, the player ends within 200 of 1224 but never below it, so he
        // stays 200 units clear of the wall edge at 1024.
        assertEquals(1024 + 200, me.x >> 16, 200);
        assertTrue(me.x >> 16 >= 1024 + 200);
        me.angle = 270;
        keys(1);
        frame();
        assertTrue(me.x >> 16 > 1024 + 200);
    }

    @Test
    public void turningFollowsTheSensitivitySetting() throws Exception {
        GameCanvas.sensitivity = 0;
        keys(4);
        assertEquals(356, me.angle);
        GameCanvas.sensitivity = 4;
        keys(0x20);
        // 356 and then 6 show a 10-degree turn the other way at sensitivity 4, wrapping past 360.
        assertEquals(6, me.angle);
    }

    @Test
    public void shotsKillAnEnemyAheadAndTheClipReloadsFromTheReserve() throws Exception {
        me.angle = 0; // facing -y
        Player u = only(1, me.x, me.y - (1024 << 16));
        int shots = 0;
        while (!u.dead && shots < 10) {
            keys(0x40);
            frame();
            // Clearing the fire delay lets every loop fire.
            GameEngine.fireTicks = 0;
            shots++;
        }
        assertTrue(u.dead);
        assertEquals(12 - shots, GameEngine.ammo[1]);
        GameEngine.ammo[1] = 1;
        keys(0x40);
        assertEquals(20, GameEngine.reloadTicks);
        for (int i = 0; i < 20; i++) {
            frame();
        }
        assertEquals(0, GameEngine.reloadTicks);
        assertEquals(12, GameEngine.ammo[1]);
        // The last round is fired, the 20-tick reload runs, and the clip refills to 12 wholly from
        // the reserve: 36 - 12.
        assertEquals(36 - 12, GameEngine.ammoReserve[1]);
    }

    @Test
    public void anEnemyThatSeesThePlayerShootsUntilItDiesAndTheLevelRestarts() throws Exception {
        Player u = only(2, me.x, me.y - (2048 << 16));
        for (int i = 0; i < 400 && !me.dead; i++) {
            frame();
        }
        assertTrue(u.sees);
        assertTrue(me.dead);
        for (int i = 0; i < 200 && me.dead; i++) {
            frame();
            // Read again each frame, as the restart may replace players[0].
            me = GameEngine.players[0];
        }
        assertFalse(me.dead);
        assertEquals(100, me.health);
        assertEquals(0, GameEngine.deathOffset);
        assertTrue(GameEngine.playerCount > 2);
    }

    @Test
    public void harderDifficultyHitsHarder() {
        AiController.difficulty = 0;
        GameEngine.shoot(GameEngine.players[1], me, 1024 << 16);
        AiController.difficulty = 2;
        GameEngine.shoot(GameEngine.players[1], me, 1024 << 16);
        int[] easy = (int[]) GameEngine.projectiles.elementAt(0), hard = (int[]) GameEngine.projectiles.elementAt(1);
        assertTrue(hard[5] > easy[5]);
        // Difficulty is static and shared, so the value 1 is put back for later tests.
        AiController.difficulty = 1;
    }

    @Test
    public void hidingTheGameOpensThePauseMenu() {
        new GameCanvas().hideNotify();
        assertTrue(GameCanvas.paused && MenuScreen.menuActive);
        assertEquals(2, MenuScreen.menuState);
    }
}
