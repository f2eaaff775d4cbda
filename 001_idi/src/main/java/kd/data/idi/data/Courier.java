/*
 * One shipment: carrier, waybill number, a time description, a success flag and its tracking nodes
 * in the order they are added.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个运单及其物流轨迹
 */
public class Courier {

    private String company;
    private String order;
    private String timeDesc;
    private boolean success;
    /**
     * Starts as an empty list so addTableLineNode works at once; after setTableLine(null),
     * addTableLineNode throws NullPointerException.
     */
    private List<TableLineNode> tableLine = new ArrayList<>();

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<TableLineNode> getTableLine() {
        return tableLine;
    }

    public void setTableLine(List<TableLineNode> tableLine) {
        this.tableLine = tableLine;
    }

    public void addTableLineNode(TableLineNode node) {
        tableLine.add(node);
    }
}
