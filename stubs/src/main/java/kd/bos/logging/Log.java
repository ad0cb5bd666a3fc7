/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.logging;

/** A logger. */
public interface Log {

    void info(String message);

    void error(Throwable t);
}
