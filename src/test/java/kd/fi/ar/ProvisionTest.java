/*
 * Tests the bad debt handlers that find the open amount of each bill type for org 1 within a
 * January context. Each test stores bills through the bill helper, builds one handler on the
 * shared context and checks the single balance it reports. Bill handlers get ids from getBillIds
 * with a set, offset handlers without one, and both then map ids to calculated values.
 */
package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.ar.business.service.baddebtnew.AbstractBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.AbstractBadDebtOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.BadDebtContext;
import kd.fi.ar.business.service.baddebtnew.BusArBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.FinArBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.PaidBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.PaymentBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.ReceivedBillOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.RecBillOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.RevcfmBadDebtBillHandler;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;

class ProvisionTest {

    /**
     * Shared by every test; the bills made below are dated inside its January range.
     */
    private static final BadDebtContext CONTEXT = new BadDebtContext(1L,
            new GregorianCalendar(2026, 0, 1).getTime(), new GregorianCalendar(2026, 0, 31).getTime(), null,
            false, true, 2, new AccrualScheme(null, "bizdate", 0, false, null, new ArrayList<>()));

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** An open bill of the context organisation dated mid January, one entry with the given values. */
    private static DynamicObject bill(String entity, String status, Object... entryValues) {
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", 1L);
        DynamicObject bill = new DynamicObject(entity);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("bizdate", new GregorianCalendar(2026, 0, 15).getTime());
        // bookdate equals bizdate, mid January, inside the context.
        bill.set("bookdate", bill.getDate("bizdate"));
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("quotation", "0");
        DynamicObject entry = new DynamicObject("entry");
        // entryValues must come as key, value pairs; an odd length fails on index i + 1.
        for (int i = 0; i < entryValues.length; i += 2) {
            entry.set((String) entryValues[i], entryValues[i + 1]);
        }
        bill.getDynamicObjectCollection("entry").add(entry);
        return DataStore.put(bill);
    }

    private static BigDecimal balance(AbstractBadDebtBillHandler handler) {
        // Fails unless exactly one bill is calculated, then returns that bill's balance.
        Map<Object, BadDebtCalculateVO> vos = handler.getBills(handler.getBillIds(new HashSet<>()));
        assertEquals(1, vos.size());
        return vos.values().iterator().next().getBalance();
    }

    /**
     * Same check for offset handlers, whose getBillIds takes no set.
     */
    private static BigDecimal offset(AbstractBadDebtOffsetHandler handler) {
        Map<Object, BadDebtCalculateVO> vos = handler.getBills(handler.getBillIds());
        assertEquals(1, vos.size());
        return vos.values().iterator().next().getBalance();
    }

    @Test
    void financeBillOpenAmountIsItsUnsettledEntryAmountAndMappedFieldsAreCopied() {
        // Two mappings: head remark to entry e_remark, and entry e_unsettleamt to head srcamount.
        DynamicObject mapping = new DynamicObject("ar_billfieldmapping");
        mapping.set("srcentity", "ar_finarbill");
        mapping.set("targetentity", "ar_baddebtpreparebill");
        for (String[] fields : new String[][] {{"ar_finarbill", "remark", "entry", "e_remark"},
                {"entry", "e_unsettleamt", "ar_baddebtpreparebill", "srcamount"}}) {
            DynamicObject entry = new DynamicObject("entry");
            entry.set("srcfieldsite", fields[0]);
            entry.set("srcfield", fields[1]);
            entry.set("targetfieldsite", fields[2]);
            entry.set("targetfield", fields[3]);
            mapping.getDynamicObjectCollection("entry").add(entry);
        }
        DataStore.put(mapping);
        // The status C bill with 300 open counts; the status A bill with 900 below is left out.
        DynamicObject open = bill("ar_finarbill", "C", "e_unsettleamt", new BigDecimal("300"), "e_unsettlelocalamt", new BigDecimal("300"));
        open.set("remark", "open");
        DataStore.put(open);
        bill("ar_finarbill", "A", "e_unsettleamt", new BigDecimal("900"));
        FinArBadDebtBillHandler handler = new FinArBadDebtBillHandler(CONTEXT);
        assertEquals(new BigDecimal("300"), balance(handler));
        // Reads the same single result again to inspect its mapped fields.
        BadDebtCalculateVO vo = handler.getBills(handler.getBillIds(new HashSet<>())).values().iterator().next();
        // Mapped values land in the result's entry map and bill map.
        assertEquals("open", vo.getEntryMap().get("e_remark"));
        assertEquals(new BigDecimal("300"), vo.getBillMap().get("srcamount"));
    }

    @Test
    void financeBillSettledAfterTheEndDateStillCountsWithTheLaterSettlementAddedBack() {
        // Nothing is unsettled now, but a settlement of 500 dated after the context end is
        // recorded against the bill's one entry.
        DynamicObject fin = bill("ar_finarbill", "C", "e_unsettleamt", BigDecimal.ZERO);
        DynamicObject settle = new DynamicObject("ap_settlerecord");
        settle.set("org", fin.get("org"));
        settle.set("settledate", new GregorianCalendar(2026, 1, 3).getTime());
        settle.set("mainbizdate", fin.getDate("bizdate"));
        settle.set("billentity", "ar_finarbill");
        settle.set("mainbillid", fin.getPkValue());
        Object entryId = fin.getDynamicObjectCollection("entry").get(0).getPkValue();
        settle.set("mainbillentryid", entryId);
        settle.set("totalsettleamt", new BigDecimal("500"));
        settle.set("localtotalsettleamt", new BigDecimal("500"));
        DataStore.put(settle);
        FinArBadDebtBillHandler handler = new FinArBadDebtBillHandler(CONTEXT);
        // Process bills, keyed by entry id, add the later 500 back, while the balance from
        // getBills stays zero.
        assertEquals(new BigDecimal("500"), handler.getProcessBills().get(entryId).getBalance());
        assertEquals(BigDecimal.ZERO, balance(handler));
    }

    @Test
    void businessBillOpenAmountIsItsUnwrittenOffAmount() {
        // The unwritten-off 200 is the open amount; isadjust is false.
        DynamicObject bus = bill("ar_busbill", "C", "e_unwoffamt", new BigDecimal("200"), "e_unwofflocamt", new BigDecimal("200"));
        bus.set("isadjust", false);
        DataStore.put(bus);
        assertEquals(new BigDecimal("200"), balance(new BusArBadDebtBillHandler(CONTEXT)));
    }

    @Test
    void paidBillOpenAmountIsItsUnsettledAmount() {
        bill("ap_paidbill", "C", "e_unsettledamt", new BigDecimal("120"));
        assertEquals(new BigDecimal("120"), balance(new PaidBadDebtBillHandler(CONTEXT)));
    }

    @Test
    void prepaymentOpenAmountCountsOnlyPartPaymentEntriesOfTheSettleOrg() {
        // Payment type with part payment set; the entry's settle org is org 1.
        DynamicObject type = new DynamicObject("cas_paymenttype");
        type.set("id", 202L);
        type.set("biztype", "202");
        type.set("ispartpayment", "1");
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", 1L);
        // Status D here, not C.
        bill("cas_paybill", "D", "e_paymenttype", type, "settleorg", org, "e_unsettledamt", new BigDecimal("80"),
                "e_unsettledlocalamt", new BigDecimal("80"));
        // The counted 80 is the entry's unsettled amount.
        assertEquals(new BigDecimal("80"), balance(new PaymentBadDebtBillHandler(CONTEXT)));
    }

    @Test
    void revenueConfirmationOpenAmountIsItsUnrecognisedAmount() {
        bill("ar_revcfmbill", "C", "e_unrecamt", new BigDecimal("60"));
        assertEquals(new BigDecimal("60"), balance(new RevcfmBadDebtBillHandler(CONTEXT)));
    }

    @Test
    void receiptOffsetsAreOpenPartReceiptsOfTheSettleOrg() {
        // Part receivable type; two receipts, one with 40 open and one fully settled.
        DynamicObject type = new DynamicObject("cas_receivingtype");
        type.set("id", 101L);
        type.set("biztype", "101");
        type.set("ispartreceivable", "1");
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", 1L);
        bill("cas_recbill", "D", "e_receivingtype", type, "e_settleorg", org, "e_unsettledamt", new BigDecimal("40"));
        bill("cas_recbill", "D", "e_receivingtype", type, "e_settleorg", org, "e_unsettledamt", BigDecimal.ZERO);
        // Only the 40 receipt is reported; the zero one is dropped.
        assertEquals(new BigDecimal("40"), offset(new RecBillOffsetHandler(CONTEXT)));
    }

    @Test
    void advanceReceiptOffsetsAreOpenAuditedAdvances() {
        bill("ar_receivedbill", "C", "e_unsettledamt", new BigDecimal("70"));
        assertEquals(new BigDecimal("70"), offset(new ReceivedBillOffsetHandler(CONTEXT)));
    }
}
