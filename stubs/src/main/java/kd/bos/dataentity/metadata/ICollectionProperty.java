// Stand-in of the Kingdee Cosmic platform: a property holding a collection of data entities (entry rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
