/*
 * Tests the bad debt accrual code against the in-memory DataStore: generating reserve bills from a
 * scheme, and recomputing a reserve bill from the period business bill it came from. Each test
 * clears the store first, because stored rows are shared across tests.
 */
package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.impl.AccrualImpl;
import kd.fi.ar.business.baddebt.info.AccrualSchemeInfo;

class AccrualTest {

    private static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        obj.set("number", id);
        return obj;
    }

    @Test
    void schemeForWholeRangeGeneratesOneSavedReserveBillPerOpenFinanceBill() {
        DataStore.clear();
        DynamicObject scheme = ref("ar_accrualscheme", 5L);
        // Balance-percent method with one whole-range entry at rate 10, so the 500 left open below
        // should give a reserve of 50, that is 10 percent.
        scheme.set("accrualmethod", "balancepercent");
        scheme.set("accrualfrequency", "month");
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("range", "whole");
        entry.set("accrualrate", new BigDecimal("10"));
        scheme.getDynamicObjectCollection("entryentity").add(entry);
        DataStore.put(scheme);
        // Period 7 is the one passed to genTargetBills; its end date is now, well after the bill's
        // dates at the epoch.
        DynamicObject period = ref("bd_period", 7L);
        period.set("enddate", new Date());
        period.set("periodnumber", 12);
        DataStore.put(period);
        // Source type in status C and enabled, pointing at the finance bill entity, so
        // ar_finarbill rows are candidates.
        DynamicObject sourceType = ref("ar_sourcetype", 9L);
        sourceType.set("status", "C");
        sourceType.set("enable", "1");
        sourceType.set("entityobject", ref("bos_entityobject", "ar_finarbill"));
        DataStore.put(sourceType);
        // Bill dated and due at the epoch, with 500 unsettled on its single entry.
        DynamicObject bill = ref("ar_finarbill", 11L);
        bill.set("org", ref("bos_org", 1L));
        bill.set("billstatus", "C");
        bill.set("bizdate", new Date(0));
        bill.set("asstact", ref("bd_customer", 3L));
        bill.set("currency", ref("bd_currency", 1L));
        DynamicObject plan = new DynamicObject("planentity");
        plan.set("planduedate", new Date(0));
        bill.getDynamicObjectCollection("planentity").add(plan);
        DynamicObject row = new DynamicObject("entry");
        row.set("e_unsettleamt", new BigDecimal("500"));
        bill.getDynamicObjectCollection("entry").add(row);
        DataStore.put(bill);

        AccrualImpl accrual = new AccrualImpl();
        AccrualSchemeInfo info = accrual.getSchemeInfo(5L, 1L);
        List<DynamicObject> reserves = accrual.genTargetBills(info, 7L, null, false);
        // One reserve bill for the one open finance bill, 500 x 10% = 50, and the same bill is
        // also saved to the store.
        assertEquals(1, reserves.size());
        assertEquals(0, new BigDecimal("50").compareTo(reserves.get(0).getBigDecimal("baddebtreserveamt")));
        assertEquals(1, DataStore.rows("ar_baddebtreservebill").size());
    }

    @Test
    void disposeReserveBillCountsOnlyNotFullyInvoicedEntriesOfPeriodBills() {
        DataStore.clear();
        DynamicObject bus = ref("ar_busbill", 31L);
        bus.set("isperiod", true);
        // Entry one: 100 receivable, 40 invoiced, 60 left; entry two: -50, fully invoiced with
        // nothing left.
        BigDecimal[][] rows = {{new BigDecimal("100"), new BigDecimal("40"), new BigDecimal("60")},
                {new BigDecimal("-50"), new BigDecimal("-50"), BigDecimal.ZERO}};
        for (BigDecimal[] r : rows) {
            DynamicObject row = new DynamicObject("entry");
            row.set("e_recamount", r[0]);
            row.set("e_invoicedamt", r[1]);
            row.set("e_uninvoicedamt", r[2]);
            bus.getDynamicObjectCollection("entry").add(row);
        }
        DataStore.put(bus);
        DynamicObject reserve = ref("ar_baddebtreservebill", 41L);
        // Reserve bill linked to business bill 31, with 30 reserved at rate 1.00.
        reserve.set("exchangerate", new BigDecimal("1.00"));
        reserve.set("sourcebillid", 31L);
        reserve.set("baddebtreserveamt", new BigDecimal("30"));
        DataStore.put(reserve);

        BaddebtHelper.disposeReserveBill(List.of(31L));
        DynamicObject saved = DataStore.find("ar_baddebtreservebill", 41L);
        // Unsettled becomes 60, the uninvoiced part of entry one, and the reference rate is 30 /
        // 60 = 50.00 percent at two decimals.
        assertEquals(0, new BigDecimal("60").compareTo(saved.getBigDecimal("unsettleamt")));
        assertEquals(new BigDecimal("50.00"), saved.getBigDecimal("referencerate"));
    }
}
