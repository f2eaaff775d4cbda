// Stand-in of the Kingdee Cosmic platform: saves data entities to the store (new ids where missing).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] saved = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DataStore.get().save(dataEntities[i]);
            saved[i] = dataEntities[i];
        }
        return saved;
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.get().save(dataEntity);
    }
}
