/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** A list is about to show a bill form; the parameter may be changed. */
public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
