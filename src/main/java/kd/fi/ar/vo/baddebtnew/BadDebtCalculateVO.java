/*
 * Mutable carrier for one calculation row of a bad-debt accrual. It holds the identity of the
 * source bill and entry, its balance in transaction and local currency, the counterparty, dates,
 * rate settings and cost dimensions. Callers fill the fields through setters. The four collections
 * are created with the object and handed out by their getters without copying, so callers add to
 * them in place.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 坏账计提计算对象：一条源单分录（或过程单据）的余额、维度与扩展字段
 */
public class BadDebtCalculateVO {

    private String billType;
    /**
     * Ids are boxed Long, so an id that has not been set stays null instead of 0.
     */
    private Long billId;
    private String billNo;
    private Long billEntryId;
    /**
     * balance and localBalance are set independently, and nothing in this class converts one into
     * the other with exchangeRate.
     */
    private BigDecimal balance;
    private BigDecimal localBalance;
    private BigDecimal exchangeRate;
    /**
     * recamount and recamountlocal form a transaction and local pair, each stored exactly as
     * passed.
     */
    private BigDecimal recamount;
    private BigDecimal recamountlocal;
    /**
     * This string is only stored, and nothing in this class builds or checks it.
     */
    private String offsetKey;
    private Long asstactId;
    private String asstactType;
    private Date bizDate;
    private Long currencyId;
    private Long exrateTableId;
    /**
     * exrateTableId, exrateDate and quotation are stored next to exchangeRate, and this class
     * never combines them.
     */
    private Date exrateDate;
    private String quotation;
    private Long materialId;
    private Long expenseItemId;
    private Long proFitCenterId;
    private Long cProFitCenterId;
    private Long costCenterId;
    private String remark;
    /**
     * Holds a single entry id; woffBillEntryIdSet below collects several ids and starts empty.
     */
    private Long woffBillEntryId;
    /**
     * A set, so adding the same entry id twice keeps one copy.
     */
    private Set<Long> woffBillEntryIdSet = new HashSet<>(4);
    /**
     * Extension values keyed by string: billMap for head-level values, entryMap for entry-level
     * values and allOffsetFieldMap for offset dimension values.
     */
    private Map<String, Object> billMap = new HashMap<>(8);
    private Map<String, Object> entryMap = new HashMap<>(8);
    private Map<String, Object> allOffsetFieldMap = new HashMap<>(8);

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getLocalBalance() {
        return localBalance;
    }

    public void setLocalBalance(BigDecimal localBalance) {
        this.localBalance = localBalance;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getRecamount() {
        return recamount;
    }

    public void setRecamount(BigDecimal recamount) {
        this.recamount = recamount;
    }

    public void setRecamountlocal(BigDecimal recamountlocal) {
        this.recamountlocal = recamountlocal;
    }

    public String getOffsetKey() {
        return offsetKey;
    }

    public void setOffsetKey(String offsetKey) {
        this.offsetKey = offsetKey;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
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

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getWoffBillEntryId() {
        return woffBillEntryId;
    }

    public void setWoffBillEntryId(Long woffBillEntryId) {
        this.woffBillEntryId = woffBillEntryId;
    }

    public Set<Long> getWoffBillEntryIdSet() {
        // Returns the live set, so adding through it changes this row.
        return woffBillEntryIdSet;
    }

    public Map<String, Object> getBillMap() {
        // Returns the live map, and callers write extension values straight into it.
        return billMap;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }

    public Map<String, Object> getAllOffsetFieldMap() {
        // Also live; values put here stay with this row alone, since each object creates its own
        // map.
        return allOffsetFieldMap;
    }
}
