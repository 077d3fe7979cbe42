/*
 * Runs the valid operation on the given bills of one entity and passes the operation result to
 * OperationHelper.assertResult.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.OperateOption;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据的生效（valid）操作
 */
public class ValidOperationServiceHelper {

    /**
     * 对单据执行生效操作，失败时抛出业务异常
     */
    public static void valid(String entityKey, Object[] pkIds) {
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("valid", entityKey, pkIds, OperateOption.create()));
    }
}
