/*
 * Debt register change types, occupying or releasing guarantee, each holding the string code that
 * getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 * 债务登记变更类型
 */
public enum DebtChangeTypeEnum {
    DEBT_OCCUPY("occupy"), DEBT_RELEASE("release");

    private final String value;

    DebtChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
