/*
 * Starts a consistency transaction by writing its key into the shared parameter, then dispatching
 * to the named service's execute method with the business info and returning the service result.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 最终一致性事务：登记并发起业务服务
 */
public class ECServiceHelper {

    /**
     * 发起事务 txKey，由 cloudId/appId 下的服务 serviceName 执行（方法 execute，参数为事务参数与业务信息）
     */
    public static Object beginAndRegisterWithBusInfo(String txKey, String txName, String cloudId, String appId,
            String serviceName, CommonParam param, String desc, List<Object> businessInfo) {
        // param is changed in place, so the caller's object keeps the txkey entry afterwards.
        param.put("txkey", txKey);
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param, businessInfo);
    }
}
