/*
 * Computes the amount fields of a trade line from a given tax and either a net amount or a
 * tax-inclusive total. When quantity is non-zero, it goes on to derive actual unit prices and unit
 * prices before discount. calculate must run before the getters are read. Until then, tax, amount
 * and total return the constructor inputs, and the two actual prices return null.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 交易税金额计算：税额由交易税记录给定，不含税金额为计税基础（为零时由价税合计减税额得出），
 * 价税合计 = 金额 + 税额；有数量时由金额反算实际单价，再按折扣得出折前单价与折扣额
 */
public class TradingTaxAmountCalculator {

    /** 折扣方式：折扣率(%) */
    private static final String DISCOUNT_PERCENT = "A";
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private final BigDecimal quantity;
    private final String discountMode;
    private final BigDecimal discountRate;
    private final int precision;
    private final int pricePrecision;

    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private BigDecimal unitprice;
    private BigDecimal taxunitprice;
    private BigDecimal discountamount;
    private BigDecimal actunitprice;
    private BigDecimal acttaxunitprice;

    public TradingTaxAmountCalculator(BigDecimal tax, BigDecimal amount, BigDecimal priceTaxTotal, BigDecimal quantity,
            BigDecimal taxRate, String discountMode, BigDecimal discountRate, BigDecimal unitPrice,
            BigDecimal taxUnitPrice, BigDecimal discountAmount, int precision, int pricePrecision) {
        this.tax = tax;
        this.amount = amount;
        this.pricetaxtotal = priceTaxTotal;
        this.quantity = quantity;
        this.discountMode = discountMode;
        this.discountRate = discountRate;
        this.unitprice = unitPrice;
        this.taxunitprice = taxUnitPrice;
        this.discountamount = discountAmount;
        this.precision = precision;
        this.pricePrecision = pricePrecision;
    }

    public void calculate() {
        // Tax is rounded first because the net amount and the total are built on it.
        tax = tax.setScale(precision, RoundingMode.HALF_UP);
        // A zero amount means the net amount is derived: a total of 113.00 with tax 13.00 gives an
        // amount of 100.00.
        if (amount.signum() == 0) {
            amount = pricetaxtotal.subtract(tax);
        }
        amount = amount.setScale(precision, RoundingMode.HALF_UP);
        // The incoming total is replaced, so from here on amount plus tax equals the total
        // exactly.
        pricetaxtotal = amount.add(tax);
        // Without a quantity no unit price can be derived, so the incoming prices become the
        // actual prices and the discount fields stay as passed in.
        if (quantity.signum() == 0) {
            actunitprice = unitprice;
            acttaxunitprice = taxunitprice;
            return;
        }
        // Example: amount 80.00, total 90.00 and quantity 4 at price precision 4 give 20.0000 and
        // 22.5000.
        actunitprice = amount.divide(quantity, pricePrecision, RoundingMode.HALF_UP);
        acttaxunitprice = pricetaxtotal.divide(quantity, pricePrecision, RoundingMode.HALF_UP);
        if (DISCOUNT_PERCENT.equals(discountMode)) {
            // 折前单价 = 实际单价 / (1 - 折扣率%)，折扣额按含税计
            BigDecimal remain = BigDecimal.ONE.subtract(discountRate.divide(HUNDRED, 10, RoundingMode.HALF_UP));
            // A 100% rate makes remain zero, so the gross total falls back to the total and the
            // discount becomes 0 instead of a division by zero; rate 10 on total 90.00 gives
            // remain 0.9, gross 100 and discount 10.00.
            BigDecimal grossTaxTotal = remain.signum() == 0 ? pricetaxtotal : pricetaxtotal.divide(remain, 10, RoundingMode.HALF_UP);
            discountamount = grossTaxTotal.subtract(pricetaxtotal).setScale(precision, RoundingMode.HALF_UP);
        }
        // 其他折扣方式：折扣额保持原值，按数量分摊到折前单价
        BigDecimal unitDiscount = discountamount.divide(quantity, 10, RoundingMode.HALF_UP);
        // The per-unit discount is added to the tax-inclusive actual price: 10.00 over 4 units
        // adds 2.5 to 22.5000, giving 25.0000; in other modes discountamount must be non-null
        // here.
        taxunitprice = acttaxunitprice.add(unitDiscount).setScale(pricePrecision, RoundingMode.HALF_UP);
        // The ratio of total to net turns the tax-inclusive unit discount into a net one, and a
        // zero amount uses 1 so the division cannot fail: 90/80 = 1.125, 2.5/1.125 = 2.2222, so
        // unitprice is 20.0000 + 2.2222 = 22.2222.
        BigDecimal taxRatio = amount.signum() == 0 ? BigDecimal.ONE : pricetaxtotal.divide(amount, 10, RoundingMode.HALF_UP);
        unitprice = actunitprice.add(unitDiscount.divide(taxRatio, 10, RoundingMode.HALF_UP)).setScale(pricePrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
