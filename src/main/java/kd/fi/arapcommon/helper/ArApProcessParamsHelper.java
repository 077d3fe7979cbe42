/*
 * Builds sales order write-back rows from revenue confirmation entries and appends them to the
 * list the caller passes in. Each row carries the core bill id, its entry id and the signed
 * confirmed quantity and amount.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组装回写参数
 */
public class ArApProcessParamsHelper {

    /**
     * 收入确认单回写销售订单的参数：每个源自销售订单的分录一行；isAudit 为 false（反审核、删除）时数量与金额取反
     */
    public static void processRevcfmToSmParams(List<Map<String, Object>> params, DynamicObject[] revcfmBills, boolean isAudit) {
        for (DynamicObject bill : revcfmBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // Entries that come from any other core bill type produce no row.
                if (!"sm_salorder".equals(entry.getString("e_corebilltype"))) {
                    continue;
                }
                // A null quantity or amount counts as zero, so negate is never called on null.
                BigDecimal qty = entry.getBigDecimal("e_confirmqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("e_confirmqty");
                BigDecimal amt = entry.getBigDecimal("e_confirmamt") == null ? BigDecimal.ZERO : entry.getBigDecimal("e_confirmamt");
                Map<String, Object> param = new HashMap<>(8);
                param.put("billid", entry.getLong("e_corebillid"));
                param.put("entryid", entry.getLong("e_corebillentryid"));
                // Example: an entry confirming 5 units for 500.00 adds 5 and 500.00 on audit and
                // -5 and -500.00 otherwise, so the two calls cancel out.
                param.put("confirmqty", isAudit ? qty : qty.negate());
                param.put("confirmamt", isAudit ? amt : amt.negate());
                params.add(param);
            }
        }
    }
}
