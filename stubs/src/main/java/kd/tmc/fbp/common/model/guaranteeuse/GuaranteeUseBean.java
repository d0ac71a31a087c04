/*
 * Stand-in for the treasury framework's guarantee-use bean (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.model.guaranteeuse;

import java.math.BigDecimal;
import java.util.Date;

public class GuaranteeUseBean {

    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    private Long gContractId;
    private String comment;
    private BigDecimal bizAmount;
    private BigDecimal gAmount;
    private BigDecimal gRatio;
    private BigDecimal exchrate;
    private Long debtOrgId;
    private String debtOrgText;
    private Long debtCurrencyId;
    private String cparty;
    private Date debtStartDate;
    private Date debtEndDate;

    public Long getSrcBillId() { return srcBillId; }
    public void setSrcBillId(Long srcBillId) { this.srcBillId = srcBillId; }
    public String getSrcBillType() { return srcBillType; }
    public void setSrcBillType(String srcBillType) { this.srcBillType = srcBillType; }
    public String getSrcBillNo() { return srcBillNo; }
    public void setSrcBillNo(String srcBillNo) { this.srcBillNo = srcBillNo; }
    public Long getgContractId() { return gContractId; }
    public void setgContractId(Long gContractId) { this.gContractId = gContractId; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public BigDecimal getBizAmount() { return bizAmount; }
    public void setBizAmount(BigDecimal bizAmount) { this.bizAmount = bizAmount; }
    public BigDecimal getgAmount() { return gAmount; }
    public void setgAmount(BigDecimal gAmount) { this.gAmount = gAmount; }
    public BigDecimal getgRatio() { return gRatio; }
    public void setgRatio(BigDecimal gRatio) { this.gRatio = gRatio; }
    public BigDecimal getExchrate() { return exchrate; }
    public void setExchrate(BigDecimal exchrate) { this.exchrate = exchrate; }
    public Long getDebtOrgId() { return debtOrgId; }
    public void setDebtOrgId(Long debtOrgId) { this.debtOrgId = debtOrgId; }
    public String getDebtOrgText() { return debtOrgText; }
    public void setDebtOrgText(String debtOrgText) { this.debtOrgText = debtOrgText; }
    public Long getDebtCurrencyId() { return debtCurrencyId; }
    public void setDebtCurrencyId(Long debtCurrencyId) { this.debtCurrencyId = debtCurrencyId; }
    public String getCparty() { return cparty; }
    public void setCparty(String cparty) { this.cparty = cparty; }
    public Date getDebtStartDate() { return debtStartDate; }
    public void setDebtStartDate(Date debtStartDate) { this.debtStartDate = debtStartDate; }
    public Date getDebtEndDate() { return debtEndDate; }
    public void setDebtEndDate(Date debtEndDate) { this.debtEndDate = debtEndDate; }
}
