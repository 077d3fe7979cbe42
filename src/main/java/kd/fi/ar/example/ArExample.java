/*
 * Runs the module's tax, invoice, bad-debt and revenue-confirmation jobs against an in-memory
 * DataStore and prints what comes back. main registers the dispatched service first, then calls
 * each scenario in a fixed order. Most scenarios begin by clearing the store, so their rows do not
 * mix with earlier ones, and they build data with ref and bill. buildMergeDecompose does not
 * clear, so its bill sits alongside the periods and policy left by periodsAndPolicies.
 * invoiceCloud uses no store and stops its server in a finally block.
 */
package kd.fi.ar.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import invoicecloud.InvoiceCloudServer;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.StandInFormView;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.impl.AccrualImpl;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.business.invoice.InvoiceHelper;
import kd.fi.ar.business.service.baddebtnew.AbstractBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.AbstractBadDebtOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.BadDebtContext;
import kd.fi.ar.business.service.baddebtnew.BusArBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.FinArBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.PaidBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.PaymentBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.RecBillOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.ReceivedBillOffsetHandler;
import kd.fi.ar.business.service.baddebtnew.RevcfmBadDebtBillHandler;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.business.taxc.ArBusBillAmountReCalculator;
import kd.fi.ar.business.taxc.BusArBillTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.FinArAmountReCalculator;
import kd.fi.ar.business.taxc.FinArTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.TradingTaxHelper;
import kd.fi.ar.mservice.AutoRevcfmService;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 示例：承担宿主的部分，填入存储后运行各项作业并打印结果
 */
public class ArExample {

    /**
     * Builds a bare object of the entity with id and number both set to the given id; ref itself
     * stores nothing, so the result serves as a field value or as the base of a row that is put
     * later.
     */
    private static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        obj.set("number", id);
        return obj;
    }

    /** 组织1的单据，2026-01-15 业务日期与记账日期，一行分录 */
    private static DynamicObject bill(String entity, Object id, String status, Object... entryValues) {
        DynamicObject bill = ref(entity, id);
        bill.set("org", ref("bos_org", 1L));
        bill.set("billstatus", status);
        bill.set("bizdate", new GregorianCalendar(2026, 0, 15).getTime());
        bill.set("bookdate", bill.getDate("bizdate"));
        bill.set("asstact", ref("bd_customer", 3L));
        bill.set("currency", ref("bd_currency", 1L));
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("quotation", "0");
        DynamicObject entry = new DynamicObject("entry");
        // entryValues alternates field name and value, all set on one entry; an odd count throws
        // ArrayIndexOutOfBoundsException when the last name has no value.
        for (int i = 0; i < entryValues.length; i += 2) {
            entry.set((String) entryValues[i], entryValues[i + 1]);
        }
        bill.getDynamicObjectCollection("entry").add(entry);
        // Returns whatever DataStore.put returns, and callers keep working with that object as the
        // bill.
        return DataStore.put(bill);
    }

    /** 宿主的服务登记：fi/ar 的 AutoRevcfm 服务由本模块的 AutoRevcfmService 执行 */
    @SuppressWarnings("unchecked")
    public static void registerServices() {
        // Maps the fi/ar AutoRevcfm execute call to a new AutoRevcfmService, casting the first
        // argument to CommonParam and the second to a List, so arguments in another order fail
        // with ClassCastException.
        DispatchServiceHelper.register("fi", "ar", "AutoRevcfm", "execute",
            paras -> new AutoRevcfmService().execute((CommonParam) paras[0], (List<Object>) paras[1]));
    }

    /**
     * Runs the scenarios one after another; main catches nothing, so an exception in any scenario,
     * such as the invoice server failing to start, stops all later ones.
     */
    public static void main(String[] args) throws Exception {
        // Registration comes first so the dispatched service is in place before any scenario runs.
        registerServices();
        tradingTax();
        invoiceCloud();
        periodsAndPolicies();
        buildMergeDecompose();
        accrual();
        provision();
        revenueConfirmation();
    }

    /**
     * Enables trading tax for business bills, then calculates, validates and recalculates a
     * business bill and a finance bill, printing each result.
     */
    private static void tradingTax() {
        // Clearing first leaves this setting as the only stored one for organization 1.
        DataStore.clear();
        DynamicObject setting = new DynamicObject("taxc_tradingtaxsetting");
        setting.set("org", ref("bos_org", 1L));
        setting.set("billentity", "ar_busbill");
        setting.set("recordentity", "msbd_tradingtaxrecord");
        setting.set("enable", true);
        DataStore.put(setting);

        DynamicObject bill = bill("ar_busbill", 1L, "A", "e_quantity", new BigDecimal("4"),
                "e_amount", new BigDecimal("200"), "e_tax", new BigDecimal("26"));
        StandInFormView view = new StandInFormView(bill, new BillShowParameter());
        TradingTaxHelper.invokeCalculateTax(view);
        System.out.println("trading tax enabled: " + TradingTaxHelper.isEnableTradingTax(view) + ", invoked " + view.getInvokedOperations());
        System.out.println("validate draft business bill: " + BusArBillTradingTaxValidatorHelper.validate(bill).isPass());
        // Recalculation changes the bill object itself, so the next print reads the header amount,
        // tax and recamount straight from it.
        ArBusBillAmountReCalculator.calculateAmounts(bill);
        System.out.println("business bill recalculated: amount " + bill.getBigDecimal("amount") + ", tax " + bill.getBigDecimal("tax")
                + ", total " + bill.getBigDecimal("recamount"));

        // A harmless mistake the code checks for: an audited bill may not have its tax calculated.
        DynamicObject audited = bill("ar_finarbill", 2L, "C", "e_quantity", new BigDecimal("2"),
                "e_amount", new BigDecimal("100"), "e_tax", new BigDecimal("13"));
        System.out.println("validate audited finance bill: " + FinArTradingTaxValidatorHelper.validate(audited, "Bill 2: ").getMessage());
        FinArAmountReCalculator.calculateAmounts(audited);
        System.out.println("finance bill recalculated: total " + audited.getBigDecimal("recamount"));
    }

    /**
     * Starts a local invoice cloud server, fetches an access token through InvoiceHelper and stops
     * the server.
     */
    private static void invoiceCloud() throws Exception {
        // The greedy pattern removes everything up to the last colon of the base address, leaving
        // only the port; an address with no colon stays whole and parseInt throws
        // NumberFormatException.
        int port = Integer.parseInt(InvoiceHelper.getBaseICU().replaceAll(".*:", ""));
        // The server is built from the same app id, secret and user that InvoiceHelper exposes, so
        // it holds the credentials the helper sends.
        InvoiceCloudServer cloud = new InvoiceCloudServer(port, InvoiceHelper.getAppId(), InvoiceHelper.getAppSecuret(), InvoiceHelper.getUser());
        cloud.start();
        try {
            System.out.println("invoice cloud access token: " + InvoiceHelper.getFinalAccessToken());
        } finally {
            cloud.stop();
        }
    }

    /**
     * Stores a year of monthly periods and one policy for organization 1, then prints what
     * BaddebtHelper's period and policy lookups return.
     */
    private static void periodsAndPolicies() {
        DataStore.clear();
        // Ids run from 202601 to 202612; the quarter is (number + 2) / 3 in integer division, so
        // month 5 gives 7 / 3 = 2 and month 12 gives 14 / 3 = 4.
        for (int number = 1; number <= 12; number++) {
            DynamicObject period = ref("bd_period", 202600L + number);
            period.set("periodtype", ref("bd_periodtype", 2L));
            period.set("periodyear", 2026);
            period.set("periodnumber", number);
            period.set("periodquarter", (number + 2) / 3);
            period.set("isadjustperiod", false);
            period.set("begindate", new GregorianCalendar(2026, number - 1, 1).getTime());
            DataStore.put(period);
        }
        DynamicObject policy = ref("ar_policy", 1L);
        policy.set("org", ref("bos_org", 1L));
        policy.set("status", "C");
        policy.set("enable", "1");
        policy.set("periodtype", ref("bd_periodtype", 2L));
        policy.set("startperiod", ref("bd_period", 202603L));
        policy.set("policytype", ref("ar_policytype", "master"));
        DataStore.put(policy);
        System.out.println("bad-debt periods from the policy start: " + BaddebtHelper.getPeriods(1L).length
                + ", policy types: " + BaddebtHelper.getPolicyType(1L).length
                + ", slave policies to init: " + BaddebtHelper.existsSlavePolicy(1L));
        // All three lookups are anchored on period 202605; getPrePeriod takes the stored period
        // row rather than its id.
        System.out.println("after 2026/05: next month " + BaddebtHelper.getNextPeriod("month", 202605L).getPkValue()
                + ", this season ends " + BaddebtHelper.getCurrentPeriod("season", 202605L).getPkValue()
                + ", previous month " + BaddebtHelper.getPrePeriod("month", DataStore.find("bd_period", 202605L)).getPkValue());
    }

    /**
     * Builds a loss bill from a source bill, merges two one-entry lists and splits an amount over
     * two entries, printing each result.
     */
    private static void buildMergeDecompose() {
        // The store is not cleared here, so this bill joins the periods and policy stored by
        // periodsAndPolicies.
        DynamicObject src = bill("ar_busbill", 5L, "C");
        src.set("recamount", new BigDecimal("180"));
        src.set("duedate", new GregorianCalendar(2026, 2, 31).getTime());
        DynamicObject loss = new DynamicObject("ar_baddebtlossbill");
        // recamount and duedate are set before this call so the source already carries them when
        // buildBaseBaddebt reads it.
        BaddebtHelper.buildBaseBaddebt(src, loss);
        System.out.println("bad-debt bill built: receivable " + loss.get("receivableamt") + " due " + loss.get("receivabledate"));

        BigDecimal z = BigDecimal.ZERO;
        // Both lists hold one entry for the same MergeKey(3), one with receivable 180 and one with
        // advance 30; the last two lists are empty, and the print shows how many entries merge
        // returns.
        List<InitEntryInfo> merged = BaddebtHelper.merge(
                Arrays.asList(new InitEntryInfo(new MergeKey(3), new InitAmtPair(new BigDecimal("180"), z, z, z))),
                Arrays.asList(new InitEntryInfo(new MergeKey(3), new InitAmtPair(z, new BigDecimal("30"), z, z))),
                new ArrayList<>(), new ArrayList<>());
        System.out.println("merged customers: " + merged.size());

        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (String amount : new String[] {"100", "80"}) {
            DynamicObject entry = new DynamicObject("entry");
            entry.set("e_unlockamt", new BigDecimal(amount));
            entries.add(entry);
        }
        // Splits 150 over entries whose e_unlockamt are 100 and 80, with exchange rate 1,
        // quotation 0 and precision 2; the print reads rows 0 and 1, so at least two rows must
        // come back.
        List<DynamicObject> rows = BaddebtHelper.decomposeAmt(new BigDecimal("150"), BigDecimal.ONE, "0", entries, false, 2);
        System.out.println("150 decomposed over 100 and 80: " + rows.get(0).get("e_baddebtamt") + " + " + rows.get(1).get("e_baddebtamt"));
    }

    /**
     * Generates reserve bills from a scheme, a period, a source type and one finance bill, then
     * disposes the reserve linked to a business bill.
     */
    private static void accrual() {
        DataStore.clear();
        DynamicObject scheme = ref("ar_accrualscheme", 5L);
        scheme.set("accrualmethod", "balancepercent");
        scheme.set("accrualfrequency", "month");
        DynamicObject rate = new DynamicObject("entryentity");
        rate.set("range", "whole");
        rate.set("accrualrate", new BigDecimal("10"));
        scheme.getDynamicObjectCollection("entryentity").add(rate);
        DataStore.put(scheme);
        // The period's end date lies after the bill's business date, so an upper business-date
        // bound taken from this period keeps the bill.
        DynamicObject period = ref("bd_period", 7L);
        period.set("enddate", new GregorianCalendar(2026, 0, 31).getTime());
        period.set("periodnumber", 1);
        DataStore.put(period);
        DynamicObject sourceType = ref("ar_sourcetype", 9L);
        sourceType.set("status", "C");
        sourceType.set("enable", "1");
        sourceType.set("entityobject", ref("bos_entityobject", "ar_finarbill"));
        DataStore.put(sourceType);
        // Finance bill 11 has an unsettled entry amount of 500; with the scheme rate 10,
        // FinReserveImpl's formula would give 500 × 1 × 10 / 100 = 50.00.
        DynamicObject fin = bill("ar_finarbill", 11L, "C", "e_unsettleamt", new BigDecimal("500"));
        // The plan entry is added after bill has stored the row, so the bill is put again to store
        // the change.
        DynamicObject plan = new DynamicObject("planentity");
        plan.set("planduedate", fin.getDate("bizdate"));
        fin.getDynamicObjectCollection("planentity").add(plan);
        DataStore.put(fin);
        AccrualImpl impl = new AccrualImpl();
        // getSchemeInfo must run first because genTargetBills takes its result; the policy is null
        // and isFirst is false, and get(0) throws if no reserve comes back.
        List<DynamicObject> reserves = impl.genTargetBills(impl.getSchemeInfo(5L, 1L), 7L, null, false);
        System.out.println("accrual reserve bills: " + reserves.size() + ", reserve " + reserves.get(0).get("baddebtreserveamt"));

        // Business bill 31 has an uninvoiced amount of 60, the entry field BusReserveImpl sums,
        // and is put again after isperiod is set.
        DynamicObject bus = bill("ar_busbill", 31L, "C", "e_recamount", new BigDecimal("100"),
                "e_invoicedamt", new BigDecimal("40"), "e_uninvoicedamt", new BigDecimal("60"));
        bus.set("isperiod", true);
        DataStore.put(bus);
        // Reserve 41 is linked to bill 31 through sourcebillid with a reserve amount of 30; after
        // disposeReserveBill the print reads its unsettleamt back from the store.
        DynamicObject reserve = ref("ar_baddebtreservebill", 41L);
        reserve.set("exchangerate", BigDecimal.ONE);
        reserve.set("sourcebillid", 31L);
        reserve.set("baddebtreserveamt", new BigDecimal("30"));
        DataStore.put(reserve);
        BaddebtHelper.disposeReserveBill(List.of(31L));
        System.out.println("disposed reserve bill unsettled " + DataStore.find("ar_baddebtreservebill", 41L).get("unsettleamt"));
    }

    /**
     * Runs five bad-debt bill handlers and both offset handlers over one stored bill each and
     * prints each open balance.
     */
    private static void provision() {
        DataStore.clear();
        // One shared context for organization 1 over a one-month range, with no previous period,
        // opening accrual off, material settlement on and precision 2.
        BadDebtContext context = new BadDebtContext(1L, new GregorianCalendar(2026, 0, 1).getTime(),
                new GregorianCalendar(2026, 0, 31).getTime(), null, false, true, 2,
                new AccrualScheme(null, "bizdate", 0, false, null, new ArrayList<>()));
        DynamicObject org = ref("bos_org", 1L);
        // The payment and receiving types are never stored; they are set as entry values on the
        // cas bills below.
        DynamicObject payType = ref("cas_paymenttype", 202L);
        payType.set("biztype", "202");
        payType.set("ispartpayment", "1");
        DynamicObject recType = ref("cas_receivingtype", 101L);
        recType.set("biztype", "101");
        recType.set("ispartreceivable", "1");
        // One bill per handler: ids 1 to 7 cover finance, business, paid, payment, revenue
        // confirmation, receipt and advance-receipt bills, and only the two cas bills use status
        // D.
        bill("ar_finarbill", 1L, "C", "e_unsettleamt", new BigDecimal("300"), "e_unsettlelocalamt", new BigDecimal("300"));
        // isadjust is set after bill has stored the row, so it is put again.
        DynamicObject bus = bill("ar_busbill", 2L, "C", "e_unwoffamt", new BigDecimal("200"), "e_unwofflocamt", new BigDecimal("200"));
        bus.set("isadjust", false);
        DataStore.put(bus);
        bill("ap_paidbill", 3L, "C", "e_unsettledamt", new BigDecimal("120"));
        bill("cas_paybill", 4L, "D", "e_paymenttype", payType, "settleorg", org, "e_unsettledamt", new BigDecimal("80"));
        bill("ar_revcfmbill", 5L, "C", "e_unrecamt", new BigDecimal("60"));
        bill("cas_recbill", 6L, "D", "e_receivingtype", recType, "e_settleorg", org, "e_unsettledamt", new BigDecimal("40"));
        bill("ar_receivedbill", 7L, "C", "e_unsettledamt", new BigDecimal("70"));

        AbstractBadDebtBillHandler[] handlers = {new FinArBadDebtBillHandler(context), new BusArBadDebtBillHandler(context),
            new PaidBadDebtBillHandler(context), new PaymentBadDebtBillHandler(context), new RevcfmBadDebtBillHandler(context)};
        // For each bill handler, getProcessBills runs before getBillIds and getBills, and
        // getBillIds gets a fresh empty set each time.
        for (AbstractBadDebtBillHandler handler : handlers) {
            handler.getProcessBills();
            handler.getBills(handler.getBillIds(new HashSet<>())).values()
                .forEach(vo -> System.out.println("provision " + handler.getEntityKey() + " open " + vo.getBalance()));
        }
        // Offset handlers follow the same order, which lets getBillIds add back the ids
        // getProcessBills recorded in inverseBillIdSet.
        AbstractBadDebtOffsetHandler[] offsets = {new RecBillOffsetHandler(context), new ReceivedBillOffsetHandler(context)};
        for (AbstractBadDebtOffsetHandler handler : offsets) {
            handler.getProcessBills();
            handler.getBills(handler.getBillIds()).values()
                .forEach(vo -> System.out.println("offset " + handler.getEntityKey() + " open " + vo.getBalance()));
        }
    }

    /**
     * Generates and deletes a blue revenue confirmation, then deletes a red one linked to a
     * written-off blue bill, first with a voucher and then without.
     */
    private static void revenueConfirmation() {
        DataStore.clear();
        // Stores system parameter ar_005 with value true for organization 1 before any
        // confirmation bill is generated.
        DynamicObject param = new DynamicObject("ar_sysparam");
        param.set("org", ref("bos_org", 1L));
        param.set("paramkey", "ar_005");
        param.set("value", true);
        DataStore.put(param);
        DynamicObject fin = bill("ar_finarbill", 11L, "C", "e_unconfirmamt", new BigDecimal("100"), "e_unconfirmqty", BigDecimal.ONE);
        // genRevCfmBill is called twice for the same bill, and the loop prints every stored
        // confirmation, which shows whether the second call added another.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(new DynamicObject[] {fin});
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(new DynamicObject[] {fin});
        for (DynamicObject cfm : DataStore.rows("ar_revcfmbill")) {
            System.out.println("revenue confirmation bill " + cfm.getPkValue() + " from finance bill " + cfm.get("sourcebillid")
                + ", confirm amount " + cfm.getDynamicObjectCollection("entry").get(0).get("e_confirmamt"));
        }
        // The delete is driven by the finance bill, and the print checks that no ar_revcfmbill row
        // remains.
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(new DynamicObject[] {fin});
        System.out.println("blue confirmation deleted: " + DataStore.rows("ar_revcfmbill").isEmpty());

        DynamicObject blue = bill("ar_revcfmbill", 21L, "C");
        blue.set("sourcebillid", 11L);
        blue.set("hadwrittenoff", true);
        blue.set("verifystatus", "C");
        DataStore.put(blue);
        // Red bill 22 is sourced from blue bill 21 and starts with isvoucher true, which the first
        // deletion attempt below runs into.
        DynamicObject red = bill("ar_revcfmbill", 22L, "C");
        red.set("sourcebillid", 21L);
        red.set("billsrctype", "11");
        red.set("isvoucher", true);
        DataStore.put(red);
        // The verify record links blue bill 21 to red bill 22 under relation revcfmwrittenoff.
        DynamicObject record = ref("ar_verifyrecord", 23L);
        record.set("verifyrelation", "revcfmwrittenoff");
        record.set("billentity", "ar_revcfmbill");
        record.set("billid", 21L);
        DynamicObject pair = new DynamicObject("entry");
        pair.set("e_billentity", "ar_revcfmbill");
        pair.set("e_billid", 22L);
        record.getDynamicObjectCollection("entry").add(pair);
        DataStore.put(record);
        // Finance bill 31 is marked written off and refers to bill 11 through sourcebillid given
        // as the string 11; its flags are set only on the returned object, not put again.
        DynamicObject writtenOff = bill("ar_finarbill", 31L, "C");
        writtenOff.set("iswrittenoff", true);
        writtenOff.set("sourcebillid", "11");
        // The first delete runs while bill 22 still has isvoucher true, and any KDBizException is
        // caught and printed so the method goes on.
        try {
            RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(new DynamicObject[] {writtenOff});
        } catch (KDBizException e) {
            System.out.println("red confirmation with a voucher: " + e.getMessage());
        }
        // isvoucher is cleared on the stored row itself, and the print then checks that bill 22 is
        // gone and reads blue bill 21's verify status.
        DataStore.find("ar_revcfmbill", 22L).set("isvoucher", false);
        RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(new DynamicObject[] {writtenOff});
        System.out.println("red confirmation deleted: " + (DataStore.find("ar_revcfmbill", 22L) == null)
            + ", blue back to verify status " + DataStore.find("ar_revcfmbill", 21L).get("verifystatus"));
    }
}
