/*
 * The export side returns loaded data. The import side receives a Base64 string, which
 * implementations can turn back into an object with deSerialize through the platform
 * SerializationUtils.
 */
package kd.data.idi.export;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 数据导出导入：导出时加载数据，导入时解析序列化后的数据
 */
public interface IDataExImport {

    /**
     * @return 导出导入对象的标识，导入数据按它分组缓存
     */
    String getKey();

    /**
     * @return 导出导入对象的名称，用于导入失败的提示
     */
    String getTip();

    Object loadData();

    void parseImport(String base64);

    default Object deSerialize(String base64) {
        return SerializationUtils.deSerializeFromBase64(base64);
    }
}
