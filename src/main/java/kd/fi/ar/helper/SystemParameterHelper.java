/*
 * Reads one organization's receivables parameter from ar_sysparam and returns its value as a
 * boolean.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收系统参数：按组织取参数值（ar_sysparam 的 org、paramkey、value）
 */
public class SystemParameterHelper {

    /**
     * 组织未设置该参数时为false
     */
    public static boolean getParameterBoolean(Object orgPk, String paramKey) {
        // Only the value column is selected, and a row must match both the org and the paramkey
        // filter.
        DynamicObject param = QueryServiceHelper.queryOne("ar_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", orgPk), new QFilter("paramkey", "=", paramKey)});
        return param != null && param.getBoolean("value");
    }
}
