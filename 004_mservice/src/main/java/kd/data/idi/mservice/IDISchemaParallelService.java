package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs image recognition for a bill and reads back the results. Each execute method returns a
 * batch number as a string. querySchemaResult takes that number as bathNo, so a caller must keep
 * the value its execute call returned. The forms taking a DynamicObject are deprecated; their
 * documentation points to forms taking the bill id and entity number instead. The forms with
 * extParms add a map of extension parameters to the same call.
 */
public interface IDISchemaParallelService {

    /**
     * 执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @return batchNo
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByBillId(Object, String, String)}
     */
    @Deprecated
    String executeSchema(DynamicObject operDyna, String schemaNo);

    /**
     * 执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @param pageId
     * @return batchNo
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByBillId(Object, String, String)}
     */
    @Deprecated
    String executeSchema(DynamicObject operDyna, String schemaNo, String pageId);

    /**
     * 通过影像主键，执行指定单据智能识别图片
     *
     * @param operDyna 单据
     * @param pkList   影像主键
     * @return bathno
     * @see 已废弃的方法，势必需要删除 {@link #executeSchemaByBillId(Object, String, String)}
     */
    @Deprecated
    String executeSchemaByList(DynamicObject operDyna, List<String> pkList, String pageId);

    /**
     * 查询指定批识别的结果信息
     *
     * @param operDyna 单据
     * @param bathNo   批量号
     * @return 执行结果
     * @see 已废弃的方法，势必需要删除 {@link #querySchemaResult(Object, String,String)}
     */
    @Deprecated
    String querySchemaResult(DynamicObject operDyna, String bathNo);

    /**
     * 执行指定单据智能识别图片
     *
     * @param billId
     * @return batchNo
     */
    String executeSchemaByBillId(Object billId, String entityNum, String sql);

    /**
     * 执行指定单据智能识别图片
     *
     * @param billId
     * @return batchNo
     */
    String executeSchema(Object billId, String entityNum, String sql, String pageId);

    /**
     * 通过影像主键，执行指定单据智能识别图片
     *
     * @param billId
     * @param pkList 影像主键
     * @return bathno
     */
    String executeSchemaByList(Object billId, String entityNum, List<String> pkList, String pageId);

    /**
     * 查询指定批识别的结果信息
     *
     * @param billId
     * @param bathNo 批量号
     * @return 执行结果
     */
    String querySchemaResult(Object billId, String entityNum, String bathNo);

    /**
     * 字段控制拓展方法
     *
     * @param billId
     * @param entityNum
     * @param pkList
     * @param pageId
     * @param extParms
     * @return
     */
    String executeSchemaByList(Object billId, String entityNum, List<String> pkList, String pageId, Map<String, Object> extParms);

    /**
     * 执行指定单据智能识别图片拓展方法
     *
     * @param billId
     * @param sql
     * @param extParms
     * @return
     */
    String executeSchemaByBillId(Object billId, String entityNum, String sql, Map<String, Object> extParms);

    /**
     * 执行指定单据智能识别图片
     *
     * @param billId
     * @return batchNo
     */
    String executeSchema(Object billId, String entityNum, String sql, String pageId, Map<String, Object> extParms);

    /**
     * 查询指定批识别的结果信息拓展方法
     *
     * @param billId
     * @param bathNo 批量号
     * @param extParms
     * @return 执行结果
     */
    String querySchemaResult(Object billId, String entNum, String bathNo, Map<String, Object> extParms);

}
