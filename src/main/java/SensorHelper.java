final class SensorHelper {
    static void start() {}
}
