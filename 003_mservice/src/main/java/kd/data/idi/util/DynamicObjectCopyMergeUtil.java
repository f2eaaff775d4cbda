/*
 * Merges a bill passed in from a form or operation onto the complete copy loaded from the store.
 * mergeDynamicObject hands both bills to copy, which walks the passed bill's properties,
 * overwrites plain values on the stored bill and sends each collection property to mergeRows.
 * mergeRows calls copy again on rows matched by primary key, so nested entries merge the same way
 * at every level. The stored bill is changed in place and returned.
 */
package kd.data.idi.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据数据合并：以库中的完整单据为底，覆盖上界面（操作）传入单据中带有的字段和分录行
 */
public class DynamicObjectCopyMergeUtil {

    private DynamicObjectCopyMergeUtil() {
    }

    /**
     * @param passed 传入的单据（可能只含部分字段、含未保存的修改）
     * @param reloaded 从库中加载的完整单据
     * @return 合并后的单据（库中单据不存在时为传入单据）
     */
    public static DynamicObject mergeDynamicObject(DynamicObject passed, DynamicObject reloaded) {
        if (reloaded == null) {
            return passed;
        }
        if (passed != null) {
            copy(passed, reloaded);
        }
        return reloaded;
    }

    private static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // A property that the stored bill's type lacks is skipped, so such fields never reach
            // the result.
            if (!target.getDataEntityType().getProperties().containsKey(name)) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                mergeRows(source.getDynamicObjectCollection(name), target.getDynamicObjectCollection(name));
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * 分录行按主键合并，传入单据中没有的行去掉，新增的行加上
     */
    private static void mergeRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        Map<Object, DynamicObject> targetById = new HashMap<>(targetRows.size());
        for (DynamicObject row : targetRows) {
            targetById.put(row.getPkValue(), row);
        }
        // The target is emptied only after its rows are indexed by key, so the result follows the
        // passed order. For example, stored rows A,B and passed rows B,C give B (the stored row,
        // updated) then C (the passed row); A is dropped.
        targetRows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetById.get(sourceRow.getPkValue());
            if (targetRow == null) {
                targetRows.add(sourceRow);
            } else {
                copy(sourceRow, targetRow);
                targetRows.add(targetRow);
            }
        }
    }
}
