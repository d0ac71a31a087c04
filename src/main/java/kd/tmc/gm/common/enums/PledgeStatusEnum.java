/*
 * Pledge states written to a deposit's bizstatus: PLEDGING while pledged, CACELPLEDGE once the
 * pledge is cancelled.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押状态
 */
public enum PledgeStatusEnum {
    PLEDGING("pledging"), CACELPLEDGE("cancelpledge");

    private final String value;

    PledgeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
