/*
 * Letter of guarantee apply business types, opening or reissuing a letter, with string codes and
 * checks of a raw value against one code.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函申请业务类型：开函、换开保函
 */
public enum LetterOfGuaApplyBizTypeEnum {
    OPEN_LETTER("openletter"), CHANGE_LETTER("changeletter");

    private final String value;

    LetterOfGuaApplyBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calling equals on the constant's code means a null or unknown value gives false.
     */
    public static boolean isOpenLetter(String value) {
        return OPEN_LETTER.getValue().equals(value);
    }

    public static boolean isChangeLetter(String value) {
        return CHANGE_LETTER.getValue().equals(value);
    }
}
