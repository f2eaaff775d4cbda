// Stand-in of the Kingdee Cosmic platform: entity metadata by number, read from classpath metadata/<number>.json.
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.standin.MetadataLoader;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, RefEntityType> REF_TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = find(number);
        if (type == null) {
            throw new KDBizException(String.format("实体%s的元数据不存在", number));
        }
        return type;
    }

    /** The entity's type; the stand-in gives the whole type, which holds every property asked for. */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        return getDataEntityType(number);
    }

    public static synchronized boolean isKnown(String number) {
        return find(number) != null;
    }

    private static MainEntityType find(String number) {
        if (number == null) {
            return null;
        }
        String key = number.toLowerCase();
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject json = MetadataLoader.readResource(number);
            if (json != null) {
                type = MetadataLoader.build(json);
                TYPES.put(key, type);
            }
        }
        return type;
    }

    /** Adds an entity described by a data file. */
    public static synchronized void register(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(), type);
        REF_TYPES.remove(type.getName().toLowerCase());
    }

    public static synchronized RefEntityType getRefType(String number, boolean textId) {
        String key = number.toLowerCase();
        RefEntityType ref = REF_TYPES.get(key);
        if (ref == null) {
            MainEntityType target = find(number);
            ref = new RefEntityType(target != null ? target : MetadataLoader.plainBasedata(number, textId));
            REF_TYPES.put(key, ref);
        }
        return ref;
    }

    /** Forgets every loaded type (a clean start for tests). */
    public static synchronized void clear() {
        TYPES.clear();
        REF_TYPES.clear();
    }
}
