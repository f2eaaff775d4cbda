/*
 * Builds the general-ledger balance answer for a decision from the current bill, as a two-column
 * table of account name and ending local-currency balance. execute first tests the optional start
 * condition, then resolves the organization, book type, account table, current period and
 * accounting dimension value, and raises a KDBizException with a localized message when any of
 * these is missing. The gathered values are sent as one JSON parameter to the fi/gl BalanceService
 * getBalance call, grouped by account only, and the JSON rows it returns become table rows.
 * getCurrentPeriodByDate stores the period it finds in the SchemaContext from SchemaContext.get(),
 * so later lookups for the same period type reuse it. checkStartCondition runs the start script
 * through canStart once per entry row, or once for the bill.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.MulAccountHelper;

/**
 * Holds no per-call state: balanceFields is only read, so one instance can serve many decisions.
 */
public class GeneralLedgerExecutor implements DecisionExecutor {

    /**
     * Column selector sent to the balance service: the account plus opening, period debit and
     * credit, ending and year-to-date amounts in original currency, local currency and quantity.
     * Of the returned columns, only account and endlocal are read when the table is built.
     */
    private Set<String> balanceFields = new HashSet<String>() {
        private static final long serialVersionUID = -6545388749618009605L;

        {
            // 科目
            add("account");
            // 期初原币
            add("beginfor");
            // 本期借方原币
            add("debitfor");
            // 本期贷方原币
            add("creditfor");
            // 期末原币
            add("endfor");
            // 期初本位币
            add("beginlocal");
            // 本期借方本位币
            add("debitlocal");
            // 本期贷方本位币
            add("creditlocal");
            // 期末本位币
            add("endlocal");
            // 借方累计原币
            add("yeardebitfor");
            // 借方累计本位币
            add("yeardebitlocal");
            // 贷方累计原币
            add("yearcreditfor");
            // 贷方累计本位币
            add("yearcreditlocal");
            // 期初数量
            add("beginqty");
            // 借方数量
            add("debitqty");
            // 贷方数量
            add("creditqty");
            // 期末数量
            add("endqty");
            // 借方累计数量
            add("yeardebitqty");
            // 贷方累计数量
            add("yearcreditqty");
        }
    };

    /**
     * Returns a result with status "empty" only when a saved bill fails its start condition. Every
     * other failure throws KDBizException, and success returns a result that carries a
     * StatisticsResult.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
//        1. 获取业务对象中匹配字段的值，匹配方式类似于绑定界面字段时的选择器做法。
//        2. 根据获取到的值在表中查询对应的余额数据。
//        3. 最终数据以表格数据的方式展示。

        GeneralLedger generalLedger = decision.getGeneralLedger();
        // The start condition is checked only for a bill that has a primary key value. A null bill
        // or one without a key skips the check and goes straight to organization lookup.
        DynamicObject selfBill = ExecutorHelper.getSelfBill(context);
        if (selfBill != null && selfBill.getPkValue() != null) {
            if (!checkStartCondition(generalLedger.getStartCondition(), context, selfBill)) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core", new Object[0]), decision.getName()));
                return result;
            }
        }
        String orgField = generalLedger.getOrgField();
        Object openOrgId = ExecutorHelper.getValueByName(selfBill, orgField, false);
        // A non-numeric value read through a dotted field path is read again with
        // getParentObjectIdByName. For a plain field name the value is kept as it is and handled
        // by the checks below.
        if (openOrgId != null && !(openOrgId instanceof Number)) {
            if (orgField.contains(".")) {
                openOrgId = ExecutorHelper.getParentObjectIdByName(selfBill, orgField);
            }
        }
        // An organization reference object is replaced by its masterid, so the service receives an
        // id rather than the object.
        if (openOrgId instanceof DynamicObject) {
            openOrgId = ((DynamicObject) openOrgId).get("masterid");
        }
        // Only a non-zero Number goes on. Null, a value that is still a string, and zero all reach
        // the else branch and raise the organization error.
        if (openOrgId instanceof Number && ((Number) openOrgId).intValue() != 0) {
            Long bookTypeId = MulAccountHelper.achieveBookTypeId(generalLedger);
            DynamicObject accountTable = MulAccountHelper.getAccountTable((Number) openOrgId, bookTypeId);
            if (accountTable == null) {
                SchemaExecutorLogger.error("account table not found![" + openOrgId + "][" + bookTypeId + "]");
                throw new KDBizException(ResManager.loadKDString("账簿类型不存在", "GeneralLedgerExecutor_2", "data-idi-core", new Object[0]));
            }
            Map<String, Object> param = new HashMap<>();
            // 财务组织
            param.put("orgId", openOrgId);
            // 账簿类型
            param.put("bookTypeId", bookTypeId);
            // 币别
            param.put("currencyId", generalLedger.getCurrencyId());

            param.put("accountTableId", accountTable.getLong("accountTableId"));

            // A period type of zero or below is replaced by 1 before the period lookup.
            Long periodType = accountTable.getLong("periodTypeId");
            if (periodType <= 0) {
                periodType = 1L;
            }
            Long period = getCurrentPeriodByDate(periodType);
            if (period == null) {
                SchemaExecutorLogger.error("period is empty");
                throw new KDBizException(ResManager.loadKDString("根据账簿类型上的期间类型与当前日期，获得的期间为空", "GeneralLedgerExecutor_3", "data-idi-core", new Object[0]));
            }
            // 核算期间
            param.put("periodId", String.valueOf(period));

            // The flex field name returned here becomes the key of the dimension filter map built
            // below, so it must be present.
            String asstactType = MulAccountHelper.achieveAsstactTypeFlexField(generalLedger);
            if (StringUtils.isEmpty(asstactType)) {
                SchemaExecutorLogger.error("asstactType is empty");
                throw new KDBizException(ResManager.loadKDString("核算维度类型不存在", "GeneralLedgerExecutor_4", "data-idi-core", new Object[0]));
            }
            // The dimension value is read from the field named by getFieldNumber. A reference
            // object is turned into its masterid, as is done for the organization.
            Object supplierId = ExecutorHelper.getValueByName(selfBill, generalLedger.getFieldNumber(), false);
            if (supplierId instanceof DynamicObject) {
                supplierId = ((DynamicObject) supplierId).get("masterid");
            }
            // A string value is converted by the dimension type found in bd_asstacttype. With
            // valuetype 1 and a value source whose primary key is a primitive long, or with
            // valuetype 2, a string accepted by IDIStringUtils.isInteger is parsed with
            // Long.valueOf, and any other string throws. Under any other type the string is passed
            // unchanged.
            if (supplierId instanceof String) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuetype,valuesource.number", new QFilter[]{
                        new QFilter("flexfield", "=", asstactType)
                });
                if (dynamicObject == null) {
                    throw new KDBizException(ResManager.loadKDString("核算维度类型不存在", "GeneralLedgerExecutor_4", "data-idi-core", new Object[0]));
                }
                String entityNumber = dynamicObject.getString("valuesource.number");
                String valueType = dynamicObject.getString("valuetype");
                if ("1".equals(valueType) && StringUtils.isNotEmpty(entityNumber)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    Class primaryType = mainEntityType.getPrimaryKey().getPropertyType();
                    if (primaryType.equals(long.class)) {
                        if (IDIStringUtils.isInteger((String) supplierId)) {
                            supplierId = Long.valueOf((String) supplierId);
                        } else {
                            SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                            throw new KDBizException(ResManager.loadKDString("核算维度值不存在", "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
                        }
                    }
                } else if ("2".equals(valueType)) {
                    if (IDIStringUtils.isInteger((String) supplierId)) {
                        supplierId = Long.valueOf((String) supplierId);
                    } else {
                        SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                        throw new KDBizException(ResManager.loadKDString("核算维度值不存在", "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
                    }
                }
            } else if (!(supplierId instanceof Number) || ((Number) supplierId).intValue() == 0) {
                SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                throw new KDBizException(ResManager.loadKDString("核算维度值不存在", "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
            }
            // One single-entry map, {flexfield name: dimension value}, is wrapped in a list that
            // every account below shares.
            Map<String, Object> supplierItem = new HashMap<>();
            supplierItem.put(asstactType, supplierId);
            List<Map<String, Object>> supplier = new ArrayList<>();
            supplier.add(supplierItem);

            List<Long> accountViewIds = MulAccountHelper.achieveAccountIds(generalLedger);

            String accountTableNumberByBook = accountTable.getString("accountTableNumber");
            // When the book's account table differs from the configured mapping or table number,
            // the mismatch is only logged, and execution continues with the book's table.
            if ((generalLedger.getTableToAccountMap() != null
                    && !generalLedger.getTableToAccountMap().containsKey(accountTableNumberByBook))
                    || (StringUtils.isNotEmpty(generalLedger.getAccountTableNumber())
                    && !generalLedger.getAccountTableNumber().equals(accountTableNumberByBook))) {
                SchemaExecutorLogger.error("account table not match book type");
            }

            // Each selected account id maps to the same dimension list, so every account's balance
            // is filtered by the one dimension value taken from the bill.
            Map<Long, List<Map<String, Object>>> accountAssgrp = new HashMap<>(accountViewIds.size());
            for (Long accountViewId : accountViewIds) {
                accountAssgrp.put(accountViewId, supplier);
            }
            param.put("accountAssgrp", accountAssgrp);
            param.put("selector", balanceFields);

            // 增加分组字段，指示只需要按照科目分组，其余的分组信息不需要
            List<String> groupBys = new ArrayList<>(2);
            groupBys.add("account");
            param.put("groupBy", groupBys);

            // All parameters go as a single JSON string. The reply is JSON text, and the literal
            // "null" is treated the same as an empty reply.
            String paramStr = SerializationUtils.toJsonString(param);
            String balanceResult = (String) DispatchServiceHelper.invokeBizService("fi", "gl",
                    "BalanceService", "getBalance", new Object[]{paramStr});
            if (StringUtils.isNotEmpty(balanceResult) && !"null".equals(balanceResult)) {
                StatisticsResult statisticsResult = new StatisticsResult();
                // The result is set up with head mode off, the not-table flag on and an empty
                // title list. Only the data table is filled below.
                statisticsResult.setHeadMode(false);
                statisticsResult.setNotTable(true);
                statisticsResult.setTitleList(new ArrayList<>(2));
                List<Map> list = SerializationUtils.fromJsonStringToList(balanceResult, Map.class);
                if (list.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6", "data-idi-core", new Object[0]));
                }
                // Account ids from all rows are gathered so that their names come from
                // bd_accountview in one cached load, instead of one lookup per row.
                Object[] ids = list.stream().map((map) -> {
                    return map.get("account");
                }).toArray();
                Map<Object, DynamicObject> accountViewMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", "name", new QFilter[]{
                        new QFilter("id", "in", ids)
                });
                List<List<Object>> tableData = new ArrayList<>(8);
                for (Map dataMap : list) {
                    // String.valueOf turns a missing endlocal into "null", so both a missing value
                    // and the text "0" leave the row out of the table.
                    Number endLocalValue = (Number) dataMap.get("endlocal");
                    String endLocalStr = String.valueOf(endLocalValue);
                    if (!"null".equals(endLocalStr) && !"0".equals(endLocalStr)) {
                        List<Object> rowData = new ArrayList<>(2);
                        // Row layout is [account name, formatted ending local balance]. The name
                        // lookup requires every returned account id to be present in
                        // accountViewMap.
                        rowData.add(accountViewMap.get(dataMap.get("account")).getString("name"));
                        rowData.add(ExecutorHelper.currencyToString(endLocalValue));
                        tableData.add(rowData);
                    }
                }
                statisticsResult.setDataTable(tableData);
                DecisionResult result = new DecisionResult();
                result.setDecision(decision);
                result.setStatisticsResult(statisticsResult);
                // The log entry records the decision name, the request parameters and the result,
                // both as text and as JSON.
                SchemaExecutorLogger.info(decision.getName() + "\nparam:" + param + "\nresult:" + result
                        + "\ndecisionResult:" + IDIJSONUtils.toJsonString(result), new Object[0]);
                return result;
            } else {
                throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6", "data-idi-core", new Object[0]));
            }
        } else {
            SchemaExecutorLogger.error("open org id error![" + orgField + "][" + openOrgId + "]");
            throw new KDBizException(ResManager.loadKDString("核算组织不存在", "GeneralLedgerExecutor_1", "data-idi-core", new Object[0]));
        }
    }

    /**
     * Checks the SchemaContext cache for this period type first. On a miss, it queries bd_period
     * for periods of that type that cover the last second of today, ordered by number, and takes
     * the first one. A found id is cached in the context when one exists. The method returns null
     * when no period matches or the first id is null.
     */
    private Long getCurrentPeriodByDate(Long periodType) {
        SchemaContext schemaContext = SchemaContext.get();
        if (schemaContext != null && schemaContext.getCurrentGLPeriodId(periodType) != null) {
            return schemaContext.getCurrentGLPeriodId(periodType);
        }

        Date date = KDDateUtils.today();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Comparing against 23:59:59 of today lets a period that begins at any time today pass the
        // beginDate test. Its enddate must then be at or after that moment.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        QFilter f = new QFilter("beginDate", "<=", c.getTime());
        QFilter g = new QFilter("enddate", ">=", c.getTime());
        QFilter t = new QFilter("periodtype", "=", periodType);
        // Ordering by number makes the choice repeatable: if several periods of the type cover
        // today, the one with the lowest number is taken.
        DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "id,number,name",
                new QFilter[]{
                        f, g, t
                }, "number");
        if (!period.isEmpty()) {
            Long periodId = ((DynamicObject) period.get(0)).getLong("id");
            if (periodId != null) {
                if (schemaContext != null) {
                    schemaContext.setCurrentGLPeriodId(periodType, periodId);
                }
                return periodId;
            }
        }
        return null;
    }

    /**
     * Returns true when there is no condition or its script is empty. The entries the script
     * refers to are gathered, and more than one entry is rejected. With exactly one entry, the
     * condition holds if any row index passes canStart, so an entry with zero rows gives false.
     * With no entry, the script runs once at index 0.
     */
    private boolean checkStartCondition(IDICondition startCondition, SchemaContext context, DynamicObject loadAllFieldObj) {
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(context.getEntityType());
            Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[]{context.getEntityType()});
            if (propSet.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core", new Object[0]));
            } else {
                Map<String, Object> ctx = new HashMap<>(1);
                // The bill is exposed to the script under the key "<entityType>_billObj", with the
                // entity type taken from the context.
                ctx.put(context.getEntityType() + "_billObj", loadAllFieldObj);
                DynamicObjectType dynamicObjectType = loadAllFieldObj.getDynamicObjectType();
                int sourceEntrySize;
                int i;
                if (propSet.size() == 1) {
                    String startConditionEntry = propSet.iterator().next();
                    sourceEntrySize = loadAllFieldObj.getDynamicObjectCollection(startConditionEntry).size();

                    for (i = 0; i < sourceEntrySize; ++i) {
                        if (this.canStart(startCondition, ctx, loadAllFieldObj, dynamicObjectType, i)) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    return this.canStart(startCondition, ctx, loadAllFieldObj, dynamicObjectType, 0);
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Rewrites locale fields in the script for this bill, then rewrites entry property references
     * to the given row index, and runs the result with ctx. The entity name here comes from the
     * bill's own type. The cast to Boolean throws ClassCastException for a non-Boolean result, and
     * unboxing throws NullPointerException for a null one.
     */
    private boolean canStart(IDICondition startCondition, Map<String, Object> ctx, DynamicObject bizObj, DynamicObjectType mainType, int entryIndex) {
        String script = startCondition.getScript();
        String entityType = mainType.getName();
        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[]{entityType}, bizObj);
        String entryScript = ScriptUtils.supportEntryProperty(mainType, localeScript, entryIndex);
        Object result = ScriptFormIdHandler.runScript(entityType, null, ctx, entryScript);
        return (Boolean) result;
    }
}
