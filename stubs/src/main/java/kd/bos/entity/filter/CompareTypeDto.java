// Stand-in of the Kingdee Cosmic platform: a compare operator as a filter grid column offers it (changeable by plug-ins).
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private LocaleString name;
    private boolean needInput;
    private final String className;
    private final int groupId;
    private int inputCtlType;
    private final boolean fieldCompare;
    private final boolean multiValue;
    private boolean visible;
    private final boolean defaultCompare;

    public CompareTypeDto(String id, LocaleString name, boolean needInput, String className, int groupId,
                          int inputCtlType, boolean fieldCompare, boolean multiValue, boolean visible,
                          boolean defaultCompare) {
        this.id = id;
        this.name = name;
        this.needInput = needInput;
        this.className = className;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.fieldCompare = fieldCompare;
        this.multiValue = multiValue;
        this.visible = visible;
        this.defaultCompare = defaultCompare;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public String getClassName() {
        return className;
    }

    public int getGroupId() {
        return groupId;
    }

    /** 0 typed, 1 picked from a list, -1 taken from the bill (no input). */
    public int getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDefaultCompare() {
        return defaultCompare;
    }
}
