/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.botp;

/** A conversion-rule condition as the condition form returns it (JSON bean). */
public class CRCondition {

    private String exprDesc;

    /** @return the readable description of the condition */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
