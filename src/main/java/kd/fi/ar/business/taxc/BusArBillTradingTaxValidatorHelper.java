/*
 * Decides whether a receivable trading bill may have its tax calculated. The bill must exist, be
 * in the saved-draft status and not be an opening bill, and the first check that fails sets a
 * localized message.
 */
package kd.fi.ar.business.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 应收交易单计算税额校验帮助类
 */
public class BusArBillTradingTaxValidatorHelper {
	/** 暂存 */
	public static final String BILL_STATUS_SAVE = "A";

	/**
	 * The checks run in a fixed order (null, status, opening flag). Each failure returns at once,
	 * so at most one message is ever set.
	 */
	public static BusArBillTradingTaxValidateResult validate(DynamicObject bill) {
		BusArBillTradingTaxValidateResult result = new BusArBillTradingTaxValidateResult();
		if (bill == null) {
			result.setPass(false);
			result.setMessage(ResManager.loadKDString("单据对象不能为空。", "FinArTradingTaxValidatorHelper_0",
					"fi-ar-business", new Object[0]));
			return result;
		}
		String billStatus = bill.getString("billstatus");
		if (!BILL_STATUS_SAVE.equals(billStatus)) {
			result.setPass(false);
			result.setMessage(ResManager.loadKDString("“暂存”状态的单据才能使用该功能。",
					"FinArTradingTaxValidator_0", "fi-ar-business", new Object[0]));
			return result;
		}
		boolean isPeriod = bill.getBoolean("isperiod");
		if (isPeriod) {
			result.setPass(false);
			result.setMessage(ResManager.loadKDString("期初单据不允许计税。", "FinArTradingTaxValidator_3",
					"fi-ar-business", new Object[0]));
			return result;
		}
		result.setPass(true);
		return result;
	}

	public static BusArBillTradingTaxValidateResult validate(DynamicObject bill, String custMsg) {
		BusArBillTradingTaxValidateResult result = validate(bill);
		// A non-empty prefix is added only on failure. For example, a custMsg of "Bill 7: " on a
		// non-draft bill gives "Bill 7: " followed by the status message, while passing results
		// come back unchanged.
		if (!result.isPass() && custMsg != null && !custMsg.isEmpty()) {
			result.setMessage(custMsg + result.getMessage());
		}
		return result;
	}
}
