package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 *  数据集成 识别方案 微服务接口类
 */
public interface IDISchemaService {
    /**
     * 查找匹配的Schema
     *
     * @param bill 单据
     * @return 匹配到的 SchemaId
     * @see 已废弃的方法，势必需要删除 {@link #findMatchSchema(Object, String)}
     */
    @Deprecated
    String findMatchSchema(DynamicObject bill);

    /**
     * 执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @return batchNo
     * @see 已废弃的方法，势必需要删除 {@link #executeSchema(Object, String, String, String)}
     */
    @Deprecated
    String executeSchema(DynamicObject operDyna);

    /**
     * 执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @return batchNo
     * @see 已废弃的方法，势必需要删除 {@link #executeSchema(Object, String, String, String)}
     */
    @Deprecated
    String executeSchema(DynamicObject operDyna, String sql);

    /**
     * 根据影像主键，执行指定单据智能识别图片
     *
     * @param operDyna
     * @param pkList   影像数据的PK列表
     * @return batchNo 结果批次号
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByList(Object, String, List, String)}
     */
    @Deprecated
    String executeSchemaByList(DynamicObject operDyna, List<String> pkList);

    /**
     * 执行指定单据智能识别图片，有缓存机制，当某一个影像执行过schema后，将不再执行
     *
     * @param operDyna 单据
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByListPageId(Object, String, String)}
     */
    @Deprecated
    String executeSchemaByList(DynamicObject operDyna);

    /**
     * 执行指定文件智能识别，不经过影像表
     *
     * @param operDyna 文件单据
     * @param pkList   影像数据的PK列表
     * @return batchNo 结果批次号
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaNativeByList(Object, String, List)}
     */
    @Deprecated
    String executeSchemaNativeByList(DynamicObject operDyna, List<String> pkList);

    /**
     * 执行单据移动端识别
     *
     * @param operDyna 文件单据
     * @param pkList   影像数据的PK列表
     * @param isSync   是否同步识别
     * @return batchNo 结果批次号
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaMobile(Object, String, List, boolean)}
     */
    @Deprecated
    String executeSchemaMobile(DynamicObject operDyna, List<String> pkList, boolean isSync);

    /**
     * 获取指定批次号的识别结果
     *
     * @param operDyna 文件单据
     * @param pkList   影像数据的PK列表
     * @return 批次
     * @see 已废弃的方法，势必需要删除 {@link #getSchemaSummary(Object, String, List)}
     */
    @Deprecated
    String getSchemaSummary(DynamicObject operDyna, List<String> pkList);

    /**
     * snow专用接口
     *
     * @param operDyna
     * @param isPriority
     * @return
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaCourier(Object, String, String, Map, String)}
     */
    @Deprecated
    String executeSchemaCourier(DynamicObject operDyna, String schemaNo, Map<String, CourierParam> isPriority);

    /**
     * 对单据真正识别执行入口经过增加推荐执行的源方法。
     *
     * @param operDyna 单据
     * @return batchNo
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByListExt(Object, String, List)}
     */
    @Deprecated
    String executeSchemaByListExt(DynamicObject operDyna, List<String> pkList);

    /**
     * 自动找到对应的影像PK列表，并且自动方案自动识别
     *
     * @param operDyna 单据
     * @return batchNo
     */
    String billControl(DynamicObject operDyna);

    /**
     * Deprecated form of billControl that takes the bill id, the entity number and an explicit
     * list of image keys. The DynamicObject form above stays current and finds the image key list
     * by itself from the loaded bill. To handle several bills in one call, use batchBillControl at
     * the end of this interface, which returns one result string per list entry.
     */
    @Deprecated
    String billControl(Object billId, String entityNumber, List<String> pkList) ;

    /**
     * 对单据真正识别执行入口经过增加推荐执行的源方法。
     *
     * @param operDyna 单据
     * @return batchNo
     */
    String originalExecuteSchema(DynamicObject operDyna);

    /**
     * 对单据真正识别执行入口经过增加推荐执行的源方法。
     *
     * @param operDyna 单据
     * @return batchNo
     */
    String originalExecuteSchema(DynamicObject operDyna, String models);

    /**
     * 根据schemaId获取方案基本信息
     *
     * @param schemaId
     * @return
     */
    ServiceResult<Object> querySchemaBasicInfo(Long schemaId);

    /**
     * Runs recognition for the loaded bill and the given page id, and returns the batch number, as
     * documented on its bill id overload below. This DynamicObject form is not deprecated. A
     * sibling takes the bill id and entity number instead of a loaded bill, and a third overload
     * further down adds extParms. A change to this contract should cover all three forms, since
     * callers may use any of them.
     */
    String executeSchemaByPageId(DynamicObject dynaObject, String pageId);

    /**
     * 执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @return bathNo
     */
    String executeSchema(DynamicObject operDyna, String sql, String pageId);

    /**
     * 通过影像主键，执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @param pkList   影像主键
     * @return bathno
     */
    String executeSchemaByList(DynamicObject operDyna, List<String> pkList, String pageId);

    /**
     * 执行指定单据智能识别图片，由于缓存机制，当某一个影像执行过schema后，将不再执行
     *
     * @param operDyna 单据
     * @return bathNo
     */
    String executeSchemaByListPageId(DynamicObject operDyna, String pageId);


    /**
     * snow专用接口，当前存在单据影像
     *
     * @param runningBill   单据
     * @param courierParams 服务过程执行参数
     * @return
     * @see {@link #executeSchema(DynamicObject operDyna, String sql) }
     */
    String executeSchemaCourier(DynamicObject runningBill, String entNum, Map<String, CourierParam> courierParams, String pageId);


    /**
     * Replacement that the deprecated findMatchSchema(DynamicObject) names in its see link. Per
     * that documentation, it returns the id of the matched schema as a string. The methods below
     * follow the same pattern: a bill id plus entity number takes the place of the loaded
     * DynamicObject. Several deprecated methods above link to these forms by exact parameter list,
     * among them executeSchemaNativeByList, executeSchemaMobile, executeSchemaByListExt and
     * getSchemaSummary. Renaming or reordering parameters here breaks those links.
     */
    String findMatchSchema(Object billId, String entityNumber);

    /**
     * 通过影像主键，执行指定文件智能识别，不经过影像表
     *
     * @param billId 单据id
     * @param pkList   影像主键
     * @return bathNo
     */
    String executeSchemaNativeByList(Object billId, String entityNumber, List<String> pkList);

    /**
     * 通过影像主键，执行指定单据智能识别图片
     *
     * @param billId 单据id
     * @param pkList   影像主键
     * @param isSync   是否同步
     * @return bathno
     */
    String executeSchemaMobile(Object billId, String entityNumber, List<String> pkList, boolean isSync);

    /**
     * 对单据真正识别执行入口经过增加推荐执行的源方法。
     *
     * @param billId 单据id
     * @return batchNo
     */
    String executeSchemaByListExt(Object billId, String entityNumber, List<String> pkList);

    /**
     * 获取指定批次号的识别结果
     *
     * @param billId 单据id
     * @return 批次
     */
    String getSchemaSummary(Object billId, String entityNumber, List<String> pkList);

    /**
     * 对单据真正识别执行入口经过增加推荐执行的源方法。
     *
     * @param billId 单据id
     * @return batchNo
     */
    String originalExecuteSchema(Object billId, String entityNumber);

    /**
     * 执行指定单据智能识别图片
     *
     * @param billId 单据id
     * @return bathNo
     */
    String executeSchemaByPageId(Object billId, String entityNumber, String pageId);

    /**
     * 执行指定单据智能识别图片
     *
     * @param billId 单据id
     * @return bathNo
     */
    String executeSchema(Object billId, String entityNumber, String sql, String pageId);

    /**
     * 通过影像主键，执行指定单据智能识别图片
     *
     * @param billId 单据id
     * @param pkList   影像主键
     * @return bathno
     */
    String executeSchemaByList(Object billId, String entityNumber, List<String> pkList, String pageId);

    /**
     * 执行指定单据智能识别图片，由于缓存机制，当某一个影像执行过schema后，将不再执行
     *
     * @param billId 单据id
     * @return bathNo
     */
    String executeSchemaByListPageId(Object billId, String entityNumber, String pageId);

    /**
     * snow专用接口，当前存在单据影像
     *
     * @param billId        单据id
     * @param courierParams 服务过程执行参数
     * @return
     * @see {@link #executeSchema(DynamicObject operDyna, String sql) }
     */
    String executeSchemaCourier(Object billId, String entityNumber, String entryNum, Map<String, CourierParam> courierParams, String pageId);

    /**
     * 通过影像主键，执行指定单据智能识别图片拓展方法
     *
     * @param billId   单据id
     * @param pkList   影像主键
     * @param extParms 拓展参数
     * @return bathno
     */
    String executeSchemaByList(Object billId, String entityNumber, List<String> pkList, String pageId, Map<String, Object> extParms);

    /**
     * 执行指定单据智能识别图片拓展方法
     *
     * @param billId   单据id
     * @param extParms 拓展参数
     * @return bathNo
     */
    String executeSchemaByPageId(Object billId, String entityNumber, String pageId, Map<String, Object> extParms);

    /**
     * 执行指定单据智能识别图片拓展方法
     *
     * @param billId   单据id
     * @param extParms 拓展参数
     * @return bathNo
     */
    String executeSchema(Object billId, String entityNumber, String sql, String pageId, Map<String, Object> extParms);

    /**
     * 通过影像主键，执行指定文件智能识别，不经过影像表
     *
     * @param billId 单据id
     * @param pkList   影像主键
     * @return bathNo
     */
    String executeSchemaNativeByList(Object billId, String entityNumber, List<String> pkList, Map<String, Object> extParms);

    /**
     * 批量控制识别逻辑
     * @param bills
     * @return
     */
    List<String> batchBillControl(List<DynamicObject> bills, Map<String, Object> extParms);

}
