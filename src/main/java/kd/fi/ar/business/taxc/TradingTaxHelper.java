/*
 * Works out whether trading tax is enabled for the bill shown in a form view and, only when it is,
 * invokes the tax-calculation operation on that view. Opening-period bills, whether marked by a
 * custom show parameter or by the bill's own field, are always treated as not enabled. Otherwise
 * the answer comes from the page cache or, on a miss, from the trading-tax service for the bill's
 * tax org. The service answer is then cached as a "true"/"false" string so later calls for the
 * same page skip the lookup.
 */
package kd.fi.ar.business.taxc;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 交易税辅助类
 *
 */
public class TradingTaxHelper {

    private static final String OPERATION_CALCULATE_TAXC = "calctaxop";

    // 缓存Key常量
    public static final String CACHE_KEY_ENABLE_TRADING_TAX = "EnableTradingTax";

    /**
     * 调用计算交易税操作
     *
     * @param iFormView view
     */
    public static void invokeCalculateTax(IFormView iFormView){
        if (iFormView == null) {
            return;
        }
        if (!isEnableTradingTax(iFormView)){
            return;
        }
        iFormView.invokeOperation(OPERATION_CALCULATE_TAXC);
    }

    /**
     * 获取组织是否启用交易税
     *
     * @param iFormView view
     */
    public static boolean isEnableTradingTax(IFormView iFormView){
        if (iFormView == null) {
            return false;
        }
        
        IDataModel model = iFormView.getModel();
        IPageCache pageCache = iFormView.getPageCache();
        // The cast throws ClassCastException if the view was shown with a parameter that is not a
        // BillShowParameter.
        BillShowParameter parameter = (BillShowParameter) iFormView.getFormShowParameter();

        //是否期初应收单，期初单据不支持计税
        boolean paramIsPeriod = parameter.getCustomParam("isPeriod") != null && ((Boolean) parameter.getCustomParam("isPeriod"));
        //应收单上是否勾选期初单据
        boolean isPeriod = Boolean.TRUE.equals(model.getValue("isperiod")) || paramIsPeriod;

        // The opening-period check runs before the cache read, so a period bill is never answered
        // from a cached true.
        if (isPeriod){
            return false;
        }

        // 1. 从缓存中获取启用状态
        String cachedValue = pageCache.get(CACHE_KEY_ENABLE_TRADING_TAX);
        if (cachedValue != null) {
            return Boolean.parseBoolean(cachedValue);
        }

        // 2. 获取计税组织
        Object org = TradingTaxServiceHelper.getTaxOrg(iFormView);
        // 获取单据实体名称
        String billEntity = model.getDataEntityType().getName();

        // 3. 调用底层服务判断启用状态
        Long orgId = null;
        // A null org returns false without writing the cache, so the next call asks the service
        // again.
        if(org != null)
        {
            if(org instanceof Long)
            {
                orgId = (Long) org;
            }
            else if(org instanceof DynamicObject)
            {
                orgId = ((DynamicObject) org).getLong("id");
            }
            // Only Long and DynamicObject orgs get past here; any other type leaves orgId null and
            // returns false uncached.
            if(orgId == null)
            {
                return false;
            }

            // The original org object is passed on, not orgId, so the resolved id only decides
            // whether the call is made.
            boolean result = TradingTaxServiceHelper.isEnableTracingTax(org, billEntity, "msbd_tradingtaxrecord");
            
            // 4. 将结果写入缓存
            pageCache.put(CACHE_KEY_ENABLE_TRADING_TAX, String.valueOf(result));
            return result;
        }
        return false;
    }

}
