// Stand-in of the Kingdee Cosmic platform: turns a filter condition into a QFilter over the entity's metadata and
// into filter text. Rows are joined by the logic of the row before ("0" and, "1" or), AND before OR, brackets first.
// The QFilter's root is the first row's condition; the other rows are added to it with and()/or().
// Rows that need a value and have none, and rows whose operator is the app's own (not a CompareTypeEnum id) are
// left out; field-to-field rows only go into the text.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final List<FilterField> fields;
    private final FilterObject filterObject = new FilterObject();
    private final IFilterValueSetter valueSetter = new DefaultFilterValueSetter();
    private ITimeService timeService;
    private IUserService userService;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, false, null);
    }

    /**
     * @param useGivenFields true: a row's field is looked up first among the given fields (by field name, then full name)
     * @param fields         fields of the entity prepared by the caller
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean useGivenFields,
                         List<FilterField> fields) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
        this.fields = useGivenFields && fields != null ? fields : new ArrayList<>();
    }

    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /**
     * Builds the QFilter and the filter text.
     *
     * @param skipInvalidRows true: rows with an unknown field are left out instead of failing
     */
    public void buildFilter(boolean skipInvalidRows) {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = filterCondition == null || filterCondition.getFilterRow() == null
                ? new ArrayList<>() : filterCondition.getFilterRow();
        int depth = 0;
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                    depth++;
                }
            }
            tokens.add(row(row, skipInvalidRows));
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                    if (--depth < 0) {
                        throw new KDBizException("左括号与右括号不匹配，请重新设置。");
                    }
                }
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(nz(row.getLogic()).trim()) ? "OR" : "AND");
            }
        }
        if (depth != 0) {
            throw new KDBizException("左括号与右括号不匹配，请重新设置。");
        }
        Part result = tokens.isEmpty() ? new Part(null, null) : new Parser(tokens).expr();
        qFilter = result.filter;
        filterObject.setFilter(result.text);
    }

    /** A built piece: its QFilter (null when it has none) and its text (null when empty). */
    private static final class Part {
        final QFilter filter;
        final String text;

        Part(QFilter filter, String text) {
            this.filter = filter;
            this.text = text;
        }

        Part join(String op, Part other) {
            QFilter f = filter == null ? other.filter : other.filter == null ? filter
                    : "OR".equals(op) ? filter.or(other.filter) : filter.and(other.filter);
            String t = text == null ? other.text : other.text == null ? text : text + " " + op + " " + other.text;
            return new Part(f, t);
        }
    }

    /** expr := term (OR term)*; term := factor (AND factor)*; factor := ( expr ) | row. */
    private static final class Parser {
        private final List<Object> tokens;
        private int pos;

        Parser(List<Object> tokens) {
            this.tokens = tokens;
        }

        Part expr() {
            Part part = term();
            while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
                pos++;
                part = part.join("OR", term());
            }
            return part;
        }

        private Part term() {
            Part part = factor();
            while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
                pos++;
                part = part.join("AND", factor());
            }
            return part;
        }

        private Part factor() {
            Object token = tokens.get(pos++);
            if ("(".equals(token)) {
                Part inner = expr();
                pos++;
                return new Part(inner.filter, inner.text == null ? null : "(" + inner.text + ")");
            }
            return (Part) token;
        }
    }

    private Part row(SimpleFilterRow row, boolean skipInvalidRows) {
        CompareTypeEnum op = CompareTypeEnum.createCompareTypeEnum(row.getCompareType());
        if (op == null) {
            return new Part(null, null);
        }
        FilterField field = field(row);
        if (field == null) {
            if (skipInvalidRows) {
                return new Part(null, null);
            }
            throw new KDBizException("字段不存在：" + row.getFieldName());
        }
        String prop = row.getFieldName();
        List<Object> values = new ArrayList<>();
        for (Object v : valueSetter.getFieldValue(row)) {
            if (v instanceof Collection) {
                values.addAll((Collection<?>) v);
            } else if (v != null && !"".equals(v)) {
                values.add(v);
            }
        }
        if (op.needInput && values.isEmpty()) {
            return new Part(null, null);
        }
        int type = field.getFieldType();
        boolean date = type == Types.DATE || type == Types.TIMESTAMP;
        Object v0 = values.isEmpty() || op.fieldCompare ? null : convert(values.get(0), type);
        boolean day = date && !values.isEmpty() && values.get(0) instanceof String && !((String) values.get(0)).contains(":");
        switch (op) {
            case EQUAL:
            case CHECKBOXEQUAL:
            case ORGEQUAL:
            case ITEMCLASSEQUALS:
                return day ? part(q(prop, ">=", v0).and(q(prop, "<", addDays((Date) v0, 1))), prop, "=", v0)
                        : part(q(prop, "=", v0), prop, "=", v0);
            case NOTEQUAL:
            case CHECKBOXNOTEQUAL:
            case ORGNOTEQUAL:
            case ITEMCLASSNOTEQUALS:
                return day ? part(q(prop, "<", v0).or(q(prop, ">=", addDays((Date) v0, 1))), prop, "<>", v0)
                        : part(q(prop, "<>", v0), prop, "<>", v0);
            case GREATER:
                return day ? part(q(prop, ">=", addDays((Date) v0, 1)), prop, ">", v0) : part(q(prop, ">", v0), prop, ">", v0);
            case GREATEROREQUAL:
                return part(q(prop, ">=", v0), prop, ">=", v0);
            case LESS:
                return part(q(prop, "<", v0), prop, "<", v0);
            case LESSOREQUAL:
                return day ? part(q(prop, "<", addDays((Date) v0, 1)), prop, "<=", v0) : part(q(prop, "<=", v0), prop, "<=", v0);
            case IN:
            case NOTIN:
            case CHECKBOXIN:
            case ORGIN:
            case ORGNOTIN:
            case ITEMCLASSIN:
            case ITEMCLASSNOTIN: {
                List<Object> list = values.stream().map(v -> convert(v, type)).collect(Collectors.toList());
                String cp = op.operate.toLowerCase();
                return part(q(prop, cp, list), prop, cp, list);
            }
            case LIKE:
            case NOTLIKE:
            case ITEMCLASSLIKE:
            case ITEMCLASSNOTLIKE:
                return part(q(prop, op.operate, "%" + values.get(0) + "%"), prop, op.operate, values.get(0));
            case ISNULL:
            case ITEMCLASSISNULL:
                return part(q(prop, "is null", null), prop, "is null", null);
            case ISNOTNULL:
            case ITEMCLASSISNOTNULL:
                return part(q(prop, "is not null", null), prop, "is not null", null);
            case BETWEEN: {
                Object v1 = values.size() > 1 ? convert(values.get(1), type) : v0;
                boolean endDay = date && values.get(values.size() - 1) instanceof String
                        && !((String) values.get(values.size() - 1)).contains(":");
                QFilter end = endDay ? q(prop, "<", addDays((Date) v1, 1)) : q(prop, "<=", v1);
                return new Part(q(prop, ">=", v0).and(end), prop + " between " + text(v0) + " and " + text(v1));
            }
            case CURRENTUSER:
            case NOTCURRENTUSER: {
                long user = userService != null ? userService.getCurrentUserId() : RequestContext.get().getCurrUserId();
                return part(q(prop, op.operate, user), prop, op.operate, user);
            }
            case FIELDEQUAL:
            case FIELDNOTEQUAL:
                return new Part(null, prop + " " + op.operate + " " + values.get(0));
            case LESSTHANOREQUALTODAY: {
                Date end = addDays(today(), 1 - number(values.get(0)));
                return new Part(q(prop, "<", end), prop + " < " + text(end));
            }
            case MORETHANOREQUALTODAY: {
                Date start = addDays(today(), number(values.get(0)));
                return new Part(q(prop, ">=", start), prop + " >= " + text(start));
            }
            default:
                return range(prop, op);
        }
    }

    /** TODAY .. NEXTMONTH: the period as [start, end). */
    private Part range(String prop, CompareTypeEnum op) {
        Calendar c = Calendar.getInstance();
        c.setTime(today());
        int field = Calendar.DAY_OF_MONTH;
        int offset = 0;
        switch (op) {
            case YESTERDAY:
                offset = -1;
                break;
            case TOMORROW:
                offset = 1;
                break;
            case THISWEEK:
            case LASTWEEK:
            case NEXTWEEK:
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                field = Calendar.WEEK_OF_YEAR;
                offset = op == CompareTypeEnum.LASTWEEK ? -1 : op == CompareTypeEnum.NEXTWEEK ? 1 : 0;
                break;
            case THISMONTH:
            case LASTMONTH:
            case NEXTMONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                field = Calendar.MONTH;
                offset = op == CompareTypeEnum.LASTMONTH ? -1 : op == CompareTypeEnum.NEXTMONTH ? 1 : 0;
                break;
            default:
                break;
        }
        c.add(field, offset);
        Date start = c.getTime();
        c.add(field, 1);
        Date end = c.getTime();
        return new Part(q(prop, ">=", start).and(q(prop, "<", end)),
                prop + " >= " + text(start) + " AND " + prop + " < " + text(end));
    }

    private FilterField field(SimpleFilterRow row) {
        for (FilterField f : fields) {
            if (f.getFieldName().equals(row.getFieldName()) || f.getFullFieldName().equals(row.getFieldName())) {
                return f;
            }
        }
        return FilterField.create(entityType, row.getFieldName());
    }

    private static QFilter q(String prop, String cp, Object value) {
        return new QFilter(prop, cp, value);
    }

    private static Part part(QFilter filter, String prop, String cp, Object value) {
        return new Part(filter, prop + " " + cp + (value == null ? "" : " " + text(value)));
    }

    private static String text(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(FilterBuilder::text).collect(Collectors.joining(",", "(", ")"));
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : "'" + value + "'";
    }

    /** The value in the field's type: Date, Long, Integer, BigDecimal, Boolean or String. */
    private static Object convert(Object value, int type) {
        String s = String.valueOf(value).trim();
        switch (type) {
            case Types.DATE:
            case Types.TIMESTAMP:
                return value instanceof Date ? value : parseDate(s);
            case Types.CHAR:
                return value instanceof Boolean ? value : "1".equals(s) || "true".equalsIgnoreCase(s);
            case Types.VARCHAR:
                return s;
            default:
                if (value instanceof Number) {
                    return value;
                }
                try {
                    BigDecimal d = new BigDecimal(s);
                    return type == Types.BIGINT ? (Object) d.longValue() : type == Types.INTEGER ? (Object) d.intValue() : d;
                } catch (NumberFormatException e) {
                    throw new KDBizException("无效的输入值：" + s);
                }
        }
    }

    private static Date parseDate(String s) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                if (s.length() == pattern.length() || !pattern.contains(":")) {
                    return format.parse(s);
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new KDBizException("无效的日期值：" + s);
    }

    private static int number(Object value) {
        try {
            return new BigDecimal(String.valueOf(value).trim()).intValue();
        } catch (NumberFormatException e) {
            throw new KDBizException("无效的输入值：" + value);
        }
    }

    private Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(timeService != null ? timeService.getCurrentSystemTime() : new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
