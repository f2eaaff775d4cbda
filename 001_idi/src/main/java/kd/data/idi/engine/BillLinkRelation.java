/*
 * Serializable holder that links a source bill, and optionally one named entry row of it, to a
 * list of linked bill objects, the entry name on the linked side, and nested lists of entry
 * indexes. It holds only state with plain getters and setters and no logic.
 */
package kd.data.idi.engine;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillLinkRelation implements Serializable{

    /**
     * A fixed value keeps the serialization identity from depending on the JVM-computed default.
     */
    private static final long serialVersionUID = -1;

    private DynamicObject srcBillObj = null;
    private String srcEntryName = null;
    /**
     * Starts at -1 rather than null, so getSrcEntryIndex returns -1 until a setter runs.
     */
    private Integer srcEntryIndex = -1;
    private List<DynamicObject> linkBillObjs = null;
    private String linkEntryName = null;
    private List<List<Integer>> linkEntryIndexList = null;

    public DynamicObject getSrcBillObj() {
        return srcBillObj;
    }
    public void setSrcBillObj(DynamicObject srcBillObj) {
        this.srcBillObj = srcBillObj;
    }

    public Integer getSrcEntryIndex(){
        return srcEntryIndex;
    }
    public void setSrcEntryIndex(Integer srcEntryIndex){
        this.srcEntryIndex = srcEntryIndex;
    }

    public List<DynamicObject> getLinkBillObjs() {
        return linkBillObjs;
    }
    public void setLinkBillObjs(List<DynamicObject> linkBillObjs) {
        this.linkBillObjs = linkBillObjs;
    }

    public List<List<Integer>> getLinkEntryIndexList() {
        return linkEntryIndexList;
    }
    public void setLinkEntryIndexList(List<List<Integer>> linkEntryIndexList ){
        this.linkEntryIndexList = linkEntryIndexList;
    }

    public String getSrcEntryName() {
        return srcEntryName;
    }
    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public String getLinkEntryName() {
        return linkEntryName;
    }
    public void setLinkEntryName(String linkEntryName) {
        this.linkEntryName = linkEntryName;
    }
}
