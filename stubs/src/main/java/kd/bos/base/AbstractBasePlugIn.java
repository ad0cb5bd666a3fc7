/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of base-data form plug-ins. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
