package kd.fi.ar.example;

import java.math.BigDecimal;
import java.util.List;

import invoicecloud.InvoiceCloudServer;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.bos.orm.DataStore;
import kd.fi.ar.business.invoice.InvoiceHelper;
import kd.fi.ar.business.taxc.ArBusBillAmountReCalculator;
import kd.fi.ar.business.taxc.BusArBillTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.FinArTradingTaxValidatorHelper;
import kd.fi.ar.business.taxc.TradingTaxHelper;

/**
 * 示例：承担宿主的部分，填入存储后运行各项作业并打印结果
 */
public class ArExample {

    public static void main(String[] args) throws Exception {
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", 1L);
        DynamicObject setting = new DynamicObject("taxc_tradingtaxsetting");
        setting.set("org", org);
        setting.set("billentity", "ar_busbill");
        setting.set("recordentity", "msbd_tradingtaxrecord");
        setting.set("enable", true);
        DataStore.put(setting);

        DynamicObject bill = new DynamicObject("ar_busbill");
        bill.set("org", org);
        bill.set("billstatus", "A");
        bill.set("exchangerate", BigDecimal.ONE);
        DynamicObject row = new DynamicObject("entry");
        row.set("e_quantity", new BigDecimal("4"));
        row.set("e_amount", new BigDecimal("200"));
        row.set("e_tax", new BigDecimal("26"));
        bill.getDynamicObjectCollection("entry").add(row);

        StandInFormView view = new StandInFormView(bill, new BillShowParameter());
        TradingTaxHelper.invokeCalculateTax(view);
        System.out.println("trading tax enabled: " + TradingTaxHelper.isEnableTradingTax(view) + ", invoked " + view.getInvokedOperations());
        System.out.println("validate draft bill: " + BusArBillTradingTaxValidatorHelper.validate(bill).isPass());

        ArBusBillAmountReCalculator.calculateAmounts(bill);
        System.out.println("recalculated: amount " + bill.getBigDecimal("amount") + ", tax " + bill.getBigDecimal("tax")
                + ", total " + bill.getBigDecimal("recamount"));

        // A harmless mistake the code checks for: an audited bill may not have its tax calculated.
        DynamicObject audited = new DynamicObject("ar_finarbill");
        audited.set("billstatus", "C");
        System.out.println("validate audited bill: " + FinArTradingTaxValidatorHelper.validate(audited, "Bill 2: ").getMessage());

        int port = Integer.parseInt(InvoiceHelper.getBaseICU().replaceAll(".*:", ""));
        InvoiceCloudServer cloud = new InvoiceCloudServer(port, InvoiceHelper.getAppId(), InvoiceHelper.getAppSecuret(), InvoiceHelper.getUser());
        cloud.start();
        try {
            System.out.println("invoice cloud access token: " + InvoiceHelper.getFinalAccessToken());
        } finally {
            cloud.stop();
        }
        List<String> done = List.of("trading tax", "validation", "recalculation", "invoice cloud");
        System.out.println("jobs run: " + done);
    }
}
