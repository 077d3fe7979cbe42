/*
 * Mutable carrier for one entry of an earlier bad-debt accrual bill. It combines head-level
 * values, such as counterparty, bill number, currency and rate settings, with entry-level accrual
 * values, such as scheme, object, method, frequency, amounts, aging range and percentage. Setters
 * fill the fields one by one, and the class does no calculation or checking. The two maps start
 * empty and are handed out live, so callers add extension values in place.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 上期坏账计提单分录：计提单头与分录上的计提信息及映射的扩展字段
 */
public class BadDebtPrepareBillEntryVO {

    /**
     * Ids are boxed Long, so an id that has not been set stays null.
     */
    private Long asstactId;
    private String asstactType;
    private String billNo;
    /**
     * A boxed Boolean, so an unset flag stays null rather than false.
     */
    private Boolean offset;
    private String remark;
    private Long currencyId;
    private Long exrateTableId;
    private Date exrateDate;
    private String quotation;
    private BigDecimal exchangeRate;
    /**
     * accrualScheme and accrualObj hold Long ids, not scheme or object instances.
     */
    private Long accrualScheme;
    private Long accrualObj;
    private String individualReason;
    private String accrualMethod;
    private String accrualFrequency;
    private String sourceBillType;
    /**
     * sourceBillId is a String while srcBillId below is a Long; the two are separate fields set on
     * their own.
     */
    private String sourceBillId;
    private Date sourceBillDate;
    private Long materialId;
    private Long expenseItemId;
    /**
     * Amounts come in pairs, a transaction-currency value and then its local counterpart, each set
     * separately with no conversion in this class.
     */
    private BigDecimal curAccruedAmt;
    private BigDecimal curAccruedAmtLocal;
    private BigDecimal recAmount;
    private BigDecimal recLocalAmt;
    private String agingRange;
    /**
     * Stored as passed, with no range check on the percentage.
     */
    private BigDecimal accrualPercent;
    private Long srcBillId;
    private Long srcEntryId;
    private Long proFitCenterId;
    private Long cProFitCenterId;
    private Long costCenterId;
    /**
     * billSrcType is a separate string from sourceBillType, and both are set by callers.
     */
    private String billSrcType;
    /**
     * billMap takes head-level extension values and entryMap entry-level ones, both keyed by
     * string.
     */
    private Map<String, Object> billMap = new HashMap<>(8);
    private Map<String, Object> entryMap = new HashMap<>(8);

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setOffset(Boolean offset) {
        this.offset = offset;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setAccrualScheme(Long accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public void setAccrualObj(Long accrualObj) {
        this.accrualObj = accrualObj;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    public void setAccrualMethod(String accrualMethod) {
        this.accrualMethod = accrualMethod;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceBillDate(Date sourceBillDate) {
        this.sourceBillDate = sourceBillDate;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public BigDecimal getCurAccruedAmt() {
        return curAccruedAmt;
    }

    public void setCurAccruedAmt(BigDecimal curAccruedAmt) {
        this.curAccruedAmt = curAccruedAmt;
    }

    public void setCurAccruedAmtLocal(BigDecimal curAccruedAmtLocal) {
        this.curAccruedAmtLocal = curAccruedAmtLocal;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public void setRecLocalAmt(BigDecimal recLocalAmt) {
        this.recLocalAmt = recLocalAmt;
    }

    public void setAgingRange(String agingRange) {
        this.agingRange = agingRange;
    }

    public void setAccrualPercent(BigDecimal accrualPercent) {
        this.accrualPercent = accrualPercent;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public void setProFitCenterId(Long proFitCenterId) {
        this.proFitCenterId = proFitCenterId;
    }

    public void setCProFitCenterId(Long cProFitCenterId) {
        this.cProFitCenterId = cProFitCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public void setBillSrcType(String billSrcType) {
        this.billSrcType = billSrcType;
    }

    public Map<String, Object> getBillMap() {
        // Returns the live map, so writes through it change this entry.
        return billMap;
    }

    public Map<String, Object> getEntryMap() {
        // Also returned live; each object owns its own map, so entries never share values.
        return entryMap;
    }
}
