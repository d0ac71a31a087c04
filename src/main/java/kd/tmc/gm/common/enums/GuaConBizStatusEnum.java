/*
 * Guarantee contract business states REGISTED, DOING, CHANGING and CLOSED, each holding the string
 * code returned by getValue.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保合同业务状态
 */
public enum GuaConBizStatusEnum {
    REGISTED("registed"), DOING("doing"), CHANGING("changing"), CLOSED("closed");

    private final String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
