/**
 * Enemies: a unit that has seen the player chases it and shoots while it sees it. updateTurn sets
 * sees, one unit a frame.
 */
final class AiController {
    static byte difficulty = 1;
    /**
     * Indexed by unit type like the other per-type tables; types 0 and 7 have no speed and no fire
     * delay, so they never move or never shoot.
     */
    static final int[] speed = { 0, 56, 64, 40, 48, 56, 64, 0 };
    static final int[] fireDelay = { 0, 24, 18, 14, 16, 14, 12, 0 };

    /**
     * Sets one enemy's velocity for this frame: cleared first, so a unit that neither chases nor
     * shoots stands still; the first sighting sets alerted, which stays set after sight is lost.
     */
    static void think(Player p) {
        Player target = GameEngine.players[0];
        if (p == target || p.dead || !p.active) {
            return;
        }
        p.vx = 0;
        p.vy = 0;
        if (p.type == 7) {
            return;
        }
        if (p.sees) {
            p.alerted = true;
        }
        if (!p.alerted) {
            return;
        }
        // Positions are 16.16, so the shift by 8 keeps eight fraction bits before squaring, and
        // the shift by 8 on the root brings dist back to 16.16.
        int dx = (target.x - p.x) >> 8;
        int dy = (target.y - p.y) >> 8;
        int dist = GameEngine.isqrt((long) dx * dx + (long) dy * dy) << 8;
        if (dist == 0) {
            return;
        }
        if (p.sees && p.cooldown == 0 && dist < 8 * GameEngine.CELL << 16) {
            // Easy shoots half as often as Hard.
            p.cooldown = fireDelay[p.type] * (4 - difficulty) / 2;
            p.state = 2;
            p.frame = 0;
            GameEngine.shoot(p, target, dist);
            return;
        }
        // The chase step is the offset divided by the distance in whole units, so the speed is in
        // units a frame whatever the direction.
        if (!p.sees || dist > 2 * GameEngine.CELL << 16) {
            p.vx = (int) ((long) (target.x - p.x) * speed[p.type] / (dist >> 16));
            p.vy = (int) ((long) (target.y - p.y) * speed[p.type] / (dist >> 16));
        }
    }
}
