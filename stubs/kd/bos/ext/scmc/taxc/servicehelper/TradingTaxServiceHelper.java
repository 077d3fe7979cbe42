/*
 * Stand-in for the trading-tax service: the tax org is the org of the shown bill, and whether a
 * bill entity traces trading tax for an org is read from the stored settings rows of entity
 * "taxc_tradingtaxsetting" (fields org, billentity, recordentity, enable).
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.DataStore;

public class TradingTaxServiceHelper {

    public static final String SETTING_ENTITY = "taxc_tradingtaxsetting";

    public static Object getTaxOrg(IFormView view) {
        return view.getModel().getValue("org");
    }

    public static boolean isEnableTracingTax(Object org, String billEntity, String recordEntity) {
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        for (DynamicObject setting : DataStore.rows(SETTING_ENTITY)) {
            if (String.valueOf(orgId).equals(String.valueOf(setting.get("org.id")))
                    && billEntity.equals(setting.getString("billentity"))
                    && recordEntity.equals(setting.getString("recordentity"))) {
                return setting.getBoolean("enable");
            }
        }
        return false;
    }
}
