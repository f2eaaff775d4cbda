// Stand-in of the Kingdee Cosmic platform: how data permission of an entity is controlled (dimension and field).
package kd.bos.entity;

import java.io.Serializable;

public class PermissionControlType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimension;
    private final String dataDimensionField;

    public PermissionControlType(String dimension, String dataDimensionField) {
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }
}
