final class AiController {
    static byte difficulty = 1;
    static void think(Player p) {}
}
