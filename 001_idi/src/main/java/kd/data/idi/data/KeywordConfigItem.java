/*
 * One sensitive-word check row: an item id, the name of the field whose text is checked, and the
 * ids of the keyword libraries to check it against.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 敏感词检测的一行：检测字段及使用的敏感词库
 */
public class KeywordConfigItem {

    private String itemId;
    private String propertyName;
    private List<Long> keywordLibraryIds;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Null until set; returns the stored list, not a copy, so caller edits change this item.
     */
    public List<Long> getKeywordLibraryIds() {
        return keywordLibraryIds;
    }

    public void setKeywordLibraryIds(List<Long> keywordLibraryIds) {
        this.keywordLibraryIds = keywordLibraryIds;
    }
}
