/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the plug-in whose closedCallBack gets a shown form's result, and the action id it gets. */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
