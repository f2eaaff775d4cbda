// Stand-in of the Kingdee Cosmic platform: the fields and row indexes of one entry to highlight.
package kd.bos.ext.data.idi.model;

import java.io.Serializable;
import java.util.Set;

public class EntryHighLight implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String entryName;
    private String[] entryFields;
    private int[] entryIndexes;
    private int entrySize;
    private Set<String> customFuncEntryFieldSet;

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

    public int[] getEntryIndexes() {
        return entryIndexes;
    }

    public void setEntryIndexes(int[] entryIndexes) {
        this.entryIndexes = entryIndexes;
    }

    /** Number of rows of the entry; set when fields of custom functions span every row. */
    public int getEntrySize() {
        return entrySize;
    }

    public void setEntrySize(int entrySize) {
        this.entrySize = entrySize;
    }

    /** Entry fields that custom functions (sum_entry, arrayDiff...) read. */
    public Set<String> getCustomFuncEntryFieldSet() {
        return customFuncEntryFieldSet;
    }

    public void setCustomFuncEntryFieldSet(Set<String> customFuncEntryFieldSet) {
        this.customFuncEntryFieldSet = customFuncEntryFieldSet;
    }

    @Override
    protected EntryHighLight clone() {
        try {
            return (EntryHighLight) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
