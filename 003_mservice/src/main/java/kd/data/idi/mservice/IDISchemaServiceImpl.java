/*
 * Finds an intelligent schema that matches a business bill, runs it, and turns the outcome into
 * JSON for PC pages, mobile cards, native client views or operation checks. The private core
 * helpers ask SchemaSearcher for a two-slot array, with the Schema in slot 1 and slot 0 for the
 * result, then run SchemaExecutor and store its SchemaResult in slot 0. The public methods then
 * pass both slots to a converter and serialize the returned map. Overloads that take a bill id and
 * type load a bill holding only its id and delegate. Mobile results share a CacheManager entry
 * keyed by entity name and bill id.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.log.EventTrackingTypeEnum;
import kd.data.idi.log.IDIEventTrackingLog;
import kd.data.idi.util.DynamicObjectCopyMergeUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * IDI 执行引擎
 */
public class IDISchemaServiceImpl implements IDISchemaService {

    /**
     * Written to only by querySchemaBasicInfo, which logs its input and any load failure.
     */
    private static final Log logger = LogFactory.getLog(IDISchemaServiceImpl.class);

    /**
     * 查找匹配的智能方案
     *
     * @param bizObj
     * @return 返回List<Map>，一个Map的数据为number和name
     */
    @Override
    public String findMatchSchema(DynamicObject bizObj) {
        // matchAll returns every matching schema, not just the first, so the caller gets the full
        // candidate list.
        SchemaSearcher schemaSearch = new SchemaSearcher();
        List<Schema> schemaList = schemaSearch.matchAll(bizObj);
        // Each schema becomes a two-entry map with only number and name; the list keeps the
        // searcher's order and is serialized as a JSON array.
        List<Map<String, Object>> result = new ArrayList<>(schemaList.size());
        for (Schema schema : schemaList) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("number", schema.getNumber());
            data.put("name", schema.getName());
            result.add(data);
        }
        return IDIJSONUtils.toJsonString(result);
    }

    /**
     * 执行方案,取第一个匹配的方案
     *
     * @return json字符串
     */
    @Override
    public String executeSchema(DynamicObject bizObj) {
        // A null pageId makes this the same call as executeSchemaByPageId with no page:
        // first-match search, non-backstage execution, PC converter.
        return executeSchemaByPageId(bizObj, null);
    }

    /**
     * 执行方案，根据指定的智能方案进行
     *
     * @return json字符串
     */
    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber) {
        // Delegates with a null pageId, so the PC converter is used and the execution is not
        // backstage.
        return executeSchema(bizObj, schemaNumber, null);
    }

    /**
     * 执行方案，根据指定的智能方案编码列表进行
     *
     * @param bizObj
     * @param schemaNumers
     * @return
     */
    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumers) {
        // Passing a null pageId keeps this identical to the three-argument overload's PC output.
        return executeSchemaByList(bizObj, schemaNumers, null);
    }

    /**
     * 执行核心（后台取）
     *
     * @param bizObj       单据
     * @param pageId       页面id
     * @param isBackstage  是否读取后台配置
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, String pageId, boolean isBackstage) {
        // 查找匹配的schema
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // The searcher's array is reused as the return value. Slot 0 is overwritten only when a
        // schema matched, so with no match the caller sees whatever the searcher put there.
        Object[] result = schemaSearch.match(bizObj);
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // 执行schema
            SchemaExecutor executor = new SchemaExecutor();
            // The primary key is cast to Long, so a bill whose key is a String throws
            // ClassCastException here. The ByParam variants pass the key as an Object instead.
            SchemaResult schemaResult = executor.execute(schema, billType, (Long) bizObj.getPkValue(), bizObj,
                    pageId, isBackstage);
            result[0] = schemaResult;
        }
        // The tracking event is built and printed even when no schema matched, with schema passed
        // as null.
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType);
        eventTrackingLog.print();
        return result;
    }

    /**
     * 执行核心（前台取）
     *
     * @param bizObj       单据
     * @param schemaNumber 智能方案编码
     * @param pageId       页面id
     * @param isBackstage  是否读取后台配置
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, String schemaNumber, String pageId, boolean isBackstage) {
        // 查找匹配的schema
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // Searches only for the schema with this number, rather than the first match over all
        // schemas.
        Object[] result = schemaSearch.match(bizObj, schemaNumber);
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // 执行schema
            SchemaExecutor executor = new SchemaExecutor();
            // Runs with the same Long cast on the key as the other core helpers.
            SchemaResult schemaResult = executor.execute(schema, billType, (Long) bizObj.getPkValue(), bizObj, pageId,
                    isBackstage);
            result[0] = schemaResult;
        }
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType);
        eventTrackingLog.print();
        return result;
    }

    /**
     * 执行智能方案核心，根据智能方案编码列表匹配
     *
     * @param bizObj             单据
     * @param schemaNumers       智能方案编码列表
     * @param pageId             页面id
     * @param isBackstage        是否后台参数
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, List<String> schemaNumers, String pageId,
                                       boolean isBackstage) {
        // 查找匹配的schema
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // The searcher picks one schema from the given number list; slot 1 holds it, or null when
        // none matched.
        Object[] result = schemaSearch.match(bizObj, schemaNumers);
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // 执行schema
            SchemaExecutor executor = new SchemaExecutor();
            // Runs the matched schema and records its SchemaResult in slot 0 of the searcher's
            // array.
            SchemaResult schemaResult = executor.execute(schema, billType, (Long) bizObj.getPkValue(), bizObj,
                    pageId, isBackstage);
            result[0] = schemaResult;
        }
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType);
        eventTrackingLog.print();
        return result;
    }

    /**
     * 根据方案的列表执行，用于客户端原生显示
     *
     * @param bizObj
     * @param schemaNumers
     * @return
     */
    @Override
    public String executeSchemaNativeByList(DynamicObject bizObj, List<String> schemaNumers) {
        // Runs in backstage mode with no page, then formats the result with the SSC converter for
        // native client display.
        Object[] result = executeSchemaCore(bizObj, schemaNumers, null, true);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter();
        // Both slots go to the converter even when no schema matched, so the converter sees a null
        // schema in that case.
        Map<String, Object> map = schemaResultSSCDataConverter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * 根据缓存标记，取结果数据或执行方案
     *
     * @param bizObj
     * @param schemaNumbers
     * @param isRefresh     是否刷新
     * @return
     */
    @Override
    public String executeSchemaMobile(DynamicObject bizObj, List<String> schemaNumbers, boolean isRefresh) {
        // The key is turned into its string form so the cache write and cache read below use the
        // same key whatever the key type is.
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        String resultStr = null;
        // A refresh always re-executes and overwrites the cache. Otherwise the cache is read first
        // and execution happens only on a miss or an empty entry.
        if (isRefresh) {
            Map<String, Object> resultMap = executeSchemaMobileCore(bizObj, schemaNumbers);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
            CacheManager.put(billEntityType, billId, resultStr);
        } else {
            // getSchemaSummary writes the same entity-and-id key, so a summary call warms this
            // cache for later non-refresh calls.
            resultStr = CacheManager.get(billEntityType, billId);
            if (StringUtils.isEmpty(resultStr)) {
                Map<String, Object> resultMap = executeSchemaMobileCore(bizObj, schemaNumbers);
                resultStr = IDIJSONUtils.toJsonString(resultMap);
                // 存储时，单据id为string类型
                CacheManager.put(billEntityType, billId, resultStr);
            }
        }
        // Throws NullPointerException with this message if serialization produced null, so callers
        // never receive a null string from this method.
        return Objects.requireNonNull(resultStr, "reslut is null");
    }

    /**
     * 执行智能方案，返回云之家移动端的替代布局，使用后台取
     *
     * @param bizObj
     * @param schemaNumbers
     * @return
     */
    private Map<String, Object> executeSchemaMobileCore(DynamicObject bizObj, List<String> schemaNumbers) {
        String billType = bizObj.getDataEntityType().getName();
        // Uses the list-based core in backstage mode with no page id, the same setup as
        // getSchemaSummary.
        Object[] result = executeSchemaCore(bizObj, schemaNumbers, null, true);
        SchemaResult schemaResult = (SchemaResult) result[0];
        Schema schema = (Schema) result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        // The core call above already printed an SSC event, so each mobile execution records two
        // tracking events: SSC, then MOBILE.
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.MOBILE,
                billType);
        eventTrackingLog.print();
        // The mobile converter builds the card layout map that the caller serializes and caches.
        return mobileDataConvert.convertObject(schemaResult, schema);
    }

    /**
     * 执行智能方案获取摘要及状态，使用后台的方案
     *
     * @param bizObj
     * @param schemaNumbers
     * @return json字符串
     */
    @Override
    public String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers) {
        // Always executes, never reads the cache, but writes its fresh result to the cache below.
        Object[] result = executeSchemaCore(bizObj, schemaNumbers, null, true);
        SchemaResult schemaResult = (SchemaResult) result[0];
        Schema schema = (Schema) result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        // Builds the same mobile map executeSchemaMobile produces, so the cached JSON has the same
        // shape from either path.
        Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
        // 马上返回的同时，存入缓存
        String resultStr = IDIJSONUtils.toJsonString(resultMap);
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        // Uses the same entity-name and string-id key as executeSchemaMobile.
        CacheManager.put(billEntityType, billId, resultStr);
        // Relies on the mobile converter storing a List of CardRowModel under headerList. A
        // different type would fail at the first element access.
        @SuppressWarnings("unchecked") List<CardRowModel> headerList = (List<CardRowModel>) resultMap.get("headerList");
        Map<String, String> summaryMap = new HashMap<>();
        // The returned JSON always has exactly two keys, status and content.
        summaryMap.put("status", schemaResult.getStatus());
        String summaryText = "";
        // With no header rows, content stays the empty string.
        if (headerList != null && !headerList.isEmpty()) {
            CardRowModel comment = headerList.get(0);
            List<ItemModel> itemModelList = comment.getMainDesc();
            // Takes the last item of the first header row's main description and requires it to be
            // a TextItemModel; any other item type throws ClassCastException. For a row whose
            // mainDesc has three items, index 2 is read.
            TextItemModel textItemModel = (TextItemModel) itemModelList.get(itemModelList.size() - 1);
            summaryText = textItemModel.getContent();
        }
        summaryMap.put("content", summaryText);
        return IDIJSONUtils.toJsonString(summaryMap);
    }

    /**
     * 执行除全局以外的方案,返回的是PC的数据
     */
    @Override
    public String executeSchemaByList(DynamicObject bizObj) {
        // Passes a new empty list rather than null, with a null page id, so the PC output comes
        // from the list-based core.
        return executeSchemaByList(bizObj, new ArrayList<>(), null);
    }

    /**
     * 根据智能方案编码执行
     */
    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber,
                                       Map<String, CourierParam> courierParam) {
        // A null pageId keeps the courier run pageless.
        return executeSchemaCourier(bizObj, schemaNumber, courierParam, null);
    }

    /**
     * 执行智能方案，直接返回结果数组（schemaResult、schema）的json，使用后台取
     *
     * @param bizObj
     * @param schemaNumers
     * @return
     */
    @Override
    public String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumers) {
        // Serializes the raw two-slot array itself, so the JSON is an array with the result first
        // and the schema second.
        Object[] result = executeSchemaCore(bizObj, schemaNumers, null, true);
        return IDIJSONUtils.toJsonString(result);
    }

    /**
     * 执行业务单据检查
     *
     * @param bizObj
     * @return
     */
    @Override
    public String billControl(DynamicObject bizObj) {
        // 单据类型
        String billType = bizObj.getDataEntityType().getName();
        // 单据主键值
        Object pkValue = bizObj.getPkValue();
        // Stays false unless the stored bill was loaded and merged; it later decides whether the
        // context gets a bill id.
        boolean hasBill = false;
        if (pkValue != null) {
            try {
                // A key counts as present only if it is a positive Long or a non-empty String. For
                // example, 0L, -1L or "" skip the load, and so does a key of any other type.
                if ((pkValue instanceof Long && (Long) pkValue > 0) || (pkValue instanceof String
                        && !String.valueOf(pkValue).isEmpty())) {
                    // 单据主键有值，才加载一次单据并合并数据
                    DynamicObject newBizObj =
                            BusinessDataServiceHelper.loadSingle(pkValue, billType);
                    // The merged object replaces the caller's object for matching and execution,
                    // so stored values and the passed-in values both reach the schema.
                    bizObj = DynamicObjectCopyMergeUtil.mergeDynamicObject(bizObj, newBizObj);
                    hasBill = true;
                }
            } catch (Exception e) {
            }
        }
        // Bill checks use billControlMatch, a different search from the match calls in the display
        // paths.
        Object[] result = new SchemaSearcher().billControlMatch(bizObj);
        Schema schema = (Schema) result[1];
        if (schema != null) {
            // A matched schema without controls is not executed; a bare result with status
            // noexecute is returned instead.
            if (schema.hasControl()) {
                // 执行schema
                SchemaExecutor executor = new SchemaExecutor();
                // The context is built from the bill object itself rather than from a loaded id.
                SchemaContext context = executor.buildContext(schema, billType, bizObj);
                if (hasBill) {
                    // The bill id is set only after a successful load, so unsaved bills, or bills
                    // whose load threw, are checked without an id.
                    context.setBillId(pkValue);
                }
                SchemaResult schemaResult = executor.executeSchema(schema, context);
                result[0] = schemaResult;
            } else {
                SchemaResult schemaResult = new SchemaResult();
                schemaResult.setStatus("noexecute");
                result[0] = schemaResult;
            }

        }
        // The op converter runs even when no schema matched, receiving a null schema and whatever
        // the searcher left in slot 0.
        IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
        Map<String, Object> resultMap = converter.convertObject((SchemaResult) result[0], schema);
        return IDIJSONUtils.toJsonString(resultMap);
    }

    /**
     * 执行业务单据检查，根据单据id、单据类型和智能方案编码列表调用
     * @param billId
     * @param entityNumber
     * @param schemaNumbers
     * @return
     */
    @Override
    public String billControl(Object billId, String entityNumber, List<String> schemaNumbers) {
        // All three inputs are required; a blank entity number, null id or empty number list makes
        // the method return null without loading anything.
        if (StringUtils.isNotEmpty(entityNumber) && !Objects.isNull(billId) && CollectionUtils.isNotEmpty(schemaNumbers)) {
            DynamicObject newBizObj = null;
            try {
                // Loads the full stored bill by id, unlike the other id-based overloads, which
                // load only the id field.
                newBizObj =
                        BusinessDataServiceHelper.loadSingle(billId, entityNumber);
            } catch (Exception e) {
                // A load failure is logged and leaves newBizObj null, which leads to the null
                // return below.
                SchemaExecutorLogger.error(e);
            }
            if (newBizObj != null) {
                SchemaSearcher schemaSearcher = new SchemaSearcher();
                // Matches against the given schema numbers with match, not billControlMatch as the
                // single-bill overload does.
                Object[] result = schemaSearcher.match(newBizObj, schemaNumbers);
                Schema schema = (Schema) result[1];
                if (schema != null) {
                    if (schema.hasControl()) {
                        SchemaExecutor executor = new SchemaExecutor();
                        SchemaContext context = executor.buildContext(schema, entityNumber, newBizObj);
                        // The loaded bill's own key is used, so the id is always set on this path.
                        context.setBillId(newBizObj.getPkValue());
                        SchemaResult schemaResult = executor.executeSchema(schema, context);
                        result[0] = schemaResult;
                    } else {
                        // As in the other bill-check paths, a schema without controls yields only
                        // a noexecute status.
                        SchemaResult schemaResult = new SchemaResult();
                        schemaResult.setStatus("noexecute");
                        result[0] = schemaResult;
                    }
                }
                IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
                Map<String, Object> resultMap = converter.convertObject((SchemaResult) result[0], schema);
                return IDIJSONUtils.toJsonString(resultMap);
            }
        }
        // Reached when an input is missing or the bill could not be loaded.
        return null;
    }

    /**
     * 直接返回原结果的json
     */
    @Override
    public String originalExecuteSchema(DynamicObject bizObj) {
        // Runs in backstage mode with no page and no schema number, so the first matching schema
        // is used.
        Object[] result = executeSchemaCore(bizObj, null, true);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        // Attaches the schema to the result so one serialized object carries both; it relies on
        // slot 0 holding a SchemaResult.
        schemaResult.setSchema(schema);
        return IDIJSONUtils.toJsonString(schemaResult);
    }

    /**
     * 直接返回原结果的json
     */
    @Override
    public String originalExecuteSchema(DynamicObject bizObj, String schemaNumber) {
        // Same as the one-argument overload, but restricted to the given schema number.
        Object[] result = executeSchemaCore(bizObj, schemaNumber, null, true);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        schemaResult.setSchema(schema);
        return IDIJSONUtils.toJsonString(schemaResult);
    }

    /**
     * 根据智能方案主键，获取方案的基本信息
     */
    @Override
    public ServiceResult<Object> querySchemaBasicInfo(Long pkId) {
        logger.info("querySchemaBasicInfo param: {}", pkId);
        Map<String, Object> basicInfoMap = new HashMap<>(8);
        // A null id skips loading, leaves the map empty and falls through to the error result.
        if (pkId != null) {
            try {
                // 取方案的number、name、sourceentitynumber、modifytime
                DynamicObject schemaObject = BusinessDataServiceHelper.loadSingleFromCache(pkId,
                         "idi_schema");
                if (schemaObject != null) {
                    basicInfoMap.put("number", schemaObject.getString("number"));
                    basicInfoMap.put("name", schemaObject.getString("name"));
                    // sourceentitynumber is a reference; its number is read from the referenced
                    // object.
                    basicInfoMap.put("sourceentitynumber",
                            schemaObject.getDynamicObject("sourceentitynumber").getString("number"));
                    Date modifytime = (Date) schemaObject.get("modifytime");
                    // Stored as epoch milliseconds from Date.getTime(), so the caller gets a
                    // number rather than a formatted date.
                    basicInfoMap.put("modifytime", modifytime.getTime());
                }
            } catch (Exception e) {
                logger.error("query schema error", e);
                // Clearing on any failure, including a missing reference or modify time, discards
                // fields already filled, so callers never get a partial map.
                basicInfoMap.clear();
            }
        }
        // Both a missing schema and a failed load end here with the same not-found message.
        if (basicInfoMap.isEmpty()) {
            ServiceResult<Object> errorResult = ServiceResult.error();
            errorResult.setMessage(ResManager.loadKDString("单据ID不存在。", "IDISchemaServiceImpl_0","data-idi-mservice"));
            return errorResult;
        }
        // The success payload is the map with exactly four keys: number, name, sourceentitynumber
        // and modifytime.
        return ServiceResult.success(basicInfoMap);

    }

    /**
     * 执行方案，取第一个匹配的方案
     *
     * @return json字符串
     */
    @Override
    public String executeSchemaByPageId(DynamicObject bizObj, String pageId) {
        // isBackstage is false on this path, unlike the native, mobile, summary and
        // original-result paths, which pass true.
        Object[] result = executeSchemaCore(bizObj, pageId, false);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 执行方案，根据指定的智能方案进行
     */
    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId) {
        // Non-backstage run restricted to one schema number, rendered with the PC converter.
        Object[] result = executeSchemaCore(bizObj, schemaNumber, pageId, false);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 执行方案，根据指定的智能方案编码列表进行
     *
     * @param bizObj
     * @param schemaNumers
     * @return
     */
    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumers, String pageId) {
        // Non-backstage list-based run; the page id is passed through to the executor.
        Object[] result = executeSchemaCore(bizObj, schemaNumers, pageId, false);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> map = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * 执行全局以外的方案
     *
     * @param bizObj
     * @param pageId
     * @return
     */
    @Override
    public String executeSchemaByListPageId(DynamicObject bizObj, String pageId) {
        // An empty list with the page id makes this the page-aware form of
        // executeSchemaByList(bizObj).
        return executeSchemaByList(bizObj, new ArrayList<>(), pageId);
    }

    /**
     * 根据智能方案编码执行
     *
     * @param bizObj
     * @param schemaNumber  智能方案编码
     * @param courierParam  传参
     * @param pageId        页面id
     * @return
     */
    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber,
                                       Map<String, CourierParam> courierParam, String pageId) {
        // Replaced below by slot 0 of the searcher's array, which is what gets converted when no
        // schema matches.
        SchemaResult schemaResult = new SchemaResult();
        // 查找匹配的schema
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        Schema schema = (Schema) result[1];
        // Slot 0 comes straight from the searcher and is kept only when no schema is executed
        // below.
        schemaResult = (SchemaResult) result[0];
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            // 执行schema
            SchemaExecutor executor = new SchemaExecutor();
            // The context is built from the bill id and page id, not from the bill object, with
            // the boolean argument fixed to false.
            SchemaContext context = executor.buildContext(schema, billType, (Long) bizObj.getPkValue(), pageId,
                    false);
            // The courier parameters must be set on the context before executeSchema runs so that
            // execution can read them.
            context.setCourierParam(courierParam);
            // Runs through executeSchema with a prepared context rather than execute, and prints
            // no tracking event.
            schemaResult = executor.executeSchema(schema, context);
        }
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 查找匹配的智能方案
     *
     * @param billId   单据id
     * @param billType 单据类型
     * @return String 返回List-Map
     */
    @Override
    public String findMatchSchema(Object billId, String billType) {
        // The bill is loaded with only its id field and then handed to the object-based overload,
        // so matching sees just that field.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return findMatchSchema(billObj);
    }

    /**
     * 执行方案，根据指定的智能方案编码列表进行
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumers  指定的智能方案编码列表进行
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumers) {
        // Delegates after an id-only load; the native result comes from the SSC converter in
        // backstage mode.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaNativeByList(billObj, schemaNumers);
    }

    /**
     * 执行智能方案
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumers  指定的智能方案编码列表进行
     * @param isRefresh     是否强制刷新
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaMobile(Object billId, String billType, List<String> schemaNumers, boolean isRefresh) {
        // Caching still uses the loaded object's entity name and key, so this shares cache entries
        // with the object-based call.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaMobile(billObj, schemaNumers, isRefresh);
    }

    /**
     * 执行智能方案，直接返回结果数组的json，使用后台取
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumers  指定的智能方案编码列表进行
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaByListExt(Object billId, String billType, List<String> schemaNumers) {
        // Returns the raw two-slot array JSON for a bill loaded with its id only.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByListExt(billObj, schemaNumers);
    }

    /**
     * 执行智能方案获取摘要及状态，使用后台的方案
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumers  指定的智能方案编码列表进行
     * @return String       Json字符串
     */
    @Override
    public String getSchemaSummary(Object billId, String billType, List<String> schemaNumers) {
        // Executing here also refreshes the mobile cache entry for this bill.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return getSchemaSummary(billObj, schemaNumers);
    }

    /**
     * 直接返回原结果的json
     * @param billId    单据id
     * @param billType  单据类型
     * @return String   Json字符串
     */
    @Override
    public String originalExecuteSchema(Object billId, String billType) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Requires a match, since the object-based overload writes the schema onto slot 0.
        return originalExecuteSchema(billObj);
    }

    /**
     * 执行方案，取第一个匹配的方案
     *
     * @param billId    单据id
     * @param billType  单据类型
     * @param pageId    pageid
     * @return String   Json字符串
     */
    @Override
    public String executeSchemaByPageId(Object billId, String billType, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Delegates to the object-based first-match PC execution.
        return executeSchemaByPageId(billObj, pageId);
    }

    /**
     * 执行方案，根据指定的智能方案进行
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumber  智能方案编码
     * @param pageId        pageid
     * @return String       Json字符串
     */
    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Delegates to the single-number PC execution with the page id.
        return executeSchema(billObj, schemaNumber, pageId);
    }

    /**
     * 执行方案，根据指定的智能方案编码列表进行
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumbers 智能方案编码列表
     * @param pageId        pageid
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Delegates to the list-based PC execution with the page id.
        return executeSchemaByList(billObj, schemaNumbers, pageId);
    }

    /**
     * 执行方案, 查看智能方案，根据指定的智能方案编码列表除全局方案以外的方案
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param pageId        pageId
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaByListPageId(Object billId, String billType, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Delegates to the empty-list page-aware execution.
        return executeSchemaByListPageId(billObj, pageId);
    }

    /**
     * 根据智能方案编码执行
     *
     * @param billId        单据id
     * @param billType      单据type
     * @param schemaNumber  智能方案编码
     * @param courierParam  实时数据集
     * @param pageId        pageId
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaCourier(Object billId, String billType, String schemaNumber, Map<String, CourierParam> courierParam, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Note that the object-based courier casts the loaded object's key to Long.
        return executeSchemaCourier(billObj, schemaNumber, courierParam, pageId);
    }

    /**
     * 执行方案，根据指定的智能方案编码列表进行-支持传入参数
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumbers 智能方案编号列表
     * @param pageId        pageId
     * @param extParamMap   扩展参数，是否请求ai解析正文，tab页面是否要展示ai解析结果，是否重新请求正文解析
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // extParamMap must be non-null: the reads below call get on it even when no schema
        // matched.
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumbers, pageId, false, extParamMap);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        // A missing key counts as false; a value of another type throws ClassCastException.
        Boolean needAiAttachment = (Boolean) extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) {
            needAiAttachment = false;
        }
        // The popover flag is read from the needAiTips key, not from a key named after the
        // variable.
        Boolean needHeadPopover = (Boolean) extParamMap.get("needAiTips");
        if (needHeadPopover == null) {
            needHeadPopover = false;
        }
        // With needAiAttachment true the statistic converter is used and told whether to show the
        // popover; otherwise the plain PC converter is used. For example, {needAiAttachment: true}
        // alone gives a statistic converter with the popover flag false.
        IDISchemaResultDataConvert converter = needAiAttachment ? new IDISchemaResultStatisticDataConvert(needHeadPopover):new IDISchemaResultPCDataConvert();
        Map<String, Object> map = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * 执行方案，取第一个匹配的方案-支持传入参数
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param pageId        pageId
     * @param extParamMap   扩展参数，是否请求ai解析正文，tab页面是否要展示ai解析结果，是否重新请求正文解析
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaByPageId(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // The first-match core that takes parameters; it reads needAiAttachment and
        // needRefreshAiResult only when a schema matched.
        Object[] result = executeSchemaCoreByParam(billObj, pageId, false, extParamMap);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        Boolean needAiAttachment = (Boolean) extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) {
            needAiAttachment = false;
        }
        Boolean needHeadPopover = (Boolean) extParamMap.get("needAiTips");
        if (needHeadPopover == null) {
            needHeadPopover = false;
        }
        // Same selection as the list overload: the AI attachment flag picks the converter and
        // needAiTips only affects the statistic one.
        IDISchemaResultDataConvert converter = needAiAttachment
                ? new IDISchemaResultStatisticDataConvert(needHeadPopover)
                : new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 执行方案，根据指定的智能方案进行-支持传入参数
     *
     * @param billId        单据id
     * @param billType      单据类型
     * @param schemaNumber  智能方案编号
     * @param pageId        pageId
     * @param extParamMap   扩展参数，是否请求ai解析正文，tab页面是否要展示ai解析结果，是否重新请求正文解析
     * @return String       Json字符串
     */
    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // The single-number core that takes parameters, called with isBackstage false.
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumber, pageId, false, extParamMap);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        Boolean needAiAttachment = (Boolean) extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) {
            needAiAttachment = false;
        }
        Boolean needHeadPopover = (Boolean) extParamMap.get("needAiTips");
        if (needHeadPopover == null) {
            needHeadPopover = false;
        }
        // The PC converter is the default whenever needAiAttachment is absent or false.
        IDISchemaResultDataConvert converter = needAiAttachment
                ? new IDISchemaResultStatisticDataConvert(needHeadPopover)
                : new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 根据方案的列表执行，用于客户端原生显示-加入是否需要ai任务的标识
     *
     * @param billId        单据id
     * @param billType      单据type
     * @param schemaNumbers 智能方案编码
     * @param paramMap      扩展参数，是否请求ai解析正文，是否重新请求正文解析
     * @return String       Json字符串
     */
    @Override
    public String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumbers, Map<String, Object> paramMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        // Backstage mode with no page, as in the object-based native overload, but the AI flags in
        // paramMap reach the executor.
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumbers, null, true, paramMap);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter();
        // Checked with containsKey, so a key that is present but null gets past this check and the
        // unboxing below throws NullPointerException.
        if (paramMap.containsKey("needAiAttachmentResult")) {
            Boolean needAiAttachmentResult = (Boolean) paramMap.get("needAiAttachmentResult");
            if (needAiAttachmentResult) {
                // Only a true value replaces the default converter; false keeps the one built
                // above.
                schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter(needAiAttachmentResult);
            }
        }
        Map<String, Object> map = schemaResultSSCDataConverter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * 批量执行业务单据检查
     *
     * @param list           业务单据
     * @param paramMap       扩展参数
     * @return List<String>  Json字符串
     */
    @Override
    public List<String> batchBillControl(List<DynamicObject> list, Map<String, Object> paramMap) {
        if (CollectionUtils.isNotEmpty(list)) {
            // Remembers each input object's position so results can be written back in input
            // order, even though bills are then processed grouped by type.
            Map<DynamicObject, Integer> dataIndexMap = new HashMap<>(list.size());
            // The output has one slot per input. A slot stays null for a null entry, and for a
            // bill whose batch load threw or did not return it.
            String[] resultArray = new String[list.size()];
            for (int index = 0; index < list.size(); index++) {
                dataIndexMap.put(list.get(index), index);
            }
            // Null entries are dropped before grouping by entity name, so they never reach the
            // check function.
            Map<String, List<DynamicObject>> classifyBillMap = list.stream().filter(billObj -> billObj != null).
                    collect(Collectors.groupingBy(billObj -> billObj.getDataEntityType().getName(), Collectors.toList()));

            // 对单个单据执行检查，返回结果json
            BiFunction<DynamicObject, Boolean, String> function = (bizObj, hasBill) -> {
                Object[] result = new SchemaSearcher().billControlMatch(bizObj);
                Schema schema = (Schema) result[1];
                if (schema != null) {
                    if (schema.hasControl()) {
                        SchemaExecutor executor = new SchemaExecutor();
                        String billType = bizObj.getDataEntityType().getName();
                        SchemaContext context = executor.buildContext(schema, billType, bizObj);
                        if (hasBill) {
                            // Only bills reloaded from storage carry a trusted key into the
                            // context here.
                            Object pkValue = bizObj.getPkValue();
                            context.setBillId(pkValue);
                        }
                        SchemaResult schemaResult = executor.executeSchema(schema, context);
                        result[0] = schemaResult;
                    } else {
                        SchemaResult schemaResult = new SchemaResult();
                        schemaResult.setStatus("noexecute");
                        result[0] = schemaResult;
                    }
                }
                IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
                Map<String, Object> resultMap = converter.convertObject((SchemaResult) result[0], schema);
                return IDIJSONUtils.toJsonString(resultMap);
            };

            if (classifyBillMap != null && !classifyBillMap.isEmpty()) {
                // Shared across all bill types, so it relies on keys being distinct across the
                // whole batch to find the caller's object again.
                Map<Object, DynamicObject> idBillMap = new HashMap<>(list.size());
                classifyBillMap.forEach((billType, billList) -> {
                    // Metadata is fetched once per type and reused for every chunk of that type.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
                    List<Object> billIdlist = new ArrayList<>(billList.size());
                    for (DynamicObject dynamicObject : billList) {
                        Object pkValue = dynamicObject.getPkValue();
                        // Uses the same presence rule as billControl: a positive Long or a
                        // non-empty String.
                        if (pkValue != null && ((pkValue instanceof Long && (Long) pkValue > 0) || (pkValue
                                instanceof String && !String.valueOf(pkValue).isEmpty()))) {
                            billIdlist.add(pkValue);
                            idBillMap.put(pkValue, dynamicObject);
                        } else {
                            // Bills without a usable key are checked immediately, without loading
                            // and without a bill id.
                            int index = dataIndexMap.get(dynamicObject);
                            resultArray[index] = function.apply(dynamicObject, false);
                        }
                    }
                    if(!billIdlist.isEmpty()){
                        int start = 0;
                        int length = 30;
                        while (start < billIdlist.size()) {
                            // Ids are loaded in chunks of 30. For example, 70 ids give the ranges
                            // 0 to 30, 30 to 60 and 60 to 70, and start grows by each chunk's
                            // actual size.
                            List<Object> subList = billIdlist.subList(start, start + length > billIdlist.size() ? billIdlist.size() : start + length);
                            start += subList.size();
                            DynamicObject[] newBills = null;
                            try {
                                // A load that throws leaves newBills null, so the whole chunk is
                                // skipped and its slots stay null.
                                newBills = BusinessDataServiceHelper.load(subList.toArray(new Object[]{}),
                                        dataEntityType);
                            } catch (Exception e) {
                            }
                            if (newBills != null && newBills.length > 0) {
                                for (DynamicObject dynamicObject : newBills) {
                                    Object pkValue = dynamicObject.getPkValue();
                                    // Loaded bills are matched back to the caller's objects by
                                    // key, so the load order does not matter.
                                    DynamicObject bizObj = idBillMap.get(pkValue);
                                    // As in billControl, the caller's values are merged with the
                                    // stored bill before checking.
                                    DynamicObject newBizObj = DynamicObjectCopyMergeUtil.mergeDynamicObject(bizObj, dynamicObject);
                                    int index = dataIndexMap.get(bizObj);
                                    resultArray[index] = function.apply(newBizObj, true);
                                }
                            }
                        }
                    }


                });
            }
            // A fixed-size list backed by the array, in the same order as the input.
            return Arrays.asList(resultArray);
        }
        // A null or empty input list yields null rather than an empty list.
        return null;
    }

    /**
     * 执行智能方案核心，根据智能方案编码列表匹配
     *
     * @param bizObj       单据
     * @param schemaNumers 智能方案编码列表
     * @param pageId       页面id
     * @param isBackstage  是否后台参数
     * @param paramMap     扩展参数
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, List<String> schemaNumers, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // 查找匹配的schema
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumers);
        // Slot 1 holds the matched schema; paramMap is read only when it is non-null.
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // Absent flags default to false, so an empty paramMap runs without AI attachment and
            // without a refresh.
            Boolean needAiAttachment = (Boolean) paramMap.get("needAiAttachment");
            if (needAiAttachment == null) {
                needAiAttachment = false;
            }
            Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");
            if (needRefreshAiResult == null) {
                needRefreshAiResult = false;
            }
            // The key is passed as an Object here, so String keys work on this path, unlike the
            // Long-casting core helpers.
            SchemaExecutor.ExecuteParam ep = new SchemaExecutor.ExecuteParam(schema, billType, bizObj.getPkValue(), bizObj, pageId, isBackstage,
                    needAiAttachment, needRefreshAiResult);
            result[0] = new SchemaExecutor().execute(ep);
        }
        // Logged as an SSC event whether or not a schema matched.
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType);
        eventTrackingLog.print();
        return result;
    }

    /**
     * 执行核心（前台取）
     *
     * @param bizObj       单据
     * @param schemaNumber 智能方案编码
     * @param pageId       页面id
     * @param isBackstage  是否读取后台配置
     * @param paramMap     扩展参数
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, String schemaNumber, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // 查找匹配的schema
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        // Slot 1 is the schema found for the single given number, or null.
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            // The same two flags with the same false defaults as the list variant.
            Boolean needAiAttachment = (Boolean) paramMap.get("needAiAttachment");
            if (needAiAttachment == null) {
                needAiAttachment = false;
            }
            Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");
            if (needRefreshAiResult == null) {
                needRefreshAiResult = false;
            }
            SchemaExecutor.ExecuteParam ep = new SchemaExecutor.ExecuteParam(schema, billType, bizObj.getPkValue(), bizObj, pageId, isBackstage,
                    needAiAttachment, needRefreshAiResult);
            // Execution goes through ExecuteParam so the AI flags reach the executor.
            result[0] = new SchemaExecutor().execute(ep);
        }
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType);
        eventTrackingLog.print();
        return result;
    }

    /**
     * 执行核心（后台取）
     *
     * @param bizObj 单据
     * @param pageId 页面id
     * @param isBackstage 是否读取后台配置
     * @param paramMap 扩展参数
     * @return 第一个是schemaResult，第二个是schema
     */
    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // 查找匹配的schema
        SchemaSearcher schemaSearch = new SchemaSearcher();
        Object[] result = schemaSearch.match(bizObj);
        // First-match search over the bill, as in the two-argument executeSchemaCore.
        Schema schema = (Schema) result[1];
        String billType = bizObj.getDataEntityType().getName();
        if (schema != null) {
            Boolean needAiAttachment = (Boolean) paramMap.get("needAiAttachment");
            if (needAiAttachment == null) {
                needAiAttachment = false;
            }
            Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");
            if (needRefreshAiResult == null) {
                needRefreshAiResult = false;
            }
            // Carries the page id, backstage flag and both AI flags to the executor in one object.
            SchemaExecutor.ExecuteParam ep = new SchemaExecutor.ExecuteParam(schema, billType, bizObj.getPkValue(), bizObj, pageId, isBackstage,
                    needAiAttachment, needRefreshAiResult);
            // 执行schema
            result[0] = new SchemaExecutor().execute(ep);
        }
        IDIEventTrackingLog eventTrackingLog = IDIEventTrackingLog.instance(schema,
                EventTrackingTypeEnum.SSC, billType);
        // Prints after execution, so the event follows the run, as in the other core helpers.
        eventTrackingLog.print();
        return result;
    }
    
    /**
     * 根据id只加载id字段即可
     *
     * @param billId
     * @param billType
     * @return
     */
    private DynamicObject loadBillObjOnlyId(Object billId, String billType) {
        // Selects only the id property, so the returned object is light; callers that need other
        // fields must load them some other way.
        return BusinessDataServiceHelper.loadSingle(billId, billType, "id");
    }
}
