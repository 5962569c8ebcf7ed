/*
 * Returns a Logger for a given name; creating or reusing loggers is left to implementers.
 */
package logging;

public interface LoggerFactory {
    Logger getLogger (String name);
}
