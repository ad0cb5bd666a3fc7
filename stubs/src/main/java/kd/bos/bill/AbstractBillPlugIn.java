/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
