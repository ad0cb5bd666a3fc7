/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the plug-in whose confirmCallBack gets the answer of a confirm box. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
