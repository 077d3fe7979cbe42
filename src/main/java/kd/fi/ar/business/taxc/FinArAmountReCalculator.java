/*
 * Recalculates the amounts on a bill and its "entry" rows, then passes the results on.
 * groupTaxRecordsByEntryId groups tax records, and processTaxAmounts uses them to overwrite each
 * row's tax, tax rate and rate reference. calculateAmounts then derives prices, amounts and local
 * amounts per row and totals them on the header. recalculateReverseWriteFields seeds the open
 * fields from those results, and the update methods copy them by row index. buildFillBack packs
 * final row and header values into a TaxcRecordFillBack. Every method is static and stateless, so
 * call order decides which values each step reads.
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
 * 结算单金额重算工具类
 * <p>
 * 主要功能：
 * <ul>
 * <li>处理税率、税额等字段的金额计算</li>
 * <li>支持本币、本位币金额计算</li>
 * <li>处理反写初始化字段</li>
 * </ul>
 * </p>
 */
public class FinArAmountReCalculator {

    /**
     * 处理结算单金额重算，根据税务记录更新结算单中的税额信息
     *
     * @param bill 结算单对象
     * @param entryKey 分录标识
     * @param taxRecordsGroupedByEntryId 按分录ID分组的税务记录Map，key为分录ID，value为该分录对应的税务记录列表
     * @return 分录税额是否被修改
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
                                            Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId) {
        // Starts false and turns true only when some row's e_tax changes value. A change to the
        // tax rate or rate reference alone never sets it.
        boolean taxAmountModified = false;
        // An empty map returns at once and leaves every row untouched.
        if (bill == null || entryKey == null || taxRecordsGroupedByEntryId.isEmpty()) {
            return taxAmountModified;
        }
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entryRow : billEntry) {
            // Records are matched to rows through this id, which must equal the bizbillentryid key
            // produced by groupTaxRecordsByEntryId.
            Long entryId = entryRow.getLong("id");
            // 获取该分录对应的税务记录
            List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);
            // Rows with no records keep all their fields. For every other row both totals start at
            // zero, so a row whose records hold no qualifying tax entries still gets e_tax and
            // e_taxrate set to zero.
            BigDecimal totalTaxAmount = null;
            BigDecimal totalTaxRate = null;
            int taxCount = 0;
            // 没有税务记录，不需要处理
            if (entryTaxRecords == null || entryTaxRecords.isEmpty()) {
                continue;
            }
            // 累加该分录的所有税务金额
            totalTaxAmount = BigDecimal.ZERO;
            totalTaxRate = BigDecimal.ZERO;
            // Every non-empty record overwrites taxrateid with its first entry's rate. With
            // several records, the rate from the last non-empty record stays unless the count
            // check below clears it. Records with an empty tradingtaxrentry add nothing.
            for (DynamicObject taxRecord : entryTaxRecords) {
                DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
                if (taxEntryCollection.isEmpty()) {
                    continue;
                }
                // 取第一条税务明细的税率赋给分录
                entryRow.set("taxrateid", taxEntryCollection.get(0).get("taxrateid"));
                for (DynamicObject taxEntry : taxEntryCollection) {
                    DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
                    // Only entries whose tax code has taxcodeproperty jx or xx count toward the
                    // totals and taxCount. Entries with no tax code or another property are
                    // skipped, but a skipped first entry can still supply taxrateid.
                    if (taxCode != null && ("jx".equals(taxCode.getString("taxcodeproperty")) || "xx".equals(
                        taxCode.getString("taxcodeproperty")))) {
                        // A null tax or rate counts as zero but still increments taxCount, so it
                        // can trigger the clearing of taxrateid below.
                        BigDecimal tax = taxEntry.getBigDecimal("tax") == null ? BigDecimal.ZERO
                            : taxEntry.getBigDecimal("tax");
                        totalTaxAmount = totalTaxAmount.add(tax);
                        BigDecimal taxRate = taxEntry.getBigDecimal("taxrate") == null ? BigDecimal.ZERO
                            : taxEntry.getBigDecimal("taxrate");
                        totalTaxRate = totalTaxRate.add(taxRate);
                        taxCount++;
                    }
                }
            }

            // 如果有税额，更新分录的税额字段
            if (totalTaxAmount != null) {
                // Reaching this point means the row had records, so the total is set. compareTo
                // ignores scale, so writing 13.00 over 13.0 is not a change, while a previously
                // null e_tax always counts as changed.
                BigDecimal oldTaxAmount = entryRow.getBigDecimal("e_tax");
                entryRow.set("e_tax", totalTaxAmount);
                if (oldTaxAmount == null || oldTaxAmount.compareTo(totalTaxAmount) != 0) {
                    taxAmountModified = true;
                }
            }
            // 如果有税率，更新分录的税率字段
            if (totalTaxRate != null) {
                // Rates are summed, not averaged: two qualifying entries at 6 and 3 give e_taxrate
                // 9.
                entryRow.set("e_taxrate", totalTaxRate);
            }

            // 存在多条税务明细时，分录行上税率设置为空
            if (taxCount > 1) {
                // Two or more qualifying entries clear taxrateid, so a summed rate is never paired
                // with one entry's rate reference. With zero or one qualifying entry, the
                // reference set above stays.
                entryRow.set("taxrateid", null);
            }
        }
        // calculateAmounts reads e_tax and e_taxrate as inputs, so run this method first if its
        // figures should drive the recalculation.
        return taxAmountModified;
    }

    /**
     * 计算金额
     *
     * @param bill 单据
     */
    public static void calculateAmounts(DynamicObject bill) {
        // 参数检查
        if (bill == null) {
            return;
        }
        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        // 如果没有数据就不计算
        if (colls == null || colls.size() == 0) {
            return;
        }
        // 获取精度
        int precision = getPrecision(bill);
        // Amount and price precision both come from the bill's currency, and local precision comes
        // from basecurrency. Each falls back to 2 when the reference is not set.
        int pricePrecision = getPricePrecision(bill);
        int localCurrencyPrecision = getLocalCurrencyPrecision(bill);

        // 获取汇率相关信息
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate") == null ? BigDecimal.ONE
            : bill.getBigDecimal("exchangerate");
        // A missing exchange rate is taken as 1 and a missing quotation as "0". The local
        // calculator receives these values for every row.
        String quotation = bill.getString("quotation");
        quotation = quotation == null ? "0" : quotation;

        // 单头汇总金额
        BigDecimal totalTax = BigDecimal.ZERO;
        // Each total is the sum of the values the rows receive below, and it replaces whatever the
        // header held before.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        BigDecimal totalTaxLocal = BigDecimal.ZERO;
        BigDecimal totalAmountLocal = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotalLocal = BigDecimal.ZERO;

        // 遍历每一行进行计算
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);

            // 获取单据金额相关参数
            BigDecimal quantity = getBigDecimalValue(entryRow, "e_quantity", BigDecimal.ZERO);
            // Null row fields read as zero and a missing discount mode reads as
            // DiscountModeEnum.PERCENT, so neither calculator is given null inputs.
            BigDecimal taxRate = getBigDecimalValue(entryRow, "e_taxrate", BigDecimal.ZERO);
            String discountMode = getStringValue(entryRow, "e_discountmode", DiscountModeEnum.PERCENT.getValue());
            BigDecimal discountRate = getBigDecimalValue(entryRow, "e_discountrate", BigDecimal.ZERO);
            BigDecimal unitPrice = getBigDecimalValue(entryRow, "e_unitprice", BigDecimal.ZERO);
            BigDecimal taxUnitPrice = getBigDecimalValue(entryRow, "e_taxunitprice", BigDecimal.ZERO);
            BigDecimal amount = getBigDecimalValue(entryRow, "e_amount", BigDecimal.ZERO);
            BigDecimal tax = getBigDecimalValue(entryRow, "e_tax", BigDecimal.ZERO);
            BigDecimal priceTaxTotal = getBigDecimalValue(entryRow, "e_recamount", BigDecimal.ZERO);
            BigDecimal discountAmount = getBigDecimalValue(entryRow, "e_discountamount", BigDecimal.ZERO);
            // 执行含税价/无税单价、金额、价税合计、折扣额、折扣率计算
            TradingTaxAmountCalculator amountCalculator = new TradingTaxAmountCalculator(tax, amount, priceTaxTotal,
                quantity, taxRate, discountMode, discountRate, unitPrice, taxUnitPrice, discountAmount, precision,
                pricePrecision);
            // The local calculator is built from this calculator's results, not from the row's
            // stored values, so the two must run in this order.
            amountCalculator.calculate();

            // 执行本币金额计算
            TradingTaxLocalAmountCalculator localAmountCalculator = new TradingTaxLocalAmountCalculator(
                amountCalculator.getAmount(), amountCalculator.getTax(), amountCalculator.getPricetaxtotal(),
                amountCalculator.getDiscountamount(), exchangeRate, localCurrencyPrecision, quotation);
            localAmountCalculator.calculate();

            // 设置计算结果
            entryRow.set("e_unitprice", amountCalculator.getUnitprice());
            // Every calculated value replaces the row's stored one, including e_tax and e_amount,
            // so later readers of the row see only the calculator's output.
            entryRow.set("e_taxunitprice", amountCalculator.getTaxunitprice());
            entryRow.set("e_tax", amountCalculator.getTax());
            entryRow.set("e_discountamount", amountCalculator.getDiscountamount());
            entryRow.set("e_recamount", amountCalculator.getPricetaxtotal());
            entryRow.set("e_actunitprice", amountCalculator.getActunitprice());
            entryRow.set("e_acttaxunitprice", amountCalculator.getActtaxunitprice());
            entryRow.set("e_amount", amountCalculator.getAmount());
            // 本币字段回写
            entryRow.set("e_localamt", localAmountCalculator.getAmountLocal());
            entryRow.set("e_taxlocalamt", localAmountCalculator.getTaxLocal());
            entryRow.set("e_reclocalamt", localAmountCalculator.getPriceTaxTotalLocal());
            entryRow.set("e_discountlocalamt", localAmountCalculator.getDiscountAmountLocal());

            // 累加单头汇总金额
            totalTax = totalTax.add(amountCalculator.getTax());
            // Example: two rows with calculated tax 13 and 6.5 give header tax 19.5; the local
            // totals add up the same way.
            totalAmount = totalAmount.add(amountCalculator.getAmount());
            totalPriceTaxTotal = totalPriceTaxTotal.add(amountCalculator.getPricetaxtotal());
            totalTaxLocal = totalTaxLocal.add(localAmountCalculator.getTaxLocal());
            totalAmountLocal = totalAmountLocal.add(localAmountCalculator.getAmountLocal());
            totalPriceTaxTotalLocal = totalPriceTaxTotalLocal.add(localAmountCalculator.getPriceTaxTotalLocal());
        }
        // 单头汇总金额
        bill.set("tax", totalTax);
        // The header fields are set rather than added to, so running the method again does not
        // double them.
        bill.set("amount", totalAmount);
        bill.set("recamount", totalPriceTaxTotal);
        bill.set("localamt", totalAmountLocal);
        bill.set("taxlocamt", totalTaxLocal);
        bill.set("reclocalamt", totalPriceTaxTotalLocal);
    }

    /**
     * 重新计算反写初始化字段，并汇总到单头
     * 
     * @param bill 单据对象
     */
    public static void recalculateReverseWriteFields(DynamicObject bill) {
        // 参数检查
        if (bill == null) {
            // e_amount, e_recamount and e_reclocalamt are read as they stand, so call this after
            // calculateAmounts if those should reflect the recalculation. Null values read as
            // zero.
            return;
        }
        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        // 如果没有数据就不处理
        if (colls == null || colls.size() == 0) {
            return;
        }

        // 遍历每一行进行计算
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);

            // 获取原始数据值
            BigDecimal quantity = getBigDecimalValue(entryRow, "e_quantity", BigDecimal.ZERO);
            // e_baseunitqty is read separately from e_quantity, and only the two base-quantity
            // fields take it.
            BigDecimal amount = getBigDecimalValue(entryRow, "e_amount", BigDecimal.ZERO);
            BigDecimal recAmount = getBigDecimalValue(entryRow, "e_recamount", BigDecimal.ZERO);
            BigDecimal recLocalAmount = getBigDecimalValue(entryRow, "e_reclocalamt", BigDecimal.ZERO);
            BigDecimal baseUnitQty = getBigDecimalValue(entryRow, "e_baseunitqty", BigDecimal.ZERO);

            // 设置反写初始化字段值
            // 未核应收数量/金额 = 数量/金额
            entryRow.set("e_unverifyqty", quantity);
            // Each open field is overwritten with the full row figure, and whatever value it held
            // before is replaced.
            entryRow.set("e_unverifyamt", amount);

            // 未锁定金额 = 价税合计
            entryRow.set("e_unlockamt", recAmount);

            // 待做结算单金额 = 价税合计
            entryRow.set("e_unsettleamt", recAmount);

            // 待做结算单本位币金额 = 价税合计本位币
            entryRow.set("e_unsettlelocalamt", recLocalAmount);

            // 待充应付数量/金额 = 数量/金额
            entryRow.set("e_unconfirmqty", quantity);
            entryRow.set("e_unconfirmamt", amount);

            // 待开票数量/金额 = 数量/价税合计
            entryRow.set("e_uninvoicedqty", quantity);
            entryRow.set("e_uninvoicedamt", recAmount);
            entryRow.set("e_uninvoicedlocalamt", recLocalAmount);

            // 待核销基本单位数量 = 基本单位数量
            entryRow.set("e_unverifybaseqty", baseUnitQty);

            // 待充值基本单位数量 = 基本单位数量
            entryRow.set("e_unconfirmbaseqty", baseUnitQty);
        }

        // 汇总到单头
        updateHeaderReverseWriteFields(bill);
    }

    /**
     * 获取选择字段列表
     * 
     * @return 字段数组
     */
    public static String[] getSelectorFieldKeys() {
        // Lists the currency and rate fields, the row fields calculateAmounts and
        // processTaxAmounts read or write, the header totals and e_baseunitqty. The reverse-write
        // fields are listed by the two methods below instead.
        return new String[] {"basecurrency.amtprecision", "currency.amtprecision", "currency.priceprecision",
            "exchangerate", "quotation",

            // 分录
            "entry", "taxrateid", "e_taxrate", "e_tax", "e_quantity", "e_discountmode", "e_discountrate",
            "e_discountamount", "e_unitprice", "e_taxunitprice", "e_amount", "e_recamount", "e_actunitprice",
            "e_acttaxunitprice",

            // 分录-本币字段
            "e_localamt", "e_taxlocalamt", "e_reclocalamt", "e_discountlocalamt",
            // 单头
            "tax", "amount", "recamount", "localamt", "taxlocamt", "reclocalamt",
            // 基本单位数量
            "e_baseunitqty"};
    }

    /**
     * 获取反写初始化分录字段列表
     * 
     * @return 反写初始化分录字段数组（数量、金额等反写字段）
     */
    public static String[] getEntryReverseWriteFieldKeys() {
        // Both update methods copy exactly these names, so a field seeded in
        // recalculateReverseWriteFields is copied only if it is also listed here.
        return new String[] {
            // 分录反写初始化字段
            "e_unverifyqty", "e_unverifyamt", "e_unlockamt", "e_unsettleamt", "e_unsettlelocalamt", "e_unconfirmqty",
            "e_unconfirmamt", "e_uninvoicedqty", "e_uninvoicedamt", "e_uninvoicedlocalamt", "e_unverifybaseqty",
            "e_unconfirmbaseqty"};
    }

    /**
     * 获取反写初始化单头字段列表（聚合金额字段）
     * 
     * @return 反写初始化单头字段数组（聚合金额字段）
     */
    public static String[] getHeadReverseWriteFieldKeys() {
        // These are the five header fields that updateHeaderReverseWriteFields writes; the
        // quantity totals it computes have no counterpart here.
        return new String[] {
            // 单头聚合字段
            "unverifyamount", "unsettleamount", "unsettlelocalamt", "uninvoicedamt", "uninvoicedlocalamt"};
    }

    /**
     * 更新反写初始化字段到IDataModel
     * 
     * @param billNew 已处理的业务数据对象
     * @param model 数据模型
     */
    public static void updateReverseWriteFieldsToModel(DynamicObject billNew, IDataModel model) {
        // Nothing happens if either argument is null.
        if (billNew == null || model == null) {
            return;
        }
        DynamicObjectCollection billEntry = billNew.getDynamicObjectCollection("entry");

        // 更新分录反写初始化字段
        if (billEntry != null && billEntry.size() > 0) {
            // Model row i receives entry row i, so the model must hold at least as many rows as
            // billNew, in the same order. Values are set as read, null included.
            String[] entryFields = getEntryReverseWriteFieldKeys();
            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entryRow = billEntry.get(i);
                for (String field : entryFields) {
                    model.setValue(field, entryRow.getBigDecimal(field), i);
                }
            }
        }

        // 更新单头反写初始化字段
        String[] headFields = getHeadReverseWriteFieldKeys();
        for (String field : headFields) {
            // Header fields are set even when the entry collection is empty or null.
            model.setValue(field, billNew.getBigDecimal(field));
        }
    }

    /**
     * 更新反写初始化字段到DynamicObject（数据库实体模式）
     * 
     * @param sourceBill 源数据对象（包含计算结果）
     * @param targetBill 目标数据对象（需要更新的对象）
     */
    public static void updateReverseWriteFieldsToDynamicObject(DynamicObject sourceBill, DynamicObject targetBill) {
        if (sourceBill == null || targetBill == null) {
            return;
        }

        DynamicObjectCollection sourceEntry = sourceBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection targetEntry = targetBill.getDynamicObjectCollection("entry");

        // 更新分录反写初始化字段
        if (sourceEntry != null && targetEntry != null && sourceEntry.size() > 0 && targetEntry.size() > 0) {
            String[] entryFields = getEntryReverseWriteFieldKeys();
            // Rows are paired by position up to the shorter collection. A 3-row source and a 5-row
            // target update target rows 0 to 2 and leave rows 3 and 4 untouched.
            int minSize = Math.min(sourceEntry.size(), targetEntry.size());
            for (int i = 0; i < minSize; i++) {
                DynamicObject sourceEntryRow = sourceEntry.get(i);
                DynamicObject targetEntryRow = targetEntry.get(i);
                for (String field : entryFields) {
                    targetEntryRow.set(field, sourceEntryRow.getBigDecimal(field));
                }
            }
        }

        // 更新单头反写初始化字段
        String[] headFields = getHeadReverseWriteFieldKeys();
        for (String field : headFields) {
            // Header fields are copied whatever happened to the rows. When row counts differ, the
            // target header can differ from the sum of its own rows.
            targetBill.set(field, sourceBill.getBigDecimal(field));
        }
    }

    /**
     * 更新单头反写初始化字段
     * 根据分录中的反写初始化字段汇总值更新单头对应字段
     * 
     * @param bill 单据对象
     */
    protected static void updateHeaderReverseWriteFields(DynamicObject bill) {
        // There is no null check on bill; recalculateReverseWriteFields has already rejected a
        // null bill. An empty collection leaves every header field as it was.
        DynamicObjectCollection colls = bill.getDynamicObjectCollection("entry");
        if (colls == null || colls.size() == 0) {
            return;
        }

        // 汇总变量
        BigDecimal totalUnverifyQty = BigDecimal.ZERO;
        // Each total starts at zero and a null row value adds nothing, so rows holding 100 and
        // null give 100.
        BigDecimal totalUnverifyAmount = BigDecimal.ZERO;
        BigDecimal totalUnlockAmt = BigDecimal.ZERO;
        BigDecimal totalUnsettleAmt = BigDecimal.ZERO;
        BigDecimal totalUnsettleAmtBase = BigDecimal.ZERO;
        BigDecimal totalUnconfirmQty = BigDecimal.ZERO;
        BigDecimal totalUnconfirmAmt = BigDecimal.ZERO;
        BigDecimal totalUninvoicedQty = BigDecimal.ZERO;
        BigDecimal totalUninvoicedAmt = BigDecimal.ZERO;
        BigDecimal totalUninvoicedLocAmt = BigDecimal.ZERO;
        BigDecimal totalUnverifyBaseQty = BigDecimal.ZERO;
        BigDecimal totalUnconfirmBaseQty = BigDecimal.ZERO;

        // 遍历分录，汇总反写初始化字段值
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entryRow = colls.get(i);

            // 累加各反写初始化字段
            totalUnverifyQty = totalUnverifyQty.add(getBigDecimalValue(entryRow, "e_unverifyqty", BigDecimal.ZERO));
            totalUnverifyAmount = totalUnverifyAmount.add(getBigDecimalValue(entryRow, "e_unverifyamt", BigDecimal.ZERO));
            totalUnlockAmt = totalUnlockAmt.add(getBigDecimalValue(entryRow, "e_unlockamt", BigDecimal.ZERO));
            totalUnsettleAmt = totalUnsettleAmt.add(getBigDecimalValue(entryRow, "e_unsettleamt", BigDecimal.ZERO));
            totalUnsettleAmtBase =
                totalUnsettleAmtBase.add(getBigDecimalValue(entryRow, "e_unsettlelocalamt", BigDecimal.ZERO));
            totalUnconfirmQty = totalUnconfirmQty.add(getBigDecimalValue(entryRow, "e_unconfirmqty", BigDecimal.ZERO));
            totalUnconfirmAmt = totalUnconfirmAmt.add(getBigDecimalValue(entryRow, "e_unconfirmamt", BigDecimal.ZERO));
            totalUninvoicedQty = totalUninvoicedQty.add(getBigDecimalValue(entryRow, "e_uninvoicedqty", BigDecimal.ZERO));
            totalUninvoicedAmt = totalUninvoicedAmt.add(getBigDecimalValue(entryRow, "e_uninvoicedamt", BigDecimal.ZERO));
            totalUninvoicedLocAmt =
                totalUninvoicedLocAmt.add(getBigDecimalValue(entryRow, "e_uninvoicedlocalamt", BigDecimal.ZERO));
            totalUnverifyBaseQty =
                totalUnverifyBaseQty.add(getBigDecimalValue(entryRow, "e_unverifybaseqty", BigDecimal.ZERO));
            totalUnconfirmBaseQty =
                totalUnconfirmBaseQty.add(getBigDecimalValue(entryRow, "e_unconfirmbaseqty", BigDecimal.ZERO));
        }

        // 更新单头对应的聚合字段
        bill.set("unverifyamount", totalUnverifyAmount); // 未核应收金额
        // Only these five amount totals reach the header; the quantity totals stay local to this
        // method.
        bill.set("unsettleamount", totalUnsettleAmt); // 待做结算单金额
        bill.set("unsettlelocalamt", totalUnsettleAmtBase); // 待做结算单本位币金额
        bill.set("uninvoicedamt", totalUninvoicedAmt); // 待开票金额
        bill.set("uninvoicedlocalamt", totalUninvoicedLocAmt); // 待开票本位币金额
    }

    /**
     * 获取本位币精度
     */
    protected static int getLocalCurrencyPrecision(DynamicObject bill) {
        // Falls back to 2 decimal places when basecurrency is not set; otherwise the currency's
        // amtprecision is used as stored.
        DynamicObject currencyObj = bill.getDynamicObject("basecurrency");
        int currencyPrecision = 2;
        if (currencyObj != null) {
            currencyPrecision = currencyObj.getInt("amtprecision");
        }
        return currencyPrecision;
    }

    /**
     * 获取金额精度
     *
     * @param bill 单据对象
     * @return int
     */
    protected static int getPrecision(DynamicObject bill) {
        // Uses the bill currency's amtprecision, defaulting to 2 when the bill has no currency.
        int precision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * 获取价格精度
     *
     * @param bill 单据对象
     * @return int
     */
    protected static int getPricePrecision(DynamicObject bill) {
        // Uses the same default of 2 but reads priceprecision, so unit prices can round to a
        // different scale than amounts.
        int pricePrecision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            pricePrecision = currency.getInt("priceprecision");
        }
        return pricePrecision;
    }

    /**
     * 安全获取BigDecimal值
     */
    protected static BigDecimal getBigDecimalValue(DynamicObject obj, String field, BigDecimal defaultValue) {
        // Only a null value is replaced by defaultValue; a stored zero is returned as zero.
        BigDecimal value = obj.getBigDecimal(field);
        return value != null ? value : defaultValue;
    }

    /**
     * 安全获取字符串值
     */
    protected static String getStringValue(DynamicObject obj, String field, String defaultValue) {
        // The same fallback applies to text, and only null is replaced.
        String value = obj.getString(field);
        return value != null ? value : defaultValue;
    }

    /**
     * 构建回填对象
     * 
     * @param bill 业务数据对象
     * @return TaxcRecordFillBack 回填对象，包含分录行的金额、税额等信息
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        // Reads the bill as it stands, so run calculateAmounts first if row values and header
        // totals should be current.
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();

        // 获取分录集合
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entry");
        // A null entry collection gives empty maps, but the header totals below are still set.
        int rowCount = billEntry == null ? 0 : billEntry.size();

        // 准备各字段的Map
        TreeMap<Integer, BigDecimal> taxAmountMap = new TreeMap<>();
        TreeMap<Integer, DynamicObject> taxRateIdMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> taxRateMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> curTaxAmountMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> discountAmountMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> amountAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> curAmountAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> priceAndTaxMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> actualTaxPriceMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> actualPriceMap = new TreeMap<>();

        // 遍历每一行，填充各字段值
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = billEntry.get(i);
            // A null row leaves its index absent from every map instead of mapped to null. A
            // present row with a null field maps its index to null. TreeMap keeps the keys in
            // ascending row order.
            if (row != null) {
                // 税额
                BigDecimal taxAmount = row.getBigDecimal("e_tax");
                taxAmountMap.put(i, taxAmount);

                // 税率
                DynamicObject taxRateId = row.getDynamicObject("taxrateid");
                taxRateIdMap.put(i, taxRateId);
                BigDecimal taxRate = row.getBigDecimal("e_taxrate");
                taxRateMap.put(i, taxRate);

                // 本位币税额
                BigDecimal curTaxAmount = row.getBigDecimal("e_taxlocalamt");
                curTaxAmountMap.put(i, curTaxAmount);

                // 折扣额
                BigDecimal discountAmount = row.getBigDecimal("e_discountamount");
                discountAmountMap.put(i, discountAmount);

                // 价税合计
                BigDecimal amountAndTax = row.getBigDecimal("e_recamount");
                amountAndTaxMap.put(i, amountAndTax);

                // 本位币价税合计
                BigDecimal curAmountAndTax = row.getBigDecimal("e_reclocalamt");
                curAmountAndTaxMap.put(i, curAmountAndTax);

                // 含税单价
                BigDecimal priceAndTax = row.getBigDecimal("e_taxunitprice");
                priceAndTaxMap.put(i, priceAndTax);

                // 实际含税单价
                BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
                actualTaxPriceMap.put(i, actualTaxPrice);

                // 实际不含税单价
                BigDecimal actualPrice = row.getBigDecimal("e_actunitprice");
                actualPriceMap.put(i, actualPrice);
            }
        }

        // 设置各字段值
        fillBack.setTaxAmount(taxAmountMap);
        // priceAndTax carries e_taxunitprice, while amountAndTax carries e_recamount.
        fillBack.setTaxRateId(taxRateIdMap);
        fillBack.setTaxRate(taxRateMap);
        fillBack.setCurTaxAmount(curTaxAmountMap);
        fillBack.setDiscountAmount(discountAmountMap);
        fillBack.setPriceAndTax(priceAndTaxMap);
        fillBack.setCurAmountAndTax(curAmountAndTaxMap);
        fillBack.setAmountAndTax(amountAndTaxMap);
        fillBack.setActualTaxPrice(actualTaxPriceMap);
        fillBack.setActualPrice(actualPriceMap);

        // 单据汇总
        fillBack.setTotalTaxAmount(bill.getBigDecimal("tax"));
        // Totals come from the header, not from summing the maps, so they match the rows only if
        // the header was recalculated after the last row change.
        fillBack.setTotalAllAmount(bill.getBigDecimal("recamount"));
        fillBack.setCurTotalAllAmount(bill.getBigDecimal("reclocalamt"));

        return fillBack;
    }

    /**
     * 按分录ID分组税务记录
     * 
     * @param taxRecords 税务记录列表
     * @return 按分录ID分组的Map，key为分录ID，value为该分录对应的税务记录列表
     */
    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // Records sharing a bizbillentryid share one list in input order. An empty input gives an
        // empty map, which processTaxAmounts treats as nothing to do.
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();

        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            // computeIfAbsent creates the list the first time an id appears, so one entry with
            // three records yields a single key holding all three.
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }

        return taxRecordsGroupedByEntryId;
    }
}
