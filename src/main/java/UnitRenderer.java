/**
 * The camera transform and the units: their animation states and their billboards.
 */
final class UnitRenderer {
    static int[] sinTable, cosTable;
    static int tick;
    static final int HALF_WIDTH = 256, HEIGHT = 900;

    /**
     * World to camera space, the same transform as SoftwareRasterizer.drawHighlightBox: x right,
     * y up, z depth, all 16.16.
     */
    static void project(Vertex v) {
        int[] a = GameEngine.cameraPos;
        int dx = a[0] - v.worldX, dy = a[1] - v.worldY, dz = a[2] - v.worldZ;
        int yaw = GameEngine.cameraYaw, pitch = GameEngine.cameraPitch;
        // The products are widened to long, so 16.16 times 16.16 cannot overflow, and >> binds
        // looser than - or +, so the whole sum is shifted. Yaw rotates in the ground plane first,
        // then pitch tilts the result.
        v.x = (int) ((long) dx * cosTable[yaw] - (long) dy * sinTable[yaw] >> 16);
        int ty = (int) ((long) dx * sinTable[yaw] + (long) dy * cosTable[yaw] >> 16);
        v.z = (int) ((long) dz * cosTable[pitch] - (long) ty * sinTable[pitch] >> 16);
        v.y = (int) ((long) dz * sinTable[pitch] + (long) ty * cosTable[pitch] >> 16);
    }

    /**
     * Steps the unit's animation: hurt and attack fall back to walk or idle, the dead sink.
     */
    static void animate(Player p) {
        // The order gives precedence: death over hurt, and hurt over the end of an attack. An
        // attack drops to idle once frame passes 4, and hurt drops to idle on the first call after
        // hurtTicks reaches 0.
        p.frame++;
        if (p.dead) {
            p.state = 4;
        } else if (p.hurtTicks > 0) {
            p.state = 3;
        } else if ((p.state == 2 && p.frame > 4) || p.state == 3) {
            p.state = 0;
        }
    }

    static void animateEnemy(Player p, int mode) {
        // Only idle and walk are chosen from movement; attack, hurt and dead are left as they are.
        if (p.state < 2) {
            p.state = p.vx != 0 || p.vy != 0 ? 1 : 0;
        }
    }

    /**
     * The special unit waves while the player is near.
     */
    static void animateSpecial(Player p, int mode) {
        Player q = GameEngine.players[0];
        if (!p.dead && p.hurtTicks == 0) {
            // Near means within two cells on both x and y, a square rather than a circle; (2 *
            // CELL) is shifted into 16.16.
            p.state = Math.abs(q.x - p.x) < 2 * GameEngine.CELL << 16 && Math.abs(q.y - p.y) < 2 * GameEngine.CELL << 16 ? 1 : 0;
        }
    }

    static void animateAll() {
        tick++;
    }

    /**
     * A billboard facing the camera: texture by type, red while hurt, bright while attacking, a
     * walking bob, and a low slab once dead.
     */
    static void draw(Player p) {
        // The half-width vector lies across the view direction, so the quad always faces the
        // camera; the tables hold 1.0 as 65536, as project's shift shows, making this HALF_WIDTH
        // world units in 16.16.
        int rx = -cosTable[GameEngine.cameraYaw] * HALF_WIDTH, ry = sinTable[GameEngine.cameraYaw] * HALF_WIDTH;
        // Bit 1 of frame is set two frames out of four, so a walking unit is 40 taller on those
        // frames.
        int h = p.state == 4 ? 160 : HEIGHT + (p.state == 1 && (p.frame & 2) != 0 ? 40 : 0);
        // Textures 17 and 18 replace the type's texture while hurt and while attacking; otherwise
        // type 0 maps to 8.
        GameEngine.textureIndex = p.state == 3 ? 17 : p.state == 2 ? 18 : 8 + p.type;
        GameEngine.quad(p.x - rx, p.y - ry, p.x + rx, p.y + ry, 0, h, 32, 2);
    }
}
