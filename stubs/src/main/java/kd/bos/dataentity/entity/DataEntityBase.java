// Stand-in of the Kingdee Cosmic platform: base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
