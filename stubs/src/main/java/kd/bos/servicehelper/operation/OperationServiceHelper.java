/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormMeta;
import kd.bos.host.Operations;

/** Operations on stored bills by id. */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Runs an operation of the entity's metadata (or a bare save/submit/unsubmit/audit/unaudit/delete)
     * on the stored bills; a push-type operation converts them by its rule.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        FormMeta meta = FormMeta.get(entity);
        Map<String, Object> op = meta == null ? null : meta.getOperation(opKey);
        String type = op != null ? String.valueOf(op.get("type")) : Operations.BILL_TYPES.contains(opKey) ? opKey : null;
        OperationResult result = new OperationResult();
        if (type == null) {
            result.addErrorInfo(new OperateErrorInfo("The operation " + opKey + " of " + entity + " does not exist."));
            return result;
        }
        try {
            if ("push".equals(type)) {
                Operations.push(entity, (String) op.get("rule"), ids, option == null ? OperateOption.create() : option, result);
            } else if (Operations.BILL_TYPES.contains(type)) {
                Operations.onStored(entity, type, ids, result);
            }
        } catch (KDBizException e) {
            result.addErrorInfo(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }
}
