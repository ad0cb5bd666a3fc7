/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.operate;

/** An operation, by key. */
public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
