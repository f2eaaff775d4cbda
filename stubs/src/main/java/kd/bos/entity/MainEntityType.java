// Stand-in of the Kingdee Cosmic platform: the main entity of a form, with its entries and fields at every level.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and all its entries and sub-entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** Fields of every level, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /** Finds a property by key at any level, or by "entry.field". */
    @Override
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType t = getAllEntities().get(name.substring(0, dot));
            return t == null ? null : t.getProperties().get(name.substring(dot + 1));
        }
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (EntityType t : getAllEntities().values()) {
            p = t.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Type holding the given properties; the stand-in gives the whole type, which holds them all. */
    public DynamicObjectType getSubEntityType(Collection<String> properties) {
        return this;
    }

    /** Data permission of the entity: by organisation (DIM_ORG) through its main org field, if it has one. */
    public PermissionControlType getPermissionControlType() {
        String org = mainOrg;
        if (org == null && getProperty("org") instanceof kd.bos.entity.property.OrgProp) {
            org = "org";
        }
        return new PermissionControlType(org == null ? "" : "DIM_ORG", org);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
