package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

/**
 *  数据集成 识别方案 结果服务
 */
public interface IDISchemaResultQueryService {

    /**
     * 根据单据id获取schema执行结果
     * @param billId
     * @param entityNumber
     * @return
     */
    @Deprecated
    List<Map<String, Object>> querySchemaResultByBill(String billId, String entityNumber);

    /**
     * 根据影像主键和页面id获取schema执行结果
     */
    Map<String, String> querySchemaResultByPkAndPageId(String pk, String pageId, String entityNumber);
}
