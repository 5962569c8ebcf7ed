package logbase;

/**
 * The base of the logger types.
 */
public interface LoggerBase {
}
