/*
 * Drives MenuScreen through its own update, handleSelect and moveRight on a headless MicroEmulator
 * device. Rows are found by the identity of their label strings in GameCanvas.messages. host
 * starts the device once and builds the message table the menus draw from, so each test can open a
 * state directly. Settings and progress go through ResourceLoader's record store, which lets tests
 * check that values survive a save and reload.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus as the game thread drives them, on MicroEmulator's headless device (fonts, images and
 * an in-memory record store) with no MIDlet running.
 */
public class MenuTest {

    @BeforeClass
    public static void host() {
        org.microemu.app.Headless.main(new String[0]);
        ResourceLoader.storageEnabled = true;
        MenuScreen.fonts = GameCanvas.fonts = new Font[] { Font.createDefault(), null };
        GameCanvas.messages = ResourceLoader.archive.wrapText(ResourceLoader.archive.getText("tm"), GameCanvas.fonts[0], 0, false);
    }

    private static void open(int state) {
        // With -1 here, the new state always differs from lastState when update runs.
        MenuScreen.lastState = -1;
        MenuScreen.menuState = (byte) state;
        MenuScreen.update();
    }

    private static void select(int message) {
        MenuScreen.cursor = row(message);
        MenuScreen.handleSelect();
        MenuScreen.update();
    }

    private static int row(int message) {
        for (int i = 0; i < MenuScreen.itemCount; i++) {
            // Compared with ==, since labels are the very strings held in messages; -1 means no
            // row shows that message, which is how hidden items are checked.
            if (MenuScreen.itemLabels[i] == GameCanvas.messages[message]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startMenuNoTurnsSoundOffAndOpensMainMenu() {
        open(0);
        assertEquals(15, MenuScreen.titleId);
        select(0);
        assertEquals(1, MenuScreen.menuState);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, row(2));
    }

    @Test
    public void settingsChangedInTheMenuSurviveARestart() {
        GameCanvas.vibrationEnabled = true;
        GameCanvas.musicMode = false;
        GameCanvas.sensitivity = 0;
        open(3);
        select(17);
        select(44);
        MenuScreen.cursor = row(41);
        MenuScreen.moveRight();
        assertFalse(GameCanvas.vibrationEnabled);
        assertTrue(GameCanvas.musicMode);
        assertEquals(1, GameCanvas.sensitivity);

        new NET_Lizard().destroyApp(true);
        GameCanvas.vibrationEnabled = true;
        GameCanvas.musicMode = false;
        GameCanvas.sensitivity = 0;
        // A new five-byte buffer means the values read back come from the record store, not from
        // the buffer the menu wrote.
        ResourceLoader.settings = new byte[5];
        ResourceLoader.loadSettings();
        assertFalse(GameCanvas.vibrationEnabled);
        assertTrue(GameCanvas.musicMode);
        assertEquals(1, GameCanvas.sensitivity);
    }

    @Test
    public void resetProgressHidesContinueAndSelectLevel() {
        ResourceLoader.saveData[0] = 3;
        ResourceLoader.dirty = true;
        ResourceLoader.save();
        open(1);
        assertTrue(row(3) > 0 && row(6) > 0);

        open(3);
        select(42);
        assertEquals(43, MenuScreen.titleId);
        select(1);
        assertEquals(48, MenuScreen.titleId);
        open(1);
        assertTrue(row(3) < 0 && row(6) < 0);
        ResourceLoader.saveData = new byte[390];
        ResourceLoader.saveData[0] = 3;
        ResourceLoader.loadSettings();
        // The reset was stored: even with 3 written into the new buffer, loadSettings leaves
        // levelsReached at 0.
        assertEquals(0, GameCanvas.levelsReached);
    }

    @Test
    public void aHelpTextThatFitsPaintsWithAFullScrollbar() {
        MenuScreen.loadSpriteTable();
        MenuScreen.loadSprites();
        open(14);
        MenuScreen.itemLabels = ResourceLoader.archive.wrapText("|Controls\n5: fire", GameCanvas.fonts[0], 113, true);
        MenuScreen.itemCount = MenuScreen.itemLabels.length;
        MenuScreen.layoutList();
        Image frame = Image.createImage(132, 176);
        MenuScreen.paint(frame.getGraphics());
        int[] px = new int[1];
        // Column 128, two pixels above the end of the second row, must be pure red, the scrollbar
        // drawn when the whole text fits.
        frame.getRGB(px, 0, 1, 128, MenuScreen.listTopY + MenuScreen.rowHeight * 2 - 2, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
    }

    @Test
    public void wrapTextBreaksLinesAndKeepsTheCentringMarker() {
        Font font = GameCanvas.fonts[0];
        assertEquals(61, GameCanvas.messages.length);
        // A width of 0 only splits at breaks: "\r\n" counts as one, a blank line stays as "", a
        // trailing newline adds no line, and "|" is kept.
        assertArrayEquals(new String[] { "a", "", "|b c", "d" }, ResourceLoader.archive.wrapText("a\n\n|b c\r\nd\n", font, 0, false));
        String[] lines = ResourceLoader.archive.wrapText("|one two three", font, font.stringWidth("|one two"), true);
        // With the last argument true, the wrapped tail carries the "|" marker too.
        assertArrayEquals(new String[] { "|one two", "|three" }, lines);
    }
}
