/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.db.tx;

/** Transactions on the host's in-memory store. */
public final class TX {

    private TX() {
    }

    /** Starts a transaction: what is stored until its handle closes is undone if it was marked for rollback. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
