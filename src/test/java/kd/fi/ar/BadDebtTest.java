/*
 * Tests the bad debt period and policy helpers over in-memory rows: listing periods from the
 * earliest policy start, stepping to the next, current or previous period by month, season or
 * year, finding slave policies, and splitting a bad debt amount over entries or plans. Period ids
 * encode year and number, so expected ids read directly as periods.
 */
package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.fi.ar.business.baddebt.BaddebtHelper;

class BadDebtTest {

    private static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /** Monthly periods 2025/12 and 2026/1..12 of period type 2, id = year * 100 + number. */
    @BeforeEach
    void periods() {
        DataStore.clear();
        // n = 0 stands for the last period of the previous year, 1..12 for the twelve months of
        // the next one.
        for (int n = 0; n <= 12; n++) {
            int year = n == 0 ? 2025 : 2026;
            int number = n == 0 ? 12 : n;
            DynamicObject period = ref("bd_period", (long) (year * 100 + number));
            period.set("periodtype", ref("bd_periodtype", 2L));
            period.set("periodyear", year);
            period.set("periodnumber", number);
            // Quarter from number: 1..3 gives 1, 4..6 gives 2, 12 gives 4.
            period.set("periodquarter", (number + 2) / 3);
            period.set("isadjustperiod", false);
            period.set("begindate", new GregorianCalendar(year, number - 1, 1).getTime());
            DataStore.put(period);
        }
    }

    private static long id(DynamicObject period) {
        return period.getLong("id");
    }

    @Test
    void periodsStartAtEarliestPolicyAndStepByFrequency() {
        for (long start : new long[] {202605L, 202603L}) {
            DynamicObject policy = ref("ar_policy", start);
            policy.set("org", ref("bos_org", 1L));
            policy.set("status", "C");
            policy.set("enable", "1");
            policy.set("periodtype", ref("bd_periodtype", 2L));
            policy.set("startperiod", ref("bd_period", start));
            DataStore.put(policy);
        }
        DynamicObject[] periods = BaddebtHelper.getPeriods(1L);
        // The list starts at the earlier start, 202603, and runs to 202612: ten periods.
        assertEquals(10, periods.length);
        assertEquals(202603L, id(periods[0]));
        // An org with no policy gives null, not an empty array.
        assertNull(BaddebtHelper.getPeriods(9L));

        // Month steps cross the year end, 202512 to 202601.
        assertEquals(202601L, id(BaddebtHelper.getNextPeriod("month", 202512L)));
        // Season from 202605 gives 202609; year from 202607 gives 202612, the last period held.
        assertEquals(202609L, id(BaddebtHelper.getNextPeriod("season", 202605L)));
        assertEquals(202612L, id(BaddebtHelper.getNextPeriod("year", 202607L)));
        // Current period is the last period of the quarter or year that holds the given one; a
        // year-end period maps to itself.
        assertEquals(202606L, id(BaddebtHelper.getCurrentPeriod("season", 202604L)));
        assertEquals(202612L, id(BaddebtHelper.getCurrentPeriod("year", 202604L)));
        assertEquals(202612L, id(BaddebtHelper.getCurrentPeriod("year", 202612L)));
        DynamicObject january = DataStore.find("bd_period", 202601L);
        // Previous period: month and season from January both give 202512; year from 202606 gives
        // 202512, the last period of the previous year.
        assertEquals(202512L, id(BaddebtHelper.getPrePeriod("month", january)));
        assertEquals(202512L, id(BaddebtHelper.getPrePeriod("season", january)));
        assertEquals(202512L, id(BaddebtHelper.getPrePeriod("year", DataStore.find("bd_period", 202606L))));
    }

    @Test
    void slavePoliciesAreListedOnlyOnceTheMasterInitIsFinished() {
        // One master and one slave init for org 1, both unfinished; each policy type id is its own
        // type string.
        String[][] inits = {{"master", "false"}, {"slave", "false"}};
        for (String[] kind : inits) {
            DynamicObject type = ref("ar_policytype", kind[0]);
            type.set("type", kind[0]);
            DynamicObject init = new DynamicObject("ar_init");
            init.set("org", ref("bos_org", 1L));
            init.set("policytype", type);
            init.set("isfinishinit", Boolean.valueOf(kind[1]));
            DataStore.put(init);
        }
        // No slave list while the master init is unfinished.
        assertNull(BaddebtHelper.existsSlavePolicy(1L));
        // Marks the first stored init finished; the asserts below rely on it being the master.
        DataStore.rows("ar_init").iterator().next().set("isfinishinit", true);
        DynamicObjectCollection slaves = BaddebtHelper.existsSlavePolicy(1L);
        assertEquals(1, slaves.size());
        assertEquals("slave", slaves.get(0).get("policytype"));

        DynamicObject policy = ref("ar_policy", 3L);
        policy.set("org", ref("bos_org", 1L));
        // Policy uses the first init's type, and getPolicyType returns it with pk "master".
        policy.set("policytype", DataStore.rows("ar_init").iterator().next().get("policytype"));
        DataStore.put(policy);
        assertEquals("master", BaddebtHelper.getPolicyType(1L)[0].getDynamicObject("policytype").getPkValue());
    }

    @Test
    void baseBadDebtTakesLatestPlanDateAndDecomposeSpreadsAmountRowByRow() {
        DynamicObject src = ref("ar_finarbill", 11L);
        src.set("org", ref("bos_org", 1L));
        src.set("asstact", ref("bd_customer", 3L));
        src.set("currency", ref("bd_currency", 1L));
        // Due dates of day 5, 9 and 7 after the epoch, out of order.
        for (long day : new long[] {5L, 9L, 7L}) {
            DynamicObject plan = new DynamicObject("planentity");
            plan.set("planduedate", new Date(day * 86400000L));
            src.getDynamicObjectCollection("planentity").add(plan);
        }
        DynamicObject dest = new DynamicObject("ar_baddebtlossbill");
        BaddebtHelper.buildBaseBaddebt(src, dest);
        assertEquals("A", dest.get("billstatus"));
        // The latest due date, day 9, becomes the receivable date, and the new bill gets status A.
        assertEquals(new Date(9 * 86400000L), dest.getDate("receivabledate"));

        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObjectCollection plans = new DynamicObjectCollection();
        for (String amount : new String[] {"0", "100", "80", "70"}) {
            DynamicObject entry = new DynamicObject("entry");
            entry.set("e_unlockamt", new BigDecimal(amount));
            entries.add(entry);
            DynamicObject plan = new DynamicObject("planentity");
            plan.set("p_unlockamt", new BigDecimal(amount));
            plans.add(plan);
        }
        // 150 at rate 2 with quotation "0": the zero row is skipped, 100 comes from the second row
        // and the remaining 50 from the third, so two details.
        List<DynamicObject> details = BaddebtHelper.decomposeAmt(new BigDecimal("150"), new BigDecimal("2"), "0", entries, false, 2);
        assertEquals(2, details.size());
        // Second detail: 50 bad debt, 50 x 2 = 100.00 local at scale 2, unlocked 50.
        assertEquals(new BigDecimal("50"), details.get(1).getBigDecimal("e_baddebtamt"));
        assertEquals(new BigDecimal("100.00"), details.get(1).getBigDecimal("e_baddebtlocamt"));
        assertEquals(new BigDecimal("50"), details.get(1).getBigDecimal("e_unlockamt"));
        // Quotation "1" divides instead: the second plan detail has 50 / 2 = 25.00 local and keeps
        // the plan's own 80 unlocked.
        List<DynamicObject> planned = BaddebtHelper.decomposeAmt2Plan(new BigDecimal("150"), new BigDecimal("2"), "1", plans, true, 2);
        assertEquals(new BigDecimal("25.00"), planned.get(1).getBigDecimal("p_baddebtlocamt"));
        assertEquals(new BigDecimal("80"), planned.get(1).getBigDecimal("p_unlockamt"));
    }
}
