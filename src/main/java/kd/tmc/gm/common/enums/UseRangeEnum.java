/*
 * Usable ranges of a pledged item: own organization only, shared, or shared with listed
 * organizations.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押物使用范围
 */
public enum UseRangeEnum {
    ORG("org"), SHARE("share"), SPECIFY_SHARE("specifyshare");

    private final String value;

    UseRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
