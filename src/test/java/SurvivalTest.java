/*
 * Runs level 1 with the timer shown and checks what a death does to the survival records. The time
 * in elapsedMs becomes bestTime. A ranking time opens name entry (state 18) and then the records
 * (19), and any other time restarts play at once. Records are kept in saveData from index 330,
 * written by MenuScreen.checkHighScore.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Survival: the time survived is the score; a time that ranks is named and kept in the records.
 */
public class SurvivalTest {

    @Before
    public void setUp() throws Exception {
        PlayTest.load(1);
        ResourceLoader.saveData = new byte[390];
        GameEngine.resetRun();
        GameCanvas.showTimer = true;
    }

    static void die(int ms) throws Exception {
        GameCanvas.elapsedMs = ms;
        GameEngine.players[0].health = 0;
        PlayTest.frame();
        // Stops as soon as a menu opens or the player is alive again, after at most 61 frames.
        for (int i = 0; i < 60 && !MenuScreen.menuActive && GameEngine.players[0].dead; i++) {
            PlayTest.frame();
        }
    }

    @Test
    public void aRankingTimeEndsInNameEntryASavedRecordAndPlayingAgain() throws Exception {
        die(125000);
        assertEquals(125000, GameCanvas.bestTime);
        assertEquals(18, MenuScreen.menuState);
        MenuScreen.cursor = 0;
        MenuScreen.handleSelect();
        MenuScreen.cursor = 1;
        // Cursor 0 and then 1 enter 'a' and 'b', and cancel ends the name.
        MenuScreen.handleSelect();
        MenuScreen.handleCancel();
        assertEquals(19, MenuScreen.menuState);
        assertEquals('a', ResourceLoader.saveData[330]);
        assertEquals('b', ResourceLoader.saveData[331]);
        assertEquals(2, ResourceLoader.saveData[340]);
        // 125000 ms is kept as 2 minutes and 5 seconds.
        assertEquals(5, ResourceLoader.saveData[341]);
        MenuScreen.handleSelect();
        assertFalse(GameEngine.players[0].dead);
        assertFalse(MenuScreen.menuActive);
        assertEquals(0, GameCanvas.elapsedMs);
    }

    @Test
    public void aTimeThatDoesNotRankRestartsAtOnce() throws Exception {
        die(500);
        assertFalse(MenuScreen.menuActive);
        assertFalse(GameEngine.players[0].dead);
        assertEquals(1, GameEngine.results.length);
    }

    static void record(String name, int ms) {
        MenuScreen.nameInput = name;
        GameCanvas.bestTime = ms;
        MenuScreen.checkHighScore(true);
    }

    @Test
    public void recordsKeepLongerTimesFirstTiesBelowAndNamesCappedAtTen() {
        record("first", 60000);
        record("second", 90000);
        record("tie", 60000);
        record("abcdefghijkl", 120000);
        assertEquals("abcdefghij", new String(ResourceLoader.saveData, 330, 10));
        assertEquals('s', ResourceLoader.saveData[342]);
        // Entries are 12 bytes apart and run from the longest time down: 120000 at 330, 90000 at
        // 342, then the first 60000 at 354 and its tie after it at 366.
        assertEquals('f', ResourceLoader.saveData[354]);
        assertEquals('t', ResourceLoader.saveData[366]);
    }

    @Test
    public void enemiesKeepComingBackOutOfSight() throws Exception {
        Player u = GameEngine.players[1];
        u.health = 0;
        for (int i = 0; i < 120 && (u.dead || u.health <= 0); i++) {
            PlayTest.frame();
        }
        assertFalse(u.dead);
        assertTrue(u.active);
    }
}
