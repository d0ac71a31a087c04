/*
 * Stand-in for the host platform's upgrade result (kd.bos, not available here); it starts
 * successful.
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String el;
    private String log;
    private String errorInfo;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
