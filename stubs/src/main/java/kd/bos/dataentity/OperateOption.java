/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Options of an operation: named string variables. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    /** @return the live variable map (never null) */
    public Map<String, String> getVariables() {
        return variables;
    }
}
