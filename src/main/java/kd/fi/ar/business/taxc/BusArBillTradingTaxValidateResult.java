package kd.fi.ar.business.taxc;

/**
 * 计税校验结果：是否通过及未通过的提示
 */
public class BusArBillTradingTaxValidateResult {

    private boolean pass;
    private String message;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
