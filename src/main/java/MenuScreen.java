/*
 * Runs the game's menus, pause screen, dialogs, loading screen and high-score table, with all
 * state held in static fields. Handlers such as handleSelect, handleCancel and the move methods
 * change menuState, cursor and scrollOffset. On the next update, a changed menuState makes
 * switchState rebuild the screen: an init method appends items as char triples to textBuffer, and
 * buildItemArrays decodes them into labels, actions and flags. paint then picks the loading view,
 * the dialog box, the selectable item list or the scrolling text list. High-score records sit in
 * ResourceLoader.saveData from offset 330, as five rows of 12 bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen {

    /**
     * Index 0 is the text font used everywhere. Index 1 is the larger item font, which may be
     * null; paintItems and layoutList then fall back to index 0.
     */
    static Font[] fonts;
    static boolean listMode = false;
    /**
     * Action code of each item, decoded from textBuffer; handleSelect switches on it to choose the
     * next menuState or a game operation.
     */
    static byte[] itemAction;
    /**
     * Index into GameCanvas.messages for the top band; a negative value leaves the band blank.
     */
    static int titleId = 0;
    /**
     * While true, paint draws only the loading screen; it is set around level loads and unloads.
     */
    static boolean transitionMode = false;
    /**
     * Starts at -1 so the first update differs from menuState 0 and builds the start menu.
     */
    static byte lastState = -1;
    /**
     * Current screen. 2 is both the pause menu and the state kept during play, 10 is a dialog, 18
     * is name entry and 19 is the records table.
     */
    static byte menuState = 0;
    static byte dialogIndex = 0;
    /**
     * Cursor and scroll saved by handleSelect before an action; switchState puts them back only
     * when subState is negative.
     */
    static int savedCursor = 0;
    static int scrollOffset = 0;
    static int savedScroll = 0;
    static byte subState = 0;
    /**
     * Selected item index. In state 18 it is a keyboard cell from 0 to 29, laid out six per row.
     */
    static int cursor;
    /**
     * Three chars per item (message id, action, flag), filled by appendItem and read by
     * buildItemArrays.
     */
    static String textBuffer;
    /**
     * Countdowns that highlight soft-key icons: 0 for the left icon, 1 for the right, 2 for the
     * list icon. setFlash sets one to 2 and paint lowers it each frame, so a highlight lasts two
     * painted frames.
     */
    static byte[] flashTimers = new byte[]{0, 0, 0};
    static int itemCount;
    static String[] itemLabels;
    static byte[] itemFlag;
    static GameCanvas gameRef;
    static Image splashImage;
    static boolean loaded = false;
    /**
     * Seven signed bytes per sprite: source x, y, width, height, x offset, y offset and image
     * index; see drawSprite.
     */
    static byte[][] spriteRects;
    static Image[] spriteImages;
    static Image overlayImage;
    static byte[][] overlayRects;
    /**
     * Number of rows drawn at once, at most itemCount; layoutList sets it.
     */
    static int visibleRows;
    static short rowHeight;
    static short listY;
    static short listHeight;
    static short labelOffsetY;
    /**
     * Y of the first visible row, set so the visible rows are centred on y 88.
     */
    static short listTopY;
    /**
     * Name typed on the state 18 keyboard, at most 10 chars; checkHighScore writes it into the
     * record.
     */
    static String nameInput = "";
    /**
     * When true, the level list shows all 17 levels and the main menu offers level select even
     * with no progress.
     */
    static boolean allLevels;
    /**
     * Loading progress in percent for the bar in paintLoading; 101 makes paintLoading only clear
     * the bottom band.
     */
    static byte loadState;
    static boolean cheatEnabled;
    /**
     * Reset to empty when the about screen opens; handleSelect compares its first three chars
     * against fixed codes.
     */
    static String cheatInput;
    /**
     * Line height in pixels of dialog text in paintDialog.
     */
    static int itemHeight;
    static boolean showDebug;
    static boolean toggleC;
    /**
     * True while a menu or dialog has input focus rather than the game; it is cleared together
     * with GameCanvas.paused whenever play resumes.
     */
    static boolean menuActive;

    public MenuScreen() {
    }

    static void openDialog(byte index) {
        // State 10 makes paint draw the dialog box, and its switchState call clears the item
        // arrays without rebuilding them.
        menuState = 10;
        GameCanvas.paused = true;
        menuActive = true;
        dialogIndex = index;
        scrollOffset = 0;
    }

    // Each item is stored as three chars: message id, action, flag.
    private static void appendItem(int msgId, int action, int flag) {
        // Values go in as chars and buildItemArrays casts them back to byte, so a negative flag
        // survives the trip: -1 becomes char 65535, and (byte) 65535 is -1 again.
        textBuffer = new StringBuffer().append(textBuffer).append((char) msgId).toString();
        textBuffer = new StringBuffer().append(textBuffer).append((char) action).toString();
        textBuffer = new StringBuffer().append(textBuffer).append((char) flag).toString();
        ++itemCount;
    }

    static final void openMainMenu() {
        menuActive = true;
        GameCanvas.paused = true;
        GameCanvas.showTimer = false;
        // The level is unloaded and fonts are recreated while paint shows the loading screen.
        transitionMode = true;
        loadState = 0;
        GameEngine.unloadLevel();
        GameCanvas.createFonts();
        // With the demo on, level 0 is loaded and runs behind the menu.
        if (GameCanvas.demoEnabled) {
            GameEngine.loadLevel(0);
        }

        // Setting state 1 makes the next update build the main menu.
        menuState = 1;
        transitionMode = false;
        GameCanvas.resumeSound();
        GameCanvas.playMenuMusic();
    }

    private static void switchState(byte state) {
        // A negative subState restores the position saved before the last action. Otherwise each
        // new screen starts at the top.
        if (subState < 0) {
            cursor = savedCursor;
            scrollOffset = savedScroll;
        } else {
            cursor = 0;
            scrollOffset = 0;
        }

        // The arrays are cleared first, so the init methods for list screens can set itemLabels
        // and listMode directly.
        itemLabels = null;
        itemAction = null;
        itemFlag = null;
        itemCount = 0;
        textBuffer = "";
        listMode = false;
        switch (state) {
            case 0:
                initStartMenu();
                break;
            case 1:
                initMainMenu();
                break;
            case 2:
                initPauseMenu();
                break;
            case 3:
                initSettings();
                break;
            case 4:
                addNumberedItems();
                break;
            case 5:
                initDifficultyMenu();
                break;
            case 6:
                initLeaveConfirm();
                break;
            case 7:
                initExitConfirm();
                break;
            case 8:
                initMenuExitConfirm();
                break;
            case 9:
                initResetConfirm();
                break;
            // A dialog needs no item arrays; the early return skips buildItemArrays, so the list
            // layout keeps its previous values.
            case 10:
                setLoaded();
                return;
            case 14:
                initHelpMenu();
                break;
            case 15:
                initAboutMenu();
                break;
            case 16:
                initResetDone();
                break;
            case 17:
                initPathMenu();
                GameEngine.refreshView();
                break;
            // State 18 appends no items, so buildItemArrays makes empty arrays and the check below
            // puts the keyboard cursor on cell 0.
            case 18:
            default:
                break;
            case 19:
                initRecords();
        }

        // The check below uses savedCursor, not cursor. It also resets whenever the whole list
        // fits: with 4 items and 4 visible rows, 0 + 4 >= 4 holds, so the cursor returns to the
        // top.
        buildItemArrays();
        if (savedCursor >= itemCount || scrollOffset + visibleRows >= itemCount) {
            cursor = 0;
            scrollOffset = 0;
            if (state == 5) {
                // The difficulty menu starts on its second item, whose flag 11 selects difficulty
                // 1.
                cursor = 1;
            }
        }

    }

    static final void update() {
        // A rebuild happens only when menuState has changed since the last call, so setting
        // menuState to the value it already holds rebuilds nothing.
        if (lastState != menuState) {
            lastState = menuState;
            switchState(menuState);
        }

    }

    private static void addNumberedItems() {
        int count = 0;
        if (allLevels) {
            // Item i is level i + 1. Its label id 31 + i, or 41 + i from the eleventh level on,
            // equals the 30 + level or 40 + level id that paintLoading uses for the same level's
            // title.
            for (int i = 0; i < 17; ++i) {
                if (i < 10) {
                    appendItem(31 + i, 9, 100 + i);
                } else {
                    appendItem(31 + i + 10, 9, 100 + i);
                }
            }
        } else {
            // GameCanvas.levelsReached sets how many levels are listed here, at most 15. allLevels
            // lists all 17.
            count = GameCanvas.levelsReached;
            if (count > 15) {
                count = 15;
            }

            for (int i = 0; i < count; ++i) {
                if (i < 10) {
                    appendItem(31 + i, 9, 100 + i);
                } else {
                    appendItem(31 + i + 10, 9, 100 + i);
                }
            }
        }

        // The last item has action 0 and returns to the main menu. handleSelect turns a level
        // item's cursor into cursor + 1, which needs the level items to come first.
        appendItem(23, 0, 0);
    }

    /**
     * layoutList always runs, but text screens in listMode already hold their labels, so decoding
     * is skipped for them.
     */
    private static void buildItemArrays() {
        layoutList();
        if (!listMode) {
            int i = itemCount * 3;
            int index = 0;
            String[] messages = GameCanvas.messages;
            itemLabels = new String[itemCount];
            itemAction = new byte[itemCount];
            itemFlag = new byte[itemCount];

            for (int pos = 0; pos < i; pos += 3) {
                // The first char of each triple indexes the message table directly, so message ids
                // must fit within GameCanvas.messages.
                itemLabels[index] = messages[textBuffer.charAt(pos)];
                itemAction[index] = (byte) textBuffer.charAt(pos + 1);
                itemFlag[index] = (byte) textBuffer.charAt(pos + 2);
                ++index;
            }

        }
    }

    static void paint(Graphics g) {
        // Timers drop once per painted frame, whatever view is drawn.
        for (int i = 0; i < 3; ++i) {
            if (flashTimers[i] > 0) {
                --flashTimers[i];
            }
        }

        if (transitionMode) {
            paintLoading(g);
        } else if (menuState == 10) {
            paintDialog(g);
        } else if (!listMode) {
            paintItems(g);
        } else {
            paintList(g);
        }

    }

    /**
     * Draws a 5 by 6 grid of 30 cells starting at 'a', with 16 px columns starting at x 16, on a
     * red band between the black top and bottom bars.
     */
    private static void paintKeyboard(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 132, 30);
        g.fillRect(0, 146, 132, 30);
        g.setColor(10027008);
        g.fillRect(0, 30, 132, 116);
        drawSprite(g, 0, 132 - spriteRects[0][2], 176 - (30 + spriteRects[0][3] >> 1));
        Font font = fonts[0];
        char ch = 97;
        int lineHeight = font.getHeight() + 3;
        int top = GameCanvas.centerY - (lineHeight * 5 >> 1);

        for (int row = 0; row < 5; ++row) {
            for (int col = 0; col < 6; ++col) {
                char shown = ch;
                // Cells 26 to 29 would fall past 'z', so their chars are swapped for the glyphs
                // shown: cell 26 shows '_', 27 '(', 28 ')' and 29 the glyph with code 130.
                if (ch == 126) {
                    shown = 130;
                }

                if (ch == 123) {
                    shown = 95;
                }

                if (ch == 124) {
                    shown = 40;
                }

                if (ch == 125) {
                    shown = 41;
                }

                font.drawChar(g, shown, 16 + 16 * col, top + lineHeight * row + lineHeight);
                ++ch;
            }
        }

        g.setColor(65280);
        // The cursor cell is mapped the same way as the grid so the underline gets that glyph's
        // width. Cell 26 shows '_', but handleSelect types a space for it.
        char selected = (char) (97 + cursor);
        if (cursor == 29) {
            selected = 130;
        }

        if (cursor == 26) {
            selected = 95;
        }

        if (cursor == 27) {
            selected = 40;
        }

        if (cursor == 28) {
            selected = 41;
        }

        g.setColor(16777215);
        // A 2 px bar under the selected cell: cursor 8 is column 2, row 1, so x is 48 and y is top
        // plus two line heights.
        g.fillRect(16 + 16 * (cursor % 6), top + lineHeight * (cursor / 6) + lineHeight, font.charWidth(selected), 2);
        // The name is centred one line above the grid.
        font.drawString(g, nameInput, 132 - font.stringWidth(nameInput) >> 1, top - lineHeight - 1, 20);
    }

    /**
     * Draws a black line on every other pixel row for rowHeight rows starting at y, striping the
     * cursor row.
     */
    private static void paintStripes(Graphics g, int y) {
        g.setColor(0);
        int i = 0;

        while (true) {
            if (i >= rowHeight) {
                return;
            }

            if ((i & 1) == 0) {
                g.drawLine(0, y, 132, y);
            }
            ++i;
            ++y;
        }
    }

    static final void paintRightIcons(Graphics g, boolean highlighted) {
        // Centres the sprite in the bottom 30 px band: for a height of 10, (30 + 10) >> 1 is 20,
        // so y is 156.
        int y = 176 - (30 + spriteRects[2][3] >> 1);
        int x = 132 - spriteRects[2][2];
        drawSprite(g, highlighted ? 3 : 2, x, y);
        // Sprite 6 sits just left of the icon, centred on half the height of sprite 0.
        drawSprite(g, 6, x - spriteRects[6][2], y + (spriteRects[0][3] >> 1) - (spriteRects[6][3] >> 1));
    }

    /**
     * Scrolling text view for the listMode screens built by initHelpMenu and initAboutMenu. Only
     * scrollOffset moves; there is no selectable row.
     */
    private static void paintList(Graphics g) {
        g.setColor(0);
        // Black lines on every other row from y 30 to 144 give the text area a striped background.
        for (int i = 0; i < 116; i += 2) {
            g.fillRect(0, 30 + i, 132, 1);
        }
        paintTitle(g);
        paintListIcons(g, flashTimers[2] != 0);
        for (int i = scrollOffset; i < visibleRows + scrollOffset; ++i) {
            // Lines starting with '|' are drawn centred without the marker.
            if (itemLabels[i].length() > 0 && itemLabels[i].charAt(0) == '|') {
                // The x offset comes from the width of the whole string, marker included, while
                // only the chars after the marker are drawn.
                fonts[0].drawSubstring(g, itemLabels[i], 1, itemLabels[i].length() - 1, 132 - fonts[0].stringWidth(itemLabels[i]) >> 1, listTopY + (i - scrollOffset) * rowHeight + labelOffsetY);
            } else {
                fonts[0].drawString(g, itemLabels[i], 9, listTopY + (i - scrollOffset) * rowHeight + labelOffsetY, 20);
            }
        }

        // Scrollbar: the bar length is the visible share of the track. With 20 lines, 6 visible
        // and a row height of 15, the track is 90 px, the bar 27 px, and each step of scrollOffset
        // moves it 63 / 14 px.
        int h = visibleRows * rowHeight;
        int hiddenRows = itemCount - visibleRows;
        int barHeight = visibleRows * h / itemCount;
        // When every line fits, hiddenRows is 0 and the bar stays at the top instead of dividing
        // by zero.
        int barY = listTopY + (hiddenRows == 0 ? 0 : scrollOffset * (h - barHeight) / hiddenRows);
        g.setColor(16711680);
        g.fillRect(126, barY, 4, barHeight);
        g.setColor(0);
        g.drawRect(126, barY, 4, barHeight);
        g.setColor(16711680);
        paintUpArrow(g, 126, listTopY - 9, 9, 9);
        // The down arrow mirrors the up arrow about the screen's centre line.
        paintDownArrow(g, 126, 176 - listTopY + 3, 9, 9);
    }

    /**
     * Draws one rect of overlayImage. Entries 0..1 are the source position in the image, 2..3
     * the size, and 4..5 an offset added to (x, y). The clip cuts the rect out of the whole image
     * and is reset to 132 x 176 afterwards. Anchor 20 is TOP | LEFT.
     */
    public static final void drawOverlay(Graphics g, int spriteId, int x, int y) {
        int drawX = x + overlayRects[spriteId][4];
        int drawY = y + overlayRects[spriteId][5];
        g.setClip(drawX, drawY, overlayRects[spriteId][2], overlayRects[spriteId][3]);
        g.drawImage(overlayImage, drawX - overlayRects[spriteId][0], drawY - overlayRects[spriteId][1], 20);
        g.setClip(0, 0, 132, 176);
    }

    private static void paintDialog(Graphics g) {
        // The game view stays visible behind the box, with the bars and right icon drawn over it.
        GameCanvas.drawBars(g, false);
        paintRightIcons(g, false);

        String[] lines = GameEngine.dialogTexts[dialogIndex];
        int boxHeight = lines.length;
        int lineHeight = itemHeight;
        int pixelHeight = boxHeight * lineHeight;
        // Operator precedence makes this (176 - pixelHeight) >> 1, which centres the box
        // vertically; the same holds for the similar centring sums elsewhere.
        int y = 176 - pixelHeight >> 1;
        int barHeight = 0;
        int barY = 0;
        boolean scrolling = false;
        // Text taller than 44 px becomes a scrolling window. With a line height of 11 and 7 lines,
        // 77 px is too tall, so 4 lines show in a 44 px window at y 66, scrollOffset is capped at
        // 3, and the bar is 4 * 44 / 7 = 25 px.
        if (pixelHeight > 44) {
            scrolling = true;
            boxHeight = 44 / lineHeight;
            pixelHeight = boxHeight * lineHeight;
            y = 176 - pixelHeight >> 1;
            // moveDown raises scrollOffset without a limit in this state. This clamp keeps the
            // last page full.
            if (scrollOffset + boxHeight >= lines.length) {
                scrollOffset = lines.length - boxHeight;
            }

            barHeight = boxHeight * pixelHeight / lines.length;
            barY = y + scrollOffset * (pixelHeight - barHeight) / (lines.length - boxHeight);
        }

        int barOffset = 0;
        if (scrolling) {
            barOffset += 10;
        }

        int frameColor = 8216655;
        // In level 16, dialogs 0, 3 and 5 get a red frame and the others a green one; every other
        // level uses the default frame colour.
        if (GameCanvas.currentLevel == 16) {
            if (dialogIndex != 0 && dialogIndex != 3 && dialogIndex != 5) {
                frameColor = 65280;
            } else {
                frameColor = 16711680;
            }
        }

        g.setColor(frameColor);
        g.drawRect(13, y - 2 - 1, 105, pixelHeight + 6 + 2);
        g.setColor(0);
        g.fillRect(14, y - 2, 104, pixelHeight + 4 + 2 + 1);
        if (scrolling) {
            g.setColor(frameColor);
            g.fillRect(115 + (barOffset >> 1) - 1 + 1, y - 2 - 1, 8, pixelHeight + 6 + 2 + 1);
        }

        // When not scrolling, barHeight is 0, so this fill draws nothing.
        g.setColor(0);
        g.fillRect(115 + (barOffset >> 1) + 1, barY, 6, barHeight);
        int line;
        if (scrolling) {
            for (line = scrollOffset; line < boxHeight + scrollOffset; ++line) {
                fonts[0].drawString(g, lines[line], 132 - fonts[0].stringWidth(lines[line]) >> 1, y, 20);
                y += lineHeight;
            }
        } else {
            for (line = 0; line < boxHeight; ++line) {
                fonts[0].drawString(g, lines[line], 132 - fonts[0].stringWidth(lines[line]) >> 1, y, 20);
                y += lineHeight;
            }
        }

        // The curtain is drawn last, over the dialog.
        GameCanvas.drawCurtain(g);
    }

    private static void paintItems(Graphics g) {
        boolean leftAligned = false;
        Font font;
        // In-game menus (states 2, 6 and 7) use the small font, left-aligned. The same font choice
        // in layoutList keeps rowHeight matched to what is drawn here.
        if (fonts[1] != null && menuState != 2 && menuState != 6 && menuState != 7) {
            font = fonts[1];
        } else {
            leftAligned = true;
            font = fonts[0];
        }

        paintTitle(g);
        paintLeftIcons(g, flashTimers[0] != 0);
        // Name entry and records draw their own content in place of the item rows and arrows.
        if (menuState == 18) {
            paintKeyboard(g);
        } else if (menuState == 19) {
            paintRecords(g);
        } else {
            // While the list-icon timer runs, the list icon replaces the right icons, highlighted.
            if (flashTimers[2] == 0) {
                paintRightIcons(g, flashTimers[1] != 0);
            } else {
                paintListIcons(g, true);
            }

            // In-game screens fill the cursor row with a solid colour before the stripes are drawn
            // over it.
            if (menuState == 2 || menuState == 6 || menuState == 7 || menuState == 17) {
                g.setColor(13002497);
                g.fillRect(0, listTopY + (cursor - scrollOffset) * rowHeight, 132, rowHeight);
            }

            for (int i = scrollOffset; i < visibleRows + scrollOffset; ++i) {
                String label = itemLabels[i];
                // Flags 1..6 append the current setting to the label. handleSelect, moveLeft
                // and moveRight change the same values.
                if (itemFlag[i] != 0) {
                    switch (itemFlag[i]) {
                        case 1:
                            label = new StringBuffer().append(label).append(" ").append(Progress.volume == 0 || !GameCanvas.soundOn ? GameCanvas.messages[12] : new StringBuffer().append(Progress.volume).append("%").toString()).toString();
                            break;
                        case 2:
                            label = new StringBuffer().append(label).append(" ").append(GameCanvas.vibrationEnabled ? GameCanvas.messages[11] : GameCanvas.messages[12]).toString();
                            break;
                        case 3:
                            label = new StringBuffer().append(label).append(" ").append(!GameCanvas.musicMode ? GameCanvas.messages[45] : GameCanvas.messages[46]).toString();
                            break;
                        case 4:
                            label = new StringBuffer().append(label).append(" ").append(GameCanvas.sensitivity).toString();
                            break;
                        case 5:
                            label = new StringBuffer().append(label).append(" ").append(GameCanvas.tiltEnabled ? GameCanvas.messages[11] : GameCanvas.messages[12]).toString();
                            break;
                        case 6:
                            label = new StringBuffer().append(label).append(" ").append(GameCanvas.showWeapon ? GameCanvas.messages[11] : GameCanvas.messages[12]).toString();
                    }
                }

                // The cursor row is found by index, so no stripe is drawn while the cursor is
                // outside the visible window.
                if (i == cursor) {
                    paintStripes(g, listTopY + (cursor - scrollOffset) * rowHeight);
                }

                int x;
                if (leftAligned) {
                    x = 9;
                } else {
                    x = 132 - font.stringWidth(label) >> 1;
                }

                font.drawString(g, label, x, listTopY + (i - scrollOffset) * rowHeight + labelOffsetY, 20);
            }

            int arrowX = GameCanvas.centerX - 4;
            // Filled triangles above and below the rows show that more items lie in that
            // direction.
            if (scrollOffset > 0) {
                g.setColor(16777215);
                g.fillTriangle(arrowX, listTopY, arrowX + 8, listTopY, arrowX + 4, listTopY - 8);
            }

            if (visibleRows + scrollOffset < itemCount) {
                g.setColor(16777215);
                g.fillTriangle(arrowX, 176 - listTopY, arrowX + 8, 176 - listTopY, arrowX + 4, 176 - listTopY + 8);
            }

        }
    }

    private static void paintTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 132, 30);
        // A negative id leaves only the black band, as in the pause menu.
        if (titleId < 0) {
            return;
        }

        fonts[0].drawString(g, new StringBuffer().append("").append(GameCanvas.messages[titleId]).toString(), 132 - fonts[0].stringWidth(GameCanvas.messages[titleId]) >> 1, 30 - fonts[0].getHeight() >> 1, 20);
    }

    /**
     * Draws a half-height rect, then a triangle narrowing below it. For 9 by 9: a 9 by 4 rect,
     * then four lines of half-width 3, 2, 1 and 0, since bottom starts 7 rows below top and the
     * gap closes by 2 per step.
     */
    private static void paintDownArrow(Graphics g, int x, int y, int width, int height) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        g.setColor(16711680);
        g.fillRect(x, y, width, halfHeight);
        int centerX = x + halfWidth;
        int span = halfHeight - 1;
        int top = y + halfHeight;
        int bottom = top + halfHeight * 2 - 1;

        while (bottom >= top) {
            g.drawLine(centerX - span, top, centerX + span, top);
            --span;
            ++top;
            --bottom;
        }

    }

    /**
     * Mirror of paintDownArrow: rows widening from a point, then a rect. For 9 x 9: four lines
     * of half-width 0..3, then a 9 x 4 rect from centerX - 4. The loop counts with row while y
     * moves down, so the rect starts just below the last line.
     */
    private static void paintUpArrow(Graphics g, int x, int y, int width, int height) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int endY = y + halfHeight;
        int centerX = x + halfWidth;
        int span = 0;
        g.setColor(16711680);

        for (int row = y; row < endY; ++row) {
            g.drawLine(centerX - span, y, centerX + span, y);
            ++span;
            ++y;
        }

        g.fillRect(centerX - span, y, width, halfHeight);
    }

    private static void paintLeftIcons(Graphics g, boolean highlighted) {
        // The left soft-key icon is centred in the bottom 30 px band, with sprite 6 drawn just
        // right of it.
        int y = 176 - (30 + spriteRects[0][3] >> 1);
        drawSprite(g, highlighted ? 1 : 0, 0, y);
        drawSprite(g, 6, spriteRects[0][2], y + (spriteRects[0][3] >> 1) - (spriteRects[6][3] >> 1));
    }

    private static void paintRecords(Graphics g) {
        // The screen keeps only the left soft-key icon, so select or back leave it.
        drawSprite(g, 6, spriteRects[0][2], 176 - (30 + spriteRects[0][3] >> 1) + (spriteRects[0][3] >> 1) - (spriteRects[6][3] >> 1));
        drawSprite(g, 0, 0, 176 - (30 + spriteRects[0][3] >> 1));
        // Rows are 1.5 font heights apart, and the five rows are centred on the screen with the
        // text centred in each row.
        int lineHeight = fonts[0].getHeight() + (fonts[0].getHeight() >> 1);
        int top = 176 - lineHeight * 5 >> 1;
        int padding = lineHeight - fonts[0].getHeight() >> 1;

        for (int rank = 0; rank < 5; ++rank) {
            String name = "";

            for (int pos = 0; pos < 10; ++pos) {
                // Each record row is 12 bytes: name bytes 0 to 9, ending at the first zero, then
                // minutes and seconds.
                int ch = ResourceLoader.saveData[330 + rank * 12 + pos];
                if (ch == 0) {
                    break;
                }

                // Java bytes are signed, so 256 is added to read stored values 128 to 255.
                if (ch < 0) {
                    ch += 256;
                }

                // Stored bytes from 192 up map back to Cyrillic characters.
                if (ch >= 192) {
                    ch += 848;
                }

                name = new StringBuffer().append(name).append((char) ch).toString();
            }

            // The time is shown as zero-padded mm:ss, so 3 minutes 7 seconds is 03:07,
            // right-aligned 10 px from the edge.
            int minutes = ResourceLoader.saveData[330 + rank * 12 + 10] & 255;
            int seconds = ResourceLoader.saveData[330 + rank * 12 + 11] & 255;
            String time = new StringBuffer().append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString()).append(':').append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString()).toString();
            fonts[0].drawString(g, name, 9, top + padding + rank * lineHeight, 20);
            fonts[0].drawString(g, time, 132 - fonts[0].stringWidth(time) - 9 - 1, top + padding + rank * lineHeight, 20);
        }

    }

    /**
     * Same layout as drawOverlay, with a seventh entry picking the image in spriteImages. Entries
     * are signed bytes, so sizes and offsets are limited to -128..127.
     */
    public static final void drawSprite(Graphics graphics, int frame, int x, int y) {
        int drawX = x + spriteRects[frame][4];
        int drawY = y + spriteRects[frame][5];
        graphics.setClip(drawX, drawY, spriteRects[frame][2], spriteRects[frame][3]);
        graphics.drawImage(spriteImages[spriteRects[frame][6]], drawX - spriteRects[frame][0], drawY - spriteRects[frame][1], 20);
        graphics.setClip(0, 0, 132, 176);
    }

    private static void paintListIcons(Graphics g, boolean highlighted) {
        // Like the right icons, but with sprites 4 and 5 for text screens.
        int y = 176 - (30 + spriteRects[4][3] >> 1);
        int x = 132 - spriteRects[4][2];
        drawSprite(g, highlighted ? 5 : 4, x, y);
        drawSprite(g, 6, x - spriteRects[6][2], y + (spriteRects[0][3] >> 1) - (spriteRects[6][3] >> 1));
    }

    private static void initExitConfirm() {
        // Action 3 returns to the pause menu and action 11 stops the game loop.
        titleId = 47;
        appendItem(0, 3, 0);
        appendItem(1, 11, 0);
    }

    static void initMenuExitConfirm() {
        // Same as initExitConfirm, except the first item returns to the main menu, from where back
        // opened it.
        titleId = 47;
        appendItem(0, 0, 0);
        appendItem(1, 11, 0);
    }

    static void handleSelect() {
        // A positive subState makes the next switchState start the new screen at the top.
        subState = 1;
        if (menuState == 19) {
            // In records view, select restarts the current level when GameEngine.results does not
            // hold exactly one entry; otherwise it returns to the main menu.
            if (GameEngine.results.length != 1) {
                menuState = 2;
                GameCanvas.paused = false;
                menuActive = false;
                GameEngine.restartLevel(GameCanvas.currentLevel);
                return;
            }

            setFlash((byte) 0);
            menuState = 1;
            return;
        }

        if (menuState == 18) {
            char ch;
            // Cell 29 deletes the last char, and does nothing on an empty name.
            if (cursor == 29) {
                if (nameInput.length() == 0 || nameInput == "") {
                    return;
                }

                nameInput = nameInput.substring(0, nameInput.length() - 1);
                return;
            }

            // Names stop at 10 chars: the length check runs before the append.
            if (nameInput.length() > 9) {
                return;
            }

            // Cells 0 to 25 type a to z, 26 a space, 27 '(' and 28 ')'.
            ch = (char) (97 + cursor);
            if (cursor == 26) {
                ch = 32;
            }

            if (cursor == 27) {
                ch = 40;
            }

            if (cursor == 28) {
                ch = 41;
            }

            nameInput = new StringBuffer().append(nameInput).append(ch).toString();
            return;
        }

        setFlash((byte) 0);
        if (listMode) {
            // Text screens have no selectable row: select only checks the cheat codes on the about
            // screen, then acts like back.
            if (cheatEnabled && menuState == 15 && cheatInput != null && cheatInput != "") {
                if (cheatInput.charAt(0) == 35 && cheatInput.charAt(1) == 50 && cheatInput.charAt(2) == 53) {
                    allLevels = !allLevels;
                }

                if (cheatInput.charAt(0) == 35 && cheatInput.charAt(1) == 55 && cheatInput.charAt(2) == 53) {
                    showDebug = !showDebug;
                }

                if (cheatInput.charAt(0) == 35 && cheatInput.charAt(1) == 56 && cheatInput.charAt(2) == 53) {
                    toggleC = !toggleC;
                }
            }

            handleCancel();
        } else {
            if (menuState == 10) {
                handleMenuAction();
                return;
            }

            // Flag handling is skipped for action 10. Flags 1 to 6 change a setting in place and
            // return without changing screen. Negative flags act and then fall through to the
            // action, so the start menu's sound choices (flags -1 and -2, action 0) then open the
            // main menu. Flags 10 and up reach the default case and go on to the action.
            if (itemFlag[cursor] != 0 && itemAction[cursor] != 10) {
                switch (itemFlag[cursor]) {
                    case -3:
                        GameCanvas.running = false;
                        break;
                    case -2:
                        GameCanvas.soundOn = true;
                        GameCanvas.playMenuMusic();
                        break;
                    case -1:
                        GameCanvas.soundOn = false;
                        Progress.volume = 0;
                        break;
                    case 1:
                        moveRight();
                        return;
                    case 2:
                        GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                        if (GameCanvas.vibrationEnabled) {
                            GameCanvas.vibrate();
                        }
                        return;
                    case 3:
                        GameCanvas.musicMode = !GameCanvas.musicMode;
                        return;
                    case 4:
                        ++GameCanvas.sensitivity;
                        if (GameCanvas.sensitivity > GameCanvas.maxSensitivity) {
                            GameCanvas.sensitivity = 0;
                        }
                        return;
                    case 5:
                        GameCanvas.tiltEnabled = !GameCanvas.tiltEnabled;
                        return;
                    case 6:
                        GameCanvas.showWeapon = !GameCanvas.showWeapon;
                        return;
                    default:
                        break;
                }
            }

            // Saved so switchState can put the cursor back when subState is negative.
            savedCursor = cursor;
            savedScroll = scrollOffset;
            byte action = itemAction[cursor];
            // Actions 0 to 7 and 12 to 15 only change menuState; the next update builds that
            // screen.
            switch (action) {
                case 0:
                    menuState = 1;
                    break;
                case 1:
                    menuState = 5;
                    break;
                case 2:
                    menuState = 3;
                    break;
                case 3:
                    menuState = 2;
                    break;
                case 4:
                    menuState = 14;
                    break;
                case 5:
                    menuState = 15;
                    cheatInput = "";
                    break;
                case 6:
                    // Action 6 is resume: in state 2, handleMenuAction flips the pause flags back
                    // to play.
                    handleMenuAction();
                    break;
                case 7:
                    menuState = 4;
                    break;
                default:
                    switch (action) {
                        case 9: {
                            GameCanvas.showTimer = false;
                            // The demo level running behind the menu is unloaded before a new game
                            // starts.
                            if (GameCanvas.demoEnabled) {
                                transitionMode = true;
                                loadState = 0;
                                GameEngine.unloadLevel();
                                transitionMode = false;
                            }

                            int level = 1;
                            GameEngine.elapsed = 0;
                            // Flag 120 continues the saved game.
                            if (itemFlag[cursor] == 120) {
                                GameEngine.prepareRun(false, false);
                                level = GameCanvas.currentLevel;
                            }

                            if (itemFlag[cursor] >= 100 && itemFlag[cursor] != 120) {
                                // Level items come first in addNumberedItems, so item i starts
                                // level i + 1.
                                level = cursor + 1;
                                GameCanvas.currentLevel = (byte) level;
                                GameEngine.prepareRun(true, false);
                            }

                            // Flags 10..12 select the difficulty.
                            if (itemFlag[cursor] <= 12 && itemFlag[cursor] >= 10) {
                                // Flags 10, 11 and 12 give difficulty 0, 1 and 2, and the run
                                // starts at level 1.
                                AiController.difficulty = (byte) (itemFlag[cursor] - 10);
                                GameEngine.resetRun();
                            }

                            // Every branch above leaves level set. currentLevel is written last so
                            // the loading-screen title matches the level being loaded.
                            GameCanvas.currentLevel = (byte) level;
                            transitionMode = true;
                            loadState = 0;
                            GameCanvas.releaseFont();
                            // While the level loads, paint shows the loading screen; afterwards
                            // the menu moves to state 2 with play unpaused.
                            GameEngine.loadLevel(level);
                            transitionMode = false;
                            menuState = 2;
                            GameCanvas.paused = false;
                            menuActive = false;
                            break;
                        }
                        case 10:
                            openMainMenu();
                            break;
                        case 11:
                            GameCanvas.running = false;
                            break;
                        case 12:
                            menuState = 6;
                            break;
                        case 13:
                            menuState = 7;
                            break;
                        case 14:
                            menuState = 8;
                            break;
                        case 15:
                            menuState = 9;
                            break;
                        case 16:
                            menuState = 16;

                            // Wiping every byte of saveData also clears the records table at
                            // offset 330. State 16 then shows a single item whose action 2 returns
                            // to settings.
                            for (int i = 0; i < ResourceLoader.saveData.length; ++i) {
                                ResourceLoader.saveData[i] = 0;
                            }

                            ResourceLoader.dirty = true;
                            ResourceLoader.save();
                            break;
                        case 17:
                            // Restart reloads the current level and resumes play, leaving
                            // menuState unchanged.
                            transitionMode = true;
                            loadState = 0;
                            GameEngine.restartLevel(GameCanvas.currentLevel);
                            transitionMode = false;
                            GameCanvas.paused = false;
                            menuActive = false;
                            break;
                        case 18:
                            // Timed run: from level 1 at difficulty 1, with showTimer set so the
                            // loading title uses message 27. checkHighScore later ranks
                            // GameCanvas.bestTime.
                            GameEngine.resetRun();
                            GameCanvas.showTimer = true;
                            AiController.difficulty = 1;
                            transitionMode = true;
                            loadState = 0;
                            GameCanvas.releaseFont();
                            GameEngine.loadLevel(1);
                            transitionMode = false;
                            menuState = 2;
                            GameCanvas.paused = false;
                            menuActive = false;
                            break;
                        case 19:
                            menuState = 19;
                            break;
                        case 20:
                            GameCanvas.wasLoading = false;
                            Effects.play();
                            break;
                        case 101:
                            // Path menu items open dialogs 1, 2 and 4 through openDialog.
                            openDialog((byte) 1);
                            break;
                        case 102:
                            openDialog((byte) 2);
                            break;
                        case 103:
                            openDialog((byte) 4);
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    private static void handleMenuAction() {
        // A pending resume drops straight back to play.
        if (GameEngine.resumePending) {
            menuState = 2;
            GameEngine.resumePending = false;
            GameCanvas.paused = false;
            menuActive = false;
            return;
        }

        // In level 16, indices 2 and 4 restore the checkpoint and advance to 3 and 5 while
        // staying in the dialog. Index 3 saves the result before leaving the level.
        if (GameCanvas.currentLevel == 16) {
            switch (dialogIndex) {
                case 1:
                    GameEngine.nextStep();
                    GameEngine.resumePending = false;
                    dialogIndex = 0;
                    return;
                case 2:
                    dialogIndex = 3;
                    GameCanvas.redrawRequested = true;
                    GameEngine.moveTo(GameEngine.savedX, GameEngine.savedY);
                    GameEngine.restore(GameEngine.checkpoint);
                    GameEngine.refreshView();
                    return;
                case 3:
                    GameEngine.saveResult();
                    GameEngine.exitLevel();
                    break;
                case 4:
                    dialogIndex = 5;
                    GameCanvas.redrawRequested = true;
                    GameEngine.moveTo(GameEngine.savedX, GameEngine.savedY);
                    GameEngine.restore(GameEngine.checkpoint);
                    GameEngine.refreshView();
                    return;
                case 6:
                    GameEngine.exitLevel();
                    break;
                default:
                    break;
            }
        }

        if (menuState == 10) {
            if (GameCanvas.currentLevel == 17) {
                GameEngine.exitLevel();
                return;
            }

            // menuState becomes 2 before the check below. So in this same call, paused and
            // menuActive flip back from the values openDialog set, and play resumes.
            Dialog.pending = true;
            menuState = 2;
        }

        // Toggling rather than setting lets the same call pause from play and resume from the
        // pause menu. handleCancel calls this for every state, so back in state 2 switches between
        // the two.
        if (menuState == 2) {
            GameCanvas.paused = !GameCanvas.paused;
            menuActive = !menuActive;
            GameEngine.refreshView();
        }
    }

    static boolean checkHighScore(boolean save) {
        // bestTime is in milliseconds: 125500 becomes 125 seconds, stored as 2 minutes 5 seconds.
        int totalSeconds = GameCanvas.bestTime / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        for (int rank = 0; rank < 5; ++rank) {
            int stored = (ResourceLoader.saveData[330 + rank * 12 + 10] & 255) * 60 + (ResourceLoader.saveData[330 + rank * 12 + 11] & 255);
            // A record is displaced only by a strictly longer time, so rows run from longest to
            // shortest and an equal time ranks below the existing one. Empty rows read as 0
            // seconds, so any time above 0 fills them. With save false this is only a check.
            if (stored < totalSeconds) {
                if (!save) {
                    return true;
                }

                int moved = 0;

                // Rows from rank downward shift one place, dropping the fifth, and the freed row
                // is zeroed so a short name is zero-terminated.
                for (int row = 4; row > rank; --row) {
                    for (int pos = 0; pos < 12; ++pos) {
                        ResourceLoader.saveData[330 + row * 12 + pos] = ResourceLoader.saveData[330 + (row - 1) * 12 + pos];
                    }
                }

                for (int pos = 0; pos < 12; ++pos) {
                    ResourceLoader.saveData[330 + rank * 12 + pos] = 0;
                }

                int length = nameInput.length();
                if (length > 10) {
                    length = 10;
                }

                for (int pos = 0; pos < length; ++pos) {
                    int ch = nameInput.charAt(pos);
                    // Chars from 848 up are stored 848 lower, which undoes the shift in
                    // paintRecords: 1040 is stored as 192. With the zero terminator, only chars
                    // 1..191 and 1040..1103 read back unchanged.
                    if (ch >= 848) {
                        ch -= 848;
                    }

                    ResourceLoader.saveData[330 + rank * 12 + pos] = (byte) ch;
                }

                // Stored as bytes and read back with & 255, so minutes up to 255 come back intact.
                ResourceLoader.saveData[330 + rank * 12 + 10] = (byte) minutes;
                ResourceLoader.saveData[330 + rank * 12 + 11] = (byte) seconds;
                ResourceLoader.dirty = true;
                ResourceLoader.save();
                // Once a record is saved the method returns false, so a true result only ever
                // comes from a check with save false.
                return false;
            }
        }

        return false;
    }

    /**
     * After a survival death: a time that ranks opens name entry and answers true.
     */
    static boolean confirmContinue(boolean save) {
        if (!checkHighScore(save)) {
            return false;
        }
        menuState = 18;
        nameInput = "";
        menuActive = true;
        GameCanvas.paused = true;
        return true;
    }

    private static void initLeaveConfirm() {
        // Action 3 returns to the pause menu and action 10 goes back to the main menu through
        // openMainMenu.
        titleId = 47;
        appendItem(0, 3, 0);
        appendItem(1, 10, 0);
    }

    static void handleCancel() {
        if (menuState == 18) {
            // Back on the name keyboard ends entry: the name is saved into the table and the
            // records screen is shown.
            menuState = 19;
            checkHighScore(true);
            return;
        }
        // An open Dialog takes the back key first.
        if (Dialog.pending) {
            Dialog.dismiss();
            return;
        }
        // Flashes the right soft-key icon; setFlash does nothing during play.
        setFlash((byte) 1);
        if (GameCanvas.currentLevel == 17) {
            // In level 17, back only runs handleMenuAction, which in a dialog exits the level.
            handleMenuAction();
        } else {
            // handleMenuAction runs first and may already resume play. The switch then maps each
            // screen to its parent: submenus to the main menu, the main menu to its exit confirm,
            // and the in-game confirms to the pause menu.
            handleMenuAction();
            switch (menuState) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 8:
                case 14:
                case 15:
                    menuState = 1;
                    break;
                case 1:
                    menuState = 8;
                    break;
                case 6:
                case 7:
                    menuState = 2;
            }
        }

    }

    public static final void loadSprites() {
        spriteImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                // Images are named c0 and c1. A failed load leaves that slot null, and drawSprite
                // would then draw from a null image.
                spriteImages[i] = ResourceLoader.loadImage(new StringBuffer().append("c").append(i).toString());
            } catch (Exception e) {
            }
        }
    }

    public static final void loadSpriteTable() {
        byte[] b = ResourceLoader.archive.load("cc", -1);
        // Seven bytes per entry; any bytes past the last full entry are ignored, so 75 bytes give
        // 10 entries.
        spriteRects = new byte[b.length / 7][7];
        for (int pos = 0, entry = 0; entry < spriteRects.length; entry++) {
            for (int field = 0; field < spriteRects[0].length; field++) {
                spriteRects[entry][field] = b[pos];
                pos++;
            }
        }
    }

    public static final void loadImageTable() {
        // Loads only once. Any failure leaves both the table and the image null.
        if (overlayRects != null || overlayImage != null) {
            return;
        }
        try {
            byte[] b = ResourceLoader.archive.load("ccc", -1);
            overlayRects = new byte[b.length / 6][6];
            for (int pos = 0, entry = 0; entry < overlayRects.length; entry++) {
                for (int field = 0; field < overlayRects[0].length; field++) {
                    overlayRects[entry][field] = b[pos];
                    pos++;
                }
            }
            overlayImage = ResourceLoader.loadImage("ccu");
        } catch (Exception ex) {
            overlayImage = null;
            overlayRects = null;
        }
    }

    /**
     * paintLoading draws the splash on its first frame and then drops the reference, so it appears
     * once per load.
     */
    static final void loadSplash() {
        try {
            splashImage = ResourceLoader.loadImage("il0");
        } catch (Exception e) {
        }
    }

    static final void layoutList() {
        // Both branches compute the same layout; they differ only in which font sets the row
        // height.
        if (!listMode) {
            Font font;
            if (fonts[1] != null && menuState != 2 && menuState != 6 && menuState != 7) {
                font = fonts[1];
            } else {
                font = fonts[0];
            }

            listY = 88;
            listHeight = 92;
            // With a font 12 px high, rows are 19 px, labels sit 3 px down, 92 / 19 gives 4
            // visible rows, and listTopY is 88 - 38 = 50.
            rowHeight = (short) (font.getHeight() + 7);
            labelOffsetY = (short) (rowHeight - font.getHeight() >> 1);
            visibleRows = listHeight / rowHeight;
            if (visibleRows > itemCount) {
                visibleRows = itemCount;
            }

            listTopY = (short) (listY - (visibleRows * rowHeight >> 1));
        } else {
            listY = 88;
            listHeight = 92;
            rowHeight = (short) (fonts[0].getHeight() + 7);
            labelOffsetY = (short) (rowHeight - fonts[0].getHeight() >> 1);
            visibleRows = listHeight / rowHeight;
            if (visibleRows > itemCount) {
                visibleRows = itemCount;
            }

            listTopY = (short) (listY - (visibleRows * rowHeight >> 1));
        }

    }

    private static void paintLoading(Graphics g) {
        int y;
        String title;
        // At 101 only the bottom band is cleared, leaving whatever is already on screen above it.
        if (loadState == 101) {
            g.setColor(0);
            g.fillRect(0, 146, 132, 30);
        } else {
            if (splashImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(splashImage, 132 - splashImage.getWidth() >> 1, 176 - splashImage.getHeight() >> 1, 20);
                splashImage = null;
            }

            y = 146 + (30 - spriteRects[7][3] >> 1);
            // The 99 px track holds as many segments as fit. With 9 px segments that is 11, and
            // loadState 50 gives 5 segments, of which only the even ones (0, 2 and 4) are drawn,
            // making a dashed bar.
            int maxSegments = 99 / spriteRects[7][2];
            g.setColor(8216655);
            g.fillRect(16, 160, 99, 1);
            int segments = maxSegments * loadState / 100;
            if (GameCanvas.currentLevel != 0) {
                // Level titles use message 30 + level up to level 10 and 40 + level above,
                // matching the level list labels; timed runs show message 27.
                title = GameCanvas.messages[GameCanvas.currentLevel <= 10 ? 30 + GameCanvas.currentLevel : 40 + GameCanvas.currentLevel];
                if (GameCanvas.showTimer) {
                    title = GameCanvas.messages[27];
                }

                int textY = 176 - fonts[0].getHeight() >> 1;
                g.setColor(0);
                g.fillRect(0, textY - 2, 132, fonts[0].getHeight() + 4);
                g.setColor(16777215);
                g.fillRect(0, textY - 2, 132, 1);
                g.fillRect(0, textY + fonts[0].getHeight() + 2, 132, 1);
                fonts[0].drawString(g, title, 132 - fonts[0].stringWidth(title) >> 1, textY, 20);
            }

            for (int h = 0; h < segments; ++h) {
                if ((h & 1) == 0) {
                    drawSprite(g, 7, 16 + h * spriteRects[7][2], y);
                }
            }

        }
    }

    private static void setLoaded() {
        // Reached only when switchState enters the dialog state 10.
        loaded = true;
    }

    private static void initAboutMenu() {
        titleId = 9;
        // Help and about are wrapped text, not items: labels come straight from the archive and
        // listMode sends paint to paintList.
        itemLabels = loadStrings("ab");
        itemCount = itemLabels.length;
        listMode = true;
    }

    private static void initPathMenu() {
        // No title is set, so the previous titleId stays. Actions 101 to 103 open dialogs 1, 2 and
        // 4.
        appendItem(58, 101, 0);
        appendItem(59, 102, 0);
        appendItem(60, 103, 0);
    }

    private static void initPauseMenu() {
        // The pause menu has no title. It offers resume (action 6), restart (17), the in-place
        // settings with flags 1, 4, 5 and 6, and two confirms (actions 12 and 13).
        titleId = -1;
        appendItem(3, 6, 0);
        appendItem(24, 17, 0);
        appendItem(16, 0, 1);
        appendItem(41, 0, 4);
        if (GameCanvas.sensorAvailable) {
            appendItem(30, 0, 5);
        }
        appendItem(50, 0, 6);
        appendItem(25, 12, 0);
        appendItem(10, 13, 0);
    }

    private static void initDifficultyMenu() {
        // Message 22 titles the screen. The three start items carry difficulty flags 10 to 12 and
        // are followed by back.
        titleId = 22;
        appendItem(19, 9, 10);
        appendItem(20, 9, 11);
        appendItem(21, 9, 12);
        appendItem(23, 0, 0);
    }

    private static void initHelpMenu() {
        titleId = 8;
        itemLabels = loadStrings("he");
        itemCount = itemLabels.length;
        listMode = true;
    }

    private static void initMainMenu() {
        titleId = 14;
        appendItem(2, 1, 0);
        // Continue (flag 120) needs progress. Level select also shows when allLevels is set.
        if (GameCanvas.levelsReached > 0) {
            appendItem(3, 9, 120);
        }

        if (GameCanvas.levelsReached > 0 || allLevels) {
            appendItem(6, 7, 0);
        }
        appendItem(27, 18, 0);
        appendItem(28, 19, 0);
        // The item with action 20 appears only when promoEnabled is set.
        if (GameCanvas.promoEnabled) {
            appendItem(4, 20, 0);
        }
        appendItem(7, 2, 0);
        appendItem(8, 4, 0);
        appendItem(9, 5, 0);
        appendItem(10, 14, 0);
    }

    private static void initSettings() {
        titleId = 7;
        // Flags 1 to 6 make paintItems show each current value. The tilt item needs
        // sensorAvailable, and action 15 opens the reset confirm.
        appendItem(16, 0, 1);
        appendItem(17, 0, 2);
        if (GameCanvas.sensorAvailable) {
            appendItem(30, 0, 5);
        }
        appendItem(50, 0, 6);
        appendItem(44, 0, 3);
        appendItem(41, 0, 4);
        appendItem(42, 15, 0);
        appendItem(23, 0, 0);
    }

    private static void initResetDone() {
        // The only item returns to settings.
        titleId = 48;
        appendItem(23, 2, 0);
    }

    static void initRecords() {
        // Only the title is set; paintItems draws the table from saveData in place of items.
        titleId = 28;
    }

    // Key repeat: fires on the first press, then again once the counter reaches 10.
    private static boolean checkRepeatDelay() {
        // After the first call, three calls count 13 down to 10 without firing. From then on every
        // call fires, until repeatTicks is set to 0 or below.
        if (GameCanvas.repeatTicks <= 0) {
            GameCanvas.repeatTicks = 13;
        } else if (GameCanvas.repeatTicks == 10) {
            return true;
        } else {
            --GameCanvas.repeatTicks;
            return false;
        }

        return true;
    }

    static final void moveDown() {
        if (!checkRepeatDelay()) {
            return;
        }

        if (menuState == 18) {
            // Moves one keyboard row down. The last row (cells 24 to 29) keeps the cursor where it
            // is.
            cursor += 6;
            if (cursor > 29) {
                cursor -= 6;
            }
        } else if (menuState == 10) {
            ++scrollOffset;
        } else if (!listMode) {
            // Going past the last item wraps the cursor to the top; otherwise the window scrolls
            // one row when the cursor passes its bottom.
            ++cursor;
            if (cursor >= itemCount) {
                cursor = 0;
                scrollOffset = 0;
            }

            if (cursor >= visibleRows + scrollOffset) {
                ++scrollOffset;
            }
        } else if (visibleRows < itemCount && visibleRows + scrollOffset < itemCount) {
            ++scrollOffset;
        }
    }

    static final void moveLeft() {
        // Left and right skip the repeat delay, so they act on every call.
        if (menuState == 18) {
            --cursor;
            if (cursor < 0) {
                cursor = 0;
            }
        } else {
            if (itemFlag != null && itemFlag.length != 0) {
                if (itemFlag[cursor] == 1) {
                    // Volume moves in steps of 10. Stepping down to 0 turns sound off, and left at
                    // 0 wraps to 100 with sound on.
                    if (Progress.volume != 0) {
                        Progress.volume -= 10;
                        if (Progress.volume == 0) {
                            GameCanvas.soundOn = false;
                            GameCanvas.resumeSound();
                        }
                        Progress.applyVolume();
                    } else {
                        GameCanvas.soundOn = true;
                        GameCanvas.playMenuMusic();
                        Progress.volume = 100;
                        Progress.applyVolume();
                    }
                }

                if (itemFlag[cursor] == 2) {
                    GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                }

                if (itemFlag[cursor] == 3) {
                    GameCanvas.musicMode = !GameCanvas.musicMode;
                }

                // Sensitivity wraps from 0 to maxSensitivity. Flags 5 and 6 are not handled here;
                // select toggles them.
                if (itemFlag[cursor] == 4) {
                    --GameCanvas.sensitivity;
                    if (GameCanvas.sensitivity < 0) {
                        GameCanvas.sensitivity = GameCanvas.maxSensitivity;
                    }
                }
            }
        }
    }

    /**
     * Right mirrors moveLeft: at 100, volume wraps to 0 and sound goes off. Select on a flag 1
     * item calls this too.
     */
    static final void moveRight() {
        if (menuState == 18) {
            ++cursor;
            if (cursor > 29) {
                cursor = 29;
            }
        } else {
            if (itemFlag != null && itemFlag.length != 0) {
                if (itemFlag[cursor] == 1) {
                    if (Progress.volume != 100) {
                        Progress.volume += 10;
                        if (Progress.volume == 10) {
                            GameCanvas.soundOn = true;
                            GameCanvas.playMenuMusic();
                        }

                        Progress.applyVolume();
                    } else {
                        GameCanvas.soundOn = false;
                        Progress.volume = 0;
                        Progress.applyVolume();
                        GameCanvas.resumeSound();
                    }
                }

                if (itemFlag[cursor] == 2) {
                    GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                }

                if (itemFlag[cursor] == 3) {
                    GameCanvas.musicMode = !GameCanvas.musicMode;
                }

                if (itemFlag[cursor] == 4) {
                    ++GameCanvas.sensitivity;
                    if (GameCanvas.sensitivity > GameCanvas.maxSensitivity) {
                        GameCanvas.sensitivity = 0;
                    }
                }
            }
        }
    }

    static final void moveUp() {
        if (!checkRepeatDelay()) {
            return;
        }

        if (menuState == 18) {
            // Moves one keyboard row up; the top row keeps the cursor where it is.
            cursor -= 6;
            if (cursor < 0) {
                cursor += 6;
            }
        } else if (menuState == 10) {
            if (scrollOffset > 0) {
                --scrollOffset;
            }
        } else if (!listMode) {
            --cursor;
            // Wrapping to the last item also scrolls to the last page: with 8 items and 4 visible
            // rows, the cursor becomes 7 and scrollOffset 4.
            if (cursor < 0) {
                cursor = itemCount - 1;
                scrollOffset = itemCount - visibleRows;
            }

            if (cursor < scrollOffset) {
                --scrollOffset;
            }
        } else if (scrollOffset > 0) {
            --scrollOffset;
        }
    }

    private static void initResetConfirm() {
        // Message 43 titles the screen. Action 2 returns to settings and action 16 wipes the save.
        titleId = 43;
        appendItem(0, 2, 0);
        appendItem(1, 16, 0);
    }

    private static void setFlash(byte flashType) {
        // No flash in state 2, the pause menu and play.
        if (menuState == 2) {
            return;
        }

        if (menuState >= 0 && menuState <= 9 || menuState == 20) {
            flashTimers[flashType] = 2;
        }

        // The text screens 14 and 15 always flash the list icon, whatever flashType is passed.
        switch (menuState) {
            case 14:
                flashTimers[2] = 2;
                break;
            case 15:
                flashTimers[2] = 2;
        }

    }

    private static void initStartMenu() {
        // The two items set sound off (flag -1) or on (flag -2) and then open the main menu
        // through action 0.
        titleId = 15;
        appendItem(0, 0, -1);
        appendItem(1, 0, -2);
    }

    private static final String[] loadStrings(String resourceName) {
        String text = ResourceLoader.archive.getText(resourceName);
        // Wrapped to 113 px with fonts[0], so fonts must exist first. Lines drawn from x 9 then
        // end at x 122, clear of the scrollbar at 126.
        return ResourceLoader.archive.wrapText(text, fonts[0], 113, true);
    }
}
