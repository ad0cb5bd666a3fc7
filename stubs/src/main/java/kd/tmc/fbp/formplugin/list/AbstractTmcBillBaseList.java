/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the treasury base-data and bill lists; adds nothing to the host's list plug-in.
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
}
