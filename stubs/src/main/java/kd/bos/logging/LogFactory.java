/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loggers on java.util.logging. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
        };
    }
}
