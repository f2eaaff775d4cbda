/*
 * Supplies a set of named functions to a formula engine through IFormulaFunctions: array
 * membership, time and date parsing, checks that place a date relative to today, date differences,
 * date and BigDecimal comparison, BigDecimal arithmetic, value-to-string and emptiness tests. The
 * constructor finds the functions by reflection and stores them under lower-cased names in a
 * registry. evalFunction looks a name up case-insensitively and invokes the matching private
 * method with the engine's argument list. Any failure from that method, including runtime
 * exceptions from casts or number parsing, reaches the caller as a KScriptException. The registry
 * is filled once in the constructor and only read afterwards.
 */
package kd.data.idi.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.formula.platform.api.FuncInfo;
import kd.bos.formula.platform.api.IFormulaFunctions;
import kd.bos.kscript.KScriptException;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

public class IDIFormulaFunctions implements IFormulaFunctions {
    /**
     * Registry from lower-cased function name to its metadata and Method; LinkedHashMap keeps the
     * order in which getDeclaredMethods returned them.
     */
    private final Map<String, IDIFuncInfo> funcInfo = new LinkedHashMap<>();

    public IDIFormulaFunctions() {
        // 仅注册 private、单个 List 参数且返回 Object 的方法，函数名按小写存储
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            int modifiers = method.getModifiers();
            int parameterCount = method.getParameterCount();
            Class<?> returnType = method.getReturnType();
            // The modifier test is an exact match, so a method that is private and also static or
            // final is skipped. This is why helpers such as checkDate, getDateFormat and the
            // static format helpers never become callable functions.
            if (modifiers != Modifier.PRIVATE || parameterCount != 1 || returnType != Object.class) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Only a parameter declared exactly as java.util.List qualifies; a method taking
            // ArrayList or Collection would be ignored.
            if (parameterTypes.length != 1 || parameterTypes[0] != List.class) {
                continue;
            }
            // The key is lower-cased but the stored name keeps its case, so "isToday" is found
            // under "istoday". Two methods differing only in case would share a key, and the later
            // one put replaces the earlier one. Category is always "OTHER".
            this.funcInfo.put(method.getName().toLowerCase(), new IDIFuncInfo(method.getName(), "", "", "OTHER", "", method));
        }
    }

    public boolean existFunction(String funcName) {
        if (funcName == null) {
            return false;
        }
        // Lower-cases the name like evalFunction does, so existence checks and calls agree on
        // matching.
        return this.funcInfo.containsKey(funcName.toLowerCase());
    }

    public String[] getAllFuncNames() {
        return this.funcInfo.keySet().toArray(new String[0]);
    }

    public String getFuncCategory(String funcName) {
        if (funcName != null) {
            // Unlike existFunction and evalFunction, the metadata getters use the name as given.
            // Registered keys are lower case, so "isToday" returns null here while "istoday" finds
            // the entry.
            if (this.funcInfo.containsKey(funcName)) {
                return this.funcInfo.get(funcName).getFuncCatetory();
            }
        }
        return null;
    }

    public String getFuncDesc(String funcName) {
        if (funcName != null) {
            if (this.funcInfo.containsKey(funcName)) {
                return this.funcInfo.get(funcName).getFuncDesc();
            }
        }
        return null;
    }

    public String getFuncCaption(String funcName) {
        if (funcName != null) {
            if (this.funcInfo.containsKey(funcName)) {
                return this.funcInfo.get(funcName).getFuncCaption();
            }
        }
        return null;
    }

    public String getFuncFormula(String funcName) {
        if (funcName != null) {
            if (this.funcInfo.containsKey(funcName)) {
                return this.funcInfo.get(funcName).getFuncFormula();
            }
        }
        return null;
    }

    public String getParaFormId(String funcName) {
        if (funcName != null) {
            if (this.funcInfo.containsKey(funcName)) {
                return this.funcInfo.get(funcName).getParaFormId();
            }
        }
        return null;
    }

    public Object evalFunction(String funcName, List list) throws KScriptException {

        if (funcName == null) {
            throw new KScriptException("funcName is null");
        }
        // A null name is rejected above because toLowerCase would otherwise throw a
        // NullPointerException instead of a script error.
        IDIFuncInfo funcInfo = this.funcInfo.get(funcName.toLowerCase());
        if (funcInfo == null) {
            throw new KScriptException(String.format("%s function not found!", funcName));
        }
        try {
            Method method = funcInfo.getMethod();
            // The call is made from inside the declaring class, so reflection may reach the
            // private methods. A KScriptException thrown by the function arrives wrapped in an
            // InvocationTargetException and is wrapped once more below, with the reflective
            // exception as cause.
            return method.invoke(this, list);
        } catch (Exception ex) {
            throw new KScriptException(ex.toString(), ex);
        }
    }

    /**
     * 数组构造。
     *
     * @param param
     * @return
     */
    private Object newArray(List param) {
        // Returns the engine's argument list itself, so newArray(a, b, c) yields a List that
        // arrayIn can take as its second argument.
        return param;
    }

    /**
     * 判断元素是否在数组中
     *
     * @param param
     * @return
     */
    private Object arrayIn(List param) throws KScriptException {
        if (param.size() != 2) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        // A localized ORM value is turned into its string form so it can equal a plain String
        // element; List.contains compares with equals.
        o = o instanceof OrmLocaleValue ? o.toString() : o;
        Object checkList = param.get(1);
        if (checkList instanceof List) {
            return ((List) checkList).contains(o);
        }
        throw new KScriptException("parameters error");
    }

    /**
     * 获取日期格式
     *
     * @return
     */
    private DateFormat getDateFormat() {
        return KDDateFormatUtils.getDateFormat();
    }

    /**
     * 获取日期时间格式
     *
     * @return
     */
    private DateFormat getDateTimeFormat() {
        return KDDateFormatUtils.getDateTimeFormat();
    }

    /**
     * 转换时分秒字符串为秒数 字符串格式（HH:mm:ss）
     *
     * @param param
     * @return
     * @throws KScriptException
     */
    private Object parseTime(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }

        String timeStr = String.valueOf(param.get(0));
        // Accepts hours 0–23, minutes and seconds 0–59, each with an optional leading zero. For
        // example "7:05:09" gives 7*3600 + 5*60 + 9 = 25509. "24:00:00" fails, and so does a null
        // argument, which String.valueOf turns into "null".
        Pattern pattern = Pattern.compile("^(20|21|22|23|[0-1]?\\d):([0-5]?\\d):([0-5]?\\d)$");
        Matcher matcher = pattern.matcher(timeStr.trim());
        boolean isOk = matcher.matches();
        if (!isOk) {
            throw new KScriptException("timeStr error");
        }

        String hourStr = matcher.group(1);
        String minStr = matcher.group(2);
        String secondStr = matcher.group(3);

        return Integer.parseInt(hourStr) * 3600 + Integer.parseInt(minStr) * 60 + Integer.parseInt(secondStr);
    }

    /**
     * 将日期字符串转换为日期，解析失败返回null
     *
     * @param param
     * @throws KScriptException
     */
    private Object parseDate(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        String dateStr = String.valueOf(param.get(0));
        try {
            // Any parse failure, including a null argument turned into "null", is caught and
            // turned into a null result instead of an error. This differs from parseTime, which
            // throws.
            return getDateFormat().parse(dateStr);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 将日期时间字符串转换为日期，解析失败返回null
     *
     * @param param
     * @throws KScriptException
     */
    private Object parseDateTime(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        String dateStr = String.valueOf(param.get(0));
        try {
            return getDateTimeFormat().parse(dateStr);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 判断是不是当天，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isToday(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        // Today and the argument are both rendered with the same date format and compared as text.
        // Two instants on the same day match as far as that format leaves out the time of day.
        String checkDate = dateFormat.format(KDDateUtils.today());

        String paramDate = "";
        if (o instanceof Date) {
            paramDate = dateFormat.format((Date) o);
        } else {
            try {
                // A string is parsed and re-formatted so that different spellings accepted by the
                // parser compare equal. A value that cannot be parsed never matches and the method
                // returns false.
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            } catch (Throwable e) {
            }
        }

        return checkDate.equals(paramDate);
    }

    /**
     * 判断是不是昨天，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isYesterday(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), -1));

        String paramDate = "";
        if (o instanceof Date) {
            paramDate = dateFormat.format((Date) o);
        } else {
            try {
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            } catch (Throwable e) {
            }
        }

        return checkDate.equals(paramDate);
    }

    /**
     * 判断是不是明天，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isTomorrow(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), 1));

        String paramDate = "";
        if (o instanceof Date) {
            paramDate = dateFormat.format((Date) o);
        } else {
            try {
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            } catch (Throwable e) {
            }
        }

        return checkDate.equals(paramDate);
    }

    /**
     * 是否指定日期之间
     *
     * @param startDate 开始日期
     * @param endDate   结束日期，不包括当前要比较的结束日期
     * @return
     */
    private Object checkDate(Object o, Date startDate, Date endDate) {
        // Tests the half-open range startDate <= date < endDate. Strings go through the platform
        // date format; a value that cannot be parsed gives FALSE rather than an exception. The
        // relative-date functions below differ only in the bounds they pass in.
        DateFormat dateFormat = getDateFormat();

        Date paramDate = null;
        if (o instanceof Date) {
            paramDate = (Date) o;
        } else {
            try {
                paramDate = dateFormat.parse(String.valueOf(o));
            } catch (Throwable e) {
            }
        }

        if (paramDate == null) {
            return Boolean.FALSE;
        }

        // The end bound is exclusive, so a date equal to endDate is outside the range.
        return startDate.getTime() <= paramDate.getTime() && paramDate.getTime() < endDate.getTime();
    }

    /**
     * 判断是不是本周，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isThisWeek(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        // Offset 0 selects the current week; the same KDDateUtils calls with -1 and 1 give the
        // previous and next week, and the month variants follow the same pattern.
        Date startDate = KDDateUtils.getTheWeekStart(0);
        Date endDate = KDDateUtils.getTheWeekEnd(0);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是不是上周，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isLastWeek(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        Date startDate = KDDateUtils.getTheWeekStart(-1);
        Date endDate = KDDateUtils.getTheWeekEnd(-1);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是不是本月，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isThisMonth(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        Date startDate = KDDateUtils.getTheMonthStart(0);
        Date endDate = KDDateUtils.getTheMonthEnd(0);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是不是上个月，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isLastMonth(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        Date startDate = KDDateUtils.getTheMonthStart(-1);
        Date endDate = KDDateUtils.getTheMonthEnd(-1);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是不是下周，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isNextWeek(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        Date startDate = KDDateUtils.getTheWeekStart(1);
        Date endDate = KDDateUtils.getTheWeekEnd(1);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是不是下个月，日期字符串和日期均可判断
     *
     * @param param
     * @return
     */
    private Object isNextMonth(List param) throws KScriptException {
        if (param.size() != 1) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        Date startDate = KDDateUtils.getTheMonthStart(1);
        Date endDate = KDDateUtils.getTheMonthEnd(1);

        return checkDate(o, startDate, endDate);
    }

    /**
     * 判断是否早于或等于N天前，日期字符串和日期均可判断
     *
     * @param param 日期，天数N
     * @return
     */
    private Object isTodayBefore(List param) throws KScriptException {
        if (param.size() != 2) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        // The upper bound is today plus (1 - N) days, and the lower bound is the earliest
        // representable Date, so only the upper limit applies. For N = 3 the offset is -2 and the
        // result is true for dates before today minus two days. A non-integer N throws
        // NumberFormatException, which evalFunction wraps.
        Date endDate = KDDateUtils.addDays(KDDateUtils.today(), 1 - Integer.parseInt(String.valueOf(param.get(1))));

        return checkDate(o, new Date(Long.MIN_VALUE), endDate);
    }

    /**
     * 判断是否晚于或等于N天后，日期字符串和日期均可判断
     *
     * @param param 日期，天数N
     * @return
     */
    private Object isTodayAfter(List param) throws KScriptException {
        if (param.size() != 2) {
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);

        // The lower bound is today plus N days, inclusive, with no practical upper bound. For N =
        // 2 any date from today plus two days onward gives true.
        Date startDate = KDDateUtils.addDays(KDDateUtils.today(), Integer.parseInt(String.valueOf(param.get(1))));

        return checkDate(o, startDate, new Date(Long.MAX_VALUE));
    }


    /**
     * 示例: dateDiffUnit(date1, date2, unit)
     *
     * @param paramList 第一个参数 date1, 第二个参数 date2, 第三个参数 unit（"Y",年；"Q",季度；"M",月；"D",日），不传时按日计算
     * @return
     */
    private Object dateDiffUnit(List paramList) throws KScriptException {

        if (paramList == null || paramList.size() < 2 || paramList.size() > 3) {
            throw new KScriptException("dateDiffUnit Function format error");
        }

        Object startDateParam = paramList.get(0);
        Object endDateParam = paramList.get(1);

        // Only String and Date arguments are accepted; numbers or other types raise a script error
        // here rather than during parsing.
        if (!(startDateParam instanceof String || startDateParam instanceof Date) ||
                !(endDateParam instanceof String || endDateParam instanceof Date)) {
            throw new KScriptException("dateDiffUnit parameter is out of specification");
        }

        String unit = paramList.size() == 3 ? String.valueOf(paramList.get(2)) : null;

        // Units are case-sensitive; "d" is rejected, while a missing third argument behaves like
        // "D".
        if (unit != null && !"Y".equals(unit) && !"Q".equals(unit) && !"M".equals(unit) && !"D".equals(unit)) {
            throw new KScriptException("dateDiffUnit unit is out of specification");
        }

        Date startDate;
        Date endDate;

        try {
            // Both dates are truncated to whole seconds in the default time zone before any
            // difference is taken. This way a Date and an equivalent string give the same result.
            startDate = startDateParam instanceof Date ? formatTimeStampToDate((Date) startDateParam)
                    : formatStringToDate(String.valueOf(startDateParam));
            endDate = endDateParam instanceof Date ? formatTimeStampToDate((Date) endDateParam)
                    : formatStringToDate(String.valueOf(endDateParam));
        } catch (ParseException exception) {
            throw new KScriptException("dateDiffUnit parse date error");
        }

        if (unit != null) {
            // Calendar fields are read in the JVM's default zone, the same zone the parsing above
            // used.
            LocalDateTime startLocalDateTime = LocalDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());
            LocalDateTime endLocalDateTime = LocalDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());

            // 用来计算年和月
            LocalDateTime tempDateTime = LocalDateTime.from(startLocalDateTime);

            // Whole years come first, then the remaining whole months after those years are added.
            // For example, from the 15th of January to the 10th of March two years later gives
            // years = 2 and months = 1. "Y" then returns 2 and "M" returns 2*12 + 1 = 25.
            long years = tempDateTime.until(endLocalDateTime, ChronoUnit.YEARS);
            tempDateTime = tempDateTime.plusYears(years);
            long months = tempDateTime.until(endLocalDateTime, ChronoUnit.MONTHS);

            switch (unit) {
                case "Y":
                    return (int) (years + months / 12);
                case "M":
                    return (int) (years * 12 + months);
                case "Q":
                    // Quarters count calendar quarter boundaries, not elapsed time. From the last
                    // day of March to the first day of April in the same year gives 0*4 + 2 - 1 =
                    // 1, although only one day passed. An end date before the start gives a
                    // negative value.
                    int[] monthQuarter = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
                    int yearDiff = endLocalDateTime.getYear() - startLocalDateTime.getYear();
                    int startMonthQuarter = monthQuarter[startLocalDateTime.getMonthValue() - 1];
                    int endMonthQuarter = monthQuarter[endLocalDateTime.getMonthValue() - 1];
                    return yearDiff * 4 + endMonthQuarter - startMonthQuarter;
                default:
                    break;
            }
        }
        // Used for "D" and when no unit is given. The millisecond difference is truncated toward
        // zero, so 36 hours gives 1 and minus 36 hours gives -1.
        return (int) TimeUnit.DAYS.convert(endDate.getTime() - startDate.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * 按照逻辑运算符比较两个日期的大小 示例: compareDate(date1, date2, compareflag)
     *
     * @param param 日期1， 日期2，比较运算符(==, >, <, !=, >=, <= )
     * @return 返回逻辑判断结果Boolean类型
     */
    private Object compareDate(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }

        if (param.size() != 3) {
            throw new KScriptException("parameters count must be 3");
        }

        if (param.get(0) == null || param.get(1) == null || param.get(2) == null) {
            throw new KScriptException("parameters is null");
        }

        // The operator must be a String; another type fails the cast with a ClassCastException
        // that evalFunction wraps.
        String compareFlag = (String) param.get(2);
        if (!compareFlag.equals("==") && !compareFlag.equals(">") && !compareFlag.equals("<") && !compareFlag.equals("!=")
                && !compareFlag.equals(">=") && !compareFlag.equals("<=")) {
            throw new KScriptException("No 3 parameter is not a comparison operator.");
        }

        String param1 = formatToString(param.get(0));
        String param2 = formatToString(param.get(1));

        // The comparison is plain string ordering after formatToString. It matches date order only
        // when both sides have the same digit layout, such as yyyyMMdd against yyyyMMdd. A string
        // that still holds a time part compares character by character with its spaces and colons.
        int compareResult = param1.compareTo(param2);
        boolean result = false;
        switch (compareFlag) {
            case "==":
                result = compareResult == 0;
                break;
            case ">":
                result = compareResult > 0;
                break;
            case "<":
                result = compareResult < 0;
                break;
            case "!=":
                result = compareResult != 0;
                break;
            case ">=":
                result = compareResult >= 0;
                break;
            case "<=":
                result = compareResult <= 0;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 按照逻辑运算符比较两个数大小 示例: compareBigDecimal(BigDecimal1, BigDecimal2， compareflag)
     *
     * @param param 数1， 数2， 比较运算符(==, >, <, !=, >=, <= )
     * @return 返回逻辑判断结果Boolean类型
     */
    private Object compareBigDecimal(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }

        if (param.size() != 3) {
            throw new KScriptException("parameters count must be 3");
        }

        if (param.get(0) == null || param.get(1) == null) {
            throw new KScriptException("parameters is null");
        }

        // A null operator fails every equals test below and is reported as an invalid operator
        // instead of causing a NullPointerException.
        String compareFlag = (String) param.get(2);
        if (!"==".equals(compareFlag) && !">".equals(compareFlag)
                && !"<".equals(compareFlag) && !"!=".equals(compareFlag)
                && !">=".equals(compareFlag) && !"<=".equals(compareFlag)) {
            throw new KScriptException("No 3 parameter is not a comparison operator.");
        }

        BigDecimal param1 = formatToBigDecimal(param.get(0));
        BigDecimal param2 = formatToBigDecimal(param.get(1));

        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 are equal under "==", unlike
        // BigDecimal.equals.
        int compareResult = param1.compareTo(param2);
        boolean result = false;
        switch (compareFlag) {
            case "==":
                result = compareResult == 0;
                break;
            case ">":
                result = compareResult > 0;
                break;
            case "<":
                result = compareResult < 0;
                break;
            case "!=":
                result = compareResult != 0;
                break;
            case ">=":
                result = compareResult >= 0;
                break;
            case "<=":
                result = compareResult <= 0;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * 按照运算符计算两个数 示例: calculateBigDecimal(BigDecimal1, BigDecimal2， calculateflag, scale)
     *
     * @param param 数1， 数2， 运算符(+, -, *, /, % )，小数位数（可选，默认2）
     * @return 返回四舍五入后的BigDecimal计算结果
     */
    private Object calculateBigDecimal(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }

        if (param.size() != 3 && param.size() != 4) {
            throw new KScriptException("parameters count must be 3 or 4");
        }

        if (param.get(0) == null || param.get(1) == null || param.get(2) == null) {
            throw new KScriptException("parameters is null");
        }

        String calculateFlag = (String) param.get(2);
        if (!"+".equals(calculateFlag) && !"-".equals(calculateFlag)
                && !"*".equals(calculateFlag) && !"/".equals(calculateFlag)
                && !"%".equals(calculateFlag)) {
            throw new KScriptException("No 3 parameter is not a comparison operator.");
        }

        BigDecimal param1 = formatToBigDecimal(param.get(0));
        BigDecimal param2 = formatToBigDecimal(param.get(1));

        // The optional fourth argument must be an Integer object; a Long or a String fails the
        // cast. Without it, results are rounded to 2 decimal places.
        int scale = param.size() == 4 ? (Integer) param.get(3) : 2;

        switch (calculateFlag) {
            case "+":
                return param1.add(param2).setScale(scale, BigDecimal.ROUND_HALF_UP);
            case "-":
                return param1.subtract(param2).setScale(scale, BigDecimal.ROUND_HALF_UP);
            case "*":
                return param1.multiply(param2).setScale(scale, BigDecimal.ROUND_HALF_UP);
            case "/":
                // Division rounds to the scale directly, so 1 / 3 gives 0.33 and 2 / 3 gives 0.67.
                // A zero divisor throws ArithmeticException, which evalFunction wraps.
                return param1.divide(param2, scale, BigDecimal.ROUND_HALF_UP);
            case "%":
                return param1.remainder(param2).setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Reduces a Date to its yyyyMMdd text in the default time zone. A String only loses '-' and
     * '/' characters, so "yyyy-MM-dd" and "yyyy/MM/dd" spellings become the same digit string. A
     * new SimpleDateFormat is built on each call instead of sharing one instance.
     */
    private static String formatToString(Object dateParam) {
        if (dateParam instanceof Date) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            return simpleDateFormat.format(dateParam);
        } else if (dateParam instanceof String) {
            String strDate = (String) dateParam;
            strDate = strDate.replaceAll("\\-|/", "");
            return strDate;
        }

        return dateParam.toString();
    }

    private static BigDecimal formatToBigDecimal(Object param) {
        if (param instanceof BigDecimal) {
            return (BigDecimal) param;
        } else if (param instanceof String) {
            // A non-numeric string throws NumberFormatException, which evalFunction reports as a
            // script error.
            return new BigDecimal((String) param);
        }

        // Other types go through their decimal text. A Double 0.1 becomes exactly 0.1 rather than
        // the long binary expansion that new BigDecimal(double) would produce.
        return new BigDecimal(String.valueOf(param));
    }

    /**
     * Adds the reflected Method to the platform's FuncInfo metadata so evalFunction can invoke the
     * function from its registry entry.
     */
    private static class IDIFuncInfo extends FuncInfo {
        private Method method;

        IDIFuncInfo(String name, String caption, String formula, String category, String desc, Method method) {
            super(name, caption, formula, category, desc);
            this.method = method;
        }

        Method getMethod() {
            return this.method;
        }
    }

    /**
     * 将String类型的日期转化成Date型的日期
     *
     * @param dateStr String类型的日期
     * @return 返回Date类型的日期
     * @throws ParseException
     */
    private Date formatStringToDate(String dateStr) throws ParseException {
        // 先将格式全部相同并仅将时间精确到秒
        if (dateStr.contains("/")) {
            // Slashes and pipes are turned into dashes so that all input spellings fit the single
            // pattern below.
            dateStr = dateStr.replaceAll("/", "-");
        }

        if (dateStr.contains("|")) {
            dateStr = dateStr.replaceAll("\\|", "-");
        }

        // A string of at most 10 characters is treated as date-only and given midnight. For
        // example "yyyy/M/d" input becomes "yyyy-M-d 00:00:00", which the lenient parser accepts
        // despite the single-digit month and day.
        if (dateStr.length() <= 10) {
            dateStr = dateStr + " 00:00:00";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // parse(String) stops at the end of the matched pattern, so trailing text such as
        // fractional seconds after the seconds field is ignored.
        return dateFormat.parse(dateStr);
    }

    /**
     * 将日期精确到秒，去掉毫秒
     *
     * @param unFormatDate
     * @return
     * @throws ParseException
     */
    private Date formatTimeStampToDate(Date unFormatDate) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting to seconds and parsing back, both in the default zone, drops the
        // milliseconds. This keeps Date arguments at the same precision as parsed strings.
        return dateFormat.parse(dateFormat.format(unFormatDate));
    }

    /**
     * 示例: valueToString(value) value 支持int型，Integer型，long型，Long型，double型，Double型，BigDecimal型。 返回 String类型
     * value。
     */
    private Object valueToString(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }

        if (param.size() != 1) {
            throw new KScriptException("parameters count must be 1");
        }

        String value = "";

        // A null argument becomes an empty result instead of the text "null" that String.valueOf
        // would give.
        if (param.get(0) == null) {
            value = "";
        } else {
            value = String.valueOf(param.get(0));
        }

        return value == null ? "" : value;
    }

    /**
     * 判断就是字符串字段或者值是不是为空
     * 示例: isNull(value)
     *
     * @param param 字段名或者值
     * @return true 为空，反之false
     */
    private Object isNull(List param) throws KScriptException {
        if (param == null) {
            // Unlike the other functions, a missing argument list counts as empty instead of
            // raising an error.
            return true;
        }

        if (param.size() != 1) {
            throw new KScriptException("parameters count must be 1");
        }

        Object paramObj = param.get(0);

        if (paramObj == null) {
            return true;
        }

        // Text values, including localized ORM values, are empty when their string form is empty.
        if (paramObj instanceof String || (paramObj instanceof OrmLocaleValue)) {
            return StringUtils.isEmpty(paramObj.toString());
        } else if (paramObj instanceof Number) {
            // Any number equal to zero counts as null, at any scale, so 0, 0L and 0.00 all return
            // true.
            return BigDecimal.ZERO.compareTo(new BigDecimal(paramObj.toString())) == 0;
        }

        // Any other non-null type, such as a Date or Boolean, is never considered empty.
        return false;
    }
}
