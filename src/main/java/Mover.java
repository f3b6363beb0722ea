/**
 * A unit's step: x and y are tried apart, so a unit slides along a wall it meets at an angle.
 */
final class Mover {
    /**
     * Half the side of the unit's square footprint: 200 world units, in 16.16.
     */
    static final int RADIUS = 200 << 16;

    static void move(Player p) {
        if (p.dead || (p.vx == 0 && p.vy == 0)) {
            return;
        }
        // x is tried alone, then y from the already moved x, so one axis still passes when the
        // other is blocked; one combined test would stop the unit.
        if (free(p.x + p.vx, p.y)) {
            p.x += p.vx;
        }
        if (free(p.x, p.y + p.vy)) {
            p.y += p.vy;
        }
    }

    static boolean free(int x, int y) {
        // Free only when none of the square's four corners is solid.
        return !GameEngine.solidAt(x - RADIUS, y - RADIUS) && !GameEngine.solidAt(x + RADIUS, y - RADIUS)
                && !GameEngine.solidAt(x - RADIUS, y + RADIUS) && !GameEngine.solidAt(x + RADIUS, y + RADIUS);
    }
}
