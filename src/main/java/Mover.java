final class Mover {
    static void move(Player p) {}
}
