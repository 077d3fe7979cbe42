package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;

class RevCfmBillTest {

    private DynamicObject org;

    @BeforeEach
    void fill() {
        DataStore.clear();
        org = new DynamicObject("bos_org");
        org.set("id", 1L);
        DynamicObject param = new DynamicObject("ar_sysparam");
        param.set("org", org);
        param.set("paramkey", "ar_005");
        param.set("value", true);
        DataStore.put(param);
    }

    private DynamicObject finBill(long id) {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("id", id);
        bill.set("org", org);
        bill.getDynamicObjectCollection("entry").add(new DynamicObject("entry"));
        return bill;
    }

    @Test
    void generateRegistersOneBatchSkippingWrittenOffBills() {
        List<Object[]> calls = new ArrayList<>();
        DispatchServiceHelper.register("fi", "ar", "AutoRevcfm", "execute", args -> calls.add(args));
        DynamicObject writtenOff = finBill(12L);
        writtenOff.set("iswrittenoff", true);
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(new DynamicObject[]{finBill(11L), writtenOff});
        assertEquals(1, calls.size());
        assertEquals(List.of(11L), calls.get(0)[1]);
    }

    @Test
    void deleteRemovesUnverifiedConfirmationBillAndWhitelistsIt() {
        DynamicObject cfm = new DynamicObject("ar_revcfmbill");
        cfm.set("id", 21L);
        cfm.set("org", org);
        cfm.set("sourcebillid", 11L);
        cfm.set("billstatus", "C");
        cfm.set("verifystatus", "A");
        DataStore.put(cfm);
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(new DynamicObject[]{finBill(11L)});
        assertNull(DataStore.find("ar_revcfmbill", 21L));
        assertEquals(1, DataStore.rows("ai_voucherwhitelist").size());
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
        DynamicObject writtenOff = finBill(31L);
        writtenOff.set("iswrittenoff", true);
        writtenOff.set("sourcebillid", "11");
        return writtenOff;
    }

    @Test
    void deleteRedReversalUnverifiesTheConfirmationAndRemovesTheRedBill() {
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
        assertEquals(true, DataStore.find("ar_revcfmbill", 21L).getBoolean("hadwrittenoff"));
        assertEquals(2, DataStore.rows("ar_revcfmbill").size());
    }
}
