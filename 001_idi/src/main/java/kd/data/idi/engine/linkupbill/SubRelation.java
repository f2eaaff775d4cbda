/*
 * Pairs a source sub-entry with a linked sub-entry by name and row index, and both indexes default
 * to -1 until set. EntryIndexRelation.clone calls clone here so each copy gets its own indexes.
 * Because every field is a String or an int, the shallow super.clone already gives an independent
 * copy.
 */
package kd.data.idi.engine.linkupbill;

/**
 * 源单、目标单分录下子分录的行对应关系
 */
public class SubRelation implements Cloneable {

    private String srcSubEntryName;
    private int srcSubEntryIndex = -1;
    private String linkSubEntryName;
    private int linkSubEntryIndex = -1;

    public String getSrcSubEntryName() {
        return srcSubEntryName;
    }

    public void setSrcSubEntryName(String srcSubEntryName) {
        this.srcSubEntryName = srcSubEntryName;
    }

    public int getSrcSubEntryIndex() {
        return srcSubEntryIndex;
    }

    public void setSrcSubEntryIndex(int srcSubEntryIndex) {
        this.srcSubEntryIndex = srcSubEntryIndex;
    }

    public String getLinkSubEntryName() {
        return linkSubEntryName;
    }

    public void setLinkSubEntryName(String linkSubEntryName) {
        this.linkSubEntryName = linkSubEntryName;
    }

    public int getLinkSubEntryIndex() {
        return linkSubEntryIndex;
    }

    public void setLinkSubEntryIndex(int linkSubEntryIndex) {
        this.linkSubEntryIndex = linkSubEntryIndex;
    }

    @Override
    public SubRelation clone() {
        try {
            return (SubRelation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
