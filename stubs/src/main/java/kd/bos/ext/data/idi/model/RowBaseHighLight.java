// Stand-in of the Kingdee Cosmic platform: an IDI highlight that marks header fields and cells of entry rows.
package kd.bos.ext.data.idi.model;

public class RowBaseHighLight extends BaseHighLight {
    private static final long serialVersionUID = 1L;
    private EntryHighLight[] entryHighLight;

    public EntryHighLight[] getEntryHighLight() {
        return entryHighLight;
    }

    public void setEntryHighLight(EntryHighLight[] entryHighLight) {
        this.entryHighLight = entryHighLight;
    }
}
