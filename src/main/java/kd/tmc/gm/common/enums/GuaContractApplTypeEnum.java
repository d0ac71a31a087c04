/*
 * Guarantee apply types, add or change, with their string codes and checks of a raw applytype
 * string against one code.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保申请类型：新增申请、变更申请
 */
public enum GuaContractApplTypeEnum {
    ADD("add"), CHANGE("change");

    private final String value;

    GuaContractApplTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calling equals on ADD's code means a null value yields false instead of throwing.
     */
    public static boolean isAddApply(String value) {
        return ADD.getValue().equals(value);
    }

    public static boolean isChangeApply(String value) {
        return CHANGE.getValue().equals(value);
    }
}
