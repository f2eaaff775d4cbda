// Stand-in of the Kingdee Cosmic platform: the kinds of value formats a user can set.
package kd.bos.entity.format;

public enum FormatTypes {
    Number,
    Currency
}
