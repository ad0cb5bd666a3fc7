/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/** The edit control of a field; keeps its must-input state. */
public class FieldEdit extends Control {

    private boolean mustInput;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
