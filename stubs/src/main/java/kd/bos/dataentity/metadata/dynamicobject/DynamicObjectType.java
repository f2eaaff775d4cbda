// Stand-in of the Kingdee Cosmic platform: a dynamic entity type, the list of its properties and its primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private String extendName;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicSimpleProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Table name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        primaryKey.setPrimaryKey(true);
        this.primaryKey = primaryKey;
        if (getProperty(primaryKey.getName()) == null) {
            addProperty(primaryKey);
        }
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public <T extends DynamicProperty> T addProperty(T property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return addProperty(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        return addProperty(new DynamicSimpleProperty(name, type, defaultValue));
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        if (property.getDynamicCollectionItemPropertyType() != null) {
            property.getDynamicCollectionItemPropertyType().setParent(this);
        }
        return addProperty(property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
