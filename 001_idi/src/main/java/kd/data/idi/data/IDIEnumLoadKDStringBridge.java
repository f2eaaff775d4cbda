/*
 * Keeps a default text, a resource id and a system type, and hands them to ResManager.loadKDString
 * on every call, so an enum constant holding one gets text for the language current at that call.
 */
package kd.data.idi.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：保存文本与资源号，取值时按当前语言加载
 */
public class IDIEnumLoadKDStringBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public IDIEnumLoadKDStringBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
