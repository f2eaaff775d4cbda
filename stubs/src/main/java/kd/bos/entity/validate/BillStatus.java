// Stand-in of the Kingdee Cosmic platform: the document status of a bill (C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
