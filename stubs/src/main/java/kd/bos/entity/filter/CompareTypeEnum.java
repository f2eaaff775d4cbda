// Stand-in of the Kingdee Cosmic platform: the compare operators of filter rows, with their ids as stored in filter conditions.
// Group ids: 0 equality, 2 empty, 3 contains, 4 order, 5 relative date, 7 organisation, 9 field against field,
// 10 one of several, 11 current user, 12 item class. Input: 0 typed values, 1 picked from a list.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("1", "等于", "=", "", 0, 0, true, false),
    NOTEQUAL("2", "不等于", "<>", "", 0, 0, true, false),
    GREATER("3", "大于", ">", "", 4, 0, true, false),
    GREATEROREQUAL("4", "大于或等于", ">=", "", 4, 0, true, false),
    LESS("5", "小于", "<", "", 4, 0, true, false),
    LESSOREQUAL("6", "小于或等于", "<=", "", 4, 0, true, false),
    LIKE("59", "包含", "like", "", 3, 0, true, false),
    NOTLIKE("8", "不包含", "not like", "", 3, 0, true, false),
    IN("9", "等于任一", "IN", "", 10, 0, true, false),
    NOTIN("10", "不等于任一", "NOT IN", "", 10, 0, true, false),
    ISNULL("11", "为空", "is null", "ISNULL", 2, 0, false, false),
    ISNOTNULL("12", "不为空", "is not null", "NOTISNULL", 2, 0, false, false),
    BETWEEN("13", "介于", "between", "", 4, 0, true, false),
    TODAY("21", "今天", "", "TODAY", 5, 0, false, false),
    YESTERDAY("22", "昨天", "", "YESTERDAY", 5, 0, false, false),
    TOMORROW("23", "明天", "", "TOMORROW", 5, 0, false, false),
    THISWEEK("24", "本周", "", "THISWEEK", 5, 0, false, false),
    LASTWEEK("25", "上周", "", "LASTWEEK", 5, 0, false, false),
    NEXTWEEK("26", "下周", "", "NEXTWEEK", 5, 0, false, false),
    THISMONTH("27", "本月", "", "THISMONTH", 5, 0, false, false),
    LASTMONTH("28", "上月", "", "LASTMONTH", 5, 0, false, false),
    NEXTMONTH("29", "下月", "", "NEXTMONTH", 5, 0, false, false),
    LESSTHANOREQUALTODAY("30", "早于或等于N天前", "<=", "TODAYBEFORE", 5, 0, true, false),
    MORETHANOREQUALTODAY("31", "晚于或等于N天后", ">=", "TODAYAFTER", 5, 0, true, false),
    FIELDEQUAL("41", "等于字段", "=", "", 9, 1, true, true),
    FIELDNOTEQUAL("42", "不等于字段", "<>", "", 9, 1, true, true),
    CHECKBOXEQUAL("51", "等于", "=", "", 0, 1, true, false),
    CHECKBOXNOTEQUAL("52", "不等于", "<>", "", 0, 1, true, false),
    CHECKBOXIN("53", "等于任一", "IN", "", 10, 1, true, false),
    CURRENTUSER("61", "当前用户", "=", "CURRENTUSER", 11, 0, false, false),
    NOTCURRENTUSER("62", "非当前用户", "<>", "NOTCURRENTUSER", 11, 0, false, false),
    ITEMCLASSEQUALS("71", "等于", "=", "", 12, 0, true, false),
    ITEMCLASSNOTEQUALS("72", "不等于", "<>", "", 12, 0, true, false),
    ITEMCLASSLIKE("73", "包含", "like", "", 12, 0, true, false),
    ITEMCLASSNOTLIKE("74", "不包含", "not like", "", 12, 0, true, false),
    ITEMCLASSIN("75", "等于任一", "IN", "", 12, 0, true, false),
    ITEMCLASSNOTIN("76", "不等于任一", "NOT IN", "", 12, 0, true, false),
    ITEMCLASSISNULL("77", "为空", "is null", "ISNULL", 12, 0, false, false),
    ITEMCLASSISNOTNULL("78", "不为空", "is not null", "NOTISNULL", 12, 0, false, false),
    ORGEQUAL("112", "等于", "=", "", 7, 0, true, false),
    ORGIN("113", "等于任一", "IN", "", 7, 0, true, false),
    ORGNOTEQUAL("114", "不等于", "<>", "", 7, 0, true, false),
    ORGNOTIN("115", "不等于任一", "NOT IN", "", 7, 0, true, false);

    private final String id;
    final String name;
    final String operate;
    final String value;
    final int groupId;
    final int inputCtlType;
    final boolean needInput;
    final boolean fieldCompare;

    CompareTypeEnum(String id, String name, String operate, String value, int groupId, int inputCtlType,
                    boolean needInput, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.value = value;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.needInput = needInput;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    /** The operator of that id, or null. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
