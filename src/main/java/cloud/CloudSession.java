package cloud;

/**
 * The user's session on the main screen's document grid: markActivity notes the time of the
 * user's latest tap there.
 */
public abstract class CloudSession {

    public static long lastActivity = 0;

    public static void markActivity() {
        lastActivity = System.currentTimeMillis();
    }
}
