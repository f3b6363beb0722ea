/*
 * Places the single player on chosen map cells of a loaded level, steps the game with PlayTest's
 * frame, and reads engine and menu statics. The tests cover doors, pickups, one-shot trigger
 * dialogs, exits, the boss and hostage endings and the level-16 choices. Every test starts on
 * level 1 with a new 390-byte save buffer, so progress saved by one test never reaches the next.
 * Positions are shifted left by 16, and one map cell spans 1024 units before the shift.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The level side: doors, pickups, triggers and dialogs, completing a level, Continue, level 16.
 */
public class LevelTest {
    static Player me;

    @Before
    public void setUp() throws Exception {
        PlayTest.load(1);
        me = PlayTest.me;
        ResourceLoader.saveData = new byte[390];
        // Counts only players[0], so level 1's other units take no part in the frames of these
        // tests.
        GameEngine.playerCount = 1;
    }

    /**
     * Puts the player on the centre of the cell at column x, row y of the level file's map.
     */
    static void at(int x, int row) {
        me.x = (x * 1024 + 512) << 16;
        // Rows run against y, so row 0 has the highest y: at(6, 2) gives x = 6656 << 16 and, were
        // mapH 16, y = (13 * 1024 + 512) << 16.
        me.y = ((GameEngine.mapH - 1 - row) * 1024 + 512) << 16;
    }

    @Test
    public void aDoorOpensForThePlayerAndClosesAfter() throws Exception {
        at(6, 2); // lvl1: the door is at column 7, row 2
        int door = GameEngine.cellOf(me.x + (1024 << 16), me.y);
        assertTrue(GameEngine.solidAt(me.x + (1024 << 16), me.y));
        for (int i = 0; i < 10; i++) {
            PlayTest.frame();
        }
        assertEquals(1024, GameEngine.doorOpen[door]);
        assertFalse(GameEngine.solidAt(me.x + (1024 << 16), me.y));
        at(1, 1);
        for (int i = 0; i < 50; i++) {
            PlayTest.frame();
        }
        // From row 1, one cell less y is row 2, so this probes column 7, row 2: the door has
        // closed again after 50 frames with the player away.
        assertTrue(GameEngine.solidAt((7 * 1024 + 512) << 16, me.y - (1024 << 16)));
    }

    @Test
    public void pickupsChangeHealthAmmoAndWeapons() throws Exception {
        me.health = 50;
        at(10, 8); // health
        PlayTest.frame();
        assertEquals(75, me.health);
        at(1, 8); // pistol ammo
        PlayTest.frame();
        assertEquals(36 + 24, GameEngine.ammoReserve[1]);
        at(13, 8); // a weapon
        PlayTest.frame();
        assertEquals(2, GameEngine.currentWeapon);
        assertEquals(16, GameEngine.ammoReserve[2]);
        at(10, 8);
        me.health = 50;
        PlayTest.frame();
        // The health pickup was taken on the first visit, so a second visit leaves health at 50.
        assertEquals(50, me.health);
    }

    @Test
    public void aTriggerOpensItsDialogAndPlayResumesAfterTheLetterbox() throws Exception {
        at(4, 5);
        PlayTest.frame();
        assertEquals(10, MenuScreen.menuState);
        assertEquals(1, MenuScreen.dialogIndex);
        assertTrue(GameCanvas.paused && MenuScreen.menuActive);
        MenuScreen.handleSelect();
        assertFalse(GameCanvas.paused || MenuScreen.menuActive);
        PlayTest.frame();
        assertTrue(Dialog.visible);
        // Once the dialog is confirmed, the next frame shows the letterboxed text at a render
        // height of 96, and 40 frames later it is gone.
        assertEquals(96, GameEngine.renderHeight);
        for (int i = 0; i < 40; i++) {
            PlayTest.frame();
        }
        assertFalse(Dialog.visible);
        at(5, 5);
        PlayTest.frame();
        at(4, 5);
        PlayTest.frame();
        // Stepping off and back on leaves the menu in state 2 instead of reopening dialog 1, so
        // the trigger fires once.
        assertEquals(2, MenuScreen.menuState);
    }

    @Test
    public void reachingTheExitSavesProgressAndLoadsTheNextLevelThatContinueResumes() throws Exception {
        at(14, 8);
        PlayTest.frame();
        assertEquals(2, GameEngine.level);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(2, GameCanvas.levelsReached);
        assertFalse(GameCanvas.paused || MenuScreen.menuActive);
        // Clearing currentLevel and preparing a run shows that Continue takes the level back from
        // the saved progress.
        GameCanvas.currentLevel = 0;
        GameEngine.prepareRun(false, false);
        assertEquals(2, GameCanvas.currentLevel);
    }

    @Test
    public void aBossLevelEndsWithItsBoss() throws Exception {
        PlayTest.load(11);
        me = PlayTest.me;
        GameEngine.updateStandardMode();
        assertTrue(GameEngine.bossBarVisible);
        GameEngine.players[1].health = 0;
        PlayTest.frame();
        assertEquals(12, GameEngine.level);
    }

    @Test
    public void levelFourEndsWhenTheHostageIsReachedAndRestartsIfHeDies() throws Exception {
        PlayTest.load(4);
        me = PlayTest.me;
        Player hostage = GameEngine.players[GameEngine.playerCount - 1];
        assertEquals(7, hostage.type);
        hostage.health = 0;
        PlayTest.frame();
        PlayTest.frame();
        // Two frames after the hostage dies, the level has restarted and the last player is alive
        // again; me is then read again from players[0].
        assertFalse(GameEngine.players[GameEngine.playerCount - 1].dead);
        me = GameEngine.players[0];
        // Standing 300 units east of the hostage, at his y, counts as reaching him and loads level
        // 5.
        me.x = GameEngine.players[GameEngine.playerCount - 1].x + (300 << 16);
        me.y = GameEngine.players[GameEngine.playerCount - 1].y;
        PlayTest.frame();
        assertEquals(5, GameEngine.level);
    }

    @Test
    public void levelSixteenChoicesLeadWhereTheirDialogsSay() throws Exception {
        GameCanvas.demoEnabled = false;
        PlayTest.load(16);
        me = PlayTest.me;
        at(10, 2);
        PlayTest.frame();
        assertEquals(17, MenuScreen.menuState);
        MenuScreen.update();
        // Wait: back to the checkpoint, then play on.
        MenuScreen.cursor = 2;
        MenuScreen.handleSelect();
        assertEquals(4, MenuScreen.dialogIndex);
        MenuScreen.handleSelect();
        assertEquals(5, MenuScreen.dialogIndex);
        assertEquals(GameEngine.savedX, me.x);
        MenuScreen.handleSelect();
        assertFalse(MenuScreen.menuActive);
        // The gate: the next step opens the locked door.
        at(10, 3);
        PlayTest.frame();
        at(10, 2);
        PlayTest.frame();
        MenuScreen.update();
        MenuScreen.cursor = 0;
        MenuScreen.handleSelect();
        MenuScreen.handleSelect();
        assertEquals(1, GameEngine.step);
        assertEquals(0, MenuScreen.dialogIndex);
        MenuScreen.handleSelect();
        at(7, 3);
        for (int i = 0; i < 10; i++) {
            PlayTest.frame();
        }
        // Ten frames at (7, 3) open the door one cell less y, at column 7, row 2.
        assertFalse(GameEngine.solidAt(me.x, me.y - (1024 << 16)));
        at(6, 6);
        PlayTest.frame();
        assertEquals(6, MenuScreen.dialogIndex);
        // Cell (6, 6) shows dialog 6 and saves 17 in saveData[0], and confirming it returns to the
        // main menu, state 1.
        assertEquals(17, ResourceLoader.saveData[0]);
        MenuScreen.handleSelect();
        assertEquals(1, MenuScreen.menuState);
        // Call for help: the result is saved and the level ends.
        PlayTest.load(16);
        me = PlayTest.me;
        at(10, 2);
        PlayTest.frame();
        MenuScreen.update();
        MenuScreen.cursor = 1;
        MenuScreen.handleSelect();
        MenuScreen.handleSelect();
        assertEquals(3, MenuScreen.dialogIndex);
        MenuScreen.handleSelect();
        assertEquals(1, MenuScreen.menuState);
    }
}
