/*
 * Runs the game's world on static state: parseLevel builds the grid, units, items, triggers and
 * dialogs from a level text, the update methods advance one frame of input, sight, pickups,
 * triggers, doors, shots, timers and objectives, and render projects and clips every visible
 * surface for SoftwareRasterizer. A cell is CELL units, and in 16.16 that is 1 << 26, so x >> 26
 * gives a position's column. players[0] is always the one controlled; players[1..] are the units
 * AiController drives. A level must be loaded before the updates run; render returns early while
 * map is null.
 */
import java.util.Random;
import java.util.Vector;

/**
 * The world and its rules: a grid of cells CELL units wide read from "lvl<n>", the units in
 * players[], items, doors, triggers, projectiles and effects, and the view rendered through
 * SoftwareRasterizer into frame. World positions are 16.16 units; z is up.
 */
final class GameEngine {
    /**
     * CELL is a cell's width in units, EYE the camera's height above the floor, RANGE the cells
     * drawn and seen around the eye on each axis.
     */
    static final int CELL = 1024, EYE = 512, RANGE = 12;
    // Rasterizer tables and buffers.
    static int[] frame, screenBuffer, reciprocal, shadeTable;
    static byte[][] textures;
    static int[][] palettes;
    static int textureIndex, shade = 256;
    static int[] cameraPos = new int[3];
    static int cameraYaw, cameraPitch = 270;
    static byte[][] spriteData;
    static int[] spritePalette;
    static short[][] spriteInfo;
    /**
     * Rows 1 to 4 hold the pixel extents that distance turns into the top, bottom, left and right
     * clip planes; render rewrites rows 1 and 2 for each band.
     */
    static int[][] clipBounds = new int[5][3];
    static Vertex[] polyA, polyB;
    // The view.
    static int renderTop, renderHeight, postEffect = -1, deathOffset, pitch, debugValue;
    // Units.
    static Player[] players = { new Player() };
    static int playerCount = 1, turnIndex;
    /**
     * Indexed by unit type: starting health and, below, the damage of one projectile before the
     * difficulty scaling in shoot.
     */
    static final int[] maxHealth = { 100, 30, 50, 100, 300, 400, 500, 50 };
    static final int[] unitDamage = { 0, 5, 8, 12, 12, 14, 16, 0 };
    // Weapons: 0 knife, 1 pistol, 2 shotgun, 3 machine gun, 4 rifle, 5 launcher, 6 blade.
    static final int[] damage = { 20, 15, 45, 12, 70, 120, 45 };
    /**
     * A clip of 0 marks a weapon that uses no ammo and reaches only 1.5 cells.
     */
    static final int[] clip = { 0, 12, 8, 30, 5, 4, 0 };
    static final int[] fireDelay = { 5, 4, 10, 1, 12, 18, 6 };
    static final int[] kick = { 1, 3, 7, 2, 1, 9, 1 };
    /**
     * ammo is what is in the clip, ammoReserve what is left to reload from, both by weapon.
     */
    static int[] ammo = new int[7], ammoReserve = new int[7];
    /**
     * weapons holds bit w for each weapon w the player has.
     */
    static int weapons, currentWeapon, fireTicks, switchTicks, recoil, flashTicks;
    static int[] startAmmo = new int[7], startReserve = new int[7];
    static int startWeapons, startWeapon;
    static int weaponX, weaponY, crosshairSpread = 2, reloadTicks;
    static boolean weaponVisible, aimMode, bossBarVisible;
    // The level.
    static int level, mapW, mapH, goal, bossIndex, step, lastCell, spawnTicks;
    static byte[] map;
    static int[] doorOpen, doorTimer;
    /**
     * An item row is {kind, weapon, x, y, taken}; a trigger row is {column, row, dialog, mode,
     * fired}.
     */
    static int[][] items, triggers;
    /**
     * A projectile is {x, y, z, step x, step y, damage, frames left}; an effect is {sprite, x, y,
     * z in 16.16, frames left}.
     */
    static Vector projectiles = new Vector(), effects = new Vector();
    static int[] sounds = new int[8];
    static int soundCount;
    static String[][] dialogTexts;
    static boolean mission, resumePending;
    static int[] results = new int[1];
    static int elapsed, checkpoint, savedX, savedY, checkpointHealth;
    static Random random = new Random();
    /**
     * Each entry is {squared distance from the eye, kind, index}, reused every frame.
     */
    static int[][] drawList = new int[1024][3];
    static int drawSize;

    static void init(boolean keepLevel, boolean loadDemo) {
        // 132 x 118 pixels; render fills only rows 1 to 113 of it.
        frame = new int[132 * 118];
        screenBuffer = frame;
        reciprocal = new int[1024];
        shadeTable = new int[32768];
        // reciprocal[i] is 65536 / i for i below 1024, and shadeTable[i] is 2^18 / i, so
        // shadeTable[4] is 65536; entry 0 is set after the loop, where a division would fail.
        for (int i = 1; i < 32768; i++) {
            if (i < 1024) {
                reciprocal[i] = 65536 / i;
            }
            shadeTable[i] = (1 << 18) / i;
        }
        shadeTable[0] = 1 << 18;
        UnitRenderer.sinTable = new int[360];
        UnitRenderer.cosTable = new int[360];
        for (int i = 0; i < 360; i++) {
            // One entry a degree, scaled by 65536, so a product with a length in units is already
            // 16.16.
            UnitRenderer.sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
            UnitRenderer.cosTable[i] = (int) (Math.cos(Math.toRadians(i)) * 65536);
        }
        // One plain colour a surface: walls, floor, ceiling (64 x 64), exit, units by type, hurt,
        // attacking.
        int[] colours = { 0x8C8C8C, 0x8B5A2B, 0x3C5A3C, 0x50506E, 0x30C030, 0, 0, 0, 0, 0xC08040, 0x4060C0, 0x606060, 0xA000A0, 0xA04000, 0x600000, 0xF0F0A0, 0, 0xFF2020, 0xFFFF80 };
        textures = new byte[colours.length][];
        palettes = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            // Each surface gets a 32 x 32 texel buffer, the ceiling's a 64 x 64 one, with a
            // one-colour palette.
            textures[i] = new byte[i == 3 ? 4096 : 1024];
            palettes[i] = new int[] { colours[i] };
        }
        // Alpha sprites: 0 dust (sits on the floor), 7 spark, 8 explosion.
        spritePalette = new int[] { 0, 0xC0A080, 0xFFE040, 0xFF6020 };
        spriteData = new byte[9][];
        spriteInfo = new short[9][];
        for (int i = 0; i < 9; i++) {
            spriteData[i] = new byte[64];
            for (int j = 0; j < 64; j++) {
                // Every texel of an 8 x 8 sprite holds one palette index: 1 for dust, 2 for the
                // spark, 3 for the rest; the last two info values are 64 for the spark, 320 for
                // the explosion and 200 otherwise.
                spriteData[i][j] = (byte) (i == 0 ? 1 : i == 7 ? 2 : 3);
            }
            int half = i == 7 ? 64 : i == 8 ? 320 : 200;
            spriteInfo[i] = new short[] { 0, 0, 8, 8, (short) half, (short) half };
        }
        // Clipping against five planes adds at most one vertex a plane, so a quad reaches nine
        // vertices and sixteen leaves room.
        polyA = new Vertex[16];
        polyB = new Vertex[16];
        for (int i = 0; i < 16; i++) {
            polyA[i] = new Vertex();
            polyB[i] = new Vertex();
        }
        if (loadDemo && GameCanvas.demoEnabled) {
            loadLevel(0);
            render(0, 0);
        }
    }

    static void release(boolean tables, boolean save) {
        if (save) {
            ResourceLoader.save();
        }
        if (tables) {
            unloadLevel();
            frame = screenBuffer = reciprocal = shadeTable = null;
            textures = null;
            palettes = null;
            spriteData = null;
        }
    }

    // ---- Levels and runs ----

    static void loadLevel(int n) {
        GameCanvas.currentLevel = (byte) n;
        setProgress(10);
        // The level text goes first, so the menu images and music load with the new level already
        // in place.
        parseLevel(n, ResourceLoader.archive.getText("lvl" + n));
        setProgress(50);
        MenuScreen.loadSplash();
        MenuScreen.loadImageTable();
        setProgress(80);
        if (n > 0) {
            GameCanvas.playLevelMusic(n);
        }
        // The weapons held on entry are kept so restartLevel can give back exactly these.
        for (int i = 0; i < 7; i++) {
            startAmmo[i] = ammo[i];
            startReserve[i] = ammoReserve[i];
        }
        startWeapons = weapons;
        startWeapon = currentWeapon;
        setProgress(100);
        // The camera is set from the start position so the first render shows the spawn.
        updateCamera();
    }

    private static void setProgress(int p) {
        if (NET_Lizard.canvas != null) {
            NET_Lizard.canvas.setProgress(p);
        }
    }

    /**
     * Lines: "map W H" and H rows ('#' '%' walls, '.' floor, 'D' door, 'L' door locked until the
     * next step, 'X' exit); "start x y angle"; "goal exit|kill|boss"; "mission" (dialog 0 opens at
     * the start); "unit type x y" (players[1..] in order); "item health|ammo|weapon w x y";
     * "trigger x y dialog mode" (mode 0 dialog, 1 decision point, 2 ending); "dialog" lines "end".
     * Cell y counts rows from the bottom of the drawn map, so the map reads as seen from above.
     */
    static void parseLevel(int n, String text) {
        level = n;
        // Everything below fills local lists first and replaces the live arrays only after the
        // whole text parsed.
        String[] lines = ResourceLoader.archive.wrapText(text, null, 0, false);
        Vector units = new Vector(), itemList = new Vector(), triggerList = new Vector(), dialogs = new Vector();
        Player p0 = new Player();
        // The start position always goes to index 0, before any unit line, so the controlled
        // player is players[0].
        units.addElement(p0);
        map = null;
        goal = 0;
        mission = false;
        int i = 0;
        try {
            for (; i < lines.length; i++) {
                String[] t = tokens(lines[i]);
                if (t.length == 0) {
                    continue;
                }
                String k = t[0];
                if (k.equals("map")) {
                    mapW = Integer.parseInt(t[1]);
                    mapH = Integer.parseInt(t[2]);
                    map = new byte[mapW * mapH];
                    // The first drawn line fills the highest row, and every row must be exactly
                    // mapW characters long.
                    for (int row = mapH - 1; row >= 0; row--) {
                        String s = lines[++i];
                        if (s.length() != mapW) {
                            throw new IllegalArgumentException();
                        }
                        for (int x = 0; x < mapW; x++) {
                            // The string maps '.' to 0, '#' to 1, '%' to 2, 'D' to 3, 'X' to 4 and
                            // 'L' to 5; a space finds index 0 and any other character -1, so both
                            // fall below 0 and are rejected.
                            int code = "  .#%DXL".indexOf(s.charAt(x)) - 2;
                            if (code < 0) {
                                throw new IllegalArgumentException();
                            }
                            map[row * mapW + x] = (byte) code;
                        }
                    }
                } else if (k.equals("start")) {
                    place(p0, t, 1);
                    p0.angle = Integer.parseInt(t[3]);
                } else if (k.equals("goal")) {
                    // "exit" is found at 0, "kill" at 5 and "boss" at 10, so dividing by 5 gives
                    // 0, 1 or 2; an unknown word finds -1, which divides to 0, the exit goal.
                    goal = "exit kill boss".indexOf(t[1]) / 5;
                } else if (k.equals("mission")) {
                    mission = true;
                } else if (k.equals("unit")) {
                    Player p = new Player();
                    p.type = Integer.parseInt(t[1]);
                    place(p, t, 2);
                    units.addElement(p);
                } else if (k.equals("item")) {
                    // "health" sits at 0, "ammo" at 7 and "weapon" at 12, so dividing by 6 gives
                    // 0, 1 and 2; a health line has no weapon token, so its cell is read from t[2]
                    // instead of t[3].
                    int kind = "health ammo weapon".indexOf(t[1]) / 6;
                    int w = kind == 0 ? 0 : Integer.parseInt(t[2]);
                    int o = kind == 0 ? 2 : 3;
                    itemList.addElement(new int[] { kind, w, cellCentre(Integer.parseInt(t[o])), cellCentre(mapH - 1 - Integer.parseInt(t[o + 1])), 0 });
                } else if (k.equals("trigger")) {
                    // The row is flipped like positions, so updateTriggers can match it against
                    // cellOf.
                    triggerList.addElement(new int[] { Integer.parseInt(t[1]), mapH - 1 - Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), 0 });
                } else if (k.equals("dialog")) {
                    StringBuffer b = new StringBuffer();
                    // Dialog lines up to "end" are joined with newlines and wrapped to 104 pixels
                    // in the first font.
                    while (!lines[++i].equals("end")) {
                        b.append(b.length() > 0 ? "\n" : "").append(lines[i]);
                    }
                    dialogs.addElement(ResourceLoader.archive.wrapText(b.toString(), GameCanvas.fonts[0], 104, true));
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("lvl" + n + " line " + (i + 1));
        }
        if (map == null) {
            throw new IllegalArgumentException("lvl" + n + ": no map");
        }
        players = new Player[units.size()];
        units.copyInto(players);
        playerCount = players.length;
        turnIndex = 0;
        for (i = 0; i < playerCount; i++) {
            Player p = players[i];
            // Every unit, the player included, starts with its type's full health.
            p.health = maxHealth[p.type];
            p.active = true;
        }
        items = new int[itemList.size()][];
        itemList.copyInto(items);
        triggers = new int[triggerList.size()][];
        triggerList.copyInto(triggers);
        dialogTexts = new String[dialogs.size()][];
        dialogs.copyInto(dialogTexts);
        // One open amount and one timer per cell, though only door cells use them.
        doorOpen = new int[map.length];
        doorTimer = new int[map.length];
        projectiles.removeAllElements();
        effects.removeAllElements();
        soundCount = 0;
        step = 0;
        lastCell = -1;
        deathOffset = 0;
        pitch = 0;
        aimMode = false;
        reloadTicks = 0;
        fireTicks = 0;
        elapsed = 0;
        spawnTicks = 0;
        resumePending = false;
        // The boss is unit 13 on level 15 and the first unit line everywhere else.
        bossIndex = n == 15 ? 13 : 1;
        // Level 0 is the menus' demo, whose view is dimmed.
        postEffect = n == 0 ? 0 : -1;
        renderTop = 0;
        renderHeight = 0;
        Dialog.dismiss();
    }

    private static String[] tokens(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Splits on single spaces and skips empty runs, so "a  b" gives two tokens.
            int j = line.indexOf(' ', i);
            if (j < 0) {
                j = line.length();
            }
            if (j > i) {
                v.addElement(line.substring(i, j));
            }
            i = j + 1;
        }
        String[] t = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    /**
     * Column 2 gives (2048 + 512) << 16, the middle of the cell in 16.16.
     */
    private static int cellCentre(int c) {
        return (c * CELL + CELL / 2) << 16;
    }

    private static void place(Player p, String[] t, int o) {
        p.x = p.spawnX = cellCentre(Integer.parseInt(t[o]));
        // Rows are flipped so the first map line of the file is the top of the grid.
        p.y = p.spawnY = cellCentre(mapH - 1 - Integer.parseInt(t[o + 1]));
    }

    static void unloadLevel() {
        map = null;
        projectiles.removeAllElements();
        effects.removeAllElements();
        dialogTexts = null;
        results = new int[1];
        Dialog.dismiss();
    }

    /**
     * Puts the level back as it was at its start, with the weapons held then.
     */
    static void restartLevel(int n) {
        parseLevel(n, ResourceLoader.archive.getText("lvl" + n));
        // Cleared so the mission text does not open again after a restart.
        mission = false;
        for (int i = 0; i < 7; i++) {
            ammo[i] = startAmmo[i];
            ammoReserve[i] = startReserve[i];
        }
        weapons = startWeapons;
        currentWeapon = startWeapon;
        results = new int[1];
        // parseLevel already zeroed elapsed; the millisecond clock is reset here too.
        GameCanvas.elapsedMs = 0;
        updateCamera();
    }

    /**
     * Keeps the finished survival run for the records screen: select there plays again.
     */
    static void continueGame() {
        results = new int[] { 1, GameCanvas.bestTime };
    }

    /**
     * A new run: the knife and the pistol.
     */
    static void resetRun() {
        for (int i = 0; i < 7; i++) {
            ammo[i] = 0;
            ammoReserve[i] = 0;
        }
        // Bits 0 and 1: the knife and the pistol, the pistol drawn with a full clip of 12 and 36
        // in reserve.
        weapons = 3;
        currentWeapon = 1;
        ammo[1] = clip[1];
        ammoReserve[1] = 36;
        elapsed = 0;
        GameCanvas.elapsedMs = 0;
        GameCanvas.bestTime = 0;
        results = new int[1];
    }

    /**
     * Continue (fresh false) restores the saved level and difficulty; Select level (fresh true)
     * starts at the level already chosen. Both start with a new run's weapons.
     */
    static void prepareRun(boolean fresh, boolean keepWeapons) {
        if (!fresh) {
            // saveData[1] holds the level to continue at and saveData[2] the difficulty, as
            // saveProgress writes them.
            GameCanvas.currentLevel = ResourceLoader.saveData[1];
            AiController.difficulty = ResourceLoader.saveData[2];
        }
        if (!keepWeapons) {
            resetRun();
        }
    }

    static void saveProgress(int next) {
        // 17 is the highest level a save can point to.
        if (next > 17) {
            next = 17;
        }
        byte[] d = ResourceLoader.saveData;
        // saveData[0] is the furthest level reached, so it only ever rises, while saveData[1]
        // follows the last completion.
        if (d[0] < next) {
            d[0] = (byte) next;
        }
        d[1] = (byte) next;
        d[2] = AiController.difficulty;
        ResourceLoader.dirty = true;
        ResourceLoader.save();
    }

    static void completeLevel() {
        int next = level + 1;
        saveProgress(next);
        MenuScreen.menuActive = true;
        // The menu flags stay set while the next level loads and are cleared after, leaving play
        // state 2 and unpaused.
        MenuScreen.transitionMode = true;
        MenuScreen.loadState = 0;
        GameCanvas.releaseFont();
        loadLevel(next);
        MenuScreen.transitionMode = false;
        MenuScreen.menuActive = false;
        MenuScreen.menuState = 2;
        GameCanvas.paused = false;
    }

    static void exitLevel() {
        MenuScreen.openMainMenu();
    }

    // ---- Level 16 ----

    static void nextStep() {
        step++;
        // Locked cells ('L', 5) become ordinary doors (3), which updateDoors can then open.
        for (int i = 0; i < map.length; i++) {
            if (map[i] == 5) {
                map[i] = 3;
            }
        }
    }

    static void moveTo(int x, int y) {
        Player p = players[0];
        p.x = x;
        p.y = y;
        // lastCell is updated so a trigger in the destination cell does not fire on arrival.
        lastCell = cellOf(x, y);
    }

    static void restore(int c) {
        step = c;
        players[0].health = checkpointHealth;
    }

    /**
     * Level 16 ends on a choice: it counts as passed.
     */
    static void saveResult() {
        saveProgress(level + 1);
    }

    // ---- Input ----

    static void moveForward() {
        walk(-1);
    }

    static void moveBackward() {
        walk(1);
    }

    private static void walk(int dir) {
        Player p = players[0];
        // Facing is (-sin, -cos), so dir -1 walks forward; a full table value times 128 is 128
        // units a frame in 16.16, and updatePhysics clears it after the move.
        p.vx = dir * UnitRenderer.sinTable[p.angle] * 128;
        p.vy = dir * UnitRenderer.cosTable[p.angle] * 128;
        p.state = 1;
    }

    static void turnLeft(byte speed) {
        turn(-speed * 2);
    }

    static void turnRight(byte speed) {
        turn(speed * 2);
    }

    private static void turn(int d) {
        Player p = players[0];
        // The + 360 keeps the sum non-negative before the modulo for any turn down to -360
        // degrees.
        p.angle = (p.angle + d + 360) % 360;
    }

    static void lookUp(byte speed) {
        // Each step is (speed + 1) * 2 degrees, held to -30..30 on both sides.
        pitch = Math.max(pitch - (speed + 1) * 2, -30);
    }

    static void lookDown(byte speed) {
        pitch = Math.min(pitch + (speed + 1) * 2, 30);
    }

    static void openMenu() {
        MenuScreen.menuState = 2;
        MenuScreen.menuActive = true;
        GameCanvas.paused = true;
    }

    /**
     * -1 (key 0) switches aim mode; otherwise a weapon held.
     */
    static void selectWeapon(byte w) {
        if (w < 0) {
            aimMode = !aimMode;
            pitch = 0;
        } else if ((weapons & 1 << w) != 0) {
            currentWeapon = w;
            // Switching weapon abandons a reload in progress.
            reloadTicks = 0;
        }
    }

    static void previousWeapon() {
        // Adding 6 modulo 7 steps back by one, so from weapon 1 the search goes to 0, then 6.
        cycleWeapon(6);
    }

    static void nextWeapon() {
        cycleWeapon(1);
    }

    private static void cycleWeapon(int d) {
        if (switchTicks > 0) {
            return;
        }
        // A change is allowed at most once every 4 frames.
        switchTicks = 4;
        int w = currentWeapon;
        do {
            w = (w + d) % 7;
        } while ((weapons & 1 << w) == 0);
        selectWeapon((byte) w);
    }

    static void fire() {
        Player p = players[0];
        int w = currentWeapon;
        if (fireTicks > 0 || reloadTicks > 0) {
            return;
        }
        // Weapons with a clip use one round a shot; an empty clip starts a reload instead of
        // firing.
        if (clip[w] > 0) {
            if (ammo[w] == 0) {
                startReload();
                return;
            }
            ammo[w]--;
        }
        fireTicks = fireDelay[w];
        recoil = 6;
        crosshairSpread = Math.min(crosshairSpread + kick[w], 20);
        sound(1);
        // The remainder of nextInt lies in -spread..spread and halving it gives the spread in
        // degrees; at spread 6 the shot leaves up to 3 degrees off the facing.
        int a = (p.angle + (random.nextInt() % (crosshairSpread + 1)) / 2 + 360) % 360;
        hitscan(a, damage[w], clip[w] == 0 ? CELL * 3 / 2 : RANGE * CELL, w == 5);
        // After the last round the reload starts at once, without waiting for another press.
        if (clip[w] > 0 && ammo[w] == 0) {
            startReload();
        }
    }

    private static void startReload() {
        int w = currentWeapon;
        // A reload only starts when there is reserve and the clip is not full; updateTimers moves
        // the rounds when the 20 ticks run out.
        if (ammoReserve[w] > 0 && ammo[w] < clip[w]) {
            reloadTicks = 20;
            sound(9);
        }
    }

    /**
     * The shot along angle a: the nearest live unit within 300 units of the line and nearer than
     * the first wall.
     */
    static void hitscan(int a, int dmg, int range, boolean explode) {
        Player p = players[0];
        int fx = -UnitRenderer.sinTable[a], fy = -UnitRenderer.cosTable[a];
        int wall = range;
        // The line is marched in 64-unit steps; fx * d is already 16.16 because the table value is
        // scaled by 65536.
        for (int d = 64; d < range; d += 64) {
            if (solidAt(p.x + fx * d, p.y + fy * d)) {
                wall = d;
                break;
            }
        }
        int best = -1, bestD = wall;
        for (int i = 1; i < playerCount; i++) {
            Player u = players[i];
            if (u.dead || !u.active) {
                continue;
            }
            int dx = (u.x - p.x) >> 16, dy = (u.y - p.y) >> 16;
            // along is the unit's distance ahead on the shot line and perp its distance to the
            // side, both in units, so the nearest unit ahead of the wall and within 300 to the
            // side is hit.
            int along = (int) ((long) dx * fx + (long) dy * fy >> 16);
            int perp = Math.abs((int) ((long) dx * fy - (long) dy * fx >> 16));
            if (along > 0 && along < bestD && perp < 300) {
                best = i;
                bestD = along;
            }
        }
        // The impact point is the hit unit, else the wall, else the end of the range.
        int hx = p.x + fx * bestD, hy = p.y + fy * bestD;
        if (best >= 0) {
            hurt(players[best], dmg);
        }
        if (explode) {
            effect(8, hx, hy, EYE);
            sound(7);
            for (int i = 1; i < playerCount; i++) {
                Player u = players[i];
                // The splash takes half damage off every other live unit within one cell of the
                // impact on both axes.
                if (i != best && !u.dead && Math.abs(u.x - hx) < CELL << 16 && Math.abs(u.y - hy) < CELL << 16) {
                    hurt(u, dmg / 2);
                }
            }
        } else {
            effect(7, hx, hy, EYE);
        }
    }

    static void hurt(Player u, int dmg) {
        // Health may go below zero; updatePlayer turns that into death. Being hurt alerts the
        // unit, so it chases even unseen.
        u.health -= dmg;
        u.hurtTicks = 3;
        u.alerted = true;
        sound(2);
    }

    static void damagePlayer(int dmg) {
        Player p = players[0];
        if (p.dead) {
            return;
        }
        p.health -= dmg;
        // The three flash frames become the red tint through postEffect in updateTimers.
        flashTicks = 3;
        sound(8);
        if (GameCanvas.vibrationEnabled) {
            GameCanvas.vibrate();
        }
    }

    /**
     * An enemy's shot: a projectile from its chest toward the target.
     */
    static void shoot(Player p, Player target, int dist) {
        int d = dist >> 16;
        // The shot starts 600 units up and steps 160 units a frame toward the target for up to 80
        // frames; damage is scaled by (difficulty + 2) / 3, so 8 at difficulty 3 becomes 13.
        projectiles.addElement(new int[] { p.x, p.y, 600, (int) ((long) (target.x - p.x) * 160 / d), (int) ((long) (target.y - p.y) * 160 / d), unitDamage[p.type] * (AiController.difficulty + 2) / 3, 80 });
        sound(10);
    }

    static void effect(int sprite, int x, int y, int z) {
        // The explosion lasts 8 frames and everything else 4.
        effects.addElement(new int[] { sprite, x, y, z << 16, sprite == 8 ? 8 : 4 });
    }

    static void sound(int id) {
        // The queue holds 8; further sounds in a frame are dropped.
        if (soundCount < sounds.length) {
            sounds[soundCount++] = id;
        }
    }

    // ---- The frame ----

    static void updateStandardMode() {
        elapsed++;
        // The boss bar shows on levels 7, 11 and 15 while the boss is alive.
        bossBarVisible = (level == 7 || level == 11 || level == 15) && bossIndex < playerCount && !players[bossIndex].dead;
    }

    /**
     * Survival: the fallen come back at their spawn points while the player can't see them, faster
     * as the run goes on.
     */
    static void updateTimedMode() {
        elapsed++;
        // The wait shrinks from 100 frames by one every 50 frames, to 20 at elapsed 4000; at
        // elapsed 2000 it is 60.
        if (++spawnTicks < Math.max(20, 100 - elapsed / 50)) {
            return;
        }
        Player q = players[0];
        for (int i = 1; i < playerCount; i++) {
            Player u = players[i];
            // A fallen unit returns only if its spawn cannot see the player and lies more than 4
            // cells away in summed distance; one unit returns a wait, with health growing by one
            // every 100 frames.
            if (u.dead && !clearLine(u.spawnX, u.spawnY, q.x, q.y) && Math.abs(u.spawnX - q.x) + Math.abs(u.spawnY - q.y) > 4 * CELL << 16) {
                u.dead = false;
                u.active = true;
                u.alerted = true;
                u.health = maxHealth[u.type] + elapsed / 100;
                u.x = u.spawnX;
                u.y = u.spawnY;
                u.state = 0;
                u.deadTicks = 0;
                spawnTicks = 0;
                return;
            }
        }
    }

    static void updatePhysics() {
        Player p = players[0];
        Mover.move(p);
        p.vx = 0;
        p.vy = 0;
    }

    /**
     * One unit's turn a frame: whether it sees the player.
     */
    static void updateTurn() {
        Player u = players[turnIndex], q = players[0];
        if (turnIndex > 0 && !u.dead) {
            // Sight needs the player alive, within RANGE cells on both axes and a clear line.
            u.sees = !q.dead && Math.abs(u.x - q.x) < RANGE * CELL << 16 && Math.abs(u.y - q.y) < RANGE * CELL << 16 && clearLine(u.x, u.y, q.x, q.y);
        }
    }

    static void updatePlayer(Player p) {
        if (p.cooldown > 0) {
            p.cooldown--;
        }
        if (p.hurtTicks > 0) {
            p.hurtTicks--;
        }
        if (p.health <= 0 && !p.dead) {
            p.dead = true;
            p.vx = 0;
            p.vy = 0;
            if (p == players[0]) {
                // In timed mode the time survived is kept as the result.
                if (GameCanvas.showTimer) {
                    GameCanvas.bestTime = GameCanvas.elapsedMs;
                }
            } else {
                sound(5);
                effect(0, p.x, p.y, 0);
            }
        }
    }

    /**
     * The fallen stop taking part once they have sunk.
     */
    static void updateEntities() {
        for (int i = 1; i < playerCount; i++) {
            Player u = players[i];
            // A fallen unit stays active for 10 more frames; render still draws it afterwards
            // because it is dead.
            if (u.dead && u.active && ++u.deadTicks > 10) {
                u.active = false;
            }
        }
    }

    static void updateItems() {
        Player p = players[0];
        for (int i = 0; i < items.length; i++) {
            int[] it = items[i];
            // Taken items and those more than 400 units away on either axis are skipped.
            if (it[4] != 0 || Math.abs(it[2] - p.x) > 400 << 16 || Math.abs(it[3] - p.y) > 400 << 16) {
                continue;
            }
            int w = it[1];
            if (it[0] == 0) {
                // At full health a medkit is left in place for later.
                if (p.health >= 100) {
                    continue;
                }
                p.health = Math.min(p.health + 25, 100);
            } else {
                // Ammo and weapon items add two clips to that weapon's reserve, 16 for the shotgun
                // and nothing for the knife.
                ammoReserve[w] += clip[w] * 2;
                if (it[0] == 2) {
                    weapons |= 1 << w;
                    selectWeapon((byte) w);
                }
            }
            it[4] = 1;
            sound(3);
        }
    }

    /**
     * A trigger fires when the player steps into its cell.
     */
    static void updateTriggers() {
        Player p = players[0];
        int c = cellOf(p.x, p.y);
        // Triggers fire only on entering a cell, not while standing in it.
        if (c == lastCell) {
            return;
        }
        lastCell = c;
        for (int i = 0; i < triggers.length; i++) {
            int[] t = triggers[i];
            // A fired trigger is skipped unless it is a decision point, which fires on every
            // entry.
            if (t[1] * mapW + t[0] != c || (t[4] != 0 && t[3] != 1)) {
                continue;
            }
            t[4] = 1;
            if (t[3] == 1) {
                // The decision point keeps the step, health and position for restore, then pauses
                // on menu state 17.
                checkpoint = step;
                checkpointHealth = p.health;
                savedX = p.x;
                savedY = p.y;
                MenuScreen.menuState = 17;
                MenuScreen.menuActive = true;
                GameCanvas.paused = true;
                return;
            }
            if (t[3] == 2) {
                // An ending trigger saves the level as passed before its dialog opens.
                saveProgress(level + 1);
            }
            MenuScreen.openDialog((byte) t[2]);
            return;
        }
    }

    /**
     * Doors open while a live unit stands near, and close a while after.
     */
    static void updateDoors() {
        for (int c = 0; c < map.length; c++) {
            // Only open-able doors are checked; locked cells stay shut until nextStep.
            if (map[c] != 3) {
                continue;
            }
            int cx = cellCentre(c % mapW), cy = cellCentre(c / mapW);
            for (int i = 0; i < playerCount; i++) {
                Player u = players[i];
                if (!u.dead && Math.abs(u.x - cx) < CELL * 3 / 2 << 16 && Math.abs(u.y - cy) < CELL * 3 / 2 << 16) {
                    // The sound plays only when the door was not already held open.
                    if (doorTimer[c] == 0) {
                        sound(4);
                    }
                    doorTimer[c] = 30;
                }
            }
            if (doorTimer[c] > 0) {
                doorTimer[c]--;
                // 128 units a frame open a door fully in 8 frames; solidAt lets units through once
                // it is three quarters open.
                doorOpen[c] = Math.min(doorOpen[c] + 128, CELL);
            } else {
                doorOpen[c] = Math.max(doorOpen[c] - 128, 0);
            }
        }
    }

    static void updateProjectiles() {
        Player p = players[0];
        // Walking backwards lets removeElementAt run without skipping the next shot.
        for (int i = projectiles.size() - 1; i >= 0; i--) {
            int[] s = (int[]) projectiles.elementAt(i);
            s[0] += s[3];
            s[1] += s[4];
            if (solidAt(s[0], s[1]) || --s[6] <= 0) {
                effect(7, s[0], s[1], s[2]);
                projectiles.removeElementAt(i);
            } else if (Math.abs(s[0] - p.x) < 256 << 16 && Math.abs(s[1] - p.y) < 256 << 16) {
                damagePlayer(s[5]);
                projectiles.removeElementAt(i);
            }
        }
    }

    static void updateEffects() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (--((int[]) effects.elementAt(i))[4] <= 0) {
                effects.removeElementAt(i);
            }
        }
    }

    static void updateSounds() {
        if (soundCount > 0) {
            GameCanvas.playLevelSfx(sounds[0]);
            // One sound a frame, oldest first, the rest shifted down.
            System.arraycopy(sounds, 1, sounds, 0, --soundCount);
        }
    }

    static void updateTimers() {
        if (fireTicks > 0) {
            fireTicks--;
        }
        if (switchTicks > 0) {
            switchTicks--;
        }
        if (recoil > 0) {
            recoil -= 2;
        }
        if (crosshairSpread > 2) {
            crosshairSpread--;
        }
        if (reloadTicks > 0 && --reloadTicks == 0) {
            int w = currentWeapon;
            // The clip takes what it lacks, up to the reserve: a clip of 12 holding 3 with 5 in
            // reserve gets 5.
            int n = Math.min(clip[w] - ammo[w], ammoReserve[w]);
            ammo[w] += n;
            ammoReserve[w] -= n;
        }
        postEffect = flashTicks > 0 ? 1 : -1;
        if (flashTicks > 0) {
            flashTicks--;
        }
        // The letterbox phase after a dialog narrows the view to the band between the curtains.
        renderTop = Dialog.visible ? 9 : 0;
        renderHeight = Dialog.visible ? 96 : 0;
    }

    /**
     * The level's mission text opens over its first frame and resumes play when closed.
     */
    static void updateMissions() {
        // The second frame is the first one after the level is drawn; timed mode never shows
        // mission text.
        if (mission && elapsed == 2 && !GameCanvas.showTimer) {
            mission = false;
            resumePending = true;
            MenuScreen.openDialog((byte) 0);
        }
    }

    static void checkObjectives() {
        if (GameCanvas.showTimer || players[0].dead) {
            return;
        }
        boolean done;
        // Goal 0 is reaching an exit cell, goal 2 the boss's death, goal 1 every unit dead, which
        // holds at once if there are none.
        if (goal == 0) {
            Player p = players[0];
            done = map[cellOf(p.x, p.y)] == 4;
        } else if (goal == 2) {
            done = players[bossIndex].dead;
        } else {
            done = true;
            for (int i = 1; i < playerCount; i++) {
                done &= players[i].dead;
            }
        }
        if (done) {
            completeLevel();
        }
    }

    /**
     * Level 4: reaching the special unit alive completes the level; its death restarts it.
     */
    static void checkSpecialObjectives() {
        Player p = players[0];
        for (int i = 1; i < playerCount; i++) {
            Player u = players[i];
            // Only the first unit of type 7 is checked; the return below ends the loop after it.
            if (u.type != 7) {
                continue;
            }
            if (u.dead) {
                restartLevel(level);
            } else if (!p.dead && Math.abs(u.x - p.x) < CELL << 16 && Math.abs(u.y - p.y) < CELL << 16) {
                completeLevel();
            }
            return;
        }
    }

    /**
     * The weapon overlay's offset from its place in "ccc" (walking bob and recoil) for this frame,
     * and the debug figure: the player's cell as column * 100 + row of the level file's map.
     */
    static void finishUpdate() {
        Player p = players[0];
        int w = currentWeapon;
        if (GameCanvas.showWeapon && !p.dead && w != 0 && w != 6) {
            // The bob follows the animation tick through a sine of amplitude 3 pixels, and its
            // absolute value lifts the weapon on both sides of the swing.
            int bob = p.state == 1 ? UnitRenderer.sinTable[(UnitRenderer.tick * 40) % 360] * 3 >> 16 : 0;
            weaponX = bob;
            weaponY = recoil + Math.abs(bob);
            weaponVisible = true;
        }
        // The walking state is cleared each frame, so walk must set it again to keep the bob.
        p.state = 0;
        // Column 5 in the file's row 2 gives 502.
        debugValue = (p.x >> 26) * 100 + mapH - 1 - (p.y >> 26);
    }

    static void updateCamera() {
        Player p = players[0];
        cameraPos[0] = p.x;
        cameraPos[1] = p.y;
        // The eye never drops below 100 units, whatever deathOffset is.
        cameraPos[2] = Math.max(EYE + deathOffset, 100) << 16;
        cameraYaw = p.angle;
        // Pitch 0 maps to camera pitch 270, and the -30..30 range moves it either way.
        cameraPitch = 270 + pitch;
    }

    /**
     * The level 0 demo: walks ahead, turning slowly and more sharply at walls.
     */
    static void updateDemo() {
        Player p = players[0];
        int x = p.x, y = p.y;
        moveForward();
        updatePhysics();
        // If the step moved nothing a wall was hit, so the demo turns 7 degrees instead of 1.
        turn(p.x == x && p.y == y ? 7 : 1);
        UnitRenderer.animateAll();
        updateCamera();
    }

    static void refreshView() {
        if (map != null) {
            updateCamera();
            render(0, 0);
        }
    }

    // ---- Rendering ----

    static boolean solidAt(int x, int y) {
        int cx = x >> 26, cy = y >> 26;
        // The sign test is needed because a negative coordinate shifts to a negative cell;
        // everything off the map counts as solid.
        if (x < 0 || y < 0 || cx >= mapW || cy >= mapH) {
            return true;
        }
        int c = map[cy * mapW + cx];
        // Walls of both kinds are solid, and doors, locked or not, until they are three quarters
        // open.
        return c == 1 || c == 2 || ((c == 3 || c == 5) && doorOpen[cy * mapW + cx] < CELL * 3 / 4);
    }

    static int cellOf(int x, int y) {
        // No bounds check; callers pass positions on the map.
        return (y >> 26) * mapW + (x >> 26);
    }

    static boolean clearLine(int x0, int y0, int x1, int y1) {
        // One sample every 128 units of summed distance: 1000 units apart gives n 8 and tests the
        // seven points between, never the ends.
        int n = (Math.abs(x1 - x0) + Math.abs(y1 - y0) >> 16) / 128 + 1;
        for (int i = 1; i < n; i++) {
            if (solidAt(x0 + (x1 - x0) / n * i, y0 + (y1 - y0) / n * i)) {
                return false;
            }
        }
        return true;
    }

    static int isqrt(long v) {
        // Digit-by-digit square root: b starts at the highest power of four not above v, and r
        // ends as the floor of the root; for 10, b goes 4 then 1 and r ends at 3.
        long r = 0, b = 1L << 62;
        while (b > v) {
            b >>= 2;
        }
        while (b != 0) {
            if (v >= r + b) {
                v -= r + b;
                r = (r >> 1) + b;
            } else {
                r >>= 1;
            }
            b >>= 2;
        }
        return (int) r;
    }

    /**
     * Draws the band's rows top..top+height-1 (height 0: the whole band). Floors and ceilings go
     * first, as they never cover each other, then walls, doors, units, items, shots and effects
     * back to front.
     */
    static void render(int top, int height) {
        if (map == null || frame == null) {
            return;
        }
        if (height == 0) {
            top = 0;
            height = 114;
        }
        // Row 0 is never drawn; a band starting above it loses the rows it had there.
        if (top < 1) {
            height += top - 1;
            top = 1;
        }
        height = Math.min(height, 114 - top);
        if (height <= 0) {
            return;
        }
        // The top and bottom extents are measured from row 58, so the clip planes follow the band.
        clipBounds[1][2] = 58 - top;
        clipBounds[2][2] = top + height - 58;
        clipBounds[3][2] = 65;
        clipBounds[4][2] = 66;
        for (int i = top * 132; i < (top + height) * 132; i++) {
            frame[i] = 0;
        }
        drawSize = 0;
        int ex = cameraPos[0] >> 26, ey = cameraPos[1] >> 26;
        // Only cells within RANGE of the eye's cell are visited; wall cells have no floor or
        // ceiling and add their faces from their open neighbours.
        for (int cy = Math.max(ey - RANGE, 0); cy < Math.min(ey + RANGE + 1, mapH); cy++) {
            for (int cx = Math.max(ex - RANGE, 0); cx < Math.min(ex + RANGE + 1, mapW); cx++) {
                int c = cy * mapW + cx;
                if (map[c] == 1 || map[c] == 2) {
                    continue;
                }
                int x0 = cx * CELL << 16, y0 = cy * CELL << 16, x1 = x0 + (CELL << 16), y1 = y0 + (CELL << 16);
                setShade(cellCentre(cx), cellCentre(cy), 0);
                // Floors are 32 x 32 perspective at height 0, the exit in its own colour; ceilings
                // are 64 x 64 affine at CELL.
                textureIndex = map[c] == 4 ? 4 : 2;
                flat(x0, y0, x1, y1, 0, 32, 0);
                textureIndex = 3;
                flat(x0, y0, x1, y1, CELL, 64, 1);
                for (int side = 0; side < 4; side++) {
                    int nx = cx + (side == 0 ? -1 : side == 1 ? 1 : 0), ny = cy + (side == 2 ? -1 : side == 3 ? 1 : 0);
                    int n = ny * mapW + nx;
                    // Only a face whose front side holds the eye is queued, so hidden wall backs
                    // are never drawn.
                    boolean facing = side == 0 ? cameraPos[0] > x0 : side == 1 ? cameraPos[0] < x1 : side == 2 ? cameraPos[1] > y0 : cameraPos[1] < y1;
                    if (nx >= 0 && ny >= 0 && nx < mapW && ny < mapH && (map[n] == 1 || map[n] == 2) && facing) {
                        // A wall entry carries cell * 4 + side so drawEntry can recover both.
                        add(side < 2 ? side * (CELL << 16) + x0 : cellCentre(cx), side < 2 ? cellCentre(cy) : (side - 2) * (CELL << 16) + y0, 0, c * 4 + side);
                    }
                }
                if (map[c] == 3 || map[c] == 5) {
                    add(cellCentre(cx), cellCentre(cy), 1, c);
                }
            }
        }
        for (int i = 1; i < playerCount; i++) {
            if (players[i].active || players[i].dead) {
                add(players[i].x, players[i].y, 2, i);
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i][4] == 0) {
                add(items[i][2], items[i][3], 3, i);
            }
        }
        for (int i = 0; i < projectiles.size(); i++) {
            int[] s = (int[]) projectiles.elementAt(i);
            add(s[0], s[1], 4, i);
        }
        for (int i = 0; i < effects.size(); i++) {
            int[] s = (int[]) effects.elementAt(i);
            add(s[1], s[2], 5, i);
        }
        // Insertion sort, farthest first.
        for (int i = 1; i < drawSize; i++) {
            int[] e = drawList[i];
            int j = i - 1;
            // Entries move up while the one before is nearer, so equal distances keep their order.
            for (; j >= 0 && drawList[j][0] < e[0]; j--) {
                drawList[j + 1] = drawList[j];
            }
            drawList[j + 1] = e;
        }
        for (int i = 0; i < drawSize; i++) {
            drawEntry(drawList[i][1], drawList[i][2]);
        }
    }

    private static void add(int x, int y, int kind, int index) {
        // Once 1024 entries are queued, later ones are dropped for this frame.
        if (drawSize == drawList.length) {
            return;
        }
        int dx = (x - cameraPos[0]) >> 16, dy = (y - cameraPos[1]) >> 16;
        int[] e = drawList[drawSize++];
        // Squared distance in whole units; 12 cells each way is about 3e8, which fits an int.
        e[0] = dx * dx + dy * dy;
        e[1] = kind;
        e[2] = index;
    }

    private static void drawEntry(int kind, int i) {
        if (kind == 0) {
            int c = i >> 2, side = i & 3, cx = c % mapW, cy = c / mapW;
            int x0 = cx * CELL << 16, y0 = cy * CELL << 16, x1 = x0 + (CELL << 16), y1 = y0 + (CELL << 16);
            int n = c + (side == 0 ? -1 : side == 1 ? 1 : side == 2 ? -mapW : mapW);
            // The wall's colour follows the neighbouring wall cell: '#' gives 0 and '%' gives 1.
            textureIndex = map[n] - 1;
            // Shade is taken at the face's middle, and faces across y are 32 darker.
            setShade(side < 2 ? (side == 0 ? x0 : x1) : cellCentre(cx), side < 2 ? cellCentre(cy) : side == 2 ? y0 : y1, side < 2 ? 0 : 32);
            if (side == 0) {
                quad(x0, y1, x0, y0, 0, CELL, 32, 0);
            } else if (side == 1) {
                quad(x1, y0, x1, y1, 0, CELL, 32, 0);
            } else if (side == 2) {
                quad(x0, y0, x1, y0, 0, CELL, 32, 0);
            } else {
                quad(x1, y1, x0, y1, 0, CELL, 32, 0);
            }
        } else if (kind == 1) {
            // A door slides up; it stands across the passage through its cell.
            int cx = i % mapW, cy = i / mapW, mx = cellCentre(cx), my = cellCentre(cy), h = CELL / 2 << 16;
            // When the left neighbour is a wall the door spans x, otherwise y; its bottom rises
            // with doorOpen while its top stays at CELL.
            boolean alongX = cx > 0 && (map[i - 1] == 1 || map[i - 1] == 2);
            textureIndex = map[i] == 5 ? 53 : 55;
            if (alongX) {
                quad(mx - h, my, mx + h, my, doorOpen[i], CELL, 32, 3);
            } else {
                quad(mx, my - h, mx, my + h, doorOpen[i], CELL, 32, 3);
            }
        } else if (kind == 2) {
            UnitRenderer.draw(players[i]);
        } else if (kind == 3) {
            int[] it = items[i];
            box(it[2], it[3], 120, 240, it[0] == 0 ? 0xE02020 : it[0] == 1 ? 0xE0C020 : 0x20E0E0);
        } else if (kind == 4) {
            int[] s = (int[]) projectiles.elementAt(i);
            // The shot is a quad across the view direction, 80 units wide and 80 tall.
            int rx = -UnitRenderer.cosTable[cameraYaw] * 40, ry = UnitRenderer.sinTable[cameraYaw] * 40;
            textureIndex = 57;
            quad(s[0] - rx, s[1] - ry, s[0] + rx, s[1] + ry, s[2], s[2] + 80, 32, 3);
        } else {
            int[] s = (int[]) effects.elementAt(i);
            Vertex v = polyA[0];
            v.worldX = s[1];
            v.worldY = s[2];
            v.worldZ = s[3];
            UnitRenderer.project(v);
            // Effects closer than 64 units of depth are skipped.
            if (v.z > 64 << 16) {
                SoftwareRasterizer.drawAlphaSprite(s[0], s[1], s[2], s[3], clipBounds);
            }
        }
    }

    private static void box(int x, int y, int z, int size, int colour) {
        Vertex v = polyA[0];
        v.worldX = x;
        v.worldY = y;
        v.worldZ = z << 16;
        UnitRenderer.project(v);
        // A box closer than 16 units of depth is skipped; its pixel size is size * 132 / depth, so
        // 240 units at depth 1320 is 24 pixels, held to 2..255.
        if (v.z < 16 << 16) {
            return;
        }
        int[] b = new int[12];
        b[0] = x;
        b[1] = y;
        b[2] = z << 16;
        b[10] = Math.min(Math.max((int) ((long) size * 132 * 65536 / v.z), 2), 255);
        b[11] = colour;
        SoftwareRasterizer.drawHighlightBox(b, clipBounds);
    }

    /**
     * Distance fog: full light near the eye, a quarter at the edge of the range; darker by less on
     * the walls facing along y.
     */
    private static void setShade(int x, int y, int less) {
        // Summed distance in units: at 6144, half the range, shade is 256 - 96 = 160; beyond the
        // range it stays at 64, less the wall offset.
        int d = (Math.abs(x - cameraPos[0]) + Math.abs(y - cameraPos[1])) >> 16;
        shade = Math.max(256 - d * 192 / (RANGE * CELL), 64) - less;
    }

    /**
     * A vertical quad from (x0, y0) to (x1, y1), z from bottom to top in units.
     */
    static void quad(int x0, int y0, int x1, int y1, int bottom, int top, int size, int mode) {
        set(polyA[0], x0, y0, top, 0, 0);
        set(polyA[1], x1, y1, top, size, 0);
        set(polyA[2], x1, y1, bottom, size, size);
        set(polyA[3], x0, y0, bottom, 0, size);
        polygon(4, mode);
    }

    private static void flat(int x0, int y0, int x1, int y1, int z, int size, int mode) {
        set(polyA[0], x0, y0, z, 0, 0);
        set(polyA[1], x1, y0, z, size, 0);
        set(polyA[2], x1, y1, z, size, size);
        set(polyA[3], x0, y1, z, 0, size);
        polygon(4, mode);
    }

    private static void set(Vertex v, int x, int y, int z, int u, int t) {
        v.worldX = x;
        v.worldY = y;
        v.worldZ = z << 16;
        v.u = u;
        v.v = t;
    }

    /**
     * Projects polyA[0..n-1] to camera space, clips it against z >= 16 units and the window's four
     * planes, and fills it as a fan: mode 0 perspective (32 x 32), 1 affine 64 x 64, 2 affine
     * 32 x 32, 3 flat colour.
     */
    private static void polygon(int n, int mode) {
        Vertex[] in = polyA, out = polyB;
        for (int i = 0; i < n; i++) {
            UnitRenderer.project(in[i]);
        }
        // Each plane keeps the vertices on its inner side and adds the crossing of each edge that
        // passes through it, alternating between the two buffers; fewer than three vertices ends
        // clipping early.
        for (int plane = 0; plane < 5 && n >= 3; plane++) {
            int m = 0;
            for (int i = 0; i < n; i++) {
                Vertex a = in[i], b = in[(i + 1) % n];
                long da = distance(a, plane, mode), db = distance(b, plane, mode);
                if (da >= 0) {
                    copy(out[m++], a);
                }
                if ((da >= 0) != (db >= 0)) {
                    Vertex o = out[m++];
                    // The crossing as a 16.16 fraction of the edge.
                    long f = (da << 16) / (da - db);
                    o.x = a.x + (int) ((b.x - (long) a.x) * f >> 16);
                    o.y = a.y + (int) ((b.y - (long) a.y) * f >> 16);
                    o.z = a.z + (int) ((b.z - (long) a.z) * f >> 16);
                    o.u = a.u + (int) ((b.u - a.u) * f >> 16);
                    o.v = a.v + (int) ((b.v - a.v) * f >> 16);
                }
            }
            n = m;
            Vertex[] swap = in;
            in = out;
            out = swap;
        }
        if (n < 3) {
            return;
        }
        // The clipped polygon is convex, so a fan from its first vertex covers it.
        for (int i = 1; i < n - 1; i++) {
            if (mode == 0) {
                SoftwareRasterizer.drawTriangle(in[0], in[i], in[i + 1]);
            } else if (mode == 1) {
                SoftwareRasterizer.drawTriangleAffine64(in[0], in[i], in[i + 1]);
            } else if (mode == 2) {
                SoftwareRasterizer.drawTriangleAffine32(in[0], in[i], in[i + 1]);
            } else {
                SoftwareRasterizer.fillTriangleFlat(in[0], in[i], in[i + 1], false);
            }
        }
    }

    /**
     * The fills floor each vertex and stop before a span's right end and before the bottom row (the
     * affine modes 1 and 2 draw a flat bottom's row too), so the side and bottom planes lie half a
     * pixel off the window's last pixels, where no rounding can add or drop a column or row.
     */
    private static long distance(Vertex v, int plane, int mode) {
        // Each plane is a linear test in camera space; polygon keeps vertices where it is zero or
        // more.
        switch (plane) {
            case 0:
                return v.z - (16L << 16);
            case 1:
                return v.x * 264L + (long) v.z * (2 * clipBounds[3][2] + 1);
            case 2:
                return (long) v.z * (2 * clipBounds[4][2] + 1) - v.x * 264L;
            case 3:
                return (long) v.z * clipBounds[1][2] - v.y * 132L;
            default:
                return v.y * 264L + (long) v.z * (2 * clipBounds[2][2] + (mode == 1 || mode == 2 ? -1 : 1));
        }
    }

    private static void copy(Vertex o, Vertex a) {
        o.x = a.x;
        o.y = a.y;
        o.z = a.z;
        o.u = a.u;
        o.v = a.v;
    }

    /**
     * 0 dims the band (the menus' demo), 1 tints it red (the player hurt).
     */
    static void applyPostEffect(int effect) {
        if (effect < 0 || frame == null) {
            return;
        }
        for (int i = 0; i < 132 * 114; i++) {
            // Halving with the mask 0x7F7F7F dims each channel without a neighbour's low bit
            // leaking in: 0x808080 becomes 0x404040; the tint sets the 0x60 bits of red.
            frame[i] = effect == 0 ? frame[i] >> 1 & 0x7F7F7F : frame[i] | 0x600000;
        }
    }
}
