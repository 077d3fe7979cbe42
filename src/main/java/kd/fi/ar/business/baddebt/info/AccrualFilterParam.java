/*
 * Mutable holder of the conditions that select source bills for reserves and price them: bill
 * types, contact type and contact ids, a date window, and the range and percentage rate written
 * onto each reserve. All fields start null and each setter simply replaces its field, so callers
 * set only the conditions they need. FinReserveImpl adds a query condition only for values that
 * are present, uses the period end for a missing end date and zero for a missing rate. The entity
 * key and source map are stored here but not read by FinReserveImpl.
 */
package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 坏账预提的筛选条件：来源实体与单据类型、往来户、日期区间、计提区间与比例
 */
public class AccrualFilterParam {

    private String entityKey;
    private List<String> billTypeList;
    private Map<String, List<String>> sourceMap;
    private String asstactType;
    private List<Long> asstactList;
    private Date beginDate;
    /**
     * When null, FinReserveImpl falls back to the current period's end date as the upper bound.
     */
    private Date endDate;
    /**
     * Copied unchanged into each reserve's range field.
     */
    private String range;
    /**
     * A percentage, so 10 means ten percent of the local unprocessed amount.
     */
    private BigDecimal rate;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<String> getBillTypeList() {
        return billTypeList;
    }

    public void setBillTypeList(List<String> billTypeList) {
        this.billTypeList = billTypeList;
    }

    public Map<String, List<String>> getSourceMap() {
        return sourceMap;
    }

    public void setSourceMap(Map<String, List<String>> sourceMap) {
        this.sourceMap = sourceMap;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Long> getAsstactList() {
        return asstactList;
    }

    public void setAsstactList(List<Long> asstactList) {
        this.asstactList = asstactList;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
