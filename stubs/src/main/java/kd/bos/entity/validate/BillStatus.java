// Stand-in of the Kingdee Cosmic platform: the document status of a bill (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
