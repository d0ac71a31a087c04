/*
 * Stand-in for the treasury framework's product types (kd.tmc.fbp, not available here): the form
 * ids the code names, each with the entity it is stored under.
 */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    LOANCONTRACT_BANK("cfm_loancontract_bl_l", "cfm_loancontractbill"),
    LOANCONTRACT_BOND("cfm_loancontract_bo", "cfm_loancontractbill"),
    IFM_LOANCONTRACT("ifm_loancontractbill", "ifm_loancontractbill"),
    LOANBILL_BANK("cfm_loanbill_b_l", "cfm_loanbill"),
    LOANBILL_BOND("cfm_loanbill_bond", "cfm_loanbill");

    private final String formId;
    private final String entity;

    ProductTypeEnum(String formId, String entity) {
        this.formId = formId;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
