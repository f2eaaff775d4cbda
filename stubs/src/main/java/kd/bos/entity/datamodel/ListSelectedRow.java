// Stand-in of the Kingdee Cosmic platform: a selected list row (primary key and name).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The bill number (or base-data number) of the row. */
    public String getBillNo() {
        return number;
    }

    public void setBillNo(String number) {
        this.number = number;
    }
}
