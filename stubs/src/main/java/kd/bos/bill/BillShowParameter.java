/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill form; a primary key opens a stored bill (with ADDNEW status: a copy of it). */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
