/*
 * Stand-in for the treasury framework's validator base (kd.tmc.fbp, not available here): it
 * collects the error and warning messages of each data entity.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private OperateOption option = OperateOption.create();
    private final List<String> messages = new ArrayList<>();
    private boolean hasError;

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        hasError = true;
        messages.add("ERROR " + dataEntity.getDataEntity().getString("billno") + ": " + message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add("WARNING " + dataEntity.getDataEntity().getString("billno") + ": " + message);
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean hasError() {
        return hasError;
    }
}
