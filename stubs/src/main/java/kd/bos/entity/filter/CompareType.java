// Stand-in of the Kingdee Cosmic platform: a compare operator offered for a filter field.
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final LocaleString name;
    private final String operate;
    private final String value;
    private final int groupId;
    private final int inputCtlType;
    private final boolean needInput;
    private final boolean fieldCompare;
    private String className;

    public CompareType(String id, LocaleString name, String operate, String value, int groupId, int inputCtlType,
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

    CompareType(CompareTypeEnum e) {
        this(e.getId(), new LocaleString(e.name), e.operate, e.value, e.groupId, e.inputCtlType, e.needInput, e.fieldCompare);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** The operator: =, <>, >, >=, <, <=, like, not like, IN, NOT IN, between, is null, is not null; "" for date constants. */
    public String getOperate() {
        return operate;
    }

    /** The constant it stands for (TODAY, ISNULL, NOTISNULL, TODAYBEFORE, ...), "" for plain operators. */
    public String getValue() {
        return value;
    }

    public int getGroupId() {
        return groupId;
    }

    /** 0: values are typed; 1: values are picked from a list. */
    public int getInputCtlType() {
        return inputCtlType;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    /** The value names another field to compare with. */
    public boolean isFieldCompare() {
        return fieldCompare;
    }

    /** The picker control used to enter values, if any. */
    public String getClassName() {
        return className;
    }
}
