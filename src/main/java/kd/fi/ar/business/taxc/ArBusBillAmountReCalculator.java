/*
 * Recalculates the tax, amount and outstanding-balance fields of a receivable bill held as a
 * DynamicObject with an "entry" collection. Tax records are first grouped by the entry id they
 * point to, and processTaxAmounts then writes their summed tax and rate onto the matching rows.
 * Next, calculateAmounts derives prices, amounts and local-currency values per row and totals them
 * on the header. After that, recalculateReverseWriteFields resets the outstanding fields from
 * those results and rolls them up. The other public methods list the field keys involved, copy the
 * outstanding fields to a data model or to another bill, and pack row values into a
 * TaxcRecordFillBack. Every method is static and changes the bill passed in, so the order of calls
 * decides which values each step reads.
 */
package kd.fi.ar.business.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.TradingTaxAmountCalculator;
import kd.fi.arapcommon.business.price.TradingTaxLocalAmountCalculator;

/**
 * 应收单复杂金额重算计算器
 * 整合了应收单复杂场景下税税记录金额解析和应收单金额金额计算功能
 * 
 */
public class ArBusBillAmountReCalculator {

    /**
     * 计算应收单复杂场景下的税额
     * 
     * @param bill 应收单
     * @param entryKey 分录标识
     * @param taxRecordsGroupedByEntryId 按分录ID分组的计算结果
     * @return 税额是否发生变化
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
            Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId) {
        // Becomes true only when a row that has tax records ends with an e_tax different from its
        // previous value; rows without records never set it.
        boolean taxAmountModified = false;

        // An empty map returns false at once and leaves every row untouched, including its
        // e_taxrate and taxrateid.
        if (bill == null || entryKey == null || taxRecordsGroupedByEntryId.isEmpty()) {
            return false;
        }

        // 处理分录行
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entryRow : billEntry) {
            Long entryId = entryRow.getLong("id");
            // Both totals stay null for rows with no tax records, and that null is what later
            // keeps those rows' e_tax and e_taxrate as they were.
            BigDecimal totalTaxAmount = null;
            BigDecimal totalTaxRate = null;
            // 记录有多少个税
            int taxCount = 0;

            // The lookup uses the row's id, so the map keys must be the entry ids that
            // groupTaxRecordsByEntryId reads from bizbillentryid.
            List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);
            // 计算有税记录的行
            if (entryTaxRecords != null && !entryTaxRecords.isEmpty()) {
                // Once a row has records, the totals start at zero. A row whose records hold no
                // qualifying tax lines therefore gets e_tax and e_taxrate of zero rather than
                // keeping its old values.
                totalTaxAmount = BigDecimal.ZERO;
                totalTaxRate = BigDecimal.ZERO;

                // 处理分录行税明细
                for (DynamicObject taxRecord : entryTaxRecords) {
                    DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");

                    if (taxEntryCollection.isEmpty()) {
                        continue;
                    }

                    // 第一条
                    entryRow.set("taxrateid", taxEntryCollection.get(0).get("taxrateid"));

                    // Before this loop the row took taxrateid from the first tax line of this
                    // record, whatever its code property. When a row has several records, the last
                    // non-empty one wins.
                    for (DynamicObject taxEntry : taxEntryCollection) {
                        DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
                        // Only lines whose tax code has a taxcodeproperty of "jx" or "xx" are
                        // added. Lines with no tax code, or with another property, add nothing to
                        // the totals or to taxCount.
                        if (taxCode != null && ("jx".equals(taxCode.getString("taxcodeproperty")) || "xx".equals(taxCode.getString("taxcodeproperty")))) {
                            // A missing tax or rate counts as zero but still increments taxCount,
                            // because the count tracks qualifying lines, not non-null values.
                            BigDecimal tax = taxEntry.getBigDecimal("tax") == null ? BigDecimal.ZERO : taxEntry.getBigDecimal("tax");
                            totalTaxAmount = totalTaxAmount.add(tax);
                            BigDecimal taxRate = taxEntry.getBigDecimal("taxrate") == null ? BigDecimal.ZERO : taxEntry.getBigDecimal("taxrate");
                            // Rates are summed, not averaged: lines at 3 and 6 give an e_taxrate
                            // of 9.
                            totalTaxRate = totalTaxRate.add(taxRate);
                            taxCount += 1;
                        }
                    }
                }

            }

            // 更新税额等于null 的行不进行更新
            if (totalTaxAmount != null) {
                // The comparison uses compareTo, so 9.00 and 9 count as unchanged; a previously
                // null e_tax always counts as a change.
                BigDecimal oldTaxAmount = entryRow.getBigDecimal("e_tax");
                entryRow.set("e_tax", totalTaxAmount);
                if (oldTaxAmount == null || oldTaxAmount.compareTo(totalTaxAmount) != 0) {
                    taxAmountModified = true;
                }
            }
            if (totalTaxRate != null) {
                entryRow.set("e_taxrate", totalTaxRate);
            }

            // With more than one qualifying line, taxrateid is cleared. For example, lines taxed 3
            // and 6 at rates 3 and 6 give e_tax 9, e_taxrate 9 and a null taxrateid. With exactly
            // one line, the id set from the first tax line remains.
            if (taxCount > 1) {
                entryRow.set("taxrateid", null);
            }
        }

        return taxAmountModified;
    }

    /**
     * 计算并更新所有金额字段
     * 
     * @param bill 应收单
     */
    public static void calculateAmounts(DynamicObject bill) {
        // A null bill or an empty entry collection returns without touching the header totals, so
        // they keep whatever values they held.
        if (bill == null) {
            return;
        }

        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        if (colls == null || colls.size() == 0) {
            return;
        }

        // 获取精度
        int precision = getPrecision(bill);
        // Amount and price precision come from the document currency and local precision from
        // basecurrency; each falls back to 2 when that currency is not set.
        int pricePrecision = getPricePrecision(bill);
        int localCurrencyPrecision = getLocalCurrencyPrecision(bill);
        // 获取单据汇率
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate") == null ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
        // 汇率换算方式
        String quotation = bill.getString("quotation");
        // A missing exchange rate is treated as 1 and a missing quotation as "0", so local amounts
        // are still produced. Both values pass unchanged to TradingTaxLocalAmountCalculator for
        // every row.
        if (quotation == null) {
            quotation = "0";
        }
        // Header totals are summed from each row's calculator results, so the header always equals
        // the sum of the rows rather than a separate recomputation.
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        BigDecimal totalTaxLocal = BigDecimal.ZERO;
        BigDecimal totalAmountLocal = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotalLocal = BigDecimal.ZERO;

        
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);
            // 获取分录内容
            // 数量
            BigDecimal quantity = getBigDecimalValue(entryRow, "e_quantity", BigDecimal.ZERO);
            // 税率
            BigDecimal taxRate = getBigDecimalValue(entryRow, "e_taxrate", BigDecimal.ZERO);
            // 折扣方式
            String discountMode = getStringValue(entryRow, "e_discountmode", DiscountModeEnum.PERCENT.getValue());
            // 折扣率
            BigDecimal discountRate = getBigDecimalValue(entryRow, "e_discountrate", BigDecimal.ZERO);
            // 标准单价
            BigDecimal unitPrice = getBigDecimalValue(entryRow, "e_unitprice", BigDecimal.ZERO);
            // 含税单价
            BigDecimal taxUnitPrice = getBigDecimalValue(entryRow, "e_taxunitprice", BigDecimal.ZERO);
            // 标准金额字段
            // 标准金额
            BigDecimal amount = getBigDecimalValue(entryRow, "e_amount", BigDecimal.ZERO);
            // 标准税额
            BigDecimal tax = getBigDecimalValue(entryRow, "e_tax", BigDecimal.ZERO);
            // 含税金额
            BigDecimal priceTaxTotal = getBigDecimalValue(entryRow, "e_recamount", BigDecimal.ZERO);
            // 折扣额
            BigDecimal discountAmount = getBigDecimalValue(entryRow, "e_discountamount", BigDecimal.ZERO);

            // Every row input falls back to zero when null, and the discount mode falls back to
            // the percent value of DiscountModeEnum. A blank row therefore still goes through the
            // calculator and gets results written back.
            TradingTaxAmountCalculator amountCalculator = new TradingTaxAmountCalculator(tax, amount, priceTaxTotal, quantity, taxRate, discountMode, discountRate, unitPrice, taxUnitPrice, discountAmount, precision, pricePrecision);

            // 计算金额
            amountCalculator.calculate();

            // 计算本位币金额
            TradingTaxLocalAmountCalculator localAmountCalculator = new TradingTaxLocalAmountCalculator(amountCalculator.getAmount(), amountCalculator.getTax(), amountCalculator.getPricetaxtotal(),
                    amountCalculator.getDiscountamount(), exchangeRate, localCurrencyPrecision, quotation);

            // The local calculator takes its amount, tax, total and discount from the first
            // calculator's results, so amountCalculator.calculate must run before those getters
            // are read.
            localAmountCalculator.calculate();
            // 更新计算结果
            entryRow.set("e_unitprice", amountCalculator.getUnitprice());
            // Results overwrite the row's own inputs, such as e_tax and e_unitprice, so running
            // the method again recalculates from the previous run's outputs.
            entryRow.set("e_taxunitprice", amountCalculator.getTaxunitprice());
            entryRow.set("e_tax", amountCalculator.getTax());
            entryRow.set("e_discountamount", amountCalculator.getDiscountamount());
            entryRow.set("e_recamount", amountCalculator.getPricetaxtotal());
            entryRow.set("e_actunitprice", amountCalculator.getActunitprice());
            entryRow.set("e_acttaxunitprice", amountCalculator.getActtaxunitprice());
            entryRow.set("e_amount", amountCalculator.getAmount());
            entryRow.set("e_localamt", localAmountCalculator.getAmountLocal());
            entryRow.set("e_taxlocalamt", localAmountCalculator.getTaxLocal());
            entryRow.set("e_reclocalamt", localAmountCalculator.getPriceTaxTotalLocal());
            entryRow.set("e_discountlocalamt", localAmountCalculator.getDiscountAmountLocal());
            // 累加总计
            totalTax = totalTax.add(amountCalculator.getTax());
            totalAmount = totalAmount.add(amountCalculator.getAmount());
            totalPriceTaxTotal = totalPriceTaxTotal.add(amountCalculator.getPricetaxtotal());
            totalTaxLocal = totalTaxLocal.add(localAmountCalculator.getTaxLocal());
            totalAmountLocal = totalAmountLocal.add(localAmountCalculator.getAmountLocal());
            totalPriceTaxTotalLocal = totalPriceTaxTotalLocal.add(localAmountCalculator.getPriceTaxTotalLocal());
        }
        
       
        //更新单头
        bill.set("tax", totalTax);
        // Header local tax goes to taxlocamt while the row field is e_taxlocalamt; the two keys
        // differ and must be kept as written.
        bill.set("amount", totalAmount);
        bill.set("recamount", totalPriceTaxTotal);
        bill.set("localamt", totalAmountLocal);
        bill.set("taxlocamt", totalTaxLocal);
        bill.set("reclocalamt", totalPriceTaxTotalLocal);
        
    }

    /**
     * 重新计算反写字段
     * 
     * @param bill 应收单
     */
    public static void recalculateReverseWriteFields(DynamicObject bill) {
        // Reads the row amounts that calculateAmounts writes, so calling that first makes the
        // outstanding fields match the recalculated amounts. After the rows are set, the header is
        // rolled up by updateHeaderReverseWriteFields.
        if (bill == null) {
            return;
        }

        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        if (colls == null || colls.size() == 0) {
            return;
        }
        // 重新反写字段
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);
            // 获取分录内容
            // 数量
            BigDecimal quantity = getBigDecimalValue(entryRow, "e_quantity", BigDecimal.ZERO);
            // 标准金额字段
            // 标准金额
            BigDecimal amount = getBigDecimalValue(entryRow, "e_amount", BigDecimal.ZERO);
            // 标准金额本位币
            BigDecimal locAmount = getBigDecimalValue(entryRow, "e_localamt", BigDecimal.ZERO);
            // 含税金额
            BigDecimal recAmount = getBigDecimalValue(entryRow, "e_recamount", BigDecimal.ZERO);
            // 含税金额本位币
            BigDecimal recLocalAmount = getBigDecimalValue(entryRow, "e_reclocalamt", BigDecimal.ZERO);
            // 标准税额
            BigDecimal tax = getBigDecimalValue(entryRow, "e_tax", BigDecimal.ZERO);
            // 本位币税额
            BigDecimal taxLoc = getBigDecimalValue(entryRow, "e_taxlocalamt", BigDecimal.ZERO);

            // Every field set here is overwritten with the row's full quantity, tax-inclusive
            // amount, tax or amount, or their local values, so earlier values in these fields are
            // lost. With quantity 10 and e_recamount 113, e_unwoffqty becomes 10, while
            // e_unwoffamt, e_uninvoicedamt and e_unrelateinvamt become 113.
            entryRow.set("e_unwoffqty", quantity);
            entryRow.set("e_unwoffamt", recAmount);
            entryRow.set("e_unwofftax", tax);
            entryRow.set("e_unwoffnotaxamt", amount);
            entryRow.set("e_uninvoicedqty", quantity);
            entryRow.set("e_uninvoicedamt", recAmount);
            entryRow.set("e_uninvnotaxamt", amount);
            entryRow.set("e_unconfirmqty", quantity);
            entryRow.set("e_unrelateinvqty", quantity);
            entryRow.set("e_unrelateinvamt", recAmount);
            entryRow.set("e_unwoffnotaxlocamt", locAmount);
            entryRow.set("e_unwofflocamt", recLocalAmount);
            entryRow.set("e_unwofftaxlocal", taxLoc);
            entryRow.set("e_uninvoicedlocamt", recLocalAmount);
            entryRow.set("e_uninvnotaxlocalamt", locAmount);
            entryRow.set("e_unrelateinvlocamt", recLocalAmount);
        }

        // 更新单据头
        updateHeaderReverseWriteFields(bill);
    }

    /**
     * 获取金额重算所需字段key集合，不包括反写字段
     * @return 字段key数组
     */
    public static String[] getSelectorFieldKeys() {
        // Lists the header and entry keys that processTaxAmounts and calculateAmounts read or
        // write, including the currency precisions. The outstanding keys used by
        // recalculateReverseWriteFields come from the two getters below and are not in this array.
        return new String[] {"basecurrency.amtprecision","currency.amtprecision","currency.priceprecision","exchangerate","quotation","entry","taxrateid","e_taxrate","e_tax","e_quantity",
                "e_discountmode","e_discountrate","e_discountamount","e_unitprice","e_taxunitprice","e_amount","e_recamount","e_actunitprice","e_acttaxunitprice","e_localamt","e_taxlocalamt",
                "e_reclocalamt","e_discountlocalamt","tax","amount","recamount","localamt","taxlocamt","reclocalamt"}; 
    }
    
    /**
     * 获取分录反写字段列表
     * 
     * @return 分录反写字段数组
     */
    public static String[] getEntryReverseWriteFieldKeys() {
        // Keep this list in step with the fields set in recalculateReverseWriteFields. Both copy
        // methods move exactly these keys, so a key added there but not here is never copied.
        return new String[] {"e_unwoffqty", "e_unwoffamt", "e_unwofftax", "e_unwoffnotaxamt", 
                "e_uninvoicedqty", "e_uninvoicedamt", "e_uninvnotaxamt", "e_unconfirmqty", 
                "e_unrelateinvqty", "e_unrelateinvamt", "e_unwoffnotaxlocamt", "e_unwofflocamt", 
                "e_unwofftaxlocal", "e_uninvoicedlocamt", "e_uninvnotaxlocalamt", "e_unrelateinvlocamt"};
    }
    
    /**
     * 获取单据头反写字段列表
     * 
     * @return 单据头反写字段数组
     */
    public static String[] getHeadReverseWriteFieldKeys() {
        // Holds the nine fields that updateHeaderReverseWriteFields sums. Several entry fields,
        // such as the quantities, e_uninvnotaxamt and e_unrelateinvlocamt, have no header total
        // here.
        return new String[] {"unwoffamt", "unwofftax", "unwoffnotaxamt", "uninvoicedamt", 
                "unrelateinvamt", "unwoffnotaxlocamt", "unwofflocamt", "unwofftaxlocal", "uninvoicedlocamt"};
    }
    
    /**
     * 将重新计算的反写字段更新到IDataModel中
     * 
     * @param billNew 重新计算后的动态对象
     * @param model 数据模型对象
     */
    public static void updateReverseWriteFieldsToModel(DynamicObject billNew, IDataModel model) {
        if (billNew == null || model == null) {
            return;
        }
        
        // 更新分录反写字段
        DynamicObjectCollection billEntry = billNew.getDynamicObjectCollection("entry");
        // Rows are written by position, so the model's entry rows must be in the same order as
        // billNew's entries. Every entry field is read as a BigDecimal, quantities included.
        if (billEntry != null && billEntry.size() > 0) {
            String[] entryFields = getEntryReverseWriteFieldKeys();
            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entryRow = billEntry.get(i);
                for (String field : entryFields) {
                    model.setValue(field, entryRow.getBigDecimal(field), i);
                }
            }
        }
        
        // 更新单据头反写字段
        String[] headFields = getHeadReverseWriteFieldKeys();
        // Header fields are set even when billNew has no entries, copying whatever values it
        // holds.
        for (String field : headFields) {
            model.setValue(field, billNew.getBigDecimal(field));
        }
    }
    
    /**
     * 将重新计算的反写字段更新到DynamicObject中
     * 
     * @param sourceBill 源动态对象
     * @param targetBill 目标动态对象
     */
    public static void updateReverseWriteFieldsToDynamicObject(DynamicObject sourceBill, DynamicObject targetBill) {
        if (sourceBill == null || targetBill == null) {
            return;
        }
        
        // 更新分录反写字段
        DynamicObjectCollection sourceEntry = sourceBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection targetEntry = targetBill.getDynamicObjectCollection("entry");
        
        // Rows are matched by index, not by id, and only the first minSize rows are copied. With 3
        // source rows and 5 target rows, the fourth and fifth target rows keep their old values.
        if (sourceEntry != null && targetEntry != null && sourceEntry.size() > 0 && targetEntry.size() > 0) {
            String[] entryFields = getEntryReverseWriteFieldKeys();
            int minSize = Math.min(sourceEntry.size(), targetEntry.size());
            
            for (int i = 0; i < minSize; i++) {
                DynamicObject sourceEntryRow = sourceEntry.get(i);
                DynamicObject targetEntryRow = targetEntry.get(i);
                
                for (String field : entryFields) {
                    targetEntryRow.set(field, sourceEntryRow.getBigDecimal(field));
                }
            }
        }
        
        // 更新单据头反写字段
        String[] headFields = getHeadReverseWriteFieldKeys();
        // Header fields are copied whether or not the entry block ran, so a source with no entries
        // still overwrites the target header.
        for (String field : headFields) {
            targetBill.set(field, sourceBill.getBigDecimal(field));
        }
    }
    
    /**
     * 更新单据头反写字段
     * 
     * @param bill 应收单
     */
    protected static void updateHeaderReverseWriteFields(DynamicObject bill) {
        // Does not check bill for null; the caller must, as recalculateReverseWriteFields does.
        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        // An empty entry collection returns early and leaves the header outstanding fields as they
        // were.
        if (colls == null || colls.size() == 0) {
            return;
        }
        
        BigDecimal totalUnWoffAmt = BigDecimal.ZERO; // 累计未核销单据金额
        BigDecimal totalUnWoffTax = BigDecimal.ZERO; // 累计未核销单据税额
        BigDecimal totalUnWoffNoTaxAmt = BigDecimal.ZERO; // 累计未核销单据不含税金额
        BigDecimal totalUninvoicedAmt = BigDecimal.ZERO; // 累计未开票单据金额
        BigDecimal totalUnRelateInvoiceAmt = BigDecimal.ZERO; // 累计未关联发票金额
        BigDecimal totalUnWoffNoTaxLocAmt = BigDecimal.ZERO; // 累计未核销不含税本位币金额
        BigDecimal totalUnWoffLocAmt = BigDecimal.ZERO; // 累计未核销本位币金额
        BigDecimal totalUnWoffTaxLoc = BigDecimal.ZERO; // 累计未核销税额本位币
        BigDecimal totalUnInvoicedLocAmt = BigDecimal.ZERO; // 累计未开票单据本位币金额
        
        // Null row values count as zero; for example, rows with e_unwoffamt 113 and null give a
        // header unwoffamt of 113.
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);
            // 未核销单据金额
            totalUnWoffAmt = totalUnWoffAmt.add(getBigDecimalValue(entryRow, "e_unwoffamt", BigDecimal.ZERO));
            // 未核销单据税额
            totalUnWoffTax = totalUnWoffTax.add(getBigDecimalValue(entryRow, "e_unwofftax", BigDecimal.ZERO));
            // 未核销单据不含税金额
            totalUnWoffNoTaxAmt = totalUnWoffNoTaxAmt.add(getBigDecimalValue(entryRow, "e_unwoffnotaxamt", BigDecimal.ZERO));
            // 未开票单据金额
            totalUninvoicedAmt = totalUninvoicedAmt.add(getBigDecimalValue(entryRow, "e_uninvoicedamt", BigDecimal.ZERO));
            // 未关联发票金额
            totalUnRelateInvoiceAmt = totalUnRelateInvoiceAmt.add(getBigDecimalValue(entryRow, "e_unrelateinvamt", BigDecimal.ZERO));
            // 未核销不含税本位币金额
            totalUnWoffNoTaxLocAmt = totalUnWoffNoTaxLocAmt.add(getBigDecimalValue(entryRow, "e_unwoffnotaxlocamt", BigDecimal.ZERO));
            // 未核销本位币
            totalUnWoffLocAmt = totalUnWoffLocAmt.add(getBigDecimalValue(entryRow, "e_unwofflocamt", BigDecimal.ZERO));
            // 未核销税额本位币
            totalUnWoffTaxLoc = totalUnWoffTaxLoc.add(getBigDecimalValue(entryRow, "e_unwofftaxlocal", BigDecimal.ZERO));
            // 未开票单据本位币金额
            totalUnInvoicedLocAmt = totalUnInvoicedLocAmt.add(getBigDecimalValue(entryRow, "e_uninvoicedlocamt", BigDecimal.ZERO));
        }
        
        // 设置单据头字段
        bill.set("unwoffamt", totalUnWoffAmt);
        bill.set("unwofftax", totalUnWoffTax);
        bill.set("unwoffnotaxamt", totalUnWoffNoTaxAmt);
        bill.set("uninvoicedamt", totalUninvoicedAmt);
        bill.set("unrelateinvamt", totalUnRelateInvoiceAmt);
        bill.set("unwoffnotaxlocamt", totalUnWoffNoTaxLocAmt);
        bill.set("unwofflocamt", totalUnWoffLocAmt);
        bill.set("unwofftaxlocal", totalUnWoffTaxLoc);
        bill.set("uninvoicedlocamt", totalUnInvoicedLocAmt);
    }
    
    /**
     * Falls back to 2 when no base currency is set; only the local amounts in calculateAmounts use
     * this precision.
     */
    protected static int getLocalCurrencyPrecision(DynamicObject bill) {
        DynamicObject currencyObj = bill.getDynamicObject("basecurrency");
        int currencyPrecision = 2;
        if (currencyObj != null) {
            currencyPrecision = currencyObj.getInt("amtprecision");
        }
        return currencyPrecision;
    }

    /**
     * 获取单据精度
     * @param bill 应收单
     * @return 单据精度
     */
    protected static int getPrecision(DynamicObject bill) {
        // Falls back to 2 when the bill has no currency; the same currency object also supplies
        // getPricePrecision.
        int precision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }
    
    /**
     * 获取单价精度
     * @param bill 应收单
     * @return 单价精度
     */
    protected static int getPricePrecision(DynamicObject bill) {
        // Defaults to 2 like the amount precision, but reads priceprecision rather than
        // amtprecision.
        int pricePrecision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            pricePrecision = currency.getInt("priceprecision");
        }
        return pricePrecision;
    }
    
    /**
     * 获取BigDecimal字段值，如果为null返回默认值
     * @param obj 动态对象
     * @param field 字段名
     * @param defaultValue 默认值
     * @return 字段值或默认值
     */
    protected static BigDecimal getBigDecimalValue(DynamicObject obj, String field, BigDecimal defaultValue) {
        // Only null is replaced; a stored zero is returned as zero.
        BigDecimal value = obj.getBigDecimal(field);
        return value != null ? value : defaultValue;
    }
    
    /**
     * 获取String字段值，如果为null返回默认值
     * @param obj 动态对象
     * @param field 字段名
     * @param defaultValue 默认值
     * @return 字段值或默认值
     */
    protected static String getStringValue(DynamicObject obj, String field, String defaultValue) {
        // Only a null value is replaced by the default.
        String value = obj.getString(field);
        return value != null ? value : defaultValue;
    }
    
    /**
     * 构建税控需要填写的信息
     * @param bill 单据信息
     * @return taxcRecordFillBack taxcRecordFillBack
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        // Copies row and header values as they stand without recalculating, so calculateAmounts
        // should have run first for them to be current.
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entry");
        // 明细数量
        int rowCount = billEntry == null ? 0 : billEntry.size();
        // 组包数据
        TreeMap<Integer, BigDecimal> taxAmountMap = new TreeMap<>();
        // Every map is keyed by the row's zero-based position, and TreeMap keeps the keys in row
        // order. A null row gets no key, leaving a gap, while null field values are stored as
        // null.
        TreeMap<Integer, DynamicObject> taxRateIdMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> taxRateMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> curTaxAmountMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> discountAmountMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> amountAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> curAmountAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> priceAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> actualTaxPriceMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> actualPriceMap = new TreeMap<>();
        // rowCount is 0 when the entry collection is null, so the loop is skipped and only empty
        // maps and the header totals are set.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = billEntry.get(i);
            if (row != null) {
                // 税额
                BigDecimal taxAmount = row.getBigDecimal("e_tax");
                taxAmountMap.put(i, taxAmount);
                // 税率Id
                DynamicObject taxRateId = row.getDynamicObject("taxrateid");
                taxRateIdMap.put(i, taxRateId);
                // 税率
                BigDecimal taxRate = row.getBigDecimal("e_taxrate");
                taxRateMap.put(i, taxRate);
                // 本位币税额
                BigDecimal curTaxAmount = row.getBigDecimal("e_taxlocalamt");
                curTaxAmountMap.put(i, curTaxAmount);
                // 折扣额
                BigDecimal discountAmount = row.getBigDecimal("e_discountamount");
                discountAmountMap.put(i, discountAmount);
                // 含税金额
                BigDecimal amountAndTax = row.getBigDecimal("e_recamount");
                amountAndTaxMap.put(i, amountAndTax);
                // 本位币含税金额
                BigDecimal curAmountAndTax = row.getBigDecimal("e_reclocalamt");
                curAmountAndTaxMap.put(i, curAmountAndTax);
                // 折前含税单价
                BigDecimal priceAndTax = row.getBigDecimal("e_taxunitprice");
                // e_taxunitprice goes to priceAndTax and e_acttaxunitprice to actualTaxPrice; the
                // two are easy to swap when adding fields.
                priceAndTaxMap.put(i, priceAndTax);
                // 含税单价
                BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
                actualTaxPriceMap.put(i, actualTaxPrice);
                // 单价
                BigDecimal actualPrice = row.getBigDecimal("e_actunitprice");
                actualPriceMap.put(i, actualPrice);
            }
        }
        fillBack.setTaxAmount(taxAmountMap);
        fillBack.setTaxRateId(taxRateIdMap);
        fillBack.setTaxRate(taxRateMap);
        fillBack.setCurTaxAmount(curTaxAmountMap);
        fillBack.setDiscountAmount(discountAmountMap);
        fillBack.setPriceAndTax(priceAndTaxMap);
        fillBack.setCurAmountAndTax(curAmountAndTaxMap);
        fillBack.setAmountAndTax(amountAndTaxMap);
        fillBack.setActualTaxPrice(actualTaxPriceMap);
        fillBack.setActualPrice(actualPriceMap);
        // These header totals come from tax, recamount and reclocalamt, which calculateAmounts
        // sets as sums of the rows.
        fillBack.setTotalTaxAmount(bill.getBigDecimal("tax"));
        fillBack.setTotalAllAmount(bill.getBigDecimal("recamount"));
        fillBack.setCurTotalAllAmount(bill.getBigDecimal("reclocalamt"));
        return fillBack;
        
    }

    /**
     * 按分录ID对税记录进行分组
     * 
     * @param taxRecords 税记录列表
     * @return 按分录ID分组的结果Map
     */
    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // Records keep their input order within each group, and several records for one entry id
        // end up in the same list that processTaxAmounts walks.
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();

        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            // Keys come from bizbillentryid and must match the entry row ids that
            // processTaxAmounts looks up.
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }

        return taxRecordsGroupedByEntryId;
    }
}
