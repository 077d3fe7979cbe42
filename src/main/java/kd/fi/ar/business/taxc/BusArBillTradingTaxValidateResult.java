package kd.fi.ar.business.taxc;

/**
 * 应收交易单计税校验结果，与结算单计税校验结果相同
 */
public class BusArBillTradingTaxValidateResult extends FinArTradingTaxValidateResult {
}
