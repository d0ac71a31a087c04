/*
 * Stand-in for the treasury framework's counterparty type (an internal org) (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    BOSORG("bos_org");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
