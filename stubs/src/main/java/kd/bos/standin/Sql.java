// Stand-in of the Kingdee Cosmic platform: runs the plain SQL the code sends (select / update on a main table) over the store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/*
 * Supported: "select c1, c2 [as a] from <table> [where <condition>]" and
 * "update <table> set c1 = v1[, ...] [where <condition>]", where <table> is the "table" of an entity's metadata and
 * the columns are its fields' "column" names ("fid" is the id). Conditions: =, !=, <>, >, >=, <, <=, like, not like,
 * in (...), not in (...), is [not] null, joined by and/or with parentheses; values are 'text', numbers or ? parameters.
 */
public final class Sql {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\?|<>|!=|>=|<=|[=<>(),*]|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;
    private MainEntityType type;

    private Sql(String sql, Object[] params) {
        Matcher m = TOKEN.matcher(sql);
        int at = 0;
        while (at < sql.trim().length() && m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
            while (at < sql.length() && Character.isWhitespace(sql.charAt(at))) {
                at++;
            }
        }
        if (at < sql.trim().length()) {
            throw error("cannot read SQL at: " + sql.substring(at));
        }
        this.params = params == null ? new Object[0] : params;
    }

    public static Query.Result query(String sql, Object[] params) {
        Sql s = new Sql(sql, params);
        s.expect("select");
        List<String[]> cols = new ArrayList<>();
        do {
            String col = s.next();
            String alias = col;
            if (s.peek("as")) {
                s.next();
                alias = s.next();
            }
            cols.add(new String[] {col, alias});
        } while (s.accept(","));
        s.expect("from");
        s.table(s.next());
        StringBuilder select = new StringBuilder();
        for (String[] c : cols) {
            // A "*" column gets through the tokenizer, but field() finds no property with that
            // alias and throws. In SQL it would select every column.
            select.append(select.length() == 0 ? "" : ",").append(s.field(c[0])).append(" as ").append(c[1]);
        }
        // Nothing checks that every token was read. Text after the condition, such as order by, is
        // silently dropped here and in update(). A database would apply it or reject it.
        QFilter where = s.accept("where") ? s.or() : null;
        return Query.select(s.type.getName(), select.toString(), where == null ? null : new QFilter[] {where}, null, 0, -1);
    }

    public static int update(String sql, Object[] params) {
        Sql s = new Sql(sql, params);
        s.expect("update");
        s.table(s.next());
        s.expect("set");
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        do {
            fields.add(s.field(s.next()));
            s.expect("=");
            // value() reads only a literal, null or a ? parameter. So "set a = b" fails in
            // Long.parseLong, and "set a = b + 1" is already refused by the tokenizer, since '+'
            // matches nothing. SQL would evaluate both.
            values.add(s.value());
        } while (s.accept(","));
        QFilter where = s.accept("where") ? s.or() : null;
        int n = 0;
        for (DynamicObject stored : Query.matching(s.type.getName(), where == null ? null : new QFilter[] {where}, null)) {
            DynamicObject obj = DataStore.get().load(s.type.getName(), s.type, stored.getPkValue());
            for (int i = 0; i < fields.size(); i++) {
                obj.set(fields.get(i), values.get(i));
            }
            DataStore.get().save(obj);
            n++;
        }
        return n;
    }

    private void table(String table) {
        for (String number : DataStore.get().entityNumbers()) {
            if (EntityMetadataCache.isKnown(number)) {
                MainEntityType t = EntityMetadataCache.getDataEntityType(number);
                if (table.equalsIgnoreCase(t.getAlias())) {
                    type = t;
                    return;
                }
            }
        }
        throw error("no entity has table " + table);
    }

    private String field(String column) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias()) && !p.getName().endsWith("_id")) {
                return p.getName();
            }
        }
        throw error("no column " + column + " in " + type.getAlias());
    }

    /** or := and ("or" and)* ; each and-group is one nested unit. */
    private QFilter or() {
        QFilter root = and();
        while (accept("or")) {
            root.or(and());
        }
        return root;
    }

    private QFilter and() {
        QFilter root = term();
        while (accept("and")) {
            root.and(term());
        }
        return root;
    }

    private QFilter term() {
        if (accept("(")) {
            QFilter f = or();
            expect(")");
            return new QFilter("1", "=", "1").and(f);
        }
        String field = field(next());
        String op = next().toLowerCase(Locale.ROOT);
        if ("is".equals(op)) {
            boolean not = accept("not");
            expect("null");
            return new QFilter(field, not ? "is not null" : "is null");
        }
        if ("not".equals(op)) {
            op = "not " + next().toLowerCase(Locale.ROOT);
        }
        if (op.endsWith("in")) {
            expect("(");
            List<Object> list = new ArrayList<>();
            do {
                list.add(value());
            } while (accept(","));
            expect(")");
            return new QFilter(field, op, list);
        }
        return new QFilter(field, op, value());
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        return t.contains(".") ? (Object) new java.math.BigDecimal(t) : (Object) Long.parseLong(t);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("SQL ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (peek(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("expected " + word + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }

    private static KDException error(String message) {
        return new KDException(BosErrorCode.filterSqlBuilder, message);
    }
}
