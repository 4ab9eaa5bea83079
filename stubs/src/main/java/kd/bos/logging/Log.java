// Stands in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** A message whose "{}" marks take the arguments in order. */
    void info(String format, Object... args);

    void error(String message, Throwable error);

    void error(Throwable error);
}
