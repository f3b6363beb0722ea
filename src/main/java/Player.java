final class Player {
    boolean dead, active;
    int health, type;
    int position;
}
