/*
 * Objects a guarantee quota can be controlled by, guarantor or guaranteed organization, each with
 * its getValue string code.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保额度控制对象
 */
public enum CtrlLimitEnum {
    GUARANTEE_ORG("guaranteeorg"), GUARANTEED_ORG("guaranteedorg");

    private final String value;

    CtrlLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
