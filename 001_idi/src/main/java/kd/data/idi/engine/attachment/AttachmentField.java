/*
 * Models one field of an AI recognition template, optionally nested under a parent field such as a
 * table column, and converts raw recognized values to Java types. The naming methods walk the
 * parent chain upward to build dotted paths, and optionally prefix the template's number or name.
 * convertDataType picks the target type from fieldType, which defaults to text.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.service.KDDateFormatUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

public class AttachmentField implements Serializable {
    private static final long serialVersionUID = -7503309279553379287L;
    private String name;
    private String displayName;
    private boolean isTable;
    private AITemplate template;
    private AttachmentField parent;
    /**
     * Defaults to "text", so fields built without the six-argument constructor convert values to
     * strings.
     */
    private String fieldType = "text";

    public AttachmentField() {

    }

    public AttachmentField(String name, String displayName, boolean isTable) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
    }

    public AttachmentField(String name, String displayName, boolean isTable, AITemplate template) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
        this.template = template;
    }

    public AttachmentField(String name, String displayName, boolean isTable, AITemplate template, AttachmentField parent) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
        this.template = template;
        this.parent = parent;
    }

    public AttachmentField(String name, String displayName, boolean isTable, AITemplate template, AttachmentField parent, String fieldType) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
        this.template = template;
        this.parent = parent;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isTable() {
        return isTable;
    }

    public void setTable(boolean table) {
        isTable = table;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public AttachmentField getParent() {
        return parent;
    }

    public void setParent(AttachmentField parent) {
        this.parent = parent;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Recurses through parents: a field "amount" whose parent is "items" yields "items.amount".
     * The parent chain must end at a field with no parent, or the recursion never stops.
     */
    public String getFullName() {
        if (this.parent != null) {
            return getParent().getFullName() + "." + this.name;
        }
        return this.name;
    }

    /**
     * Uses only this field's template, not the parents': with template number "INV" the example
     * becomes "INV.items.amount".
     */
    public String getFullNameAndTemplate(){
        if(this.getTemplate() != null){
            return this.getTemplate().getNumber() + "." + this.getFullName();
        }
        return this.getFullName();
    }

    public String getFullDisplayName() {
        if (this.parent != null) {
            return getParent().getFullDisplayName() + "." + this.displayName;
        }
        return this.displayName;
    }

    /**
     * Builds the same path from the template name and the display names, so it is meant for
     * showing to users.
     */
    public String getFullDisplayNameAndTemplate(){
        if(this.getTemplate() != null){
            return this.getTemplate().getName() + "." + this.getFullDisplayName();
        }
        return this.getFullDisplayName();
    }

    /**
     * A null value is returned as is; the result type depends on fieldType.
     */
    public Object convertDataType(Object fieldValue) {
        if (fieldValue == null) {
            return fieldValue;
        }
        Object result = null;
        // An empty string stays "" for text fields and becomes null for every other type, since no
        // type can parse it.
        if (fieldValue instanceof String && StringUtils.isEmpty((String)fieldValue)) {
            result = "text".equals(this.getFieldType()) ? String.valueOf(fieldValue) : null;
            return result;
        }

        // Switching on a String throws NullPointerException if fieldType was set to null; any type
        // not listed gives null.
        switch (this.getFieldType()) {
            case "text":
                result = String.valueOf(fieldValue);
                break;
            case "amount":
            case "num":
                String amountStr = String.valueOf(fieldValue);
                // Parses the text form, so "12.50" gives 12.50 with scale kept; a non-numeric
                // string throws NumberFormatException, which this method does not catch.
                result = new BigDecimal(amountStr);
                break;
            case "time":
                result = String.valueOf(fieldValue);
                break;
            case "short_date":
                try {
                    // Returns at once on success; a non-String value makes the cast fail, and that
                    // is caught below like a parse error.
                    return KDDateFormatUtils.getDateFormat().parse((String)fieldValue);
                } catch (Throwable ignore) {
                    // After logging, control breaks out and the method returns null.
                    SchemaExecutorLogger.error(ignore);
                }
                break;
            case "long_date":
                try {
                    // Assigned rather than returned, but the effect is the same: the parsed date
                    // on success, null after a logged failure.
                    result = KDDateFormatUtils.getDateTimeFormat().parse((String)fieldValue);
                } catch (Throwable ignore) {
                    SchemaExecutorLogger.error(ignore);
                }
                break;

        }
        return result;
    }
}
