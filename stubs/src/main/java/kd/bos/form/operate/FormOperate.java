/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.operate;

/** An operation run on a form or list view. */
public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
