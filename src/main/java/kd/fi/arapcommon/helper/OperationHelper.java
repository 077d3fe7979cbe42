/*
 * Turns a failed platform operation result into a KDBizException carrying the result's message,
 * and returns without effect on success.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果帮助类
 */
public class OperationHelper {

    /**
     * 操作失败时以其消息抛出业务异常
     */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
