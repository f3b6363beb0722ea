/*
 * Runs the game on its own thread and serves as its display surface. run loads fonts and assets,
 * then loops every few milliseconds to read input, update the menu and run one frame. Key
 * callbacks set bits in the static keyMask and record lastKey, while pointer callbacks only latch
 * a position and a flag; the loop thread later turns both into movement, menu navigation or
 * synthetic key presses. runFrame advances the world through updateGame when not paused, renders
 * into GameEngine's screen buffer, paints synchronously and pads each frame to at least 77 ms.
 * paint chooses one screen in priority order, and music and sound go through Progress, gated by
 * soundOn, musicMode and currentLevel.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{
    static boolean tiltEnabled = false;
    /**
     * Set by keyPressed when the code came from one of the translated device codes -59 to -62, -1
     * or -4 (-26 is translated without it); processKey uses it to tell the mapped back key from a
     * keypad '#' during code entry.
     */
    boolean keyMapped;
    /**
     * Number of cheatCodeSequence entries matched in a row; checkCheat advances or resets it.
     */
    int cheatIndex;
    /**
     * False from keyPressed until processKey runs. keyReleased reads it: if the key was already
     * processed, lastKey is cleared at once, otherwise keyHandled is set so processKeyAndReset
     * clears it after the first processing.
     */
    boolean keyAccepted;
    /**
     * When true, processKeyAndReset clears lastKey after processing, so the key acts only once.
     */
    boolean keyHandled;
    /**
     * Translated code of the last press; 0 means nothing pending, and the run loop processes it
     * while it is nonzero.
     */
    int lastKey;
    /**
     * holdInput marks '*', the back code and '0'; run clears it after one processing, so these
     * keys act once per press.
     */
    boolean holdInput;
    /**
     * tapInput marks every other key and is not cleared by run, so such a key is processed on
     * every loop pass until lastKey is cleared.
     */
    boolean tapInput;
    /**
     * Code that the -4 device key is translated into; processKey treats it as cancel.
     */
    int backKeyCode        = 35;
    /**
     * Selects timed mode: updateGame calls the timed update, drawGame draws the clock, and a death
     * goes through the continue prompt.
     */
    static boolean showTimer = false;
    /**
     * Crosshair centre. centerX also sets the reload bar's full width and left edge, and
     * drawMessage uses both values for its layout.
     */
    static int centerX        = 66;
    static int centerY        = 88; // 176/2
    static int frameDelay     = 400;
    /**
     * While true, runFrame skips the world update; hideNotify and loadAssets set it.
     */
    static boolean paused    = true;
    /**
     * pauseMusic pauses Progress only while this is true.
     */
    static boolean vibrationEnabled = true;
    static boolean soundOn   = true;
    /**
     * Number of /mmN.mid tracks used by playMusic.
     */
    static byte trackCount     = 6;
    /**
     * Full-screen message selector read by paint: 1 draws drawMessage, 2 or 3 draw
     * drawMessageScreen (3 as plain black), and 0 or below leaves normal painting.
     */
    static byte screenState     = -1;
    /**
     * Added to the turn and look steps in handleKeys.
     */
    static byte sensitivity   = 0;
    static byte maxSensitivity      = 4;
    static byte repeatTicks      = 0;
    static int levelsReached  = 0;
    /**
     * Shared counter: drawSplash uses it as the frame index 0 to 3, while drawBars (during
     * dialogs) raises it to at most 8 and drawGame lowers it by one per paint, giving the curtain
     * height in drawCurtain.
     */
    static int animFrame     = 0;
    /**
     * Set when the lvl0 archive loads; the menu backdrop then shows a live render and paused
     * frames run the demo update.
     */
    static boolean demoEnabled = false;
    /**
     * While true, paint shows only the splash, intro or progress view.
     */
    static boolean loadingScreen = true;
    /**
     * Set from Effects.configure in run; while true, the loop gives Effects a chance to show its
     * screen, and completing the cheat sequence clears it.
     */
    static boolean promoEnabled = false;
    static boolean redrawPending;
    /**
     * The run loop exits when this turns false, which happens when the "lz" or "nl" image fails to
     * load.
     */
    static boolean running      = true;
    Thread gameThread;
    static boolean wasLoading   = true;
    /**
     * Latches set by the pointer callbacks and cleared by pollPointer on the game thread. While
     * one is set, later events of that kind are dropped, so only the first position per loop pass
     * is kept.
     */
    static boolean pointerPressedFlag  = false;
    static boolean pointerDraggedFlag  = false;
    static boolean pointerReleasedFlag = false;
    static int selectedIndex = 0;
    static int hoverIndex    = 0;
    /**
     * Touch rectangles as {x, y, width, height}. Index 0 covers the left half of the bottom strip
     * and acts as select (key 53); index 1 covers the right half and acts as back.
     */
    static short[][] buttonRects = { {0, 146, 66, 30}, {66, 146, 66, 30} };
    static int pointerX = 0, pointerY = 0;
    /**
     * Milliseconds that runFrame spent updating and painting before any sleep; paint shows it when
     * debug output is on.
     */
    long frameTime;
    /**
     * Play time that runFrame advances by the larger of the frame's cost and 77 ms, so each
     * unpaused frame adds at least 77.
     */
    static int elapsedMs;
    /**
     * drawTimer shows this instead of elapsedMs once the first player is dead.
     */
    static int bestTime = 0;
    static boolean sensorAvailable = false;
    static Font[] fonts;
    static String[] messages;
    /**
     * Bit set of held keys: 1 for '2', 2 for '8', 4 for '4', 8 for '6', 0x10 for '1', 0x20 for
     * '3', 0x40 for '5', 0x80 for '7', 0x100 for '9'. keyPressed sets these bits, keyReleased
     * clears them, and handleKeys acts on them on each loop pass.
     */
    static short keyMask = 0;
    static byte currentLevel;
    static Image splashImage;
    static Image frameImages[];
    static Image logoImage;
    static Cursor cursor;
    /**
     * checkCheat compares each entry with the key code minus 48 plus one, and only while menuState
     * is 3.
     */
    static final int cheatCodeSequence[] = { 2, 10, 2, 2, 2, 10, 8, 7, 10, 2, 2, 2, 10, 8, 9 };
    static String soundKey = "k1";
    /**
     * Track id used for the menu; playSound treats ids at or above it as menu-only.
     */
    static int menuTrack = 11;
    /**
     * Chooses Progress.loopMode 0 when true and -1 otherwise; playMusic does nothing without it,
     * and playSoundIfEnabled skips most ids with it.
     */
    static boolean musicMode;
    static boolean showWeapon = true;
    static boolean redrawRequested;
    static int menuX, menuY;

    /**
     * Only creates the game thread; start must be called to show the canvas and begin run.
     */
    public GameCanvas()
    {
        backKeyCode    = 35;
        keyMapped   = false;
        keyAccepted = true;
        keyHandled  = false;
        gameThread = new Thread(this);
    }

    /**
     * Advances the world by one tick. The order is: dialog and mode updates, physics, turn
     * rotation, per-player AI, animation and update while the first player lives, then the shared
     * entity systems and the level's objective check.
     */
    private static void updateGame()
    {
        Player player;
        Dialog.update();
        if (!showTimer)
        {
            GameEngine.updateStandardMode();
        } else
        {
            GameEngine.updateTimedMode();
        }
        GameEngine.updatePhysics();
        // turnIndex advances by one and wraps to 1 when there are several players, so index 0 is
        // skipped after the first wrap; with one player it stays 0. Example: playerCount 3 gives
        // 1, 2, 1, 2.
        GameEngine.turnIndex++;
        if (GameEngine.turnIndex >= GameEngine.playerCount)
        {
            if (GameEngine.playerCount > 1)
            {
                GameEngine.turnIndex = 1;
            } else
            {
                GameEngine.turnIndex = 0;
            }
        }
        GameEngine.updateTurn();
        Dialog.lateUpdate();

        // Player 0 is checked first: while alive, every player is updated; once dead, the death
        // sequence in the else branch runs instead.
        Player[] playerArr = GameEngine.players; if (!((player = playerArr[0]).dead))
        {
            for (int i = 0; i < GameEngine.playerCount; i++)
            {
                player = playerArr[i];
                // AI is frozen while a dialog is visible, but animation and updates continue.
                if (!Dialog.visible) {
                    AiController.think(player);
                }
                // Type 7 gets the special animation; other living, active players except the first
                // get the enemy animation.
                if (player.type == 7) {
                    UnitRenderer.animateSpecial(player, 0);
                } else if (i != 0 && !player.dead && player.active) {
                    UnitRenderer.animateEnemy(player, 0);
                }
                UnitRenderer.animate(player);
                if (player.active)
                {
                    GameEngine.updatePlayer(player);
                }
            }
            // every player but the first
            for (int i = 1; i < GameEngine.playerCount; i++) {
                Mover.move(playerArr[i]);
            }
        } else
        {
            // Each tick of the death sequence lowers deathOffset by 20 and health by one. When
            // health drops below -50, untimed mode restarts the level, and timed mode asks the
            // continue prompt to choose between restarting and continuing. Example: starting from
            // health 0 this takes 51 ticks, and each return skips the shared updates below.
            GameEngine.deathOffset -= 20;
            playerArr[0].health--;
            if (playerArr[0].health < -50)
            {
                if (!showTimer)
                {
                    GameEngine.restartLevel(currentLevel);
                    return;
                }
                if (!MenuScreen.confirmContinue(false))
                {
                    GameEngine.restartLevel(currentLevel);
                    return;
                }
                GameEngine.continueGame();
                return;
            }
        }
        UnitRenderer.animateAll();
        GameEngine.updateEntities();
        GameEngine.updateItems();
        GameEngine.updateTriggers();
        GameEngine.updateDoors();
        GameEngine.updateProjectiles();
        GameEngine.updateEffects();
        GameEngine.updateSounds();
        GameEngine.updateTimers();
        GameEngine.updateMissions();
        // Level 4 checks its objectives through a separate routine.
        if (currentLevel != 4)
        {
            GameEngine.checkObjectives();
        } else
        {
            GameEngine.checkSpecialObjectives();
        }
        GameEngine.finishUpdate();
    }

    /**
     * While unpaused, one world tick is updated, the camera moved, the view rendered into the
     * buffer and the post effect applied. While paused with the demo on level 0, the demo advances
     * and renders instead.
     */
    private void runFrame()
    {
        long startTime = System.currentTimeMillis();
        if (!paused)
        {
            updateGame();
            GameEngine.updateCamera();
            GameEngine.render(GameEngine.renderTop, GameEngine.renderHeight);
            GameEngine.applyPostEffect(GameEngine.postEffect);
        } else if (demoEnabled && currentLevel == 0)
        {
            GameEngine.updateDemo();
            GameEngine.render(GameEngine.renderTop, GameEngine.renderHeight);
            GameEngine.applyPostEffect(GameEngine.postEffect);
        }
        // serviceRepaints makes paint finish before timing ends, so the measured time includes
        // painting.
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        frameTime = elapsed;
        if (!paused)
        {
            elapsedMs += elapsed;
        }
        // A frame shorter than 77 ms sleeps for the rest. Example: a 30 ms frame sleeps 47 ms and
        // adds 77 in total to elapsedMs, while a 90 ms frame adds 90 and does not sleep.
        if (elapsed < 77L)
        {
            if (!paused)
            {
                elapsedMs = (int)(elapsedMs + (77L - elapsed));
            }
            try
            {
                Thread.sleep(77L - elapsed);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Blank screen for state 3; otherwise it draws the "se" text, wrapped to 132 pixels and
     * centred both ways. Example: 3 lines of height 10 start at y = (176 - 30) >> 1 = 73.
     */
    private static void drawMessageScreen(Graphics g)
    {
        if (screenState == 3)
        {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            return;
        }
        String text = ResourceLoader.archive.getText("se");
        String lines[] = ResourceLoader.archive.wrapText(text, fonts[0], 132, true);
        int h   = fonts[0].getHeight();
        int y   = (176 - lines.length * h) >> 1;
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        for (int i = 0; i < lines.length; i++)
        {
            fonts[0].drawString(g, lines[i], 132 - fonts[0].stringWidth(lines[i]) >> 1, y + i * h, 20);
        }
    }

    public static void setMenuPosition(int i, int j)
    {
        menuX = i;
        menuY = j;
    }

    /**
     * Hit-tests pointerY against the visible menu rows and moves MenuScreen.cursor to the row hit;
     * menu states 18 and 19 ignore the pointer.
     */
    private static boolean findRow(boolean selectOnRepeat)
    {
        if (MenuScreen.menuState == 18)
        {
            return false;
        }
        if (MenuScreen.menuState == 19)
        {
            return false;
        }
        for (int i = MenuScreen.scrollOffset; i < MenuScreen.visibleRows + MenuScreen.scrollOffset; i++)
        {
            int j;
            // j is the bottom edge of row i, so the test accepts pointerY strictly inside the row.
            // Example: listTopY 40, rowHeight 16, scrollOffset 0 makes row 1 match y from 57 to
            // 71.
            if ((j = MenuScreen.listTopY + (i - MenuScreen.scrollOffset) * MenuScreen.rowHeight + MenuScreen.rowHeight) > pointerY && j < pointerY + MenuScreen.rowHeight)
            {
                // With selectOnRepeat set, true is returned only when the row under the pointer was
                // already the cursor, so a second tap on a row selects it. Any hit moves the cursor.
                if (selectOnRepeat)
                {
                    if (i == MenuScreen.cursor)
                    {
                        MenuScreen.cursor = i;
                        return true;
                    } else
                    {
                        MenuScreen.cursor = i;
                        return false;
                    }
                } else
                {
                    MenuScreen.cursor = i;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Bounds are strict, so edge pixels miss. Example: rect 0 accepts x from 1 to 65 and y from
     * 147 to 175.
     */
    private static boolean inButtonRect(int i)
    {
        short rect[] = buttonRects[i];
        if (pointerX > rect[0] && pointerX < rect[0] + rect[2] && pointerY > rect[1] && pointerY < rect[1] + rect[3])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Plays the level's track through Progress unless sound is off or musicMode is false. Any
     * exception is swallowed, and screenState is reset to -1 afterwards.
     */
    private static final void playMusic(int levelNum)
    {
        if (!soundOn)
        {
            return;
        }
        if (!musicMode)
        {
            return;
        }
        try
        {
            if (Progress.player == null)
            {
                Progress.init(NET_Lizard.canvas);
            }
            if (musicMode)
            {
                Progress.loopMode = 0;
            } else
            {
                Progress.loopMode = -1;
            }
            String prefix = "/mm";
            // A negative trackCount means the tracks are not counted yet. It then becomes the
            // count of consecutive /mmN.mid entries starting at 0, and stays 0 if /mm0.mid is
            // absent.
            if (trackCount < 0)
            {
                // Count available music tracks
                trackCount = 0;
                while (true)
                {
                    String trackName = new StringBuffer().append(prefix).append(trackCount).append(".mid").toString();
                    if (ResourceLoader.archive.getSize(trackName) > 0)
                    {
                        trackCount++;
                    } else
                    {
                        break; // track not found
                    }
                }
            }
            // With no tracks found, nothing is played.
            if (trackCount > 0)
            {
                // Cycle through tracks based on level number
                int trackIndex = (levelNum - 1) % 6;
                // Levels map to tracks 0 to 5 in turn, and level 16 is fixed to track 5. Example:
                // level 9 gives (9 - 1) % 6 = 2.
                if (levelNum == 16)
                {
                    trackIndex = 5;
                }
                // Subtracts trackCount until the index names an existing track. Example: index 5
                // with trackCount 2 becomes 3 and then 1.
                for (; trackIndex >= trackCount; trackIndex -= trackCount) { }
                try
                {
                    // The running track is stopped first; a failure to stop does not prevent the
                    // new one from playing.
                    Progress.stop(0);
                }
                catch (Exception e) { }
                Progress.play(new StringBuffer().append(prefix).append(trackIndex).append(".mid").toString(), 0);
            }
        }
        catch (Exception e) { }
        screenState = -1;
    }

    /**
     * Blacks out the 30-pixel top strip and the 32-pixel bottom strip. With closing set, it also
     * raises animFrame by one per call up to 8, which paint turns into closing curtain bars.
     */
    static final void drawBars(Graphics g, boolean closing)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 30);
        g.fillRect(0, 144, 132, 32);

        if (closing)
        {
            animFrame++;
            if (animFrame > 8)
            {
                animFrame = 8;
            }
        }
    }

    /**
     * Weapons 0 and 6 are drawn without an ammo count in drawGame and get no overlay here; weapon
     * w uses overlay index 5 - w, drawn 30 pixels lower than the engine's weapon position.
     */
    private static void drawWeapon(Graphics g)
    {
        int x = GameEngine.weaponX;
        int y = GameEngine.weaponY + 30;
        if (GameEngine.currentWeapon == 0 || GameEngine.currentWeapon == 6 || MenuScreen.overlayImage == null || MenuScreen.overlayRects == null)
        {
            return;
        }
        MenuScreen.drawOverlay(g, 5 - GameEngine.currentWeapon, x, y);
    }

    /**
     * Draws the HUD over the copied view and lowers animFrame by one per paint, so the curtain
     * opens again after a dialog.
     */
    private static void drawGame(Graphics g)
    {
        if (animFrame > 0)
        {
            animFrame--;
        }
        g.setColor(6054737); // border line
        g.fillRect(0, 144, 132, 1);
        g.fillRect(0, 30, 132, 1);

        MenuScreen.drawSprite(g, 9, 0, 176 - MenuScreen.spriteRects[9][3] - 2);
        if (GameEngine.players[0].health > 0)
        {
            // Health is printed only while positive, centred roughly over sprite 9 in the bottom
            // strip.
            fonts[0].drawString(g, new StringBuffer().append("").append(GameEngine.players[0].health).toString(), (MenuScreen.spriteRects[9][2] >> 1) - 2, 158, 20);
        }
        g.setColor(0);
        g.fillRect(MenuScreen.spriteRects[9][2], 146, 132 - MenuScreen.spriteRects[9][2], 30);
        if (GameEngine.currentWeapon != 0 && GameEngine.currentWeapon != 6)
        {
            // Shows "ammo/reserve" right-aligned just left of sprite 8. Example: 12 of 40 prints
            // "12/40".
            String s = new StringBuffer().append(GameEngine.ammo[GameEngine.currentWeapon]).append("/").append(GameEngine.ammoReserve[GameEngine.currentWeapon]).toString();
            // The shift binds after the subtraction, so the text is centred in the 30-pixel bottom
            // strip.
            fonts[0].drawString(g, s, 132 - MenuScreen.spriteRects[8][2] - fonts[0].stringWidth(s) - 2, 146 + (30 - fonts[0].getHeight() >> 1), 20);

            MenuScreen.drawSprite(g, 8, 132 - MenuScreen.spriteRects[8][2], 176 - MenuScreen.spriteRects[8][3] - 2);
        }
        if (GameEngine.weaponVisible)
        {
            drawWeapon(g);
        }

        // The clip is reset because drawWeapon may leave a narrower one.
        g.setClip(0, 0, 132, 176);
        drawArrows(g);

        // The top strip is cleared after the weapon and arrows are drawn, so anything reaching
        // above y 30 is covered.
        g.setColor(0);
        g.fillRect(0, 0, 132, 30);

        if (GameEngine.bossBarVisible)
        {
            // Boss bars depend on the level: levels 7 and 11 (each under its own condition) track
            // player 1, and level 15 tracks player 13 once player 0's x shifted right by 16
            // exceeds 12650. The width scales health to 99 pixels: 50 of 100 gives 49.
            if (currentLevel == 7 && GameEngine.renderHeight == 0 || currentLevel == 11 && GameEngine.players[0].x > 0)
            {
                g.setColor(12648448);
                g.fillRect(16, 12, (GameEngine.players[1].health * 99) / GameEngine.maxHealth[GameEngine.players[1].type], 6);
            }
            if (currentLevel == 15 && GameEngine.players[0].x >> 16 > 12650)
            {
                g.setColor(12648448);
                g.fillRect(16, 12, (GameEngine.players[13].health * 99) / GameEngine.maxHealth[GameEngine.players[13].type], 6);
            }
        }
        if (showTimer)
        {
            drawTimer(g);
        }

        // Four single dots at distance crosshairSpread from the centre form the crosshair.
        g.setColor(16777215);
        g.fillRect(centerX, centerY + GameEngine.crosshairSpread, 1, 1);
        g.fillRect(centerX, centerY - GameEngine.crosshairSpread, 1, 1);
        g.fillRect(centerX + GameEngine.crosshairSpread, centerY, 1, 1);
        g.fillRect(centerX - GameEngine.crosshairSpread, centerY, 1, 1);
    }

    /**
     * In aim mode, draws four small triangles at the top, bottom, left and right edges of the
     * view.
     */
    private static void drawArrows(Graphics g)
    {
        g.setColor(16777215);
        if (GameEngine.aimMode)
        {
            g.fillTriangle(66, 30, 71, 35, 61, 35);
            g.fillTriangle(66, 144, 71, 139, 61, 139);
            g.fillTriangle(0, 88, 5, 93, 5, 83);
            g.fillTriangle(132, 88, 127, 93, 127, 83);
        }
    }

    /**
     * Three views chosen by loadState: from 100 upward the intro that showIntro drives, below 100
     * a pending splash image drawn once, and otherwise the progress bar.
     */
    private static void drawSplash(Graphics g)
    {
        if (MenuScreen.loadState >= 100)
        {
            // slide counts the steps above 105 and pushes the logo down by slide * (h - 5) / 20.
            // Example: at 125 slide is 20, so the logo top sits at 166; at 105 it rests at 176 - h
            // - 5.
            int slide = 0;
            if (MenuScreen.loadState > 105)
            {
                slide = MenuScreen.loadState - 105;
            }
            if (splashImage != null)
            {
                if (splashImage != null)
                {
                    g.drawImage(splashImage, 0, 0, 20);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                }
                if (MenuScreen.loadState == 100) {
                    fonts[0].drawString(g, messages[49], (132 - fonts[0].stringWidth(messages[49])) >> 1, (176 - fonts[0].getHeight()) >> 1, 20);
                }

                g.setClip(0, 0, 132, 176);
                // Between 100 and 101 each paint toggles the state, so the messages[49] prompt
                // blinks on every other paint.
                if (MenuScreen.loadState == 100) {
                    MenuScreen.loadState = 101;
                } else if (MenuScreen.loadState == 101) {
                    MenuScreen.loadState = 100;
                }
                // From 102 up, the logo is drawn before the animation frames and so sits behind
                // them; below 102 it is drawn after them, on top.
                if (MenuScreen.loadState >= 102) {
                    g.drawImage(logoImage, (132 - logoImage.getWidth()) >> 1, 176 - (logoImage.getHeight() + 5) + (slide * (logoImage.getHeight() - 5)) / 20, 20);
                }
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
                if (frameImages != null) {
                    g.drawImage(frameImages[animFrame], (132 - frameImages[animFrame].getWidth()) >> 1, 176 - frameImages[animFrame].getHeight(), 20);
                }
                if (MenuScreen.loadState < 102) {
                    g.drawImage(logoImage, (132 - logoImage.getWidth()) >> 1, 176 - (logoImage.getHeight() + 5) + (slide * (logoImage.getHeight() - 5)) / 20, 20);
                }
            }
            return;
        }
        // Centred horizontally in the top 88 pixels, then the reference is dropped, so later
        // paints fall through to the progress bar.
        if (splashImage != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(splashImage, (132 - splashImage.getWidth()) >> 1, 88 - splashImage.getHeight() >> 1, 20);
            splashImage = null;
            return;
        }
        // divisor is how many sprite-7 widths fit in 99 pixels. Only even segments are drawn,
        // leaving gaps. Example: width 9 gives divisor 11, and loadState 50 gives 5 segments,
        // drawn at x 16, 34 and 52.
        int progressStep = 0;
        int barY = 146 + ((30 - MenuScreen.spriteRects[7][3]) >> 1);
        int divisor = 99 / MenuScreen.spriteRects[7][2];
        g.setColor(8216655); // progress bar track
        g.fillRect(16, 160, 99, 1);
        int segments = (divisor * MenuScreen.loadState) / 100;

        for (int n = 0; n < segments; n++)
        {
            if ((n & 1) == 0)
            {
                MenuScreen.drawSprite(g, 7, 16 + n * MenuScreen.spriteRects[7][2], barY);
            }
        }
    }

    /**
     * Paints the area behind the menu. Level 16 copies the buffer once per request, menu state 10
     * draws nothing, and states 2, 6, 7 and 17 show the last rendered frame.
     */
    private static void drawBackground(Graphics g)
    {
        if (currentLevel == 16 && redrawRequested)
        {
            // Copies the 132x114 view from the buffer (scan length 132) to y 30, between the bars.
            g.drawRGB(GameEngine.screenBuffer, 0, 132, 0, 30, 132, 114, false);
            redrawRequested = false;
            return;
        }
        if (MenuScreen.menuState == 10)
        {
            if (MenuScreen.loaded)
            {
                MenuScreen.loaded = false;
            }
            return;
        }
        if (MenuScreen.menuState != 2 && MenuScreen.menuState != 6 && MenuScreen.menuState != 7 && MenuScreen.menuState != 17)
        {
            if (demoEnabled && currentLevel == 0)
            {
                if (!MenuScreen.listMode && MenuScreen.menuState < 18)
                {
                    // Passes render the highlighted row's top, measured from y 30, and the row
                    // height; it is skipped in list mode and in states from 18 up.
                    GameEngine.render(MenuScreen.listTopY + (MenuScreen.cursor - MenuScreen.scrollOffset) * MenuScreen.rowHeight - 30, MenuScreen.rowHeight);
                }
                g.drawRGB(GameEngine.screenBuffer, 0, 132, 0, 30, 132, 114, false);
                g.drawImage(logoImage, (132 - logoImage.getWidth()) >> 1, 176 - logoImage.getHeight() - 1, 20);
            } else if (!MenuScreen.transitionMode)
            {
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
            }
        } else
        {
            g.drawRGB(GameEngine.screenBuffer, 0, 132, 0, 30, 132, 114, false);
            return;
        }
    }

    /**
     * Curtain bars grow from both ends of the view. barHeight is 9 * animFrame / 8: animFrame 8
     * gives 9 pixels and 4 gives 4.
     */
    static final void drawCurtain(Graphics g)
    {
        int barHeight = (9 * animFrame) >> 3;
        g.setColor(0x000000);
        g.fillRect(0, 30, 132, barHeight);
        g.fillRect(0, 144 - barHeight, 132, barHeight);
    }

    /**
     * Stores the value cast to byte and paints at once, for progress shown during loading.
     */
    final void setProgress(int loadState)
    {
        MenuScreen.loadState = (byte)loadState;
        repaint();
        serviceRepaints();
    }

    /**
     * Formats the time as minutes:seconds with two-digit seconds, centred under the top strip.
     * Example: 65000 ms shows "1:05".
     */
    private static void drawTimer(Graphics g)
    {
        int elapsed = elapsedMs;
        if (GameEngine.players[0].dead)
        {
            elapsed = bestTime;
        }
        int minutes = elapsed / 60000;
        int seconds = elapsed / 1000 % 60;
        String timeStr = new StringBuffer().append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
        int width = fonts[0].stringWidth(timeStr);
        fonts[0].drawString(g, timeStr, (132 - width) >> 1, 30, 20);
    }

    /**
     * Shows the canvas and starts run; a second call would throw from Thread.start.
     */
    final void start()
    {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * When hidden during play, the game is paused and the menu opened; if a menu is already up or
     * the game is paused, nothing changes.
     */
    public final void hideNotify()
    {
        super.hideNotify();
        if (MenuScreen.menuActive || paused)
        {
            return;
        } else
        {
            MenuScreen.menuActive = true;
            paused = true;
            return;
        }
    }

    /**
     * Flow: optional consumption by Effects, cheat matching on the untranslated code, translation
     * of device codes to digit codes, setting keyMask bits, then recording the key for processKey.
     */
    protected final void keyPressed(int keyCode)
    {
        int gameKey = BaseCanvas.mapKey(keyCode);
        if (Effects.handleKey(gameKey))
        {
            return;
        }

        checkCheat(gameKey);
        keyMapped = false;
        // Device codes -59 to -62 become the digit codes for 2, 8, 4 and 6, so direction keys
        // share the digit handling.
        if (gameKey == -59)
        {
            gameKey = 50;
            keyMapped = true;
        }
        if (gameKey == -60)
        {
            gameKey = 56;
            keyMapped = true;
        }
        if (gameKey == -61)
        {
            gameKey = 52;
            keyMapped = true;
        }
        if (gameKey == -62)
        {
            gameKey = 54;
            keyMapped = true;
        }
        // Map device-specific keys to game keys
        // -1 and -26 act as key '5'
        if (gameKey == -1)
        {
            // -1 sets keyMapped, but -26 is translated without it.
            keyMapped = true;
        }
        if (gameKey == -1 || gameKey == -26)
        {
            gameKey = 53;
        }
        if (gameKey == -4)
        {
            // -4 becomes backKeyCode, 35 ('#' in key codes).
            gameKey = backKeyCode;
            keyMapped = true;
        }
        // Each digit sets its own keyMask bit; keys without a bit, such as '*', '0' and the back
        // code, only reach processKey.
        if (gameKey == 50)
        {
            keyMask |= 1;
        }
        if (gameKey == 56)
        {
            keyMask |= 2;
        }
        if (gameKey == 52)
        {
            keyMask |= 4;
        }
        if (gameKey == 54)
        {
            keyMask |= 8;
        }
        if (gameKey == 49)
        {
            keyMask |= 0x10;
        }
        if (gameKey == 51)
        {
            keyMask |= 0x20;
        }
        if (gameKey == 53)
        {
            keyMask |= 0x40;
        }
        if (gameKey == 55)
        {
            keyMask |= 0x80;
        }
        if (gameKey == 57)
        {
            keyMask |= 0x100;
        }
        if (gameKey == 42 || gameKey == backKeyCode || gameKey == 48)
        {
            holdInput = true;
            tapInput = false;
        } else
        {
            tapInput = true;
            holdInput = false;
        }
        // Marks the key as not yet processed and makes it the pending key, replacing any key still
        // pending.
        keyAccepted = false;
        lastKey = gameKey;
    }

    private final void checkCheat(int keyCode)
    {
        if (MenuScreen.menuState != 3)
        {
            return;
        }
        // A mismatch resets to zero without testing that key against the first entry, so a wrong
        // key cannot itself start a new sequence.
        if (cheatIndex < cheatCodeSequence.length && keyCode - 48 == cheatCodeSequence[cheatIndex] - 1)
        {
            cheatIndex++;
            // Finishing the sequence clears promoEnabled. cheatIndex then stays at the length, so
            // the next key fails the bound check and resets it to 0.
            if (cheatIndex >= cheatCodeSequence.length)
            {
                promoEnabled = false;
            }
        } else
        {
            cheatIndex = 0;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        int gameKey = BaseCanvas.mapKey(keyCode);
        // gameKey is not translated here, so the switch lists the raw device codes next to the
        // digits they stand for; -4 clears no bit.
        if (Effects.handleKeyRelease())
        {
            return;
        }
        // If processKey already ran for this press, the key stops now; otherwise it is marked to
        // be cleared right after its one processing.
        if (keyAccepted)
        {
            lastKey = 0;
        } else
        {
            keyHandled = true;
        }
        switch (gameKey)
        {
        case -62:
        case 54:
            // Each mask keeps the low nine bits except the one the matching press set. Example:
            // 0x1f7 clears 8, the bit for '6'.
            keyMask &= 0x1f7;
            break;

        case -61:
        case 52:
            keyMask &= 0x1fb;
            break;

        case -60:
        case 56:
            keyMask &= 0x1fd;
            break;

        case -59:
        case 50:
            keyMask &= 0x1fe;
            break;

        case -1:
        case -26:
        case 53:
            keyMask &= 0x1bf;
            break;

        case 49:
            keyMask &= 0x1ef;
            break;

        case 51:
            keyMask &= 0x1df;
            break;

        case 55:
            keyMask &= 0x17f;
            break;

        case 57:
            keyMask &= 0xff;
            break;

        default:
            break;
        }
    }

    /**
     * Runs on each loop pass while any key is held, so movement repeats at loop speed. Nothing
     * happens in menus or dialogs, or when there is no first player or it is dead.
     */
    private static void handleKeys()
    {
        if (MenuScreen.menuActive || Dialog.visible)
        {
            return;
        }

        if (GameEngine.players == null || GameEngine.players[0].dead)
        {
            return;
        }

        // In aim mode, '2' and '8' look up and down by sensitivity instead of moving.
        if ((keyMask & 1) != 0)
        {
            if (!GameEngine.aimMode)
            {
                GameEngine.moveForward();
            } else
            {
                GameEngine.lookUp(sensitivity);
            }
        }
        if ((keyMask & 2) != 0)
        {
            if (!GameEngine.aimMode)
            {
                GameEngine.moveBackward();
            } else
            {
                GameEngine.lookDown(sensitivity);
            }
        }
        // '4' and '6' turn by sensitivity + 2, and '1' and '3' by sensitivity + 1. Example:
        // sensitivity 1 gives steps of 3 and 2.
        if ((keyMask & 4) != 0)
        {
            GameEngine.turnLeft((byte)(sensitivity + 2));
        }
        if ((keyMask & 8) != 0)
        {
            GameEngine.turnRight((byte)(sensitivity + 2));
        }
        if ((keyMask & 0x10) != 0)
        {
            GameEngine.turnLeft((byte)(sensitivity + 1));
        }
        if ((keyMask & 0x20) != 0)
        {
            GameEngine.turnRight((byte)(sensitivity + 1));
        }
        if ((keyMask & 0x40) != 0)
        {
            GameEngine.fire();
        }
        if ((keyMask & 0x80) != 0)
        {
            GameEngine.previousWeapon();
        }
        if ((keyMask & 0x100) != 0)
        {
            GameEngine.nextWeapon();
        }
    }

    /**
     * Acts on the pending key once: code entry in menu state 15, cancel, the game menu, weapon
     * selection, and menu navigation while a menu is active.
     */
    private final void processKey()
    {
        keyAccepted = true;
        int navUp   = 0;
        int navDown = 0;
        int navLeft = 0;
        int navRight= 0;
        int navSelect=0;

        if (MenuScreen.menuState == 15)
        {
            MenuScreen.cheatEnabled = false;
            // In state 15, a keypad '#' appends "#" and any other unmapped key appends its code
            // minus 48; the mapped back key appends nothing and cancels below.
            if (lastKey == backKeyCode && !keyMapped)
            {
                MenuScreen.cheatInput = new StringBuffer().append(MenuScreen.cheatInput).append("#").toString();
            } else if (!keyMapped)
            {
                MenuScreen.cheatInput = new StringBuffer().append(MenuScreen.cheatInput).append(lastKey-48).toString();
                keyHandled = true;
            }
            // The buffer is emptied on reaching four characters, so at most three remain between
            // keys.
            if (MenuScreen.cheatInput.length() >= 4)
            {
                MenuScreen.cheatInput = "";
            }
        }
        switch (lastKey)
        {
        case 50: // '2'
            navUp = 1;
            break;

        case 56: // '8'
            navDown = 1;
            break;

        case 52: // '4'
            navLeft = 1;
            break;

        case 54: // '6'
            navRight = 1;
            break;

        case 53: // '5'
            navSelect = 1;
            MenuScreen.cheatEnabled = true;
            break;

        default:
            break;
        }
        // Outside state 15 the back code always cancels; inside it, only the mapped device back
        // key cancels.
        if (lastKey == backKeyCode)
        {
            if (MenuScreen.menuState != 15)
            {
                MenuScreen.handleCancel();
            } else if (keyMapped)
            {
                MenuScreen.handleCancel();
            }
        }

        // '*' opens the menu from play; '0' selects weapon -1 whether or not a menu is active.
        if (lastKey == 42 && !MenuScreen.menuActive)
        {
            GameEngine.openMenu();
        }
        if (lastKey == 48)
        {
            GameEngine.selectWeapon((byte)-1);
        }
        // Left, right and select set keyHandled so they act once. Up and down do not, so holding
        // them moves the cursor on each loop pass until release.
        if (!MenuScreen.menuActive)return;

        if (navUp != 0)
        {
            MenuScreen.moveUp();
        }
        if (navDown != 0)
        {
            MenuScreen.moveDown();
        }
        if (navLeft != 0)
        {
            MenuScreen.moveLeft();
            keyHandled=true;
        }
        if (navRight != 0)
        {
            MenuScreen.moveRight();
            keyHandled=true;
        }
        if (navSelect != 0)
        {
            MenuScreen.handleSelect();
            keyHandled=true;
        }
    }

    /**
     * Clears lastKey only when keyHandled was set during processing or by an earlier release.
     */
    private final void processKeyAndReset()
    {
        processKey();
        if (keyHandled)
        {
            lastKey = 0;
            keyHandled = false;
        }
    }

    /**
     * Drops the optional second font and its glyphs; fonts must already exist, so loadFonts has to
     * run first.
     */
    static void releaseFont()
    {
        if (fonts[1] != null)
        {
            fonts[1].glyphs = null;
            fonts[1] = null;
        }
    }

    /**
     * settings[3] tracks the sensor probe. At 0 it is saved as 1 before the probe, so after a
     * failed probe later starts skip it. A successful probe saves 2, and at 2 the sensor starts
     * directly. A failed probe flashes screen state 3.
     */
    private void loadAssets()
    {
        ResourceLoader.storageEnabled = true;
        ResourceLoader.loadSettings();
        if (ResourceLoader.settings[3] == 0)
        {
            ResourceLoader.settings[3] = 1;
            ResourceLoader.settingsChanged = true;
            ResourceLoader.saveSettings();
            screenState = 2;
            NET_Lizard.canvas.repaint();
            NET_Lizard.canvas.serviceRepaints();
            screenState = -1;
            try
            {
                Class.forName("javax.microedition.sensor.DataListener");
                ResourceLoader.settings[3] = 2;
                ResourceLoader.settingsChanged = true;
                ResourceLoader.saveSettings();
                SensorHelper.start();
                sensorAvailable = true;
            }
            catch (Throwable t)
            {
                screenState = 3;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                screenState = -1;
            }
        } else if (ResourceLoader.settings[3] == 2)
        {
            try
            {
                Class.forName("javax.microedition.sensor.DataListener");
                SensorHelper.start();
                sensorAvailable = true;
            }
            catch (Throwable t)
            {
                screenState = 3;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                screenState = -1;
            }
        }
        MenuScreen.initRecords();
        MenuScreen.initMenuExitConfirm();
        showSplash();
        MenuScreen.layoutList();
        try
        {
            // The demo backdrop is used only if the lvl0 archive loads.
            ResourceLoader.archive.load("lvl0", -1);
            demoEnabled = true;
        }
        catch (Exception e)
        {
            demoEnabled = false;
        }
        loadingScreen = true;
        GameEngine.init(false, true);
        if (demoEnabled)
        {
            GameEngine.applyPostEffect(0);
        }
        loadingScreen = true;
        // Blocks until the intro is dismissed with '5'.
        showIntro();
        try
        {
            logoImage = ResourceLoader.loadImage("nl");
        }
        catch (Exception e)
        {
            running = false;
        }
        // Loading ends with the game paused and the menu up, so the first frames show the menu.
        paused = true;
        MenuScreen.menuActive = true;
        loadingScreen = false;
    }

    /**
     * Loads the second font only when its slot is empty; a failed load leaves the slot null.
     */
    static void createFonts()
    {
        if (fonts[1] == null)
        {
            try
            {
                fonts[1] = Font.load("0", "0");
                fonts[1].color = -1;
            }
            catch (Exception e)
            {
                releaseFont();
            }
            return;
        }
    }

    /**
     * Paints the "lz" image once (drawSplash drops it after drawing), then paints 10 more times,
     * 200 ms apart, raising loadState by 10 after each paint. The last paint therefore shows 90
     * above the starting value, and the total rise is 100.
     */
    private void showSplash()
    {
        try
        {
            splashImage = ResourceLoader.loadImage("lz");
        }
        catch (Exception e) { running = false; }
        repaint();
        serviceRepaints();
        int i = 11;
        do
        {
            if (--i <= 0)
            {
                break;
            }
            repaint();
            serviceRepaints();
            MenuScreen.loadState += 10;
            try
            {
                Thread.sleep(200L);
            }
            catch (Exception e) { }
        } while (true);
        splashImage = null;
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e) { }
    }

    /**
     * Loads the intro images: the four frames load together or not at all. It then paints every
     * 200 ms, counting loadState down from 125 by one per pass to 102, about 4.6 seconds, and then
     * moves to 101, where drawSplash makes the prompt blink.
     */
    private void showIntro()
    {
        try
        {
            splashImage = ResourceLoader.loadImage("or");
        }
        catch (Exception e) { }
        frameImages = new Image[4];
        try
        {
            for (int i = 0; i < 4; i++)
            {
                frameImages[i] = ResourceLoader.loadImage(new StringBuffer().append("or_f").append(i).toString());
            }
        }
        catch (Exception e)
        {
            frameImages = null;
        }
        try
        {
            logoImage = ResourceLoader.loadImage("or_f");
        }
        catch (Exception e)
        {
            logoImage = null;
        }
        MenuScreen.loadState = 125;
        lastKey = 0;
        do
        {
            repaint();
            serviceRepaints();
            // The only exit is lastKey becoming 53, which keyPressed sets for '5' and the device
            // codes mapped to it; the images are released on the way out.
            if (lastKey == 53)
            {
                logoImage = null;
                frameImages = null;
                splashImage = null;
                return;
            }
            try
            {
                Thread.sleep(200L);
            }
            catch (Exception e) { }
            if (MenuScreen.loadState > 102 && (MenuScreen.loadState -= 1) != 0)
            {
                continue;
            }
            if (MenuScreen.loadState == 102)
            {
                MenuScreen.loadState = 101;
            }
        } while (true);
    }

    /**
     * After the level track, id 0 is passed on when musicMode is set; playSound lets it through
     * only from level 1 up.
     */
    static void playLevelMusic(int levelNum)
    {
        if (!soundOn)
        {
            return;
        }
        playMusic(levelNum);
        if (musicMode)
        {
            playSoundIfEnabled(0);
        }
    }

    /**
     * The "tm" text is read before any font exists and is wrapped with width 0 into messages,
     * which is indexed elsewhere by number. fonts[0] is the default font, fonts[1] is optional,
     * and the array is shared with MenuScreen.
     */
    private void loadFonts()
    {
        String s   = ResourceLoader.archive.getText("tm");
        fonts = new Font[2];
        fonts[0] = Font.createDefault();
        fonts[0].color = -1;
        try
        {
            fonts[1] = Font.load("0", "0");
            fonts[1].color = -1;
        }
        catch (Exception e)
        {
            releaseFont();
        }
        messages = ResourceLoader.archive.wrapText(s, fonts[0], 0, false);
        MenuScreen.gameRef = this;
        MenuScreen.fonts = fonts;
        MenuScreen.itemHeight = MenuScreen.fonts[0].getHeight();
    }

    /**
     * forcePlay makes playSound play menuTrack at any level.
     */
    public static final void playMenuMusic()
    {
        playSound(menuTrack, true);
    }

    /**
     * Paints one view in priority order: the Effects layer, message screens, loading views, the
     * menu, then play. Any exception ends the paint silently.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if (Effects.paint(g))
            {
                return;
            }
            if (screenState > 0)
            {
                if (screenState == 1)
                {
                    drawMessage(g);
                } else
                {
                    drawMessageScreen(g);
                }
                return;
            }
            if (loadingScreen)
            {
                drawSplash(g);
                return;
            }
            if (MenuScreen.menuActive)
            {
                drawBars(g, false);
                drawBackground(g);
                MenuScreen.paint(g);
                return;
            }
            // Play view: the rendered frame, optional debug numbers, the reload bar, the curtain
            // while animFrame is nonzero, and then either dialog bars or the HUD (level 0 has no
            // HUD).
            g.drawRGB(GameEngine.screenBuffer, 0, 132, 0, 30, 132, 114, false);
            if (MenuScreen.showDebug)
            {
                fonts[0].drawString(g, new StringBuffer().append("").append(frameTime).toString(), 0, 30, 20);
                fonts[0].drawString(g, new StringBuffer().append("").append(GameEngine.debugValue).toString(), 0, 60, 20);
            }
            drawReloadBar(g);
            if (animFrame != 0)
            {
                drawCurtain(g);
            }
            if (Dialog.visible)
            {
                drawBars(g, true);
                MenuScreen.paintRightIcons(g, false);
            } else if (currentLevel != 0)
            {
                drawGame(g);
            }
            // Reset on each in-game paint, so the count covers one frame.
            SoftwareRasterizer.drawCount = 0;
            return;
        }
        catch (Exception e) { return; }
    }

    @Override
    protected final void pointerDragged(int x, int y)
    {
        // The first drag position wins until pollPointer clears the flag.
        if (!pointerDraggedFlag)
        {
            pointerX = x;
            pointerY = y;
            pointerDraggedFlag = true;
        }
    }

    @Override
    protected final void pointerPressed(int x, int y)
    {
        // Kept until pollPointer reads it, so a second press within the same pass is dropped.
        if (!pointerPressedFlag)
        {
            pointerX = x;
            pointerY = y;
            pointerPressedFlag = true;
        }
    }

    @Override
    protected final void pointerReleased(int x, int y)
    {
        // Only latched; pollPointer clears it without acting on it.
        if (!pointerReleasedFlag)
        {
            pointerX = x;
            pointerY = y;
            pointerReleasedFlag = true;
        }
    }

    /**
     * Shown while reloadTicks is nonzero: width is centerX * (21 - reloadTicks) / 20, starting at
     * x centerX / 2. Example: centerX 66 gives 3 pixels at 20 ticks and 66 at 1.
     */
    private static void drawReloadBar(Graphics g)
    {
        if (GameEngine.reloadTicks != 0)
        {
            g.setColor(16777215); // reload bar
            int width = (centerX * (20 - GameEngine.reloadTicks + 1)) / 20;
            g.fillRect(centerX >> 1, 138, width, 4);
            g.drawRect((centerX >> 1) - 2, 136, centerX + 3, 7);
        }
    }

    @Override
    public final void run()
    {
        loadFonts();
        // Effects needs the font, so loadFonts must come first; if Effects asks to exit, the
        // program ends before any asset loads.
        Effects.setup(this, fonts[0]);
        promoEnabled = Effects.configure(promoEnabled);
        if (Effects.shouldExit())
        {
            NET_Lizard.exit();
            return;
        }
        loadAssets();
        lastKey = 0;
        while (running)
        {
            if (promoEnabled)
            {
                // Offers Effects a slot on level 0 while wasLoading is set, or during a menu
                // transition; if it shows while a level is in progress, the main menu is opened.
                if (Effects.tryShow(
                    (currentLevel == 0 & wasLoading) | MenuScreen.transitionMode))
                {
                    if (currentLevel != 0)
                    {
                        MenuScreen.openMainMenu();
                    }
                    wasLoading = true;
                }
            }
            // While Effects is on screen, the pass only repaints every 7 ms; input and frames
            // wait.
            if (Effects.isShowing())
            {
                repaint();
                serviceRepaints();
                try
                {
                    Thread.sleep(7L);
                }
                catch (Exception e) { }
                continue;
            }
            try
            {
                Thread.sleep(7L);
            }
            catch (Exception e) { }
            // Held keys act before the pending key is processed, on every pass.
            if (keyMask != 0)
            {
                handleKeys();
            }
            pollPointer();
            if (lastKey != 0)
            {
                // holdInput is cleared after one processing; tapInput stays set, so a tap key
                // repeats until lastKey is cleared.
                if (holdInput || tapInput)
                {
                    processKeyAndReset();
                    holdInput = false;
                }
            } else
            {
                // With no key pending, repeatTicks is reset, and while Effects is waiting the menu
                // update and frame are skipped.
                repeatTicks = 0;
                if (promoEnabled && Effects.isWaiting())
                {
                    continue;
                }
            }

            MenuScreen.update();
            runFrame();
            // Cleared after each frame, so the weapon overlay appears only in frames where it was
            // set again.
            GameEngine.weaponVisible = false;
        }
        // After running ends, sound is released, the engine freed and the program exited.
        stopSound();
        GameEngine.release(true, true);
        NET_Lizard.exit();
        return;
    }

    public final void showNotify()
    {
        super.showNotify();
        try
        {
            // Paints at once when shown again; only the game thread runs frames. Errors are ignored.
            repaint();
        }
        catch (Exception e) { }
    }

    private static void playSound(int soundId, boolean forcePlay)
    {
        // Below level 1 only ids at or above menuTrack get past this check, and those need
        // forcePlay. forcePlay always plays track menuTrack.
        if (currentLevel < 1 && soundId < menuTrack)
        {
            return;
        }
        if (!forcePlay && soundId >= menuTrack)
        {
            return;
        }
        if (soundOn)
        {
            // The first use shows message screen 1 while Progress starts and then blocks the
            // caller for 3 seconds.
            if (Progress.player == null)
            {
                screenState = 1;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                Progress.init(NET_Lizard.canvas);
                try
                {
                    Thread.sleep(3000L);
                }
                catch (Exception e) {}
            }
            if (musicMode)
            {
                Progress.loopMode = 0;
            } else
            {
                Progress.loopMode = -1;
            }
            if (forcePlay)
            {
                soundId = menuTrack;
            }
            Progress.playTrack(soundId);
            // Clears the message screen once the track has been requested.
            screenState = -1;
        }
    }

    private static void playSoundIfEnabled(int soundId)
    {
        // With musicMode, ids 1 to menuTrack-1 are skipped. Id 0 and higher ids pass on.
        if (musicMode && soundId != 0 && soundId < menuTrack)
        {
            return;
        } else
        {
            playSound(soundId, false);
            return;
        }
    }

    private static void stopSound()
    {
        Progress.release();
    }

    public static void resumeSound()
    {
        Progress.resume();
    }

    static final void playLevelSfx(int soundId)
    {
        // Sounds 0 and 6 play nothing.
        if (soundId == 0 || soundId == 6)
        {
            return;
        } else
        {
            playSoundIfEnabled(soundId);
            return;
        }
    }

    /**
     * Centres the wrapped messages[29] horizontally, starting at centerX + (centerY - n * h) / 2.
     * Example: 2 lines of 12 give 66 + 32 = 98. messages[13] is centred on the screen.
     */
    private static void drawMessage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        String lines[] = ResourceLoader.archive.wrapText(messages[29], fonts[0], 132, true);
        int lineHeight = fonts[0].getHeight();
        int top = centerX + ((centerY - lines.length * lineHeight) >> 1);
        for (int i = 0; i < lines.length; i++)
        {
            fonts[0].drawString(g, lines[i], (132 - fonts[0].stringWidth(lines[i])) >> 1, top + i * lineHeight, 20);
        }
        fonts[0].drawString(g, messages[13], (132 - fonts[0].stringWidth(messages[13])) >> 1, (176 - fonts[0].getHeight()) >> 1, 20);
    }

    /**
     * Runs only in menus or dialogs. A press on button 0, or a second tap on the cursor row,
     * becomes a '5' tap; button 1 becomes the back code as hold input.
     */
    private void pollPointer()
    {
        if (!MenuScreen.menuActive && !Dialog.visible)
        {
            return;
        }
        if (pointerPressedFlag)
        {
            // findRow runs only when button 0 misses; button 1 is tested last, so it overrides an
            // earlier select.
            if (inButtonRect(0) || findRow(true))
            {
                lastKey = 53;
                tapInput = true;
                holdInput = false;
                keyAccepted = false;
            }
            if (inButtonRect(1))
            {
                lastKey = backKeyCode;
                holdInput = true;
                tapInput = false;
                keyAccepted = false;
            }
            pointerPressedFlag = false;
        }
        if (pointerDraggedFlag)
        {
            // Dragging moves the cursor to the row under the pointer.
            findRow(true);
            pointerDraggedFlag = false;
        }
        if (pointerReleasedFlag)
        {
            pointerReleasedFlag = false;
        }
    }

    /**
     * Vibrates for 200 ms.
     */
    static void vibrate()
    {
        Display.getDisplay(NET_Lizard.instance).vibrate(200);
    }

    /**
     * Pause failures are ignored.
     */
    static final void pauseMusic()
    {
        if (vibrationEnabled)
        {
            try
            {
                Progress.pause();
            }
            catch (Exception e) { }
            return;
        }
    }

}
