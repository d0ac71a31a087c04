/*
 * Stand-in for the treasury framework's bill status (A saved, B submitted, C audited) (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
