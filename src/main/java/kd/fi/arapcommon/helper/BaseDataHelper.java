/*
 * Looks up customers that belong to the given customer groups and appends their ids to a list
 * supplied by the caller.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料帮助类
 */
public class BaseDataHelper {

    /**
     * 按客户分组取其下的客户，追加到custPks
     */
    public static void getCustomerPks(List<Long> groupPks, List<Long> custPks) {
        for (DynamicObject customer : QueryServiceHelper.query("bd_customer", "id",
                new QFilter[]{new QFilter("group", "in", groupPks)})) {
            // Appends without clearing the list or removing duplicates, so ids already in custPks
            // stay there and repeats can occur.
            custPks.add(customer.getLong("id"));
        }
    }
}
