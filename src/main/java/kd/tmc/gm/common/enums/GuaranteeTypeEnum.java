/*
 * Party types used for guarantors, guaranteed parties and creditors, each holding the string code
 * getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保人、被担保人及债权人类型
 */
public enum GuaranteeTypeEnum {
    ORG("org"), TMCORG("tmcorg"), OTHER("other");

    private final String value;

    GuaranteeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
