/*
 * Runs a matched schema for a business bill in parallel mode, or reports on one already under way,
 * and returns the converted result as a JSON string. The public entries differ in how the schema
 * is picked: any schema that fits, one by number, or one from a list of numbers. Each passes a
 * searcher function to executeSchemaCore or executeSchemaCoreByParam. The id-based overloads first
 * load a bill holding only its id field. If a run for the same schema, bill, bill type and page is
 * already running, the last stored result is rebuilt; otherwise a new parallel run starts and the
 * answer is marked unfinished. The query methods read the latest stored result and report the end
 * flag, so the front end can keep asking until it turns true.
 */
package kd.data.idi.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.log.EventTrackingTypeEnum;
import kd.data.idi.log.IDIEventTrackingLog;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 并行模式执行图灵信息
 */
public class IDISchemaParallelServiceImpl implements IDISchemaParallelService {
    /**
     * Key that tells the front end the answer came from parallel mode; every response sets it to
     * true.
     */
    private final static String Parallel_key = "parallel";
    /**
     * Key for the completion flag that the front end reads to decide whether the run is over.
     */
    private final static String End_key = "end";

    private final static Log logger = LogFactory.getLog(IDISchemaParallelServiceImpl.class);

    @Override
    public String executeSchema(DynamicObject bizObj, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). param:%s", bizObj, pageId);
        // The lambda picks the SchemaSearcher.match overload; here any schema that fits the bill.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). result:%s", result);
        return result;
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). param:%s", bizObj, schemaNumber, pageId);
        // Matching is restricted to the schema with the given number.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumber), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). result:%s", result);
        return result;
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId). param:%s", bizObj, schemaNumbers, pageId);
        // Matching is limited to the given list of schema numbers.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumbers), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, List<String> schemaNumbers, String pageId). result:%s", result);
        return result;
    }

    /**
     * Shared body of the three executeSchema entries that take no parameter map. The searcher
     * function returns a two-slot array: slot 1 holds the matched Schema or null, and slot 0 holds
     * the result to render. Slot 0 is overwritten whenever a schema is found.
     */
    private String executeSchemaCore(Function<SchemaSearcher, Object[]> searcherFunction, DynamicObject bizObj, String pageId) {
        SchemaSearcher ss = new SchemaSearcher();
        // 匹配图灵模型
        Object[] result = searcherFunction.apply(ss);
        // A null schema skips execution entirely, so slot 0 from the searcher is converted as is
        // and end stays true.
        Schema schema = (Schema) result[1];
        boolean end = true; // 执行结束标识，用于前端判断
        // The bill's entity name serves as the bill type for the running check, the result lookup
        // and the event log.
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // 执行图灵
            long billId = (Long) bizObj.getPkValue();
            // 判断图灵是否正在执行中
            if (SchemaExeResultHelper.isRunning(schema, billId, billType, pageId)) {
                // 返回等待的数据
                DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, (Long) bizObj.getPkValue(), billType, pageId);
                // build returns the rendered result paired with a finished flag, so a request made
                // during a run reports end from the stored record rather than a fixed true.
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schemaResultRecord, schema, (Long) bizObj.getPkValue(), billType, pageId);
                end = queryResult.getValue();
                // 显示结果
                result[0] = queryResult.getKey();
            } else {
                // A newly started run always reports end as false, so the response signals that
                // the run has not finished yet.
                result[0] = new SchemaParallelExecutor().execute(schema, billType, (Long) bizObj.getPkValue(), pageId, false);
                end = false;
            }
        }

        // The cast assumes slot 0 holds a SchemaResult or null in every branch.
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        // Both flags are added after conversion, so they overwrite any keys of the same name that
        // the converter produced.
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        // The tracking entry is created even when no schema matched, in which case null is passed
        // as the schema.
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.LIGHT, billType);
        // 上报图灵事件监控
        eventTrackingLog.print();

        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String querySchemaResult(DynamicObject bizObj, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). param:%s", bizObj, pageId);
        String billType = bizObj.getDataEntityType().getName();
        // Unlike the run path, this lookup passes no schema; the schema is recovered afterwards
        // from the record's schema field.
        DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(null, (Long) bizObj.getPkValue(), billType, pageId);

        Map<String, Object> htmlMap;
        // With no stored record the answer is an empty map plus parallel=true and end=true.
        boolean end = true;
        if (schemaResultRecord != null) {
            long schemaId = schemaResultRecord.getLong("schema");
            // The schema definition is rebuilt from its idi_schema row. rule_tag holds its JSON
            // form, and number, name and id are then set explicitly from their own columns.
            DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag", new QFilter[]{new QFilter("id", "=", schemaId)});
            // 构造schema对象
            Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
            schema.setNumber(schemaObj.getString("number"));
            schema.setName(schemaObj.getString("name"));
            schema.setId(schemaObj.getLong("id"));
            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schemaResultRecord, schema, (Long) bizObj.getPkValue(), billType, pageId);
            // end comes from the stored record, so repeated queries keep returning false until
            // build reports the run as finished.
            end = queryResult.getValue();
            SchemaResult schemaResult = queryResult.getKey();
            // result format
            IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
            // This is the same PC converter as the run path, so the first response and later
            // queries share one format.
            htmlMap = converter.convertObject(schemaResult, schema);
        } else {
            htmlMap = new HashMap<>();
        }
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);
        String result = IDIJSONUtils.toJsonString(htmlMap);
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). result:%s", result);
        return result;
    }

    @Override
    public String executeSchemaByBillId(Object billId, String billType, String pageId) {
        // Only the id field is loaded, which is enough because the core methods read just the
        // entity type and primary key from this object.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchema(billObj, pageId);
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchema(billObj, schemaNumber, pageId);
    }

    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByList(billObj, schemaNumbers, pageId);
    }

    @Override
    public String querySchemaResult(Object billId, String billType, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return querySchemaResult(billObj, pageId);
    }

    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap)", billObj, schemaNumbers, pageId, extParamMap);
        // In the extended variant, extParamMap supplies the AI attachment, result refresh and
        // header tip options read inside executeSchemaCoreByParam.
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj, schemaNumbers), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap). result:%s", result);
        return result;
    }

    @Override
    public String executeSchemaByBillId(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String pageId, Map<String, Object> extParamMap). param:%s", billObj, pageId);
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String pageId, Map<String, Object> extParamMap). result:%s", result);
        return result;
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap). param:%s", billObj, schemaNumber, pageId);
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj, schemaNumber), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap). result:%s", result);
        return result;
    }

    @Override
    public String querySchemaResult(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        // The bill is not loaded here; billId goes straight to the lookup and to build.
        logger.info(String.format("IDISchemaParallelServiceImpl.querySchemaResult(Object billId %s, String billType %s, String pageId %s, Map<String, Object> extParamMap %s)", billId, billType, pageId, IDIJSONUtils.toJsonString(extParamMap)));
        DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(null, billId, billType, pageId);

        Map<String, Object> htmlMap;
        boolean end = true;
        if (schemaResultRecord != null) {
            long schemaId = schemaResultRecord.getLong("schema");
            DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag", new QFilter[]{new QFilter("id", "=", schemaId)});
            // 构造schema对象
            Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
            schema.setNumber(schemaObj.getString("number"));
            schema.setName(schemaObj.getString("name"));
            schema.setId(schemaObj.getLong("id"));
            // billId here is the caller's raw Object, whereas the bizObj overload passes the
            // loaded bill's primary key.
            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schemaResultRecord, schema, billId, billType, pageId);
            end = queryResult.getValue();
            SchemaResult schemaResult = queryResult.getKey();
            // filterType is passed only to the statistic converter and may be null.
            String filterType = (String) extParamMap.get("filterType");
            // Each missing Boolean option defaults to false, so a map without these keys gives the
            // same PC conversion as the parameterless querySchemaResult.
            Boolean filterAI = (Boolean) extParamMap.get("filterAI");
            if (filterAI == null) {
                filterAI = false;
            }
            Boolean needAiAttachment = (Boolean) extParamMap.get("needAiAttachment");
            if (needAiAttachment == null) {
                needAiAttachment = false;
            }
            // The needAiTips key feeds the header popover option of the statistic converter.
            Boolean needHeadPopover = (Boolean) extParamMap.get("needAiTips");
            if (needHeadPopover == null) {
                needHeadPopover = false;
            }
            // result format
            IDISchemaResultDataConvert converter = needAiAttachment ? new IDISchemaResultStatisticDataConvert(filterType, filterAI, needHeadPopover) : new IDISchemaResultPCDataConvert();
            // needAiAttachment chooses the converter. When true, the statistic converter is built
            // with filter type, AI filter and popover flag; when false, the plain PC converter is
            // used and the other options are ignored.
            htmlMap = converter.convertObject(schemaResult, schema);
        } else {
            htmlMap = new HashMap<>();
        }
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);
        String result = IDIJSONUtils.toJsonString(htmlMap);
        logger.info(String.format("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). result:%s", result));
        return result;
    }

    /**
     * Parameterized twin of executeSchemaCore with the same matching, running check and flags. It
     * reads needAiAttachment, needRefreshAiResult and needAiTips from paramMap, each defaulting to
     * false when absent, and passes them to the executor and converter.
     */
    private String executeSchemaCoreByParam(Function<SchemaSearcher, Object[]> searcherFunction, DynamicObject bizObj, String pageId, Map<String, Object> paramMap) {
        SchemaSearcher ss = new SchemaSearcher();
        // 匹配图灵模型
        Object[] result = searcherFunction.apply(ss);
        Schema schema = (Schema) result[1];
        boolean end = true; // 执行结束标识，用于前端判断
        String billType = bizObj.getDataEntityType().getName();
        // needAiAttachment is read up front because it affects both the new run and the choice of
        // converter.
        Boolean needAiAttachment = (Boolean) paramMap.get("needAiAttachment");
        if (needAiAttachment == null) {
            needAiAttachment = false;
        }
        if (schema != null) {
            // 执行图灵
            long billId = (Long) bizObj.getPkValue();
            // 判断图灵是否正在执行中
            if (SchemaExeResultHelper.isRunning(schema, billId, billType, pageId)) {
                // 返回等待的数据
                DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, (Long) bizObj.getPkValue(), billType, pageId);
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schemaResultRecord, schema, (Long) bizObj.getPkValue(), billType, pageId);
                end = queryResult.getValue();
                // 显示结果
                result[0] = queryResult.getKey();
            } else {
                // needRefreshAiResult only matters when a new run starts; a run already in
                // progress is reported without it.
                Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");
                if (needRefreshAiResult == null) {
                    needRefreshAiResult = false;
                }
                // Unlike the core path, the execute parameters carry the raw primary key and the
                // full bill object along with the AI flags. The false in sixth position mirrors
                // the boolean that executeSchemaCore passes to execute.
                SchemaExecutor.ExecuteParam ep = new SchemaExecutor.ExecuteParam(schema, billType, bizObj.getPkValue(), bizObj, pageId, false, needAiAttachment, needRefreshAiResult);
                result[0] = new SchemaParallelExecutor().execute(ep);
                end = false;
            }
        }

        SchemaResult schemaResult = (SchemaResult) result[0];
        Boolean needHeadPopover = (Boolean) paramMap.get("needAiTips");
        if (needHeadPopover == null) {
            needHeadPopover = false;
        }
        // Here the statistic converter receives only the popover flag, without the filter type or
        // AI filter that the query path supplies.
        IDISchemaResultDataConvert converter = needAiAttachment ? new IDISchemaResultStatisticDataConvert(needHeadPopover) : new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.LIGHT, billType);
        // 上报图灵事件监控
        eventTrackingLog.print();

        return IDIJSONUtils.toJsonString(htmlMap);
    }

    private DynamicObject loadBillObjOnlyId(Object billId, String billType) {
        // Loads a single bill of the given type with only its id property populated.
        return BusinessDataServiceHelper.loadSingle(billId, billType, "id");
    }
}
