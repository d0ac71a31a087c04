/*
 * Stand-in for the treasury framework's enable flag (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
