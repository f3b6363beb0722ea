/**
 * A unit: players[0] is the player, the others are the level's units in file order. Positions are
 * world units in 16.16, z is up.
 */
final class Player {
    boolean dead, active;
    int health, type;
    int x, y;
    int angle;
    /**
     * Step per move in 16.16, applied by Mover.move one axis at a time.
     */
    int vx, vy;
    int spawnX, spawnY;
    boolean sees, alerted;
    /**
     * While hurtTicks is positive, UnitRenderer.animate keeps the unit in state 3.
     */
    int cooldown, hurtTicks, deadTicks;
    /**
     * 0 idle, 1 walk, 2 attack, 3 hurt, 4 dead.
     */
    int state, frame;
}
