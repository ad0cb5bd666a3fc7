/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;

/**
 * Runs operations on stored bills by id.
 */
public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    /** Runs the operation; with isThrow a failed result is thrown as a TmcBizException. */
    public static OperationResult execOperate(String opKey, String entity, Object[] ids, OperateOption option,
                                              boolean isThrow) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, ids, option);
        if (isThrow && !result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                msg.append(info.getMessage()).append(' ');
            }
            throw new TmcBizException(TmcErrorCode.COMMON, msg.toString().trim());
        }
        return result;
    }

    /** Runs the operation and returns its result, failed or not. */
    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] ids,
                                                          OperateOption option) {
        return execOperate(opKey, entity, ids, option, false);
    }
}
