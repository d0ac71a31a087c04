/*
 * Source bill types of quota-use records, each code an entity name used as gmbilltype when those
 * records are queried or written.
 */
package kd.tmc.gm.common.enums;

/**
 * 额度占用记录的来源单据类型，值为实体名
 */
public enum GmSourceBillTypeEnum {
    GUARANTEE_APPLY("gm_guaranteeapply"), GUARANTEE_CONTRACT("gm_guaranteecontract");

    private final String value;

    GmSourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
