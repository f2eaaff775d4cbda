// Stand-in of the Kingdee Cosmic platform: a field referring to base data.
package kd.bos.entity.property;

public interface IBasedataField {
}
