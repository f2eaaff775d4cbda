// Stand-in of the Kingdee Cosmic platform: the in-memory data store of this JVM, loadable from JSON data files.
package kd.bos.standin;

/*
 * Data file (JSON):
 * {
 *   "$metadata": [ ENTITY, ... ],          optional: entities that ship no metadata/<number>.json (see MetadataLoader)
 *   "<entity number>": [ ROW, ... ],       rows of that entity
 *   ...
 * }
 * ROW: {"id": 1001, "<field>": value, "<entry key>": [ ROW, ... ], ...}
 *   base data by id ("org": 100000, or "org_id": 100000, or {"id": 100000}); multi-select base data as a list of ids;
 *   multi-language text as a string or {"zh_CN": "...", "en_US": "..."}; dates as "yyyy-MM-dd[ HH:mm:ss]".
 *   Rows without "id" get one from DB.genGlobalLongId().
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();

    /** entity number -> (id -> stored object). */
    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** Empties the store and forgets the metadata that data files brought. */
    public static synchronized void reset() {
        INSTANCE.tables.clear();
        EntityMetadataCache.clear();
    }

    public static void loadFile(String path) {
        try {
            load(Files.readString(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + path, e);
        }
    }

    public static void load(InputStream in) {
        try {
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data", e);
        }
    }

    /** Loads a data file found on the classpath. */
    public static void loadResource(String name) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + name);
            }
            load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Loads the text of a data file. */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        JSONArray meta = root.getJSONArray("$metadata");
        for (int i = 0; meta != null && i < meta.size(); i++) {
            EntityMetadataCache.register(MetadataLoader.build(meta.getJSONObject(i)));
        }
        for (String number : root.keySet()) {
            if (number.startsWith("$")) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            JSONArray rows = root.getJSONArray(number);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(type);
                fromJson(obj, rows.getJSONObject(i));
                INSTANCE.save(obj);
            }
        }
    }

    private static void fromJson(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new KDBizException(String.format("data file: %s has no field %s", type.getName(), e.getKey()));
            }
            Object v = e.getValue();
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (JSONArray) v) {
                    col.addNew().set("fbasedataid_id", id instanceof JSONObject ? ((JSONObject) id).get("id") : id);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (JSONArray) v) {
                    fromJson(col.addNew(), (JSONObject) r);
                }
            } else if (p instanceof DynamicComplexProperty) {
                p.setValue(obj, v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
            } else {
                p.setValue(obj, v);
            }
        }
    }

    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk == null ? null : pk.toString();
        if (text != null && text.matches("-?\\d{1,19}")) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException beyondLong) {
                return text;
            }
        }
        return text;
    }

    private static boolean noId(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private Map<Object, DynamicObject> table(String number) {
        return tables.computeIfAbsent(number.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Stored objects of an entity (not copies: read them, don't change them). */
    public synchronized List<DynamicObject> rows(String number) {
        return new ArrayList<>(table(number).values());
    }

    /** Stored objects of an entity with the given id or ids (a collection), in that order, each once. */
    public synchronized List<DynamicObject> rows(String number, Object pks) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks instanceof Collection ? (Collection<?>) pks : Collections.singleton(pks)) {
            DynamicObject stored = table(number).get(key(pk));
            if (stored != null) {
                found.put(key(pk), stored);
            }
        }
        return new ArrayList<>(found.values());
    }

    /** Entity numbers that have rows. */
    public synchronized List<String> entityNumbers() {
        return new ArrayList<>(tables.keySet());
    }

    public synchronized boolean contains(String number, Object pk) {
        return table(number).containsKey(key(pk));
    }

    /** A copy of a stored object, typed by the given type (or the entity's type), or null. */
    public synchronized DynamicObject load(String number, DynamicObjectType type, Object pk) {
        DynamicObject stored = table(number).get(key(pk));
        return stored == null ? null : copy(stored, type == null ? stored.getDynamicObjectType() : type);
    }

    /** Value of a base-data field read for the first time. */
    public DynamicObject loadRef(String number, DynamicObjectType type, Object pk) {
        return number == null ? null : load(number, type, pk);
    }

    public static DynamicObjectType refType(String number, boolean textId) {
        return EntityMetadataCache.getRefType(number, textId);
    }

    /** Gives ids to the object and its rows where missing, and stores a detached copy. */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String number = obj.getDynamicObjectType().getName();
        DynamicObjectType storeType = EntityMetadataCache.isKnown(number) ? EntityMetadataCache.getDataEntityType(number)
                : obj.getDynamicObjectType();
        table(number).put(key(obj.getPkValue()), copy(obj, storeType));
        obj.getDataEntityState().setFromDatabase(true);
    }

    public synchronized int delete(String number, Object... pks) {
        int n = 0;
        for (Object pk : pks) {
            if (table(number).remove(key(pk)) != null) {
                n++;
            }
        }
        return n;
    }

    private static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getPrimaryKey() != null && noId(obj.getPkValue())) {
            obj.setPkValue(type.getPrimaryKey().getPropertyType() == String.class
                    ? String.valueOf(DB.genGlobalLongId()) : (Object) DB.genGlobalLongId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies values by property name; base data by id only (read again from the store when first used). */
    static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        DynamicObjectType srcType = src.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty sp = srcType.getProperty(p.getName());
            if (sp == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty && sp instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p.getName());
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (DynamicObject row : src.getDynamicObjectCollection(sp.getName())) {
                    to.add(copy(row, itemType));
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                Object ref = src.getRawValue(sp.getName());
                if (ref instanceof DynamicObject && cp.getRefIdProp() != null) {
                    dst.putRawValue(cp.getRefIdProp().getName(), ((DynamicObject) ref).getPkValue());
                }
            } else if (src.hasRawValue(sp.getName()) || sp.getDefaultValue() != null) {
                Object v = sp.getValue(src);
                if (v instanceof LocaleString) {
                    OrmLocaleValue l = new OrmLocaleValue();
                    l.putAll((LocaleString) v);
                    v = l;
                }
                p.setValue(dst, v);
            }
        }
        return dst;
    }
}
