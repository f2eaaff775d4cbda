/*
 * Writes and reads execution records for a schema run against a bill. There is one schema record
 * in RESULT_SCHEMA and one item record per decision in RESULT_ITEM, linked through schemaresult.
 * Item objects are built and filled in memory, and they need the saved schema record's id before
 * saveItemResultSchemaResultId stores them. updateSchemaStatusItemExitFailed then sets the schema
 * status from its items. For reading, queryLastSchemaResult finds the newest record and build
 * rebuilds a SchemaResult from it, including the score.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.SchemaParallelExecutor;

/**
 * 方案执行记录（idi_schemaexeresult）与检查项执行记录（idi_itemexeresult）的读写
 */
public class SchemaExeResultHelper {

    /**
     * These status values are written to both schema and item records.
     */
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_SUCCEED = "succeed";
    public static final String STATUS_FAILED = "failed";
    /** 执行超过该时长（毫秒）的记录不再视为执行中 */
    private static final long RUNNING_TIMEOUT = 5 * 60 * 1000L;
    /**
     * Fields loaded for a schema record; isRunning and saveStatus depend on status, createdate and
     * modifytime being among them.
     */
    private static final String SCHEMA_FIELDS = "id,schema,billid,billtype,pageid,status,createdate,modifytime";

    private SchemaExeResultHelper() {
    }

    /**
     * 删除单据在方案下的执行记录
     */
    public static void deleteRecord(String billId, String entityType, long schemaId) {
        // All three filters must match, so records of other schemas on the same bill are kept.
        deleteSchemaResults(new QFilter[]{new QFilter("billid", "=", billId), new QFilter("billtype", "=", entityType),
                new QFilter("schema", "=", schemaId)});
    }

    /**
     * 删除全部执行记录
     */
    public static void deleteRecord() {
        DeleteServiceHelper.delete(IDICoreConstant.RESULT_ITEM, new QFilter[0]);
        DeleteServiceHelper.delete(IDICoreConstant.RESULT_SCHEMA, new QFilter[0]);
    }

    private static void deleteSchemaResults(QFilter[] filters) {
        // Only ids are loaded, and they are used to delete the items pointing at these records and
        // then the records themselves.
        DynamicObject[] records = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_SCHEMA, "id", filters);
        if (records.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        DeleteServiceHelper.delete(IDICoreConstant.RESULT_ITEM, new QFilter[]{new QFilter("schemaresult", "in", ids)});
        DeleteServiceHelper.delete(IDICoreConstant.RESULT_SCHEMA, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 新建并保存执行中的方案执行记录
     * @return 记录ID
     */
    public static long createSchemaResult(long schemaId, Object billId, String entityType, String pageId) {
        DynamicObject record = createSchemaResultObj(schemaId, billId, entityType, pageId);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }

    /**
     * 新建（不保存）执行中的方案执行记录
     */
    public static DynamicObject createSchemaResultObj(long schemaId, Object billId, String entityType, String pageId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(IDICoreConstant.RESULT_SCHEMA);
        Date now = new Date();
        record.set("schema", schemaId);
        // billid is stored as a string, and queryLastSchemaResult converts its bill id the same
        // way so that lookups match.
        record.set("billid", String.valueOf(billId));
        record.set("billtype", entityType);
        record.set("pageid", pageId);
        record.set("status", STATUS_RUNNING);
        record.set("createdate", now);
        // createdate and modifytime share one timestamp; isRunning measures the timeout from
        // createdate.
        record.set("modifytime", now);
        return record;
    }

    public static void updateStatus(long id, String status) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, IDICoreConstant.RESULT_SCHEMA, SCHEMA_FIELDS);
        // A missing record is left missing rather than created.
        if (record != null) {
            saveStatus(record, status);
        }
    }

    /**
     * 检查项全部执行完后更新方案状态：有检查项失败则失败，否则成功
     */
    public static void updateSchemaStatusItemExitFailed(long id) {
        // Only existence matters: any failed item makes the schema failed, and otherwise it
        // succeeds, even with no items at all.
        boolean hasFailed = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_ITEM, "id", new QFilter[]{
                new QFilter("schemaresult", "=", id), new QFilter("status", "=", STATUS_FAILED)}).length > 0;
        updateStatus(id, hasFailed ? STATUS_FAILED : STATUS_SUCCEED);
    }

    public static void saveStatus(DynamicObject schemaResult, String status) {
        schemaResult.set("status", status);
        // modifytime is refreshed on each status change but createdate is not, so the running
        // timeout still counts from creation.
        schemaResult.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{schemaResult});
    }

    /**
     * 新建（不保存）执行中的检查项执行记录
     */
    public static DynamicObject createItemResultObj(DynamicObjectType type, long schemaResultId, String areaId, String areaName,
            Decision decision) {
        DynamicObject item = new DynamicObject(type);
        // saveItemResultSchemaResultId sets schemaresult again from the schema record just before
        // saving.
        item.set("schemaresult", schemaResultId);
        item.set("areaid", areaId);
        item.set("area", areaName);
        item.set("decisionpk", decision.getPk());
        item.set("item", decision.getName());
        // matchtype is stored so that build can recognise AI attachment items without looking at
        // the schema.
        item.set("matchtype", decision.getMatchType());
        item.set("status", STATUS_RUNNING);
        item.set("createtime", new Date());
        return item;
    }

    public static void updateItemResultObjStatus(DynamicObject item, String status, DecisionResult result, BigDecimal score) {
        // Only sets fields on the object; nothing is saved here.
        item.set("status", status);
        // Stored as JSON without $ref entries, which build parses back with IDIJSONUtils.cast; a
        // null result clears the field.
        item.set("result_tag", result == null ? null : IDIJSONUtils.toJsonString(result));
        item.set("score", score);
    }

    /**
     * 保存方案下的检查项执行记录
     */
    public static void saveItemResultSchemaResultId(DynamicObject schemaResult, List<DynamicObject> itemResults) {
        // An empty list returns before any save call.
        if (itemResults.isEmpty()) {
            return;
        }
        for (DynamicObject item : itemResults) {
            // Every item is pointed at the given schema record's id, which must already be set.
            item.set("schemaresult", schemaResult.getLong("id"));
        }
        SaveServiceHelper.save(itemResults.toArray(new DynamicObject[0]));
    }

    /**
     * 方案（为空时不限方案）在单据、页面下是否正在执行
     */
    public static boolean isRunning(Schema schema, Object billId, String billType, String pageId) {
        // A null schema matches records of any schema.
        return isRunning(queryLastSchemaResult(schema, billId, billType, pageId));
    }

    private static boolean isRunning(DynamicObject record) {
        // A running record counts as running only within RUNNING_TIMEOUT of createdate; one
        // created six minutes ago is treated as finished, so build reads its items.
        return record != null && STATUS_RUNNING.equals(record.getString("status"))
                && record.getDate("createdate") != null
                && System.currentTimeMillis() - record.getDate("createdate").getTime() < RUNNING_TIMEOUT;
    }

    /**
     * 单据、页面下最近一次方案执行记录
     */
    public static DynamicObject queryLastSchemaResult(Schema schema, Object billId, String billType, String pageId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billid", "=", String.valueOf(billId)));
        filters.add(new QFilter("billtype", "=", billType));
        // An empty pageId matches records from any page.
        if (StringUtils.isNotEmpty(pageId)) {
            filters.add(new QFilter("pageid", "=", pageId));
        }
        if (schema != null) {
            filters.add(new QFilter("schema", "=", schema.getId()));
        }
        // Sorted newest first by createdate and limited to one row.
        DynamicObject[] records = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_SCHEMA, SCHEMA_FIELDS,
                filters.toArray(new QFilter[0]), "createdate desc", 1);
        return records.length == 0 ? null : records[0];
    }

    /**
     * 由执行记录还原方案执行结果
     * @return 执行结果，是否已执行结束
     */
    public static Pair<SchemaResult, Boolean> build(DynamicObject record, Schema schema, Object billId, String billType,
            String pageId) {
        SchemaResult schemaResult = new SchemaResult();
        // Starts as success; only a failed run with no area results is switched to exception
        // below.
        schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_SUCCESS);
        List<AreaResult> areaResults = new ArrayList<>(10);
        schemaResult.setAreaResults(areaResults);
        List<Area> areas = schema.getArea() == null ? new ArrayList<>(0) : schema.getArea();
        String status = record.getString("status");
        // While running, each area with an enabled decision gets one loading result and the score
        // becomes -2; false tells the caller the result is not final.
        if (isRunning(record)) {
            for (Area area : areas) {
                if (area.getDecision() != null && area.getDecision().stream().anyMatch(Decision::isEnabled)) {
                    DecisionResult loading = new DecisionResult();
                    loading.setStatus(IDICoreConstant.STATUS_LOADING);
                    loading.setShowText(ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0", "data-idi-core"));
                    areaResults.add(createAreaResult(area, loading));
                }
            }
            schemaResult.setScore(-2);
            return new Pair<>(schemaResult, false);
        }
        // Sorted by id so decision results come back in a stable order.
        DynamicObject[] items = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_ITEM,
                "id,areaid,decisionpk,matchtype,status,result_tag,score", new QFilter[]{new QFilter("schemaresult", "=", record.getPkValue())}, "id");
        BigDecimal score = null;
        for (Area area : areas) {
            AreaResult areaResult = null;
            for (DynamicObject item : items) {
                String resultJson = item.getString("result_tag");
                // Items of other areas, and items with no stored JSON, are skipped, so an
                // unfinished item adds nothing.
                if (!StringUtils.equals(area.getPk(), item.getString("areaid")) || StringUtils.isEmpty(resultJson)) {
                    continue;
                }
                DecisionResult result = IDIJSONUtils.cast(resultJson, DecisionResult.class);
                // The decision is looked up in the current schema; it is null when the area has no
                // decision with that pk.
                result.setDecision(findDecision(area, item.getString("decisionpk")));
                // An area result is created only once a result is found, so areas without stored
                // results are left out.
                if (areaResult == null) {
                    areaResult = createAreaResult(area, null);
                    areaResults.add(areaResult);
                }
                areaResult.addDecisionResult(result);
                // Only succeeded items with a deduct percent add their stored score, so item
                // scores 8 and 10 give 18.
                if (STATUS_SUCCEED.equals(item.getString("status")) && result.getDeductPercent() != null) {
                    score = (score == null ? BigDecimal.ZERO : score).add(item.getBigDecimal("score"));
                }
            }
        }
        // A failed run with nothing to show is reported as an exception; a failed run that still
        // produced results keeps success and its score.
        if (STATUS_FAILED.equals(status) && areaResults.isEmpty()) {
            schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
        } else {
            // 与方案执行器相同计满分：未启动子模板的检查项、未执行的AI附件审核；已启动子模板下禁用的检查项不计分。
            // 子模板是否启动按执行时的记录：有检查项记录则已启动，有启用的非AI附件检查项而无记录则未启动，其余按单据上的启动条件
            // 其中的附件审核：执行记录中有这类检查项则执行时需要审核，禁用的不计分；没有则与其余未执行的一样计满分
            boolean attachmentAudited = Arrays.stream(items).anyMatch(
                    item -> MatchType.AIATTACHMENT.getType().equalsIgnoreCase(item.getString("matchtype")));
            // The start-condition set is computed at most once per build, and only when some area
            // needs it.
            Set<Integer> matchAreaIndexSet = null;
            int areaIndex = -1;
            for (Area area : areas) {
                areaIndex++;
                List<Decision> decisions = area.getDecision() == null ? new ArrayList<>(0) : area.getDecision();
                // Any item record for the area shows that it was started.
                boolean started = hasItem(items, area.getPk(), null);
                // An area whose enabled decisions are all AI attachment checks, or that has none
                // enabled, can legitimately have no records, so the bill's start conditions decide
                // instead.
                if (!started && decisions.stream().noneMatch(decision -> decision.isEnabled()
                        && !MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType()))) {
                    if (matchAreaIndexSet == null) {
                        matchAreaIndexSet = new SchemaParallelExecutor().matchAreaStartCondition(schema, billType, billId);
                    }
                    // areaIndex is the area's position in the schema's area list, which is what
                    // the returned set is checked against.
                    started = matchAreaIndexSet.contains(areaIndex);
                }
                for (Decision decision : decisions) {
                    // An unstarted area adds every decision's full mark. A started area adds marks
                    // only for AI attachment decisions without a record, and only for enabled ones
                    // when the run audited attachments. For example, a disabled AI decision
                    // without a record adds its mark only when attachmentAudited is false.
                    if (!started || (decision.isEnabled() || !attachmentAudited) && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(
                            decision.getMatchType()) && !hasItem(items, area.getPk(), decision.getPk())) {
                        score = (score == null ? BigDecimal.ZERO : score).add(new BigDecimal(decision.getMark()));
                    }
                }
            }
        }
        // Rounded half-up to an int, so 87.5 becomes 88; -1 means no score was collected, which
        // differs from -2 for a running record.
        schemaResult.setScore(score == null ? -1 : score.setScale(0, RoundingMode.HALF_UP).intValue());
        return new Pair<>(schemaResult, true);
    }

    /**
     * 子模板下的检查项（为空时不限检查项）是否有执行记录
     */
    private static boolean hasItem(DynamicObject[] items, String areaId, String decisionPk) {
        // A linear scan over all items; a null decisionPk matches any item of the area.
        for (DynamicObject item : items) {
            if (StringUtils.equals(areaId, item.getString("areaid"))
                    && (decisionPk == null || StringUtils.equals(decisionPk, item.getString("decisionpk")))) {
                return true;
            }
        }
        return false;
    }

    private static AreaResult createAreaResult(Area area, DecisionResult result) {
        AreaResult areaResult = new AreaResult();
        areaResult.setArea(area);
        // A null result gives an area result with no decisions.
        if (result != null) {
            areaResult.addDecisionResult(result);
        }
        return areaResult;
    }

    private static Decision findDecision(Area area, String decisionPk) {
        // Returns the first decision with an equal pk, and null when the area has no decisions or
        // none of them match.
        if (area.getDecision() != null) {
            for (Decision decision : area.getDecision()) {
                if (StringUtils.equals(decision.getPk(), decisionPk)) {
                    return decision;
                }
            }
        }
        return null;
    }
}
