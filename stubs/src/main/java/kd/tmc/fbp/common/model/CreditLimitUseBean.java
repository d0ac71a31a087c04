/*
 * Stand-in for the treasury framework's credit-limit use bean (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitUseBean {

    private String sourceType;
    private Long pkId;
    private Long sourceBillId;
    private Long creditTypeId;
    private Long orgId;
    private Long currencyId;
    private Long creditLimitId;
    private BigDecimal bizAmt;

    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public Long getPkId() { return pkId; }
    public void setPkId(Long pkId) { this.pkId = pkId; }
    public Long getSourceBillId() { return sourceBillId; }
    public void setSourceBillId(Long sourceBillId) { this.sourceBillId = sourceBillId; }
    public Long getCreditTypeId() { return creditTypeId; }
    public void setCreditTypeId(Long creditTypeId) { this.creditTypeId = creditTypeId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getCreditLimitId() { return creditLimitId; }
    public void setCreditLimitId(Long creditLimitId) { this.creditLimitId = creditLimitId; }
    public BigDecimal getBizAmt() { return bizAmt; }
    public void setBizAmt(BigDecimal bizAmt) { this.bizAmt = bizAmt; }
}
