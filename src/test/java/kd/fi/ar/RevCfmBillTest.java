/*
 * Tests of RevCfmBillSerivceHelper that run against the in-memory DataStore and check the rows
 * left behind afterwards. One test generates confirmation bills from finance bills. Another
 * deletes unverified confirmation bills and checks the write-back. The last two delete a red
 * reversal, once without a voucher and once with one that makes the call throw. Before each test,
 * fill() empties the store and seeds organisation 1 with the system parameter row ar_005 set to
 * true, so no test sees rows from another.
 */
package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.example.ArExample;

class RevCfmBillTest {

    /**
     * Organisation with id 1, rebuilt before every test; finBill and the confirmation bills built
     * in the tests all reference it.
     */
    private DynamicObject org;

    @BeforeEach
    void fill() {
        // Emptying the store first keeps the rows(...).size() assertions from counting bills left
        // by an earlier test.
        DataStore.clear();
        org = new DynamicObject("bos_org");
        org.set("id", 1L);
        DynamicObject param = new DynamicObject("ar_sysparam");
        param.set("org", org);
        param.set("paramkey", "ar_005");
        param.set("value", true);
        DataStore.put(param);
    }

    /**
     * Builds an unsaved finance bill in organisation 1 with one empty entry row; it reaches the
     * store only if the caller puts it there.
     */
    private DynamicObject finBill(long id) {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("id", id);
        bill.set("org", org);
        // The entry collection does not exist yet, so this call creates it empty and then adds the
        // single row.
        bill.getDynamicObjectCollection("entry").add(new DynamicObject("entry"));
        return bill;
    }

    @Test
    void generateCreatesOneConfirmationBillPerQualifyingBillOnce() {
        ArExample.registerServices();
        DynamicObject qualifying = finBill(11L);
        // Only bill 11 gets an unconfirmed amount (100). Bill 12 is written off and bill 13
        // belongs to organisation 2, and the assertions expect a confirmation bill for bill 11
        // alone.
        qualifying.getDynamicObjectCollection("entry").get(0).set("e_unconfirmamt", new BigDecimal("100"));
        DynamicObject writtenOff = finBill(12L);
        writtenOff.set("iswrittenoff", true);
        DynamicObject otherOrg = finBill(13L);
        otherOrg.set("org", new DynamicObject("bos_org"));
        otherOrg.getDynamicObject("org").set("id", 2L);
        DynamicObject[] bills = {DataStore.put(qualifying), DataStore.put(writtenOff), DataStore.put(otherOrg)};
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(bills);
        // Generating a second time from the same bills must not add a second confirmation bill, so
        // the count below stays 1.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(bills);
        assertEquals(1, DataStore.rows("ar_revcfmbill").size());
        DynamicObject cfm = DataStore.rows("ar_revcfmbill").iterator().next();
        assertEquals(11L, cfm.getLong("sourcebillid"));
        assertEquals(new BigDecimal("100"), cfm.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_confirmamt"));
    }

    @Test
    void deleteRemovesUnverifiedConfirmationBillAndWritesBackOnlyIt() {
        // The registered handler collects the list passed as the first argument to
        // disposeArRevcfm, so the test can see which core bills were written back.
        List<Object> writtenBack = new ArrayList<>();
        DispatchServiceHelper.register("scmc", "sm", "SalOrderWriteBackService", "disposeArRevcfm",
                paras -> writtenBack.addAll((List<?>) paras[0]));
        // Both confirmation bills come from source 11, have status C and verify status A; only
        // bill 23 has a voucher. Their entries point to core bills 121 and 123.
        for (long id : new long[] {21L, 23L}) {
            DynamicObject cfm = new DynamicObject("ar_revcfmbill");
            cfm.set("id", id);
            cfm.set("org", org);
            cfm.set("sourcebillid", 11L);
            cfm.set("billstatus", "C");
            cfm.set("verifystatus", "A");
            cfm.set("isvoucher", id == 23L);
            DynamicObject entry = new DynamicObject("entry");
            entry.set("e_corebilltype", "sm_salorder");
            entry.set("e_corebillid", id + 100);
            cfm.getDynamicObjectCollection("entry").add(entry);
            DataStore.put(cfm);
        }
        // Deletion is driven by the finance bill with id 11, the source of both confirmation
        // bills.
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(new DynamicObject[]{finBill(11L)});
        assertNull(DataStore.find("ar_revcfmbill", 21L));
        assertEquals("C", DataStore.find("ar_revcfmbill", 23L).getString("billstatus"));
        // Bill 21 is deleted and bill 23, which has a voucher, is kept. The one voucher whitelist
        // row and the single write-back item (billid 121 = 21 + 100) belong to the deleted bill
        // only.
        assertEquals(1, DataStore.rows("ai_voucherwhitelist").size());
        assertEquals(1, writtenBack.size());
        assertEquals(121L, ((Map<?, ?>) writtenBack.get(0)).get("billid"));
    }

    /** A written-off finance bill from bill 11, its confirmation 21 and the red reversal 22 paired by a verify record. */
    private DynamicObject redReversal(boolean redHasVoucher) {
        DynamicObject blue = new DynamicObject("ar_revcfmbill");
        blue.set("id", 21L);
        blue.set("org", org);
        blue.set("sourcebillid", 11L);
        blue.set("hadwrittenoff", true);
        blue.set("verifystatus", "C");
        DataStore.put(blue);
        DynamicObject red = new DynamicObject("ar_revcfmbill");
        red.set("id", 22L);
        red.set("org", org);
        // The red bill points at confirmation 21, not at finance bill 11.
        red.set("sourcebillid", 21L);
        red.set("billsrctype", "11");
        red.set("isvoucher", redHasVoucher);
        DataStore.put(red);
        DynamicObject record = new DynamicObject("ar_verifyrecord");
        record.set("verifyrelation", "revcfmwrittenoff");
        record.set("billentity", "ar_revcfmbill");
        record.set("billid", 21L);
        DynamicObject entry = new DynamicObject("entry");
        entry.set("e_billentity", "ar_revcfmbill");
        entry.set("e_billid", 22L);
        record.getDynamicObjectCollection("entry").add(entry);
        DataStore.put(record);
        // The returned finance bill holds its source as the string "11", not a number.
        DynamicObject writtenOff = finBill(31L);
        writtenOff.set("iswrittenoff", true);
        writtenOff.set("sourcebillid", "11");
        return writtenOff;
    }

    @Test
    void deleteRedReversalUnverifiesTheConfirmationAndRemovesTheRedBill() {
        // Deleting the red bill should remove bill 22 and its verify record, and reset bill 21 to
        // not written off with verify status A.
        RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(new DynamicObject[]{redReversal(false)});
        assertNull(DataStore.find("ar_revcfmbill", 22L));
        DynamicObject blue = DataStore.find("ar_revcfmbill", 21L);
        assertEquals(false, blue.getBoolean("hadwrittenoff"));
        assertEquals("A", blue.getString("verifystatus"));
        assertTrue(DataStore.rows("ar_verifyrecord").isEmpty());
    }

    @Test
    void redReversalWithVoucherIsRefusedAndNothingChanges() {
        DynamicObject writtenOff = redReversal(true);
        assertThrows(KDBizException.class,
                () -> RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(new DynamicObject[]{writtenOff}));
        // After the refusal, bill 21 is still written off and both confirmation bills remain, so
        // the call made no partial change before throwing.
        assertEquals(true, DataStore.find("ar_revcfmbill", 21L).getBoolean("hadwrittenoff"));
        assertEquals(2, DataStore.rows("ar_revcfmbill").size());
    }
}
