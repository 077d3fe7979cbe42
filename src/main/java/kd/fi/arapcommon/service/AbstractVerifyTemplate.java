/*
 * Reverses verification: collects every bill named on the given records, deletes the records, then
 * resets to unverified each bill that no remaining record still names. Deletion must come before
 * the checks, or the records being removed would still keep their own bills verified.
 */
package kd.fi.arapcommon.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 核销模板：按核销关系处理核销记录
 */
public abstract class AbstractVerifyTemplate {

    /**
     * 反核销：删除核销记录，不再有核销记录的主方与辅方单据回到未核销
     */
    public void unVerify(DynamicObject[] verifyRecords) {
        if (verifyRecords.length == 0) {
            return;
        }
        Object[] recordIds = new Object[verifyRecords.length];
        // Each bill is an [entity key, id] list; list equality is element-wise and getLong gives a
        // boxed Long, so a bill named on several records or entries is checked only once.
        Set<List<Object>> bills = new HashSet<>();
        for (int i = 0; i < verifyRecords.length; i++) {
            DynamicObject record = verifyRecords[i];
            recordIds[i] = record.getPkValue();
            bills.add(Arrays.asList(record.getString("billentity"), record.getLong("billid")));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                bills.add(Arrays.asList(entry.getString("e_billentity"), entry.getLong("e_billid")));
            }
        }
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ar_verifyrecord", recordIds,
                OperateOption.create()));
        for (List<Object> bill : bills) {
            String entity = (String) bill.get(0);
            Object billId = bill.get(1);
            QFilter head = new QFilter("billentity", "=", entity).and(new QFilter("billid", "=", billId));
            QFilter asst = new QFilter("entry.e_billentity", "=", entity).and(new QFilter("entry.e_billid", "=", billId));
            // A bill stays verified if any remaining record names it as the main bill or in an
            // entry; for example, a bill on two records keeps its status when only one of them is
            // deleted.
            if (QueryServiceHelper.exists("ar_verifyrecord", new QFilter[]{head})
                    || QueryServiceHelper.exists("ar_verifyrecord", new QFilter[]{asst})) {
                continue;
            }
            // Each loaded bill is saved on its own.
            for (DynamicObject target : BusinessDataServiceHelper.load(entity, "id,verifystatus",
                    new QFilter[]{new QFilter("id", "=", billId)})) {
                target.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
                SaveServiceHelper.save(new DynamicObject[]{target});
            }
        }
    }
}
