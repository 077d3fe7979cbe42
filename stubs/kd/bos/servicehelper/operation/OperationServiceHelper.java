/*
 * Stand-in for the host platform's operation service: save and valid keep, submit, audit and the unaudits set
 * the stored bills' status, and the deletes remove them. A missing bill fails the operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.find(entityNumber, pk);
            if (bill == null) {
                result.addError(entityNumber + " " + pk + " not found");
                continue;
            }
            switch (operationKey) {
                case "submit":
                    bill.set("billstatus", "B");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    break;
                case "unaudit":
                case "fakeunaudit":
                    bill.set("billstatus", "A");
                    break;
                case "delete":
                case "stddel":
                case "nocheckdel":
                    DataStore.remove(entityNumber, pk);
                    break;
                case "save":
                case "valid":
                    break;
                default:
                    result.addError("unknown operation " + operationKey);
                    continue;
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
