// Stand-in of the Kingdee Cosmic platform: queries over the store: select lists with dotted paths and aliases, QFilter, order by, top.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * In this stub, selects and filtered loads run in memory over the objects DataStore holds, where
 * the platform turns QFilter and order by into SQL for its database. Each stored object is
 * expanded into one context per combination of the entry and multi-select rows that the select,
 * order and filter paths touch, with null standing in for missing rows as in a left join. The
 * filter tree is then evaluated on each context, and the matches are sorted and cut by start and
 * top.
 */
public final class Query {
    /** Result of a query: column names, their value types, the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private final MainEntityType type;
    /** collection key (entry key or multi-select field key) -> key of the entity holding it. */
    private final Map<String, String> parents = new HashMap<>();

    private Query(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    parents.put(p.getName().toLowerCase(), t.getName().toLowerCase());
                }
            }
        }
    }

    /** Runs a select over an entity. top < 0: all rows. */
    public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int top) {
        Query q = new Query(entity);
        List<String[]> columns = parseSelect(selectFields);
        Set<String> needed = new LinkedHashSet<>();
        boolean rowsOfEntries = false;
        for (String[] c : columns) {
            rowsOfEntries |= q.collections(c[0], needed);
        }
        List<String[]> order = parseOrder(orderBy, columns);
        for (String[] o : order) {
            rowsOfEntries |= q.collections(o[0], needed);
        }
        Set<String> filterNeeds = new LinkedHashSet<>();
        for (QFilter f : nonNull(filters)) {
            q.filterCollections(f, filterNeeds);
        }
        needed.addAll(filterNeeds);
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        List<QFilter> rest = nonNull(filters);
        for (DynamicObject obj : q.candidates(entity, rest)) {
            for (Map<String, DynamicObject> ctx : q.expand(obj, needed)) {
                if (q.matches(ctx, rest) && (rowsOfEntries || seen.add(DataStore.key(obj.getPkValue())))) {
                    contexts.add(ctx);
                }
            }
        }
        q.sort(contexts, order);
        Result r = new Result();
        for (String[] c : columns) {
            r.names.add(c[1]);
            r.types.add(q.valueType(c[0]));
        }
        int from = Math.max(start, 0);
        for (int i = from; i < contexts.size() && (top < 0 || i - from < top); i++) {
            Object[] row = new Object[columns.size()];
            for (int k = 0; k < row.length; k++) {
                row[k] = output(q.resolve(contexts.get(i), columns.get(k)[0]));
            }
            r.rows.add(row);
        }
        return r;
    }

    /** Stored main objects that match the filters, in order (one each). */
    public static List<DynamicObject> matching(String entity, QFilter[] filters, String orderBy) {
        Query q = new Query(entity);
        Set<String> needed = new LinkedHashSet<>();
        for (QFilter f : nonNull(filters)) {
            q.filterCollections(f, needed);
        }
        List<String[]> order = parseOrder(orderBy, Collections.emptyList());
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        List<QFilter> rest = nonNull(filters);
        for (DynamicObject obj : q.candidates(entity, rest)) {
            for (Map<String, DynamicObject> ctx : q.expand(obj, needed)) {
                if (q.matches(ctx, rest)) {
                    contexts.add(ctx);
                    break;
                }
            }
        }
        q.sort(contexts, order);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : contexts) {
            list.add(ctx.get(q.type.getName().toLowerCase()));
        }
        return list;
    }

    /** The stored objects a filter on the primary key (= or in, not nested) names, that filter taken out; else all. */
    private List<DynamicObject> candidates(String entity, List<QFilter> filters) {
        for (QFilter f : filters) {
            if (f.getNests(false).isEmpty() && type.getPrimaryKey().getName().equalsIgnoreCase(f.getProperty())
                    && ("=".equals(f.getCP()) || "in".equals(f.getCP())) && (f.getValue() == null || !f.getValue().getClass().isArray())) {
                filters.remove(f);
                return DataStore.get().rows(entity, f.getValue());
            }
        }
        return DataStore.get().rows(entity);
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** "a.b as c, d" -> [["a.b","c"],["d","d"]]. */
    static List<String[]> parseSelect(String select) {
        List<String[]> list = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return list;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            list.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[parts.length - 1].trim() : parts[0].trim()});
        }
        return list;
    }

    /** "a desc, b" -> [["a","desc"],["b","asc"]], aliases replaced by their paths. */
    private static List<String[]> parseOrder(String orderBy, List<String[]> columns) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            for (String[] c : columns) {
                if (c[1].equalsIgnoreCase(path)) {
                    path = c[0];
                }
            }
            list.add(new String[] {path, parts.length > 1 ? parts[1].toLowerCase() : "asc"});
        }
        return list;
    }

    private void sort(List<Map<String, DynamicObject>> contexts, List<String[]> order) {
        if (order.isEmpty()) {
            return;
        }
        Comparator<Map<String, DynamicObject>> cmp = null;
        for (String[] o : order) {
            Comparator<Map<String, DynamicObject>> c = (a, b) -> Values.compare(output(resolve(a, o[0])), output(resolve(b, o[0])));
            if ("desc".equals(o[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        contexts.sort(cmp);
    }

    // ---- paths ----------------------------------------------------------------------------------

    /** Property reached by a path on the types (null if none); adds the collections it passes. Returns true if any. */
    private boolean collections(String path, Set<String> needed) {
        Step s = walkType(path);
        if (s == null) {
            return false;
        }
        for (String c : s.collections) {
            addWithParents(c, needed);
        }
        return !s.collections.isEmpty();
    }

    private void addWithParents(String c, Set<String> needed) {
        String p = parents.get(c);
        if (p != null && parents.containsKey(p)) {
            addWithParents(p, needed);
        }
        needed.add(c);
    }

    private void filterCollections(QFilter f, Set<String> needed) {
        collections(f.getProperty(), needed);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            filterCollections(n.getFilter(), needed);
        }
    }

    private static final class Step {
        final List<String> collections = new ArrayList<>();
        IDataEntityProperty last;
    }

    /** Walks a path over the metadata. */
    private Step walkType(String path) {
        if (path == null || !Character.isLetter(path.charAt(0))) {
            return null;
        }
        Step step = new Step();
        String[] segs = path.split("\\.");
        DynamicObjectType t = startType(segs[0], step);
        int i = step.collections.isEmpty() || !segs[0].equalsIgnoreCase(step.collections.get(step.collections.size() - 1)) ? 0 : 1;
        for (; i < segs.length; i++) {
            if (t == null) {
                return step;
            }
            DynamicProperty p = t.getProperty(segs[i]);
            if (p == null) {
                throw new KDException(BosErrorCode.fieldNotExist, String.format("%s: no field %s in %s", type.getName(), path, t.getName()));
            }
            step.last = p;
            if (p instanceof DynamicCollectionProperty) {
                step.collections.add(p.getName().toLowerCase());
                t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (p instanceof MulBasedataProp && i + 1 < segs.length && t.getProperty(segs[i + 1]) == null) {
                    t = ((MulBasedataProp) p).getRefBaseProp().getDynamicComplexPropertyType();
                }
            } else if (p instanceof DynamicComplexProperty) {
                t = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
            } else {
                t = null;
            }
        }
        return step;
    }

    /** Type where a path starts: an entry named by its first segment, the entity, or the entry holding that field. */
    private DynamicObjectType startType(String first, Step step) {
        EntityType entry = type.getAllEntities().get(first);
        if (entry != null && entry != type) {
            addChain(entry.getName().toLowerCase(), step);
            return entry;
        }
        if (type.getProperty(first) != null) {
            return type;
        }
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperty(first) != null) {
                addChain(t.getName().toLowerCase(), step);
                return t;
            }
        }
        return type;
    }

    private void addChain(String entry, Step step) {
        List<String> chain = new ArrayList<>();
        for (String c = entry; c != null && parents.containsKey(c); c = parents.get(c)) {
            chain.add(0, c);
        }
        step.collections.addAll(chain);
    }

    /** One context per combination of the needed collections' rows (rows missing: null, as a left join). */
    private List<Map<String, DynamicObject>> expand(DynamicObject obj, Set<String> needed) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put(type.getName().toLowerCase(), obj);
        contexts.add(first);
        for (String c : needed) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : contexts) {
                DynamicObject holder = ctx.get(parents.get(c));
                DynamicObjectCollection rows = holder == null || !holder.containsProperty(c) ? null : holder.getDynamicObjectCollection(c);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(ctx);
                    m.put(c, null);
                    next.add(m);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> m = new HashMap<>(ctx);
                        m.put(c, row);
                        next.add(m);
                    }
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** Value of a path in a context. */
    Object resolve(Map<String, DynamicObject> ctx, String path) {
        Step step = new Step();
        String[] segs = path.split("\\.");
        DynamicObjectType t = startType(segs[0], step);
        DynamicObject cur = step.collections.isEmpty() ? ctx.get(type.getName().toLowerCase())
                : ctx.get(step.collections.get(step.collections.size() - 1));
        int i = step.collections.isEmpty() || !segs[0].equalsIgnoreCase(step.collections.get(step.collections.size() - 1)) ? 0 : 1;
        if (i == 1 && segs.length == 1) {
            return cur == null ? null : cur.getPkValue();
        }
        Object value = null;
        for (; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            DynamicProperty p = cur.getDynamicObjectType().getProperty(segs[i]);
            if (p == null) {
                throw new KDException(BosErrorCode.fieldNotExist, String.format("%s: no field %s", type.getName(), path));
            }
            if (p instanceof MulBasedataProp) {
                DynamicObject row = ctx.get(p.getName().toLowerCase());
                if (row == null) {
                    return null;
                }
                if (i + 1 == segs.length) {
                    return row.get("fbasedataid_id");
                }
                if (row.getDynamicObjectType().getProperty(segs[i + 1]) == null) {
                    cur = (DynamicObject) ref(row, (DynamicComplexProperty) row.getDynamicObjectType().getProperty("fbasedataid"));
                } else {
                    cur = row;
                }
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                cur = ctx.get(p.getName().toLowerCase());
                value = cur == null ? null : cur.getPkValue();
                continue;
            }
            if (p instanceof DynamicComplexProperty && i == segs.length - 1 && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                return ((DynamicComplexProperty) p).getRefIdProp().getValue(cur);
            }
            value = p instanceof DynamicComplexProperty ? ref(cur, (DynamicComplexProperty) p) : p.getValue(cur);
            cur = value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        return value;
    }

    /** The referenced object, read from the store each time (stored objects keep only the id). */
    private static Object ref(DynamicObject obj, DynamicComplexProperty p) {
        Object raw = obj.getRawValue(p.getName());
        if (raw instanceof DynamicObject || p.getRefIdProp() == null) {
            return raw;
        }
        Object id = obj.getRawValue(p.getRefIdProp().getName());
        return id == null ? null : DataStore.get().loadRef(p.getBaseEntityId(), p.getDynamicComplexPropertyType(), id);
    }

    /** Query values are plain: base data as its id, multi-language text as the local text. */
    static Object output(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private Class<?> valueType(String path) {
        Step s = walkType(path);
        if (s == null || s.last == null) {
            return Object.class;
        }
        IDataEntityProperty p = s.last;
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
            return ref == null || ref.getPrimaryKey() == null ? Long.class : ref.getPrimaryKey().getPropertyType();
        }
        if (p instanceof DynamicCollectionProperty) {
            return Long.class;
        }
        return ILocaleString.class.isAssignableFrom(p.getPropertyType()) ? String.class : p.getPropertyType();
    }

    // ---- filters --------------------------------------------------------------------------------

    private boolean matches(Map<String, DynamicObject> ctx, List<QFilter> filters) {
        for (QFilter f : filters) {
            if (!eval(ctx, f)) {
                return false;
            }
        }
        return true;
    }

    private boolean eval(Map<String, DynamicObject> ctx, QFilter f) {
        boolean result = test(ctx, f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            result = n.isAnd() ? result && eval(ctx, n.getFilter()) : result || eval(ctx, n.getFilter());
        }
        return result;
    }

    private boolean test(Map<String, DynamicObject> ctx, QFilter f) {
        String prop = f.getProperty();
        Object left = prop != null && !prop.isEmpty() && Character.isLetter(prop.charAt(0)) ? output(resolve(ctx, prop)) : prop;
        return compare(left, f.getCP(), f.getValue());
    }

    /** Evaluates "left cp right" as the database would. */
    public static boolean compare(Object left, String cp, Object right) {
        right = output(right);
        switch (cp) {
            case "=":
                return right instanceof Collection || (right != null && right.getClass().isArray()) ? in(left, right) : eq(left, right);
            case "!=":
            case "<>":
                return !eq(left, right);
            case ">":
                return left != null && right != null && Values.compare(left, right) > 0;
            case ">=":
                return left != null && right != null && Values.compare(left, right) >= 0;
            case "<":
                return left != null && right != null && Values.compare(left, right) < 0;
            case "<=":
                return left != null && right != null && Values.compare(left, right) <= 0;
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "ftlike":
                return left != null && right != null && left.toString().contains(right.toString());
            case "is null":
                return isNull(left);
            case "is not null":
                return !isNull(left);
            default:
                throw new KDException(BosErrorCode.filterSqlBuilder, "unsupported compare operator " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    private static boolean eq(Object a, Object b) {
        if (isNull(a) && b instanceof String) {
            return isNull(b);
        }
        if (a == null || b == null) {
            return a == b;
        }
        return Values.same(a, b);
    }

    private static boolean in(Object left, Object values) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (eq(left, output(v))) {
                    return true;
                }
            }
            return false;
        }
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (eq(left, output(Array.get(values, i)))) {
                    return true;
                }
            }
            return false;
        }
        return eq(left, values);
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }
}
