/*
 * Guarantee letter business states, each holding the lowercase string code that getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函业务状态
 */
public enum BizStatusEnum {
    REGISTERED("registered"), REGISTERING("registering"), CHANGING("changing");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
