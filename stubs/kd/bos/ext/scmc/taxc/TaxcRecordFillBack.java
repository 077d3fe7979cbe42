/*
 * Stand-in for the trading-tax service's fill-back package: the amounts of each entry row, keyed by
 * row position, and the bill totals that a bill hands back to its tax records.
 */
package kd.bos.ext.scmc.taxc;

import java.math.BigDecimal;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {
    private TreeMap<Integer, BigDecimal> taxAmount;
    private TreeMap<Integer, DynamicObject> taxRateId;
    private TreeMap<Integer, BigDecimal> taxRate;
    private TreeMap<Integer, BigDecimal> curTaxAmount;
    private TreeMap<Integer, BigDecimal> discountAmount;
    private TreeMap<Integer, BigDecimal> priceAndTax;
    private TreeMap<Integer, BigDecimal> curAmountAndTax;
    private TreeMap<Integer, BigDecimal> amountAndTax;
    private TreeMap<Integer, BigDecimal> actualTaxPrice;
    private TreeMap<Integer, BigDecimal> actualPrice;
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAllAmount;
    private BigDecimal curTotalAllAmount;

    public TreeMap<Integer, BigDecimal> getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(TreeMap<Integer, BigDecimal> taxAmount) {
        this.taxAmount = taxAmount;
    }

    public TreeMap<Integer, DynamicObject> getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(TreeMap<Integer, DynamicObject> taxRateId) {
        this.taxRateId = taxRateId;
    }

    public TreeMap<Integer, BigDecimal> getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(TreeMap<Integer, BigDecimal> taxRate) {
        this.taxRate = taxRate;
    }

    public TreeMap<Integer, BigDecimal> getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(TreeMap<Integer, BigDecimal> curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public TreeMap<Integer, BigDecimal> getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(TreeMap<Integer, BigDecimal> discountAmount) {
        this.discountAmount = discountAmount;
    }

    public TreeMap<Integer, BigDecimal> getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(TreeMap<Integer, BigDecimal> priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public TreeMap<Integer, BigDecimal> getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(TreeMap<Integer, BigDecimal> curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public TreeMap<Integer, BigDecimal> getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(TreeMap<Integer, BigDecimal> amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public TreeMap<Integer, BigDecimal> getActualTaxPrice() {
        return actualTaxPrice;
    }

    public void setActualTaxPrice(TreeMap<Integer, BigDecimal> actualTaxPrice) {
        this.actualTaxPrice = actualTaxPrice;
    }

    public TreeMap<Integer, BigDecimal> getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(TreeMap<Integer, BigDecimal> actualPrice) {
        this.actualPrice = actualPrice;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAllAmount() {
        return totalAllAmount;
    }

    public void setTotalAllAmount(BigDecimal totalAllAmount) {
        this.totalAllAmount = totalAllAmount;
    }

    public BigDecimal getCurTotalAllAmount() {
        return curTotalAllAmount;
    }

    public void setCurTotalAllAmount(BigDecimal curTotalAllAmount) {
        this.curTotalAllAmount = curTotalAllAmount;
    }
}
