final class UnitRenderer {
    static int[] sinTable = new int[360], cosTable = new int[360];
    static void project(Vertex v) {}
    static void animate(Player p) {}
    static void animateEnemy(Player p, int m) {}
    static void animateSpecial(Player p, int m) {}
    static void animateAll() {}
}
