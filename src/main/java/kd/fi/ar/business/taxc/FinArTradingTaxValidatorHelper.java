/*
 * Decides whether a receivable bill may have trading tax calculated, running fixed checks in order
 * and returning the first failure as a result whose pass flag is false, with a localized message.
 * The checks are: bill present, status, adjust type, retention-money flag and opening-period flag.
 * A bill that passes gets pass set to true and no message. The overload with a prefix delegates to
 * the plain check and puts the prefix in front of failure messages only.
 */
package kd.fi.ar.business.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class FinArTradingTaxValidatorHelper {

    /**
     * Only this status value passes the status check; any other value, including null, fails it.
     */
    public static final String BILL_STATUS_SAVE = "A";

    /**
     * 调整类型：adjustinv 调整发票尾差
     */
    public static final String ADJUST_TYPE_ADJUSTINV = "adjustinv";
    /**
     * 调整类型：adjustinventry
     */
    public static final String ADJUST_TYPE_ADJUSTINVENTRY = "adjustinventry";

    /**
     * 校验单据是否符合交易税计税条件
     *
     * @param bill 单据实体
     * @return 校验结果对象
     */
    public static FinArTradingTaxValidateResult validate(DynamicObject bill) {
        FinArTradingTaxValidateResult resultDto = new FinArTradingTaxValidateResult();
        if (bill == null) {
            resultDto.setPass(false);
            resultDto.setMessage(ResManager.loadKDString("单据对象不能为空。", "FinArTradingTaxValidatorHelper_0", "fi-ar-business"));
            return resultDto;
        }

        // 检查单据状态
        String billStatus = bill.getString("billstatus");
        // Putting the constant first means a bill with no billstatus fails here rather than
        // throwing a NullPointerException.
        if (!BILL_STATUS_SAVE.equals(billStatus)) {
            resultDto.setPass(false);
            resultDto.setMessage(ResManager.loadKDString("“暂存”状态的单据才能使用该功能。", "FinArTradingTaxValidator_0", "fi-ar-business"));
            return resultDto;
        }

        // 检查调整类型
        String adjustType = bill.getString("adjusttype");
        // Both adjust types fail with the same message. Checks stop at the first failure, so a
        // bill that is not "A" and is also an opening-period bill reports only the status message.
        if (ADJUST_TYPE_ADJUSTINV.equals(adjustType) || ADJUST_TYPE_ADJUSTINVENTRY.equals(adjustType)) {
            resultDto.setPass(false);
            resultDto.setMessage(ResManager.loadKDString("调整类型为“调整发票尾差”的单据不允许计税。", "FinArTradingTaxValidator_1", "fi-ar-business"));
            return resultDto;
        }

        //是否质保金
        boolean isPremium = bill.getBoolean("ispremium");
        if (isPremium) {
            resultDto.setPass(false);
            resultDto.setMessage(ResManager.loadKDString("质保金类型的财务应收单不支持计税！", "FinArTradingTaxValidator_2", "fi-ar-business"));
            return resultDto;
        }
        // 检查是否期初单据
        boolean isPeriod = bill.getBoolean("isperiod");
        if (isPeriod) {
            resultDto.setPass(false);
            resultDto.setMessage(ResManager.loadKDString("期初单据不允许计税。", "FinArTradingTaxValidator_3", "fi-ar-business"));
            return resultDto;
        }

        // 所有检查通过
        resultDto.setPass(true);
        return resultDto;
    }

    /**
     * 校验单据是否符合交易税计税条件
     *
     * @param bill 单据实体
     * @param prefix 错误信息前缀
     * @return 校验结果对象
     */
    public static FinArTradingTaxValidateResult validate(DynamicObject bill, String prefix) {
        // A null bill is handled by the delegated check, so the prefix logic always receives a
        // non-null result.
        FinArTradingTaxValidateResult finArTradingTaxValidateResult = validate(bill);
        //校验不通过,且消息前缀不为空
        if(!finArTradingTaxValidateResult.isPass() && prefix != null && !prefix.isEmpty()){
            finArTradingTaxValidateResult.setMessage(prefix + finArTradingTaxValidateResult.getMessage());
        }
        return finArTradingTaxValidateResult;
    }
}
