/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** Edit control of a text, number, date or check field. */
public class TextEdit extends FieldEdit {

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The field's button reaches the same click listeners as the field. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
