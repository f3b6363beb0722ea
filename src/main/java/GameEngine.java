final class GameEngine {
    static int[] frame = new int[132 * 118], screenBuffer = frame, reciprocal, shadeTable;
    static byte[][] textures; static int[][] palettes; static int textureIndex, shade = 256;
    static int[] anchorPos = new int[3]; static int angleIndexA, angleIndexB = 270;
    static byte[][] spriteData; static int[] spritePalette; static short[][] spriteInfo;
    static int turnIndex, playerCount = 1; static Player[] players = { new Player() };
    static int deathOffset, renderOrigin, renderMode, postEffect;
    static int weaponX, weaponY; static boolean weaponVisible; static int currentWeapon;
    static int[] ammo = new int[7], ammoReserve = new int[7], maxHealth = new int[8];
    static int crosshairSpread, reloadTicks; static boolean bossBarVisible, aimMode; static int debugValue;
    static int elapsed; static boolean resumePending; static String[][] dialogTexts; static int[] results = new int[1];
    static int checkpoint, savedX, savedY;
    static void updateStandardMode() {} static void updateTimedMode() {} static void updatePhysics() {}
    static void updateTurn() {} static void updatePlayer(Player p) {} static void restartLevel(int l) {}
    static void continueGame() {} static void updateEntities() {} static void updateItems() {}
    static void updateTriggers() {} static void updateDoors() {} static void updateProjectiles() {}
    static void updateEffects() {} static void updateSounds() {} static void updateTimers() {}
    static void updateMissions() {} static void checkObjectives() {} static void checkSpecialObjectives() {}
    static void finishUpdate() {} static void updateCamera() {} static void render(int o, int m) {}
    static void applyPostEffect(int e) {} static void updateDemo() {}
    static void moveForward() {} static void moveBackward() {} static void turnLeft(byte s) {} static void turnRight(byte s) {}
    static void lookUp(byte s) {} static void lookDown(byte s) {} static void fire() {} static void previousWeapon() {}
    static void nextWeapon() {} static void selectWeapon(byte w) {} static void openMenu() {}
    static void init(boolean a, boolean b) {} static void release(boolean a, boolean b) {}
    static void loadLevel(int n) {} static void unloadLevel() {} static void refreshView() {}
    static void prepareRun(boolean a, boolean b) {} static void resetRun() {}
    static void moveTo(int x, int y) {} static void restore(int c) {} static void nextStep() {} static void saveResult() {} static void exitLevel() {}
}
