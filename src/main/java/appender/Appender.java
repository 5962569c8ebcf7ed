package appender;

/**
 * The base of the log appender types.
 */
public interface Appender {
}
