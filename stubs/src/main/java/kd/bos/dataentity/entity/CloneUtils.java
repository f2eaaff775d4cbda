// Stand-in of the Kingdee Cosmic platform: deep copy of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DataEntityBase dataEntity) {
        return copy((DynamicObject) dataEntity);
    }

    private DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            if (onlyDbProperty && p.isDbIgnore()) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    to.add(copy(row));
                }
            } else if (p instanceof DynamicComplexProperty) {
                if (src.hasRawValue(p.getName())) {
                    dst.putRawValue(p.getName(), src.getRawValue(p.getName()));
                }
            } else if (src.hasRawValue(p.getName())) {
                Object v = src.getRawValue(p.getName());
                dst.putRawValue(p.getName(), v instanceof LocaleString ? copyLocale((LocaleString) v) : v);
            }
        }
        if (clearPrimaryKeyValue && dst.getDynamicObjectType().getPrimaryKey() != null) {
            dst.putRawValue(dst.getDynamicObjectType().getPrimaryKey().getName(), null);
        }
        return dst;
    }

    private static LocaleString copyLocale(LocaleString v) {
        LocaleString c = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
        c.putAll(v);
        return c;
    }
}
