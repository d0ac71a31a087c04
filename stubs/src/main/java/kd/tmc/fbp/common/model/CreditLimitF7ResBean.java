/*
 * Stand-in for the treasury framework's credit-limit check result (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.model;

public class CreditLimitF7ResBean {

    private final Boolean success;
    private final String msg;

    public CreditLimitF7ResBean(Boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
