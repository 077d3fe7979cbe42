/*
 * Tests the trading tax switch and validators, amount recalculation, opening amount merging and
 * invoice cloud tokens. Each test starts from an empty DataStore. The trading tax tests drive a
 * form view that records the operations it invokes and its page cache values, and the token test
 * runs a local invoice cloud server on the helper's configured port.
 */
package kd.fi.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import invoicecloud.InvoiceCloudServer;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.StandInFormView;
import kd.bos.orm.DataStore;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.business.invoice.InvoiceHelper;
import kd.fi.ar.business.taxc.ArBusBillAmountReCalculator;
import kd.fi.ar.business.taxc.BusArBillTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.FinArAmountReCalculator;
import kd.fi.ar.business.taxc.FinArTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.TradingTaxHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

class JobsTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    private static DynamicObject org(long id) {
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", id);
        return org;
    }

    @Test
    void tradingTaxSwitchInvokesCalculationOnlyWhenEnabledAndNotForPeriodBills() {
        // Trading tax enabled for org 1 on finance bills.
        DynamicObject setting = new DynamicObject("taxc_tradingtaxsetting");
        setting.set("org", org(1L));
        setting.set("billentity", "ar_finarbill");
        setting.set("recordentity", "msbd_tradingtaxrecord");
        setting.set("enable", true);
        DataStore.put(setting);
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("org", org(1L));
        StandInFormView view = new StandInFormView(bill, new BillShowParameter());
        TradingTaxHelper.invokeCalculateTax(view);
        // The enabled setting makes the view invoke calctaxop once and cache "true" under the
        // enable key.
        assertEquals(List.of("calctaxop"), view.getInvokedOperations());
        assertEquals("true", view.getPageCache().get(TradingTaxHelper.CACHE_KEY_ENABLE_TRADING_TAX));

        // The same bill flagged as a period bill invokes no operation at all.
        bill.set("isperiod", true);
        StandInFormView periodView = new StandInFormView(bill, new BillShowParameter());
        TradingTaxHelper.invokeCalculateTax(periodView);
        assertTrue(periodView.getInvokedOperations().isEmpty());
    }

    @Test
    void validationStopsAtFirstFailedRuleAndPrefixesOnlyFailures() {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("billstatus", "C");
        // A bill in status C fails before any other rule is reached.
        assertFalse(FinArTradingTaxValidatorHelper.validate(bill).isPass());
        bill.set("billstatus", "A");
        bill.set("adjusttype", "adjustinv");
        // Status A passes the status rule, so the adjust type rule fails next, and the prefix goes
        // in front of its message.
        assertEquals("Bill 7: 调整类型为“调整发票尾差”的单据不允许计税。",
                FinArTradingTaxValidatorHelper.validate(bill, "Bill 7: ").getMessage());
        bill.set("adjusttype", null);
        // With no adjust type every rule passes.
        assertTrue(FinArTradingTaxValidatorHelper.validate(bill, "Bill 7: ").isPass());

        DynamicObject busBill = new DynamicObject("ar_busbill");
        busBill.set("billstatus", "A");
        // A business bill in status A passes; a period business bill fails with the prefixed
        // message; a null bill fails too.
        assertTrue(BusArBillTradingTaxValidatorHelper.validate(busBill, "Bill 8: ").isPass());
        busBill.set("isperiod", true);
        assertEquals("Bill 8: 期初单据不允许计税。", BusArBillTradingTaxValidatorHelper.validate(busBill, "Bill 8: ").getMessage());
        assertFalse(BusArBillTradingTaxValidatorHelper.validate(null).isPass());
    }

    @Test
    void amountRecalculationKeepsTaxAndTotalsRows() {
        DynamicObject bill = new DynamicObject("ar_busbill");
        // Rate 2 with quotation "0", so local amounts are the amounts multiplied by the rate.
        bill.set("exchangerate", new BigDecimal("2"));
        bill.set("quotation", "0");
        DynamicObject row = new DynamicObject("entry");
        row.set("e_quantity", new BigDecimal("10"));
        row.set("e_amount", new BigDecimal("100"));
        row.set("e_tax", new BigDecimal("13"));
        bill.getDynamicObjectCollection("entry").add(row);
        ArBusBillAmountReCalculator.calculateAmounts(bill);
        // 100 amount + 13 tax = 113 receivable; 113 / 10 units = 11.3 tax-included unit price;
        // head local 113 x 2 = 226; fill-back total 113.
        assertEquals(0, new BigDecimal("113").compareTo(row.getBigDecimal("e_recamount")));
        assertEquals(0, new BigDecimal("11.3").compareTo(row.getBigDecimal("e_acttaxunitprice")));
        assertEquals(0, new BigDecimal("226").compareTo(bill.getBigDecimal("reclocalamt")));
        assertEquals(0, new BigDecimal("113").compareTo(ArBusBillAmountReCalculator.buildFillBack(bill).getTotalAllAmount()));
    }

    @Test
    void financeRecalculationSumsQualifyingTaxRecordsBeforeTotals() {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        DynamicObject row = new DynamicObject("entry");
        row.set("id", 5L);
        row.set("e_quantity", new BigDecimal("1"));
        row.set("e_amount", new BigDecimal("100"));
        bill.getDynamicObjectCollection("entry").add(row);
        DynamicObject record = new DynamicObject("msbd_tradingtaxrecord");
        record.set("bizbillentryid", 5L);
        // Three tax lines for entry 5: "xx" 6, "jx" 3 and "other" 50.
        for (String[] entry : new String[][] {{"xx", "6"}, {"jx", "3"}, {"other", "50"}}) {
            DynamicObject taxCode = new DynamicObject("taxcode");
            taxCode.set("taxcodeproperty", entry[0]);
            DynamicObject taxEntry = new DynamicObject("tradingtaxrentry");
            taxEntry.set("taxcode", taxCode);
            taxEntry.set("tax", new BigDecimal(entry[1]));
            taxEntry.set("taxrate", new BigDecimal(entry[1]));
            taxEntry.set("taxrateid", taxCode);
            record.getDynamicObjectCollection("tradingtaxrentry").add(taxEntry);
        }
        assertTrue(FinArAmountReCalculator.processTaxAmounts(bill, "entry",
                FinArAmountReCalculator.groupTaxRecordsByEntryId(List.of(record))));
        // Only the xx and jx lines count, so the rate is 6 + 3 = 9; the "other" 50 is left out,
        // and taxrateid stays unset.
        assertEquals(0, new BigDecimal("9").compareTo(row.getBigDecimal("e_taxrate")));
        assertEquals(null, row.get("taxrateid"));
        // Totals are computed after tax processing: 100 + 9 = 109 receivable, with tax 9.
        FinArAmountReCalculator.calculateAmounts(bill);
        assertEquals(0, new BigDecimal("109").compareTo(bill.getBigDecimal("recamount")));
        assertEquals(0, new BigDecimal("9").compareTo(bill.getBigDecimal("tax")));
    }

    @Test
    void mergeAddsAmountsPerCustomerInCustomerOrder() {
        BigDecimal z = BigDecimal.ZERO;
        // First list: customer 2 with 10, customer 1 with 1; second list: customer 2 with 30 in
        // the second amount slot; the last two lists are empty.
        List<InitEntryInfo> merged = BaddebtHelper.merge(
                Arrays.asList(new InitEntryInfo(new MergeKey(2), new InitAmtPair(BigDecimal.TEN, z, z, z)),
                        new InitEntryInfo(new MergeKey(1), new InitAmtPair(BigDecimal.ONE, z, z, z))),
                Arrays.asList(new InitEntryInfo(new MergeKey(2), new InitAmtPair(z, new BigDecimal("30"), z, z))),
                List.of(), List.of());
        // Two customers remain, ordered so customer 1 comes first; customer 2 carries the 30 as
        // its advances amount.
        assertEquals(2, merged.size());
        assertEquals(1, merged.get(0).getMergeKey().getAsst());
        assertEquals(0, new BigDecimal("30").compareTo(((InitAmtPair) merged.get(1).getAmtPair()).getAdvancesAmt()));
    }

    @Test
    void invoiceCloudIssuesTokensAndReportsWrongSecret() throws Exception {
        // The port is whatever follows the last colon of the base address.
        int port = Integer.parseInt(InvoiceHelper.getBaseICU().replaceAll(".*:", ""));
        // Local server set up with the helper's own app id, secret and user, so a token should be
        // issued.
        InvoiceCloudServer server = new InvoiceCloudServer(port, InvoiceHelper.getAppId(), InvoiceHelper.getAppSecuret(), InvoiceHelper.getUser());
        server.start();
        try {
            assertNotNull(InvoiceHelper.getFinalAccessToken());
            assertFalse(InvoiceHelper.getFinalAccessToken().isEmpty());
        } finally {
            server.stop();
        }
        // Same port with a different secret: getAppToken throws KDBizException carrying the
        // server's error text.
        InvoiceCloudServer other = new InvoiceCloudServer(port, InvoiceHelper.getAppId(), "another-secret", InvoiceHelper.getUser());
        other.start();
        try {
            KDBizException e = assertThrows(KDBizException.class, InvoiceHelper::getAppToken);
            assertEquals("appId or appSecuret is wrong", e.getMessage());
        } finally {
            other.stop();
        }
    }
}
