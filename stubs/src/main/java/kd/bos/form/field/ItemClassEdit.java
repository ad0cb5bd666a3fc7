/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.host.FormView;

/** Base-data edit whose picker can be opened by code. */
public class ItemClassEdit extends BasedataEdit {

    public ItemClassEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Opens the picker as a user click on the field would (on the entry's current row). */
    public void click() {
        ((FormView) getView()).openF7(getKey(), -1);
    }
}
