/**
 * The letterbox phase after a text dialog: pending is set when the dialog closes, then the curtain
 * bars stay for a while with no AI and no movement, until they time out or '#' dismisses them.
 */
final class Dialog {
    static boolean visible;
    static boolean pending;
    static int ticks;

    /**
     * Opens the letterbox on the first update after pending is set, with 40 lateUpdate calls to
     * run.
     */
    static void update() {
        if (pending && !visible) {
            visible = true;
            ticks = 40;
        }
    }

    static void lateUpdate() {
        // Pre-decrement: ticks set to 40 dismisses on the 40th call.
        if (visible && --ticks <= 0) {
            dismiss();
        }
    }

    static void dismiss() {
        visible = false;
        pending = false;
    }
}
