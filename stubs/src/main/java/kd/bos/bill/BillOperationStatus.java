// Stand-in of the Kingdee Cosmic platform: the status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, VIEW
}
