// Stand-in of the Kingdee Cosmic platform: the operation service run in this process (the same runner as OperationServiceHelper).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, dataEntities[0].getDataEntityType().getName(),
                dataEntities, option);
    }
}
