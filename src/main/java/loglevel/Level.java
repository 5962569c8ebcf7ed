/*
 * Five log levels whose values rise by ten, from TRACE 0 to ERROR 40.
 */
package loglevel;

public enum Level {
    TRACE(0), DEBUG(10), INFO(20), WARN(30), ERROR(40);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
