/*
 * An empty interface that only extends Serializable for its implementers.
 */
package logging;

import java.io.Serializable;

public interface LogSnapshot extends Serializable {
}
