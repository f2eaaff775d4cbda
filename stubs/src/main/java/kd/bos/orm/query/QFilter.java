// Stand-in of the Kingdee Cosmic platform: a query condition (property, compare operator, value) with nested and/or conditions.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Adds a condition that must hold too; returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds an alternative condition; returns this filter. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().or(b);
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (recursive) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("property", property);
        o.put("cp", cp);
        Object v = value instanceof Object[] ? JSON.toJSON(value) : value;
        o.put("value", v);
        JSONArray arr = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n.getOp());
            j.put("filter", n.getFilter().toJson());
            arr.add(j);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject j = arr.getJSONObject(i);
            f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("filter"))));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
                    : value instanceof Collection ? value.toString() : "'" + value + "'");
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A nested condition joined with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }
    }
}
