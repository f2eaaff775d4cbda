// Stand-in of the Kingdee Cosmic platform: what a data lock is asked for (object, entity, operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String groupId;
    private final Long orgId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String description;

    public MutexLockInfo(String dataObjId, String groupId, Long orgId, String entityKey, String operationKey,
            boolean strict, String description) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.orgId = orgId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.description = description;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
