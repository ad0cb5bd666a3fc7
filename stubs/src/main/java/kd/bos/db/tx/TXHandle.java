/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.db.tx;

import kd.bos.host.Store;

/** An open transaction; closing it after {@link #markRollback()} puts the store back as it was at the start. */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
