/*
 * Undoes verification for revenue confirmation bills. unAutoVerify loads every verification record
 * in which the given bills appear, either as the main bill or, on an entry, as the assisting bill.
 * When asked, it rejects the whole call if any record has a voucher. It then groups the records by
 * relation and passes each group to the template from VerifyServiceFactory.
 */
package kd.fi.ar.mservice.verify;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;

/**
 * 收入确认单与销售出库的自动核销
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {

    /**
     * 反核销收入确认单作为主方或辅方的全部核销记录；checkVoucher 时已生成凭证的记录不允许反核销
     */
    @Override
    public void unAutoVerify(Object[] billPks, boolean checkVoucher) {
        QFilter head = new QFilter("billentity", "=", "ar_revcfmbill").and(new QFilter("billid", "in", billPks));
        QFilter asst = new QFilter("entry.e_billentity", "=", "ar_revcfmbill").and(new QFilter("entry.e_billid", "in", billPks));
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_verifyrecord",
                "id,billentity,billid,verifyrelation,isvoucher,entry.e_billentity,entry.e_billid", new QFilter[]{head.or(asst)});
        for (DynamicObject record : records) {
            // This check runs over all records before any of them is unverified, so one record
            // with a voucher stops the call with nothing undone.
            if (checkVoucher && record.getBoolean("isvoucher")) {
                throw new KDBizException("verify record " + record.getPkValue() + " has a voucher");
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry : VerifyServiceHelper.classfyByRelation(records).entrySet()) {
            VerifyServiceFactory.getService(entry.getKey()).unVerify(entry.getValue().toArray(new DynamicObject[0]));
        }
    }
}
