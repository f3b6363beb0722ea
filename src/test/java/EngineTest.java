/*
 * Loads level 1 before each test. The first test renders from every open cell at 24 headings and
 * three pitches. It checks that pixels past the 132 by 114 band stay untouched, that every column
 * and the bottom row are drawn somewhere, and that walls, floor and ceiling each show at least
 * once. A partial render of rows 20 to 38 must leave all other pixels alone. The second test feeds
 * malformed level texts to parseLevel and checks that each message names the level and the line,
 * or the missing map.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EngineTest {

    @Before
    public void setUp() throws Exception {
        PlayTest.load(1);
    }

    /**
     * Whether some pixel has the hue of a surface's plain colour at any shade: grey walls, green
     * floor (red equal to blue), blue-grey ceiling (red equal to green).
     */
    private static boolean shows(int surface) {
        // Only the band is scanned; black counts as nothing drawn, and a render counts once per
        // surface however many pixels match.
        for (int i = 0; i < 132 * 114; i++) {
            int c = GameEngine.frame[i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            if (c != 0 && (surface == 0 ? r == g && g == b : surface == 1 ? g > r && r == b : b > r && r == g)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelRendersWallsFloorAndCeilingInsideTheFrameFromEveryPlace() {
        int[] seen = new int[3];
        // Each column of the band, and at 132 its bottom row.
        boolean[] drawn = new boolean[133];
        for (int cy = 0; cy < GameEngine.mapH; cy++) {
            for (int cx = 0; cx < GameEngine.mapW; cx++) {
                // Cells holding 1 or 2 are skipped; every other cell is a place to stand.
                if (GameEngine.map[cy * GameEngine.mapW + cx] == 1 || GameEngine.map[cy * GameEngine.mapW + cx] == 2) {
                    continue;
                }
                for (int a = 0; a < 360; a += 15) {
                    for (int pitch = -30; pitch <= 30; pitch += 30) {
                        Player p = GameEngine.players[0];
                        // Corners of the cell as near to the walls as the player can come.
                        p.x = (cx * 1024 + (a % 2 == 0 ? 201 : 823)) << 16;
                        p.y = (cy * 1024 + (a % 4 < 2 ? 201 : 823)) << 16;
                        p.angle = a;
                        GameEngine.pitch = pitch;
                        GameEngine.updateCamera();
                        // The area past the band is seeded with a marker, so any stray write
                        // shows.
                        for (int i = 132 * 114; i < GameEngine.frame.length; i++) {
                            GameEngine.frame[i] = 0x123456;
                        }
                        GameEngine.render(0, 0);
                        for (int i = 132 * 114; i < GameEngine.frame.length; i++) {
                            assertEquals(0x123456, GameEngine.frame[i]);
                        }
                        // Starting at 132 skips row 0, so a column must be drawn somewhere in rows
                        // 1 to 113; row 113 begins at 132 * 113.
                        for (int i = 132; i < 132 * 114; i++) {
                            if (GameEngine.frame[i] != 0) {
                                drawn[i % 132] = true;
                                drawn[132] |= i >= 132 * 113;
                            }
                        }
                        for (int k = 0; k < 3; k++) {
                            seen[k] += shows(k) ? 1 : 0;
                        }
                        // A menu's cursor row, band rows 20 to 38, keeps within its rows.
                        for (int i = 0; i < GameEngine.frame.length; i++) {
                            GameEngine.frame[i] = 0x123456;
                        }
                        GameEngine.render(20, 19);
                        for (int i = 0; i < GameEngine.frame.length; i++) {
                            // Only rows 20 to 38, indexes 20 * 132 up to 39 * 132, may change; 20
                            // + 19 - 1 = 38.
                            assertTrue(i >= 20 * 132 && i < 39 * 132 || GameEngine.frame[i] == 0x123456);
                        }
                    }
                }
            }
        }
        assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0);
        for (int i = 0; i <= 132; i++) {
            assertTrue("never drawn: " + (i < 132 ? "column " + i : "the bottom row"), drawn[i]);
        }
    }

    @Test
    public void aMalformedLevelNamesItsLine() {
        String[] bad = { "map 3 2\n###\n#.\n", "map 2 1\n#?\n", "map 1 1\n.\nunit 1 x 0\n", "goal exit\n", "map 1 1\n.\nwall 1\n" };
        String[] where = { "line 3", "line 2", "line 3", "no map", "line 3" };
        for (int i = 0; i < bad.length; i++) {
            try {
                GameEngine.parseLevel(3, bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
                // Each text's expected place sits at the same index in where; text 3 has no map
                // line, and its message uses a colon where the others have a space.
                assertEquals("lvl3" + (i == 3 ? ": " : " ") + where[i], e.getMessage());
            }
        }
    }
}
