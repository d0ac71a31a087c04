/*
 * Checks a change to an audited pledge bill before it is submitted, by comparing the edited bill
 * with the copy stored in the database. Narrowing its usable range from shared or specified-share
 * to a single organization, or from shared to specified-share, is blocked when audited guarantee
 * contracts already use the pledge for organizations outside the new range. The same applies when
 * a specified-share bill drops share organizations. Four query helpers look for audited guarantee
 * contracts that reference this pledge, either in their own pledge entries or in their
 * counter-guarantee pledge entries. They report whether any guarantee or guaranteed organization
 * falls outside the allowed set.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.UseRangeEnum;

/**
 * 抵质押物单变更提交校验器
 */
public class PledgeBillSubmitChangeValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the usable range, the real right person and the share organization entries with their
     * eorg, which validate and the Ext checks read from the edited bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("usablerange");
        selectProperties.add("realrightpersonid");
        selectProperties.add("shareorgentry");
        selectProperties.add("shareorgentry.eorg");
        return selectProperties;
    }

    /**
     * A bill can receive several errors. The range checks run only after the stored copy has been
     * loaded.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            //1.单据状态不为"已审核"，不允许操作
            if(!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态不为已审核，请重新确认。","PledgeBillSubmitChangeValidator_0","tmc-gm-business" ));
            }
            //2.单据不存在
            DynamicObject pledgeBillFromDb = TmcDataServiceHelper.loadSingle(info.getPkValue(), "gm_pledgebill");
            if(EmptyUtil.isEmpty(pledgeBillFromDb)){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据不存在，请重新确认。","PledgeBillSubmitChangeValidator_1","tmc-gm-business" ));
                // Skips the range checks, which all depend on the stored copy, so a missing bill
                // gets only the status and not-found errors.
                continue;
            }
            //3.使用范围从共享修改为组织，如果当前抵质押物已存在担保合同以及反担保合同中——则不允许修改使用范围(若使用范围从共享从特定共享修改为组织，也需要校验共享主体中的组织)
            String usableRangeOrigin = pledgeBillFromDb.getString("usablerange");
            String usableRange = info.getString("usablerange");
            // Example: stored range SHARE, edited range ORG; every contract organization must now
            // equal the real right person, or the change is refused.
            if((UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRangeOrigin) || UseRangeEnum.SHARE.getValue().equals(usableRangeOrigin))
                    && UseRangeEnum.ORG.getValue().equals(usableRange)){
                // Both contract checks run, so a pledge used wrongly in both the guarantee and
                // counter-guarantee sides gets two messages.
                if(checkContract(info, info.getLong("realrightpersonid"))){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_2","tmc-gm-business" ));
                }
                if(checkBackContract(info, info.getLong("realrightpersonid"))){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_3","tmc-gm-business" ));
                }
            }
            //4.使用范围从共享修改为特定共享，担保合同中使用当前抵质押物的组织必须都在共享主体中。
            DynamicObjectCollection shareOrg = info.getDynamicObjectCollection("shareorgentry");
            // Moving from SHARE to SPECIFY_SHARE means the new share entries become the allowed
            // set, so contract organizations are compared against them.
            if(UseRangeEnum.SHARE.getValue().equals(usableRangeOrigin) && UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRange)){
                if(checkContractExt(info, shareOrg)){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_2","tmc-gm-business" ));
                }
                if(checkBackContractExt(info, shareOrg)){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_3","tmc-gm-business" ));
                }
            }
            //5.若使用范围为特定共享且修改前后都为特定共享，若修改前的共享主体不存在修改后的共享主体中且该共享主体存在当前抵质押物对应的担保合同则不允许修改。
            DynamicObjectCollection shareOrgFromDb = pledgeBillFromDb.getDynamicObjectCollection("shareorgentry");
            // Runs only when the range stays SPECIFY_SHARE and at least one stored share
            // organization was removed. Example: stored {A, B}, edited {A}; a contract with
            // guarantee org B triggers the error.
            if(UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRangeOrigin) && UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRange) && isDelete(shareOrgFromDb, shareOrg)){
                if(checkContractExt(info, shareOrg)){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_2","tmc-gm-business" ));
                }
                if(checkBackContractExt(info, shareOrg)){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改。","PledgeBillSubmitChangeValidator_3","tmc-gm-business" ));
                }
            }
        }
    }

    /**
     * 1.查询已审核的担保合同中质押物分录是否存在，当前抵质押物的数据
     * 2.如果没有数据，则返回false
     * 3.如果有数据，则判断，担保合同分录中的担保组织是否和当前抵质押物的实际权利人一致。
     * 4.如果一致,则返回false,不一致返回true
     */
    private boolean checkContract(DynamicObject info, Long realRightPersonId) {
        // Only audited contracts count; drafts or unaudited contracts never block the change.
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter mFilter = new QFilter("morentity.m_pleg.id", QCP.equals, info.getPkValue());
        QFilter pFilter = new QFilter("pletgageentity.p_pleg.id", QCP.equals, info.getPkValue());
        // A contract matches if the pledge appears in either its morentity or pletgageentity
        // entries.
        QFilter mpFilter = mFilter.or(pFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteeorg.a_guaranteeorg", mpFilter.and(auditFilter).toArray());
        if(EmptyUtil.isEmpty(contractBillList)){
            return false;
        }
        // Returns true on the first row whose guarantee org is set and differs from the real right
        // person. Rows with an empty org are skipped, and an empty result returns false before the
        // loop.
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteeOrg = contractBill.getLong("entry_guaranteeorg.a_guaranteeorg");
            if(EmptyUtil.isNoEmpty(guaranteeOrg) && !guaranteeOrg.equals(realRightPersonId)){
                return true;
            }
        }
        return false;
    }

    /**
     * 1.查询已审核的担保合同反担保中质押物分录是否存在，当前抵质押物的数据
     * 2.如果没有数据，则返回false
     * 3.如果有数据，则判断，担保合同反担保分录中的受担保组织是否和当前抵质押物的实际权利人一致。
     * 4.如果一致,则返回false,不一致返回true
     */
    private boolean checkBackContract(DynamicObject info, Long realRightPersonId) {
        // Mirrors checkContract on the counter-guarantee side: it matches cmorentity or
        // cpletgageentity and reads the guaranteed organization instead of the guarantee
        // organization.
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter cmFilter = new QFilter("cmorentity.cm_pleg.id", QCP.equals, info.getPkValue());
        QFilter cpFilter = new QFilter("cpletgageentity.cp_pleg.id", QCP.equals, info.getPkValue());
        QFilter cmpFilter = cmFilter.or(cpFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", cmpFilter.and(auditFilter).toArray());
        if(EmptyUtil.isEmpty(contractBillList)){
            return false;
        }
        for (DynamicObject contractBill : contractBillList) {
            // A non-empty guaranteed org other than the real right person is enough to return
            // true.
            Long guaranteedOrg = contractBill.getLong("entry_guaranteedorg.b_guaranteedorg");
            if(EmptyUtil.isNoEmpty(guaranteedOrg) && !guaranteedOrg.equals(realRightPersonId)){
                return true;
            }
        }
        return false;
    }

    /**
     * 1.查询已审核的担保合同中质押物分录是否存在，当前抵质押物的数据
     * 2.如果没有数据，则返回false
     * 3.如果有数据，则判断，担保合同分录中的担保组织是否在抵质押物共享主体分录中。
     * 4.如果在,则返回false,不在返回true
     */
    private boolean checkContractExt(DynamicObject info, DynamicObjectCollection shareOrg) {
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter mFilter = new QFilter("morentity.m_pleg.id", QCP.equals, info.getPkValue());
        QFilter pFilter = new QFilter("pletgageentity.p_pleg.id", QCP.equals, info.getPkValue());
        QFilter mpFilter = mFilter.or(pFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteeorg.a_guaranteeorg", mpFilter.and(auditFilter).toArray());
        if(EmptyUtil.isEmpty(contractBillList)){
            return false;
        }
        // The allowed set is built only when matching contracts exist. It contains the primary
        // keys of the eorg on each share entry of the edited bill, cast to Long so that contains
        // compares against the Long read from each contract row.
        List<Long> shareOrgIdList = shareOrg.stream().map(o -> (Long)o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteeOrg = contractBill.getLong("entry_guaranteeorg.a_guaranteeorg");
            // Example: share entries {A, C} and a contract row with guarantee org B; B is not
            // contained, so the method returns true.
            if(EmptyUtil.isNoEmpty(guaranteeOrg) && !shareOrgIdList.contains(guaranteeOrg)){
                return true;
            }
        }
        return false;
    }

    /**
     * 1.查询已审核的担保合同反担保中质押物分录是否存在，当前抵质押物的数据
     * 2.如果没有数据，则返回false
     * 3.如果有数据，则判断，担保合同反担保分录中的受担保组织是否在抵质押物共享主体分录中。
     * 4.如果在,则返回false,不在返回true
     */
    private boolean checkBackContractExt(DynamicObject info, DynamicObjectCollection shareOrg) {
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter cmFilter = new QFilter("cmorentity.cm_pleg.id", QCP.equals, info.getPkValue());
        QFilter cpFilter = new QFilter("cpletgageentity.cp_pleg.id", QCP.equals, info.getPkValue());
        QFilter cmpFilter = cmFilter.or(cpFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", cmpFilter.and(auditFilter).toArray());
        if(EmptyUtil.isEmpty(contractBillList)){
            return false;
        }
        // Builds the same allowed set as checkContractExt, for the guaranteed organizations on the
        // counter-guarantee side.
        List<Long> shareOrgIdList = shareOrg.stream().map(o -> (Long)o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteedOrg = contractBill.getLong("entry_guaranteedorg.b_guaranteedorg");
            // Returns true for the first set guaranteed org outside the share entries; if none is
            // found, it returns false.
            if(EmptyUtil.isNoEmpty(guaranteedOrg) && !shareOrgIdList.contains(guaranteedOrg)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断数据库中的共享主体是否有不在当前修改后的共享主体中的
     */
    private boolean isDelete(DynamicObjectCollection shareOrgFromDb, DynamicObjectCollection shareOrg){
        // With no stored share organizations nothing can have been removed, so the result is
        // false.
        if(EmptyUtil.isEmpty(shareOrgFromDb)) {
            return false;
        }else if(EmptyUtil.isEmpty(shareOrg)){
            return true;
        }
        // Compares raw primary key objects from eorg on both sides. Adding new organizations never
        // makes the result true; only a stored organization missing from the edited list does.
        List<Object> dbList = shareOrgFromDb.stream().map(o -> o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        List<Object> list  = shareOrg.stream().map(o -> o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        for (Object shareDb : dbList) {
            if (!list.contains(shareDb)){
                return true;
            }
        }
        return false;
    }
}
