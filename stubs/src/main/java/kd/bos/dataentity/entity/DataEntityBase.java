/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.entity;

/** Base of all data entities: something with a primary key. */
public abstract class DataEntityBase {

    /** @return the primary key value */
    public abstract Object getPkValue();
}
