/*
 * Converts net amount, tax and discount from transaction to local currency with one shared rule,
 * then adds local net and local tax to get the local total. calculate must run before the getters,
 * which return null until then. The rule reads quotation, exchangeRate and localPrecision, all
 * fixed at construction.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 交易税本位币金额计算：直接标价（quotation 为 "0"）乘汇率，间接标价除以汇率；
 * 本位币价税合计 = 本位币金额 + 本位币税额
 */
public class TradingTaxLocalAmountCalculator {

    private final BigDecimal amount;
    private final BigDecimal tax;
    private final BigDecimal discountAmount;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountLocal;
    private BigDecimal taxLocal;
    private BigDecimal priceTaxTotalLocal;
    private BigDecimal discountAmountLocal;

    public TradingTaxLocalAmountCalculator(BigDecimal amount, BigDecimal tax, BigDecimal priceTaxTotal,
            BigDecimal discountAmount, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.amount = amount;
        this.tax = tax;
        this.discountAmount = discountAmount;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        amountLocal = toLocal(amount);
        taxLocal = toLocal(tax);
        // Adding the rounded local parts keeps the local total equal to local amount plus local
        // tax, which converting the total on its own could miss by a rounding unit.
        priceTaxTotalLocal = amountLocal.add(taxLocal);
        discountAmountLocal = toLocal(discountAmount);
    }

    private BigDecimal toLocal(BigDecimal value) {
        // Example with rate 7.1 and local precision 2: a direct quote turns 100 into 710.00, and
        // an indirect one gives 100 / 7.1 = 14.08.
        if ("0".equals(quotation)) {
            return value.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
        }
        // Indirect quotes divide, so a zero exchange rate throws ArithmeticException.
        return value.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getDiscountAmountLocal() {
        return discountAmountLocal;
    }
}
