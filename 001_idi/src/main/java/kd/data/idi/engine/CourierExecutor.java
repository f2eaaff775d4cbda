/*
 * Builds a shipment-tracking result for the current bill by turning the bill's logistics lines
 * into order-and-carrier keys, then splitting them into records already stored and ones still to
 * be fetched. execute drives the flow: buildParam yields a map keyed by order plus carrier code,
 * queryCourier loads stored tracking records and strikes their keys from that same map, and only
 * the keys left over are sent to the courier service. Fetched records are saved, then buildResult
 * turns stored and new records into timeline nodes and failed lookups into error entries. The map
 * is shared between these steps, so buildParam must run before queryCourier, and queryCourier
 * before the service call.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.engine.courier.service.ICourierService;

/**
 * 物流条件获取规则
 */
public class CourierExecutor extends SelectDecisionExecutor implements DecisionExecutor {

    /**
     * 执行决策
     * 1、查询物流数据
     * 2、未找到的请求物流接口并保存入库
     * 3、拼接结果
     *
     * @param context 逻辑上下文
     * @param decision 决策
     * @return 返回结果
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // 取所有物流单号
        Map<String, CourierParam> map = buildParam(context, billObj);
        // With no order-and-carrier pairs there is nothing to track, so null is returned even
        // before the start condition is checked.
        if (map.isEmpty())
            return null;
        IDICondition startCondition = decision.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            // 开始条件不为空则进行条件过滤后决定是否归并
            StartConditionParam param = new StartConditionParam(context.getSelfBill(),
                    context.getSrcEntityType(), startCondition, false);
            // A failed start condition yields a result with status "empty" and a localized
            // message, instead of null, so the caller can show why the decision was skipped.
            if (!checkStartCondition(param)) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                // %s : 启动条件不满足
                result.setShowText(String.format(ResManager.loadKDString(
                        "%s : 启动条件不满足", "GeneralLedgerExecutor_7",
                        "data-idi-core"),
                        decision.getName()));
                return result;
            }
        }
        // 根据物流单号查询到的结果
        List<DynamicObject> existArray = queryCourier(map);
        // queryCourier has already removed every key found in storage from map, so the entries
        // left here are only the pairs that have no stored record yet.
        List<CourierParam> noExistList = new ArrayList<>(map.size());
        for (Map.Entry<String, CourierParam> entry : map.entrySet()) {
            noExistList.add(entry.getValue());
        }
        // The service returns a mixed list: objects of the idi_logistics_errorinfo entity stand
        // for failed lookups, and any other entity is a tracking record that can be shown.
        List<DynamicObject> noExistObjs = ICourierService.getInstance().query(noExistList);
        // 未查到的错误物流数据,需要新增入库
        List<DynamicObject> errorObjs = new ArrayList<>(2);
        // 未查到正常新增的物流数据
        List<DynamicObject> successObjs = new ArrayList<>(2);
        if (noExistObjs != null && !noExistObjs.isEmpty()) {
            for (DynamicObject obj : noExistObjs) {
                String entityName = obj.getDataEntityType().getName();
                if ("idi_logistics_errorinfo".equals(entityName)) {
                    errorObjs.add(obj);
                } else {
                    successObjs.add(obj);
                }
            }
        }
        // Both groups are persisted, so a later run finds the success records through queryCourier
        // instead of calling the service again.
        if (!successObjs.isEmpty()) {
            DynamicObject[] addObjs = successObjs.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(addObjs);
        }
        if (!errorObjs.isEmpty()) {
            DynamicObject[] addObjs = errorObjs.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(addObjs);
        }
        // Only successful records join the stored ones for timeline rendering; error records go to
        // buildResult on their own list and become failure entries.
        existArray.addAll(successObjs);
        // 生成结果，是正确的返回物流记录明细的节点，错误的生成一条物流记录
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        CourierDataResult courierData = buildResult(existArray, errorObjs);
        courierData.setTitle(decision.getName());
        decisionResult.setCourierDataResult(courierData);
        return decisionResult;
    }

    /**
     * 构建结果对象
     *
     * @return 结果对象
     */
    private CourierDataResult buildResult(List<DynamicObject> kuaidiList, List<DynamicObject> errorList) {
        // Success couriers come first and error couriers after them, because the two lists are
        // processed in that order.
        CourierDataResult courierDataResult = new CourierDataResult();
        // 正常返回的物流
        if (kuaidiList != null && !kuaidiList.isEmpty()) {
            for (DynamicObject dobj : kuaidiList) {
                Courier courier = new Courier();
                courier.setCompany(dobj.getString("kuadicomname"));
                courier.setOrder(dobj.getString("kuaidinum"));
                courier.setTimeDesc(String.format(ResManager.loadKDString(
                        "发布时间：%s", "CourierExecutor_0", "data-idi-core"),
                        dobj.getString("sendtime")));
                courier.setSuccess(true);
                String isCheckStr = dobj.getString("ischeck");
                DynamicObjectCollection entryCols = dobj.getDynamicObjectCollection("dataentryentity");
                // A tracking record with no detail entries produces no Courier at all, so it does
                // not appear in the result.
                if (entryCols != null && !entryCols.isEmpty()) {
                    // 倒叙遍历
                    for (int i = entryCols.size() - 1; i > -1; i--) {
                        // Entries are walked from the last index down to 0, so the newest entry is
                        // added first. For example, with three entries and ischeck not "1", index
                        // 2 becomes NOW and indexes 1 and 0 become PAST.
                        DynamicObject entry = entryCols.get(i);
                        TableLineNode node = new TableLineNode();
                        String time = entry.getString("ftime");
                        String context = entry.getString("context");
                        // 返回ischeck为签收，则全部为PAST，否则取最后一条为NOW，其余为PAST
                        if ("1".equals(isCheckStr)) {
                            node.setStatus(NodeStatusEnum.PAST);
                        } else {
                            node.setStatus(i == entryCols.size() - 1 ? NodeStatusEnum.NOW : NodeStatusEnum.PAST);
                        }
                        node.setTitle(time);
                        // The connector line is marked COMPLETE only when the entry has text;
                        // entries with empty text keep the node's default line status.
                        if (StringUtils.isNotEmpty(context)) {
                            LineCard contextCrad = new LineCard();
                            contextCrad.addLeftText(HoverContent.createText(context));
                            node.addCard(contextCrad);
                            node.setLineStatus(NodeLineStatusEnum.COMPLETE);
                        }
                        // Index 0 is the oldest entry and the last node added, so its line status
                        // is cleared, leaving the bottom of the timeline with no trailing
                        // connector.
                        if (i == 0)
                            node.setLineStatus(null);
                        courier.addTableLineNode(node);
                    }
                    courierDataResult.addCourier(courier);
                }
            }
        }

        // Error records use different field names (companyname, order, message), and the message
        // stands in for the time description.
        if (errorList != null && !errorList.isEmpty()) {
            for (DynamicObject dobj : errorList) {
                Courier courier = new Courier();
                courier.setCompany(dobj.getString("companyname"));
                courier.setOrder(dobj.getString("order"));
                courier.setTimeDesc(dobj.getString("message"));
                courier.setSuccess(false);
                courierDataResult.addCourier(courier);
            }
        }
        return courierDataResult;
    }

    /**
     * 查询物流
     *
     * @param map 物流单号Key,物流参数对象Value
     * @return 返回DynamicObject集合
     */
    private List<DynamicObject> queryCourier(Map<String, CourierParam> map) {
        List<DynamicObject> result = new ArrayList<>(2);
        // An empty map gives an empty, mutable list, so execute can still call addAll on the
        // result.
        if (map == null || map.isEmpty())
            return result;
        // Only order numbers go into the database filter; the carrier code is matched in memory
        // below, because the same order number can exist under several carriers.
        Set<String> orderSet = new HashSet<>(map.size());
        for (Map.Entry<String, CourierParam> entry : map.entrySet()) {
            orderSet.add(entry.getValue().getOrder());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("kuaidinum").append(',')
                .append("companycode").append(",id");
        List<Object> list = new ArrayList<>(2);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierExecutor.queryCourier",
                "idi_logistics_info", sb.toString(),
                new QFilter[]{new QFilter("kuaidinum",
                        "in", orderSet.toArray(new String[0]))},
                null)) {
            for (Row row : dataSet) {
                String order = row.getString("kuaidinum");
                String companyCode = row.getString("companycode");
                // 如果已查询过了则从map中去除，如果最后还有，就是未查询过的
                String key = order + "_" + companyCode;
                // Each key is removed when it first matches, so if several stored rows share one
                // order and carrier code, only the first row's id is loaded. Rows whose carrier
                // does not match any requested pair are ignored.
                if (map.containsKey(key)) {
                    map.remove(key);
                    list.add(row.get("id"));
                }
            }
        }
        // Records are loaded in full only after the lightweight id query, and only when at least
        // one key matched.
        if (!list.isEmpty()) {
            DynamicObject[] dataObjs = BusinessDataServiceHelper.load(list.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType("idi_logistics_info"));
            if (dataObjs != null && dataObjs.length > 0) {
                for (DynamicObject data : dataObjs) {
                    result.add(data);
                }
            }
        }
        return result;
    }

    /**
     * 解析单据，组建物流信息节点
     *
     * @param context 上下文对象
     * @param billObj 节点单据
     *                return 物流单号Key,物流参数对象Value
     */
    private Map<String, CourierParam> buildParam(SchemaContext context, DynamicObject billObj) {
        // Params already present on the context are reused as they are, and the bill is not read
        // again.
        Map<String, CourierParam> map = context.getCourierParam();
        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
            IDataEntityType mainType = billObj.getDataEntityType();
            String entityNumber = mainType.getName();
            // 根据billId查询出标准单据
            billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(),
                    entityNumber,
                    "id,billno");
            // The logistics entity depends on the bill's entity name: names starting with "sm"
            // read sm_logisticsinfo, and every other name reads pm_logisticsinfo. Both are matched
            // by the reloaded bill's billno.
            String logisticNumber = entityNumber.startsWith("sm")
                    ? "sm_logisticsinfo" : "pm_logisticsinfo";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierExecutor.buildParam",
                    logisticNumber,
                    "entryentity.logisticscomp.number,entryentity.logisticscomp.name,entryentity.logisticsnum,entryentity.receivephone",
                    new QFilter[]{new QFilter("billno", "=", billObj.getString("billno"))},
                    null)) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        String companyNum =
                                row.getString("entryentity.logisticscomp.number");
                        String companyName =
                                row.getString("entryentity.logisticscomp.name");
                        String order =
                                row.getString("entryentity.logisticsnum");
                        String mobile = row.getString("entryentity.receivephone");
                        // Rows without an order number or a carrier number cannot form a key and
                        // are skipped. For a duplicate key, the first row's company name and phone
                        // are kept.
                        if (!StringUtils.isEmpty(order) && !StringUtils.isEmpty(companyNum)) {
                            String key = order + "_" + companyNum;
                            if (!map.containsKey(key)) {
                                map.put(key, new CourierParam(order, companyNum, companyName, mobile));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }
}
