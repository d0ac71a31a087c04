/*
 * Reverses the audit of letter-of-guarantee applications. For open applications, it deletes the
 * guarantees generated from them, found by source bill id and type, and cancels credit occupation
 * where a credit limit is set. For change applications, it copies the values stored in the
 * guarantee's change history back over the change and extension fields, returns the status to
 * changing, and reverts the credit limit and surety bill. Restored guarantees then have guarantee
 * use saved and confirmed, and are updated directly in one batch, but only when at least one
 * change application was present.
 */
package kd.tmc.gm.business.opservice.letterofguaapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BizRangeTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.entitymap.EntityMapFactory;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/** 
 * @Description:保函申请撤销
 * 
 * 1、开立保函申请：删除已生成的保函，取消授信占用
 * 2、换开保函申请：恢复保函原有值，业务状态置为变更中，恢复授信及保票
 */
public class LetterOfGuaApplyUnauditService extends AbstractTmcBizOppService {
    
    @Override
    public List<String> getSelector(){
        // Besides the fixed fields, it appends the fields the entity-mapping change service
        // reports for the application-to-guarantee mapping, so they are loaded on the entities
        // passed to process.
        List<String> sl =  super.getSelector();
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("amount");
        sl.add("biztype");
        sl.add("letterofguarantee");
        sl.add("applyorg");
        sl.add("finorginfo");
        sl.add("currency");
        sl.add("guaranteevariety");
        sl.add("startdate");
        sl.add("expiredate");
        sl.add("amount");
        sl.add("creditgratio");
        sl.add("bizstatus");
        List<String> extFields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue())
                .getExtSelectorProp("gm_letterofguaapply", "gm_letterofguarantee", BizRangeTypeEnum.CHANGE.getValue(), true);
        if (EmptyUtil.isNoEmpty(extFields)) {
            sl.addAll(extFields);
        }
        return sl;
    }
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //1、删除已生成的担保登记单
        List<Object> idList = Arrays.stream(dataEntities).filter(e->LetterOfGuaApplyBizTypeEnum.isOpenLetter(e.getString("biztype")))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Matching both source id and source type keeps guarantees generated from other bill types
        // that share an id out of the deletion.
        QFilter glQFilter = new QFilter("sourcebillid","in",idList);
        glQFilter.and(new QFilter("sourcebilltype", "=", "gm_letterofguaapply"));
        DynamicObjectCollection glDOs = QueryServiceHelper.query(
                "gm_letterofguarantee",
                "id",
                glQFilter.toArray());
        if(EmptyUtil.isNoEmpty(glDOs)){
            // All matched guarantees are removed in one call through the delete operation, not by
            // direct database deletion.
            TmcOperateServiceHelper.execOperate("delete",
                    "gm_letterofguarantee",
                    glDOs.stream().map(d->d.get("id")).toArray(),
                    OperateOption.create());
        }
        List<DynamicObject> letterOfGuaranteeList = new ArrayList<>();
        for(DynamicObject apply : dataEntities){
            String bizType = apply.getString("biztype");
            if(LetterOfGuaApplyBizTypeEnum.isChangeLetter(bizType)){
                //2、如果为变更 则恢复历史数据
                DynamicObject letterOfGuaranteeF7 = apply.getDynamicObject("letterofguarantee");
                Long letterOfGuaranteeId = (Long) letterOfGuaranteeF7.getPkValue();
                DynamicObject letterOfGuarantee = GuaranteeContractHelper.getLetterOfGua(letterOfGuaranteeId);
                // 恢复原有值
                DynamicObject oldLetterOfGuarantee = BillChangeHistoryHelper.genDelChangeHistory(letterOfGuaranteeId, "gm_letterofguarantee");
                // Here the extension list is requested with false, whereas getSelector uses true,
                // and CHANGEFIELDS is merged in so the restore covers both sets of fields.
                List<String> extfields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue())
                        .getExtSelectorProp("gm_letterofguaapply", "gm_letterofguarantee", BizRangeTypeEnum.CHANGE.getValue(), false);
                extfields.addAll(LetterOfGuaranteeHelper.CHANGEFIELDS);
                // The copy runs in the reverse direction from audit, from the history object onto
                // the current guarantee, and entryentity is named alongside entry_gcontract.
                GuaranteeHelper.copyValue(oldLetterOfGuarantee,
                        letterOfGuarantee,
                        extfields,
                        Arrays.asList("entry_gcontract", "entryentity"));
    
                // Status returns to changing, whereas audit sets registered.
                letterOfGuarantee.set("bizstatus", BizStatusEnum.CHANGING.getValue());
                letterOfGuaranteeList.add(letterOfGuarantee);
                //3、恢复授信额度
                LetterOfGuaranteeHelper.changeCreditLimit(letterOfGuarantee, apply, false);
                //4、更新保票
                LetterOfGuaranteeHelper.changeSuretyBill(letterOfGuarantee,oldLetterOfGuarantee);

            }else if(LetterOfGuaApplyBizTypeEnum.isOpenLetter(bizType)){
                //5、恢复授信
                DynamicObject clDO = apply.getDynamicObject("creditlimit");
                // An open application with no credit limit reference has nothing to cancel, so it
                // is skipped.
                if(clDO!=null){
                    CreditLimitServiceHelper.cancelCreditLimit(apply, null, true);
                }
            }
        }
        // The guarantee-use and save steps run only when at least one change application was
        // restored.
        if(letterOfGuaranteeList.size()>0){
            DynamicObject[] letterOfGuaranteeDynamicArray = letterOfGuaranteeList.toArray(new DynamicObject[0]);
            //6、保存担保使用信息，确认担保使用情况
            LetterOfGuaranteeHelper.saveGuaranteeUse(letterOfGuaranteeDynamicArray);
            List<Long> bizIdSet = letterOfGuaranteeList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            GuaranteeUseHelper.confirmGuaranteeUse(bizIdSet);
            //7、保存担保协议单
            SaveServiceHelper.update(letterOfGuaranteeDynamicArray);
        }
    }
}
