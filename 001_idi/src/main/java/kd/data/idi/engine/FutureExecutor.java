/*
 * Produces a table result for a decision's timeline by finding the bill of the configured target
 * entity among the current bill's upstream links, loading it, and reading the timeline's fields
 * from it. Each row field becomes one column of cells, where a multi-valued field gives one cell
 * per value. The columns are then turned into table rows, and the optional remark field supplies
 * one popover per emitted row. User-typed values become chat content, and when the remark field is
 * the bill-number field its values become links to the bill. A failed start condition gives an
 * "empty" result, and a missing target bill throws a business exception.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TimeLine;

/**
 * Future 规则执行器
 */
public class FutureExecutor extends SelectDecisionExecutor implements DecisionExecutor {

    /**
     * 执行决策
     *
     * @param context 逻辑上下文
     * @param decision 决策
     * @return 返回结果
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        TimeLine timeLine = decision.getTimeLine();

        // Without a timeline there is nothing to display, so null is returned before the start
        // condition or the links are evaluated.
        if (timeLine == null)
            return null;
        IDICondition startCondition = decision.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            // 开始条件不为空则进行条件过滤后决定是否归并
            StartConditionParam param = new StartConditionParam(context.getSelfBill(),
                    context.getSrcEntityType(), startCondition, false);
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
        DynamicObject billObj = null;
        Map<String, HashSet<Long>> linkUpBillIds =
                ExecutorHelper.getLinkUpBills((Long) context.getBillId(), context.getEntityType());
        BillInfo matchBill = decision.getMatchBill();
        // Upstream bill ids are grouped by entity number, and only the group for the decision's
        // target entity matters here.
        HashSet<Long> matchBillIds = linkUpBillIds.get(matchBill.getEntityNumber());
        // 应该有一单有值，需要取第一单
        if (matchBillIds != null && matchBillIds.size() > 0) {
            // Only one bill is used. The ids are held in a HashSet, so when there are several, the
            // chosen one follows the set's iteration order rather than link order.
            Long billId = matchBillIds.iterator().next();
            // Only the properties the timeline references for this entity are collected, so the
            // bill is loaded with just those fields.
            Set<String> propSet = new HashSet<>();
            timeLine.extractProperties(propSet, matchBill.getEntityNumber());
            // 加载单据
            billObj = ExecutorHelper.loadObject(billId,
                    matchBill.getEntityNumber(), propSet);
        }
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        if (billObj != null) {
            TableDataResult tableDataResult = new TableDataResult();
            tableDataResult.setTitle(decision.getName());
            decisionResult.setTableDataResult(tableDataResult);

            List<List<HoverContent>> billData = new ArrayList<>();
            List<HoverContent> remarkData = null;
            // maxRow ends as the length of the longest column, remark included, and sets how many
            // table rows are tried.
            int maxRow = 0;
            for (String field : timeLine.getRowFields()) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, field, true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                Object value = valueAndName.getValue();
                // A list value, such as one from an entry field, spreads across several rows. Each
                // element is formatted against the same property, and for user fields it is paired
                // with the reference value at the same index.
                if (value instanceof List) {
                    List list = (List) value;
                    List refValueList = (List) valueAndName.getRefValue();
                    List<HoverContent> fieldValueList = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Object itemValue = list.get(i);
                        Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                        String content = formatValue == null ? " " : formatValue.toString();
                        // A value that formats to null becomes the text " ", so it still fills a
                        // cell and counts as present when rows are assembled.
                        fieldValueList.add(valueAndName.isUser()
                                ? HoverContent.createChat(content, refValueList.get(i))
                                : HoverContent.createText(content));
                    }
                    billData.add(fieldValueList);
                    if (list.size() > maxRow)
                        maxRow = list.size();
                } else {
                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                    String valueStr = formatValue == null ? " " : formatValue.toString();
                    billData.add(Collections.singletonList(valueAndName.isUser()
                            ? HoverContent.createChat(valueStr, valueAndName.getRefValue())
                            : HoverContent.createText(valueStr)));
                    // A scalar value always takes exactly one row, so maxRow becomes at least 1.
                    if (1 > maxRow)
                        maxRow = 1;
                }
            }
            // 再取出备注创建一个HoverContent加入数据，单号还要处理跳转
            BillEntityType billEntityType = (BillEntityType)billObj.getDataEntityType();
            // The remark is optional. It is not added as a column of billData and is only shown as
            // a popover beside each emitted row.
            if (StringUtils.isNotEmpty(timeLine.getRemark())) {
                // The match with the entity's bill-number field is case-insensitive. When it
                // matches, every non-user remark cell becomes a link to the loaded bill instead of
                // plain text.
                boolean isBillNo = timeLine.getRemark().equalsIgnoreCase(billEntityType.getBillNo());
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj,
                        timeLine.getRemark(), true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                Object value = valueAndName.getValue();
                if (value instanceof List) {
                    List list = (List) value;
                    List refValueList = (List) valueAndName.getRefValue();
                    List<HoverContent> fieldValueList = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Object itemValue = list.get(i);
                        Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                        String content = formatValue == null ? " " : formatValue.toString();
                        fieldValueList.add(valueAndName.isUser()
                                ? HoverContent.createChat(content, refValueList.get(i))
                                : isBillNo ? HoverContent.createHref(content, billObj) : HoverContent.createText(content));
                    }
                    remarkData = fieldValueList;
                } else {
                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                    String valueStr = formatValue == null ? " " : formatValue.toString();
                    remarkData = Collections.singletonList(valueAndName.isUser()
                            ? HoverContent.createChat(valueStr, valueAndName.getRefValue())
                            : isBillNo ? HoverContent.createHref(valueStr, billObj) : HoverContent.createText(valueStr));
                }
                // A remark longer than every column still raises maxRow, but its extra entries are
                // dropped later because the rows they would join have no column data.
                if (remarkData.size() > maxRow)
                    maxRow = remarkData.size();
            }
            // 这里要注意空值处理，空值需要处理成" "
            for (int i = 0; i < maxRow; i++) {
                List<HoverContent> rowData = new ArrayList<>(billData.size());
                int notEmptyCount = 0;
                for (List<HoverContent> data : billData) {
                    // Row i takes the i-th cell of each column. A column shorter than i+1 gets a
                    // blank text cell so all rows stay the same width.
                    HoverContent val = data.size() > i ? data.get(i) : null;
                    HoverContent s;
                    if (val == null) {
                        s = HoverContent.createText(" ");
                    } else {
                        // Only cells that a column actually supplies count here. Example: columns
                        // of length 2 and 1 with a remark of length 3 give maxRow 3; row 0 has 2
                        // cells, row 1 has 1, and row 2 has none, so it is skipped.
                        notEmptyCount++;
                        s = val;
                    }
                    rowData.add(s);
                }
                // 如果全部都是空的，暂时忽略这行
                if (notEmptyCount != 0) {
                    // Data rows and popovers are added in pairs, so popover index k always matches
                    // data row k, even when rows are skipped.
                    tableDataResult.addData(rowData);
                    HoverContent val = (remarkData != null && remarkData.size() > i) ? remarkData.get(i) : null;
                    HoverContent s;
                    if (val == null) {
                        s = HoverContent.createText(" ");
                    } else {
                        s = val;
                    }
                    tableDataResult.addPopover(s);
                }

            }
        } else {
            // 目标单未找到
            throw new KDBizException(ResManager.loadKDString(
                    "目标单未找到",
                    "FutureExecutor_0", "data-idi-core"));
        }
        return decisionResult;
    }
}
