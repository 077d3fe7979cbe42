/*
 * Fills the empty booking date of cashier bills from their business date and saves them.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳单据服务
 */
public class CasMSServiceHelper {

    /**
     * 过账日期为空的出纳单据以业务日期补齐过账日期，使按过账日期过滤时不遗漏
     */
    public static void refreshBookDate(String dateFieldKey, String entityKey, QFilter filter) {
        // Both the caller's filter and this null check apply, so only matching bills whose date
        // field is empty are loaded.
        QFilter emptyFilter = new QFilter(dateFieldKey, "is null", null);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id," + dateFieldKey + ",bizdate",
                new QFilter[]{filter, emptyFilter});
        for (DynamicObject bill : bills) {
            bill.set(dateFieldKey, bill.getDate("bizdate"));
        }
        // Nothing is saved when no bill matched.
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }
}
