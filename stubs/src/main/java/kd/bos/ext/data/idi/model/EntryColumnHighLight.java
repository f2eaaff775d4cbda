// Stand-in of the Kingdee Cosmic platform: entry columns to highlight, with the hit cells of each field.
package kd.bos.ext.data.idi.model;

import java.io.Serializable;
import java.util.Map;

public class EntryColumnHighLight implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entryName;
    private String[] entryFields;
    private Map<String, int[]> fieldCellIndexMap;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String[] getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(String[] entryFields) {
        this.entryFields = entryFields;
    }

    /** Field key to the row indexes whose cell is hit. */
    public Map<String, int[]> getFieldCellIndexMap() {
        return fieldCellIndexMap;
    }

    public void setFieldCellIndexMap(Map<String, int[]> fieldCellIndexMap) {
        this.fieldCellIndexMap = fieldCellIndexMap;
    }
}
