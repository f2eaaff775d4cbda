/*
 * Adapts the generic DynamicExImport to check schemas (idi_schema), which serves as both key and
 * entity name. Export loads the rows whose ids are the given primary keys, and validDynamic
 * returns imported schemas disabled.
 */
package kd.data.idi.export.schema;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.data.idi.export.DynamicExImport;

/**
 * 检查方案（idi_schema）的导出导入
 */
class SchemaExImport extends DynamicExImport {

    /**
     * SchemaExportBuilder and SchemaImportParser also use this key, as the entity marker and as
     * the data key of the file.
     */
    static final String KEY = "idi_schema";

    SchemaExImport(Map<String, Map<Object, DynamicObject>> dynaMaps, Object[] primaryKeyValues, boolean byImport) {
        super(dynaMaps, primaryKeyValues, byImport);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getEntityName() {
        return KEY;
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("id", "in", getPrimaryKeyValues());
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("检查方案", "SchemaExImport_0", "data-idi-formplugin");
    }

    /**
     * 导入的方案为禁用状态，启用时再经过启用校验
     */
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        newDynamic.set("enable", "0");
        return newDynamic;
    }
}
