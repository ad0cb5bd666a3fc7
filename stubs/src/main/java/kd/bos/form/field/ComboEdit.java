/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;

/** Edit control of a combo field; keeps the items a plug-in sets. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    /** @return the items set by a plug-in, or null when none were set */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
