package kd.fi.arapcommon.service;

/**
 * 自动核销服务
 */
public interface IAutoVerifyService {

    /**
     * 反核销单据的自动核销记录
     */
    void unAutoVerify(Object[] billPks, boolean checkVoucher);
}
