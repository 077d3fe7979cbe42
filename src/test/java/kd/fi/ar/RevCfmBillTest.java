package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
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
}
