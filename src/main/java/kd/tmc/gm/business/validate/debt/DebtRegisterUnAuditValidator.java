/*
 * Blocks un-auditing of debt register records that already have a release record. It collects the
 * primary keys of every entity being un-audited and runs one query on gm_debt_register for rows
 * whose change type is the release value and whose rootid is among those keys. It then flags each
 * entity whose id appears among the returned rootids.
 */
package kd.tmc.gm.business.validate.debt;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;

public class DebtRegisterUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<String> debtRegisterIdSet = Arrays.stream(dataEntity).map(r -> r.getDataEntity().getPkValue().toString()).collect(Collectors.toSet());
        QFilter debtFilter = new QFilter("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
                .and(new QFilter("rootid", "in", debtRegisterIdSet));
        DynamicObjectCollection releaseDebtCol = QueryServiceHelper.query("gm_debt_register", "rootid", new QFilter[]{debtFilter});
        // rootid is read as a string and parsed to Long so it can be matched against getLong("id")
        // in the loop below. A root with several release rows still appears once in the set.
        Set<Long> releaseDebtIdSet = releaseDebtCol.stream().map(r -> Long.parseLong(r.getString("rootid"))).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject debtRegister = extendedDataEntity.getDataEntity();
            if (releaseDebtIdSet.contains(debtRegister.getLong("id"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("债务占用存在释放的记录不允许反审核。", "DebtRegisterUnAuditValidator_0", "tmc-gm-business"));
            }
        }
    }
}
