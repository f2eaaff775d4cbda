/*
 * Builds the export file for selected check schemas: SchemaExImport loads the rows for the primary
 * keys, and the loaded array is serialized to Base64 and stored in a JSON object beside an entity
 * marker that SchemaImportParser checks on import.
 */
package kd.data.idi.export.schema;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;

/**
 * 检查方案导出文件：JSON，{"entity": 实体标识, 实体标识: 序列化后的方案数据}
 */
public class SchemaExportBuilder {

    static final String KEY_ENTITY = "entity";

    private final Object[] primaryKeyValues;

    public SchemaExportBuilder(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
    }

    public String getExportFileName() {
        // The name is idi_schema_, then a yyyyMMddHHmmss timestamp, then .json.
        return SchemaExImport.KEY + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json";
    }

    /**
     * @return 导出文件的内容
     */
    public String build() {
        Map<String, Map<Object, DynamicObject>> dynaMaps = new HashMap<>(1);
        SchemaExImport exImport = new SchemaExImport(dynaMaps, primaryKeyValues, false);
        Object data = exImport.loadData();
        // No selection, or keys that match no row, stops the export with an error.
        if (data == null || ((DynamicObject[]) data).length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的检查方案。", "SchemaExportBuilder_0", "data-idi-formplugin"));
        }
        // Ordered JSON object, so entity is written before the data.
        JSONObject file = new JSONObject(true);
        file.put(KEY_ENTITY, exImport.getKey());
        file.put(exImport.getKey(), SerializationUtils.serializeToBase64(data));
        return file.toJSONString();
    }
}
