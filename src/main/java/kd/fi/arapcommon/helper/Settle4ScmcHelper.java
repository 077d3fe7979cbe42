/*
 * Hands income confirmation write-back rows to the sales order write-back service in supply chain.
 */
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 结算回写供应链
 */
public class Settle4ScmcHelper {

    /**
     * 将收入确认数量与金额回写销售订单（由销售管理的回写服务处理），无参数时不调用
     */
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        // params must not be null; an empty list skips the remote call entirely.
        if (params.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalOrderWriteBackService", "disposeArRevcfm", params);
    }
}
