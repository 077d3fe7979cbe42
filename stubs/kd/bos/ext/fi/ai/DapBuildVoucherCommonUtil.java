/*
 * Stand-in for the host's voucher service: the delete whitelist is kept as bills of the
 * ai_voucherwhitelist entity in the in-memory store.
 */
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class DapBuildVoucherCommonUtil {

    public enum executeType {
        DELETEWRITE
    }

    public static Boolean executeWriteBillDBOperation(String entityKey, String operationKey, List<Long> billIds,
            executeType type) {
        for (Long billId : billIds) {
            DynamicObject row = new DynamicObject("ai_voucherwhitelist");
            row.set("billentity", entityKey);
            row.set("operation", operationKey);
            row.set("billid", billId);
            row.set("type", type.name());
            DataStore.put(row);
        }
        return Boolean.TRUE;
    }
}
