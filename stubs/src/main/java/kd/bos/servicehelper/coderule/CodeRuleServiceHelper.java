/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill numbers: a running number per entity, e.g. {@code FBD_SURETYRELEASEBILL-000001}. */
public final class CodeRuleServiceHelper {

    private static final Map<String, Integer> LAST = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** @return the entity's next number (the data and org are not part of the rule here) */
    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        int next = LAST.getOrDefault(entity, 0) + 1;
        LAST.put(entity, next);
        return String.format("%s-%06d", entity.toUpperCase(), next);
    }
}
