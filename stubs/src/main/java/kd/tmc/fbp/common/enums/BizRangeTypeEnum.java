/*
 * Stand-in for the treasury framework's business range of an entity mapping (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.enums;

public enum BizRangeTypeEnum {
    CHANGE("change");

    private final String value;

    BizRangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
