/*
 * Turns receivables financial bills into revenue confirmation bills, creating one new bill per
 * source bill. execute walks the id batches carried in the transaction parameter. For each batch
 * it loads the head and entry fields it copies, converts every bill through toRevcfmBill and saves
 * the batch in one call. toRevcfmBill copies the shared head fields and, on every entry, the link
 * to the core bill. It takes each entry's unconfirmed amount and quantity as the confirmed values.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;

/**
 * 自动生成收入确认单（fi/ar 的 AutoRevcfm 服务）：每批财务应收单，每张生成一张收入确认单
 */
public class AutoRevcfmService {

    /**
     * Head fields are copied unchanged onto the new bill, so each one must also appear in the load
     * field list in execute.
     */
    private static final String[] HEAD_FIELDS = {"org", "billtype", "asstacttype", "asstact", "currency"};
    /**
     * These are the per-entry links to the core bill; processRevcfmToSmParams reads them on
     * revenue confirmation entries to pick sales order lines.
     */
    private static final String[] CORE_FIELDS = {"e_corebilltype", "e_corebillid", "e_corebillentryid"};

    /**
     * 事务参数 srcPksList 为财务应收单 id 的分批；businessInfo 为全部 id，这里不再使用
     */
    @SuppressWarnings("unchecked")
    public Object execute(CommonParam param, List<Object> businessInfo) {
        // Each batch is loaded and saved on its own, so only one batch of bills is held at a time.
        for (List<Long> srcPks : (List<List<Long>>) param.get("srcPksList")) {
            DynamicObject[] finBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "id,org,billtype,asstacttype,asstact,currency,entry.e_unconfirmamt,entry.e_unconfirmqty,"
                    + "entry.e_corebilltype,entry.e_corebillid,entry.e_corebillentryid", new QFilter[]{new QFilter("id", "in", srcPks)});
            List<DynamicObject> revcfmBills = new ArrayList<>(finBills.length);
            for (DynamicObject finBill : finBills) {
                revcfmBills.add(toRevcfmBill(finBill));
            }
            SaveServiceHelper.save(revcfmBills.toArray(new DynamicObject[0]));
        }
        return null;
    }

    private DynamicObject toRevcfmBill(DynamicObject finBill) {
        DynamicObject revcfmBill = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        for (String field : HEAD_FIELDS) {
            revcfmBill.set(field, finBill.get(field));
        }
        // The new bill records its source type and id, and starts unverified with no voucher.
        revcfmBill.set("sourcebilltype", "ar_finarbill");
        revcfmBill.set("sourcebillid", finBill.getLong("id"));
        revcfmBill.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
        revcfmBill.set("isvoucher", Boolean.FALSE);
        for (DynamicObject finEntry : finBill.getDynamicObjectCollection("entry")) {
            DynamicObject entry = new DynamicObject("entry");
            // Confirmed amount and quantity take the full unconfirmed values, so each source entry
            // is confirmed completely.
            entry.set("e_confirmamt", finEntry.getBigDecimal("e_unconfirmamt"));
            entry.set("e_confirmqty", finEntry.getBigDecimal("e_unconfirmqty"));
            for (String field : CORE_FIELDS) {
                entry.set(field, finEntry.get(field));
            }
            revcfmBill.getDynamicObjectCollection("entry").add(entry);
        }
        return revcfmBill;
    }
}
