// Stand-in of the Kingdee Cosmic platform: runs an entity's operation (save, delete, enable, ...) on data or ids.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Runs the operation of an entity on data entities or primary keys. The operation's type comes from the
     * entity's form file (see FormConfig), by default the type of the same name. Unknown types change nothing.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataOrPks,
            OperateOption option) {
        String type = FormConfig.load(entityNumber).getOperation(operationKey)[0];
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<DynamicObject> data = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object o : dataOrPks) {
            if (o instanceof DynamicObject) {
                data.add((DynamicObject) o);
            } else {
                pks.add(o);
            }
        }
        if (!pks.isEmpty()) {
            for (DynamicObject o : BusinessDataServiceHelper.load(pks.toArray(), entityType)) {
                data.add(o);
            }
            if (data.size() < dataOrPks.length) {
                result.addError("数据不存在或已被删除。");
                return result;
            }
        }
        String field = null;
        Object value = null;
        switch (type) {
            case "save":
                result.setMessage("保存成功");
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                data.forEach(o -> ids.add(o.getPkValue()));
                DeleteServiceHelper.delete(entityType, ids.toArray());
                result.getSuccessPkIds().addAll(ids);
                result.setMessage("删除成功");
                return result;
            case "enable": case "disable":
                field = "enable";
                value = "enable".equals(type) ? "1" : "0";
                result.setMessage("enable".equals(type) ? "启用成功" : "禁用成功");
                break;
            // Submit and audit set the status field directly, whatever it holds now. The
            // platform's own operations run their validators first, so auditing a bill that was
            // never submitted fails there but succeeds here.
            case "submit": case "audit":
                field = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillStatus() : "status";
                value = "submit".equals(type) ? "B" : "C";
                result.setMessage("submit".equals(type) ? "提交成功" : "审核成功");
                break;
            default:
                data.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
                return result;
        }
        for (DynamicObject o : data) {
            if (field != null) {
                if (!o.containsProperty(field)) {
                    result.addError(entityNumber + " has no field " + field + " for operation " + operationKey);
                    return result;
                }
                o.set(field, value);
            }
        }
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        data.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        return result;
    }
}
