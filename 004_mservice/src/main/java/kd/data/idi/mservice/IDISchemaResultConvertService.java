package kd.data.idi.mservice;

import java.util.Map;

/**
 *  数据集成 识别方案 结果转换服务
 */
public interface IDISchemaResultConvertService {

    /**
     * 将方案原始执行结果（originalExecuteSchema 返回的json）转换为PC端展示数据
     * @param schemaResult 方案原始执行结果json
     * @return PC端展示数据json
     */
    String pcDataConvert(String schemaResult);

    /**
     * 将方案原始执行结果（originalExecuteSchema 返回的json）转换为结构化的检查结果
     * @param schemaResult 方案原始执行结果json
     * @return 检查结果
     */
    Map<String, Object> jfhtDataConvert(String schemaResult);
}
