/*
 * Holds the node entries found for the upstream and downstream bill chain, in list order; null
 * until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 上下游关键单据节点结果
 */
public class BillFlowResult {

    private List<TableLineNode> nodeList;

    public List<TableLineNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<TableLineNode> nodeList) {
        this.nodeList = nodeList;
    }
}
