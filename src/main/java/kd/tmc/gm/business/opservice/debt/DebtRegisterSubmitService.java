/*
 * On submit, turns each debt registration that has an associated contract and a DEBT_OCCUPY change
 * type into a GuaranteeUseBean. All beans are saved in one call to
 * DebtRegisterUseHelper.saveGuaranteeUse. Rows without a contract or with another change type
 * produce no bean here.
 */
package kd.tmc.gm.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;

/**
 * @description 提交业务操作-处理
 */
public class DebtRegisterSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the inherited selector with the registration fields that process copies into the
        // bean.
        List<String> sl = super.getSelector();
        sl.add("gmbillno");
        sl.add("changetype");
        sl.add("billno");
        sl.add("creditortext");
        sl.add("org");
        sl.add("currency");
        sl.add("amount");
        sl.add("guaranteerate");
        sl.add("convertrate");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("releaseamount");
        sl.add("remark");
        sl.add("rootid"); // 归还对应的原业务单据id
        sl.add("guaranteedorg");
        sl.add("guaranteedorgtext");
        // 根据业务需要添加校验字段
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<GuaranteeUseBean> gUseList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDynamicObject("gmbillno");
            if (EmptyUtil.isEmpty(contract)) {
                continue;
            }
            // Only occupation rows are turned into beans; a null changetype fails the equals check
            // and is skipped.
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dataEntity.getString("changetype"))) {
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                // The bean names this registration as its source bill by primary key, entity name
                // and billno, and names the contract by the id of the gmbillno reference.
                gUse.setSrcBillId((Long) dataEntity.getPkValue());
                gUse.setSrcBillType(dataEntity.getDataEntityType().getName());
                gUse.setSrcBillNo(dataEntity.getString("billno"));
                gUse.setgContractId(contract.getLong("id"));
                gUse.setComment(dataEntity.getString("remark"));
                // The same amount fills both bizAmount and gAmount, so a registration of 1,000
                // reports 1,000 for each. guaranteerate and convertrate are passed through
                // unchanged.
                gUse.setBizAmount(dataEntity.getBigDecimal("amount"));
                gUse.setgAmount(dataEntity.getBigDecimal("amount"));
                gUse.setgRatio(dataEntity.getBigDecimal("guaranteerate"));
                gUse.setExchrate(dataEntity.getBigDecimal("convertrate"));
                // guaranteedorg is read directly as a long id, while currency is read as a
                // reference and its id field taken.
                gUse.setDebtOrgId(dataEntity.getLong("guaranteedorg"));
                gUse.setDebtOrgText(dataEntity.getString("guaranteedorgtext"));
                gUse.setDebtCurrencyId(dataEntity.getDynamicObject("currency").getLong("id"));
                gUse.setCparty(dataEntity.getString("creditortext"));
                gUse.setDebtStartDate(dataEntity.getDate("begindate"));
                gUse.setDebtEndDate(dataEntity.getDate("enddate"));
                gUseList.add(gUse);
            }
        }
        // The save call is skipped when no row qualifies.
        if (gUseList.size() > 0) {
            DebtRegisterUseHelper.saveGuaranteeUse(gUseList);
        }
    }
}
