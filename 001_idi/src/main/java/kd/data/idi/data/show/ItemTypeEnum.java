/*
 * Fixed set of item kinds. getType gives the lowercase string that the item models store in their
 * type field.
 */
package kd.data.idi.data.show;

/**
 * 前端展现项的类型
 */
public enum ItemTypeEnum {
    TEXT("text"),
    ICON("icon"),
    HREF("href"),
    URL("url"),
    TIMELINE("timeline"),
    ROW("row");

    private final String type;

    ItemTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
