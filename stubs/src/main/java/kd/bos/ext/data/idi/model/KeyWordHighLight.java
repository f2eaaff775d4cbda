// Stand-in of the Kingdee Cosmic platform: the highlight of a keyword check (header fields and entry cells that hold a keyword).
package kd.bos.ext.data.idi.model;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "keyword", orders = "highLightType")
public class KeyWordHighLight extends BaseHighLight {
    private static final long serialVersionUID = 1L;
    private EntryColumnHighLight[] entryColumnHighLights;

    public EntryColumnHighLight[] getEntryColumnHighLights() {
        return entryColumnHighLights;
    }

    public void setEntryColumnHighLights(EntryColumnHighLight[] entryColumnHighLights) {
        this.entryColumnHighLights = entryColumnHighLights;
    }
}
