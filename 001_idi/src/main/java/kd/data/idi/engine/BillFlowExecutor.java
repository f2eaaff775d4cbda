/*
 * Builds a chain of bill nodes for the upstream and downstream bills linked to the current bill,
 * for a decision that carries a bill-flow configuration. execute checks the configuration and the
 * optional start condition. getAllBillIds collects bill ids by bill type, in order: upstream,
 * current, then downstream. buildResult loads the bills for each type through queryAllBills and
 * queryBillObjects and turns each type into one TableLineNode with buildOneBillNode. Consecutive
 * single-bill nodes also get a day-distance label. An optional deadline node goes last, coloured
 * by whether any bill's date is after the deadline date.
 */
package kd.data.idi.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;

public class BillFlowExecutor extends SelectDecisionExecutor implements DecisionExecutor {

    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000), used to turn date differences into whole
     * days.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Returns null when there is no bill-flow configuration or its detail list is empty. Returns
     * an "empty" result when a start condition script is set and fails. Otherwise it returns a
     * "green" result that holds the node chain.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision.getBillFlowConfig() == null || decision.getBillFlowConfig().getDetailList() == null || decision.getBillFlowConfig().getDetailList().isEmpty()) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上下游单据信息配置为空", "BillFlowExecutor_2", "data-idi-core"));
            return null;
        }

        IDICondition startCondition = decision.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            /**
             * 如果有启动条件，则判断启动条件
             */
            SelectDecisionExecutor.StartConditionParam param = new SelectDecisionExecutor.StartConditionParam(context.getSelfBill(), context.getSrcEntityType(), startCondition, false);
            // The parameter is built with the context's own bill and source entity type, so the
            // condition is judged against the current bill.
            if (!checkStartCondition(param)) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"), decision.getName()));
                return result;
            }
        }

        BillFlowConfig billFlowConfig = decision.getBillFlowConfig();
        // Both the key order and the sets in this map decide the left-to-right order of the nodes
        // and which ids are loaded for each bill type.
        Map<String, HashSet<Long>> allBillId = getAllBillIds(context.getEntityType(), (Long) context.getBillId());
        BillFlowResult billFlowResult = buildResult(context, billFlowConfig, allBillId);

        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setBillFlowResult(billFlowResult);
        //设置结果为绿色，单据一定不为空。
        result.setStatus("green");
        return result;
    }

    /**
     * Nodes come out in the same order as the keys of allBillId. An optional deadline node is
     * appended, and the last node's line status is then cleared.
     */
    private BillFlowResult buildResult(SchemaContext context, BillFlowConfig billFlowConfig, Map<String, HashSet<Long>> allBillId) {

        /**
         * 查询出所有相关单据
         */
        List<List<DynamicObject>> nodeBillList = queryAllBills(context, billFlowConfig, allBillId);

        /**
         * 计算单据日期间距使用
         */
        for (BillFlowConfigDetail detail : billFlowConfig.getDetailList()) {
            // Sets the flag on the configuration objects themselves, so every configured type
            // shows distance days. Only the fallback details made below for unconfigured types
            // turn it off.
            detail.setCalculateDistanceDays(true);
        }

        /**
         * 获取截止日期
         */
        Date dateOfDeadline = getDateOfDeadline(billFlowConfig, nodeBillList);
        // Sticky flag: once any node has a bill dated after the deadline, later nodes are no
        // longer checked.
        boolean isBillAfterDeadLine = false;

        List<TableLineNode> nodeList = new ArrayList<>(nodeBillList.size());
        /**
         * 上一个节点只有一条单据时记录其日期，用于计算与下一个节点单据相距的天数。
         * 如果单据是多条，则不显示相距天数
         */
        Date lastDateOfBillType = null;

        for (List<DynamicObject> objectList : nodeBillList) {
            // Each node list holds bills of one type, so the first bill's entity name identifies
            // the node's type.
            String billType = objectList.get(0).getDataEntityType().getName();
            BillFlowConfigDetail detail = null;
            for (BillFlowConfigDetail candidate : billFlowConfig.getDetailList()) {
                if (candidate.getBillTypeNumber().equals(billType)) {
                    detail = candidate;
                    break;
                }
            }

            if (detail == null) {
                /**
                 * 有些单据虽然有关联关系，但其单据类型在设置时可能没有设置，这类单据只显示单据编号，且不计算相距天数。
                 */
                detail = new BillFlowConfigDetail();
                detail.setBillTypeNumber(billType);

                List<String> displayFieldList = new ArrayList<>();
                displayFieldList.add("billno");
                detail.setDisplayFieldList(displayFieldList);
                detail.setCalculateDistanceDays(false);
            }

            // A node counts as current when its type equals the context entity type, so it is
            // marked NOW while the others are PAST.
            nodeList.add(buildOneBillNode(detail, objectList, lastDateOfBillType, context.getEntityType().equals(billType)));

            // Passes a date on only when this node has exactly one bill. For example, a node with
            // two bills resets the previous date to null, so the next node shows no distance.
            if (objectList.size() == 1 && detail.getDateFieldName() != null) {
                lastDateOfBillType = objectList.get(0).getDate(detail.getDateFieldName());
            } else {
                lastDateOfBillType = null;
            }
            // Configured details without a date field, and the fallback details, always return
            // false here.
            if (!isBillAfterDeadLine) {
                isBillAfterDeadLine = isBillAfterDeadLineDate(detail, objectList, dateOfDeadline);
            }
        }
        /**
         * 如果有截止日期的单据，则最后插上这个虚拟单据
         */
        if (StringUtils.isNotEmpty(billFlowConfig.getBillTypeNumberOfDeadline())) {

            // The deadline node's title joins the deadline bill type's display name with the date
            // field's display name. An empty field label is used when the type has no such
            // property.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(billFlowConfig.getBillTypeNumberOfDeadline());
            DynamicProperty dateProp = type.getProperty(billFlowConfig.getDateFieldOfDeadline());
            String fieldName = dateProp != null ? dateProp.getDisplayName().toString() : "";
            TableLineNode tableLineNode = new TableLineNode();
            tableLineNode.setStatus(NodeStatusEnum.FUTURE);
            tableLineNode.setTitle(type.getDisplayName().getLocaleValue() + fieldName);
            tableLineNode.setLineStatus(NodeLineStatusEnum.PLAN);
            if (dateOfDeadline != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                HoverContent hoverContent = HoverContent.createText(simpleDateFormat.format(dateOfDeadline));
                // Red when some bill is dated after the deadline, grey otherwise. The date text is
                // added only when a deadline date was found among the loaded bills.
                if (isBillAfterDeadLine) {
                    hoverContent.addData("color", "#FB2323");
                } else {
                    hoverContent.addData("color", "#98A1A8");
                }

                tableLineNode.addTitleDescrpt(hoverContent);
            }
            nodeList.add(tableLineNode);
        }

        if (!nodeList.isEmpty()) {
            /**
             * 最后一个节点是没有连线状态的。
             */
            TableLineNode lastTableLineNode = nodeList.get(nodeList.size() - 1);
            lastTableLineNode.setLineStatus(null);
        }

        BillFlowResult billFlowResult = new BillFlowResult();
        billFlowResult.setNodeList(nodeList);
        return billFlowResult;
    }

    /**
     * 查询环节出所有单据对象
     *
     * @param context        上下文
     * @param billFlowConfig 上下游配置
     * @param allBillIdMap   所有单据Id
     */
    private List<List<DynamicObject>> queryAllBills(SchemaContext context, BillFlowConfig billFlowConfig, Map<String, HashSet<Long>> allBillIdMap) {
        // Adds one list for each map entry that matches a configured detail, and one list queried
        // without a detail for each entry that matches none. Display and date fields therefore
        // come only from the configuration.
        List<List<DynamicObject>> billList = new ArrayList<>(billFlowConfig.getDetailList().size());
        for (Map.Entry<String, HashSet<Long>> entry : allBillIdMap.entrySet()) {

            boolean found = false;
            for (int index = 0; index < billFlowConfig.getDetailList().size(); index++) {
                BillFlowConfigDetail detail= billFlowConfig.getDetailList().get(index);
                if (detail.getBillTypeNumber().equals(entry.getKey())) {
                    billList.add(queryBillObjects(billFlowConfig, detail,entry.getKey(), entry.getValue()));
                    found= true;
                }
            }
            // Types with no configuration are still loaded, with only id and billno and ordered by
            // billno.
            if(found == false){
                billList.add(queryBillObjects(billFlowConfig,null, entry.getKey(), entry.getValue()));
            }
        }
        return billList;
    }

    /**
     * 判断节点是否已经超过截止日期
     *
     * @param detail          单据配置明细
     * @param objectList      单据列表
     * @param dateOfDeadline  截止日期
     */
    private boolean isBillAfterDeadLineDate(BillFlowConfigDetail detail, List<DynamicObject> objectList, Date dateOfDeadline) {
        // Returns true as soon as one bill's date is strictly after the deadline. Without a date
        // field on the detail, or without a deadline date, the answer is false.
        if (detail.getDateFieldName() != null) {
            for (DynamicObject billObj : objectList) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, detail.getDateFieldName(),false);
                Date billDate = getDate(valueAndName);
                if (billDate != null && dateOfDeadline != null && billDate.after(dateOfDeadline)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取截止日期
     *
     * @param billFlowConfig 单据链接配置
     * @param billList       单据列表
     * @return 截止日期
     */
    private Date getDateOfDeadline(BillFlowConfig billFlowConfig, List<List<DynamicObject>> billList) {
        // Reads the deadline field from the first bill of the first node whose type equals the
        // configured deadline type. The result is null when no node matches or the value is not a
        // Date.
        ExecutorHelper.ValueAndName valueAndName = null;
        for (List<DynamicObject> objectList : billList) {
            DynamicObject billObj = objectList.get(0);
            String billType = billObj.getDataEntityType().getName();
            if (billType.equals(billFlowConfig.getBillTypeNumberOfDeadline())) {
                valueAndName = ExecutorHelper.getValueAndNameByName(billObj, billFlowConfig.getDateFieldOfDeadline(),false);
                break;
            }
        }
        return getDate(valueAndName);
    }

    /**
     * 获取日期值
     */
    private Date getDate(ExecutorHelper.ValueAndName valueAndName) {
        // Any value that is not a Date, including null, yields null, so callers treat it as "no
        // date".
        if (valueAndName != null) {
            if (valueAndName.getValue() instanceof Date) {
                return (Date) valueAndName.getValue();
            }
        }
        return null;
    }

    /**
     * 将一个单据类型的所有数据组成一个节点
     *
     * @param detail              一个类型单据的配置
     * @param objectList          同类型单据DynamicObject列表
     * @param lastDateOfBillType  上一个节点单据的日期
     * @param isCurrentBill       是否为当前单据
     */
    private TableLineNode buildOneBillNode(BillFlowConfigDetail detail, List<DynamicObject> objectList, Date lastDateOfBillType, boolean isCurrentBill) {
        // The node starts with a COMPLETE line. buildResult later clears it to null if this turns
        // out to be the last node.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(detail.getBillTypeNumber());
        TableLineNode tableLineNode = new TableLineNode();
        // NOW for the current bill's type, PAST for linked types.
        tableLineNode.setStatus(isCurrentBill? NodeStatusEnum.NOW : NodeStatusEnum.PAST);
        tableLineNode.setTitle(type.getDisplayName().getLocaleValue());

        tableLineNode.setLineStatus(NodeLineStatusEnum.COMPLETE);


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * 计算出单据日期值
         */
        if (detail.getDateFieldName() != null) {
            // The date summary goes on the node title only when the node has a single bill. With
            // several bills, each card shows its own date instead.
            Date billDate = objectList.get(0).getDate(detail.getDateFieldName());
            if (objectList.size() == 1 && billDate != null) {
                List<HoverContent> hoverContents = calculateDistanceDays(detail, billDate, lastDateOfBillType);
                if (hoverContents != null) {
                    for (HoverContent hoverContent : hoverContents) {
                        tableLineNode.addTitleDescrpt(hoverContent);
                    }
                }
                tableLineNode.addTitleDescrpt(HoverContent.createText(simpleDateFormat.format(billDate)));
            }
        }



        for (DynamicObject billObj : objectList) {
            LineCard lineCard = new LineCard();

            ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, detail.getDateFieldName(),false);

            // With several dated bills, each card's first row is the date field's label, with the
            // distance and formatted date on the right.
            if (objectList.size() > 1 && detail.getDateFieldName() != null) {
                lineCard.addLeftText(HoverContent.createText(valueAndName.getName()));

                List<HoverContent> rightTextList = new ArrayList<>(4);

                Date billDate = getDate(valueAndName);

                // The distance is measured from the previous node's single date. It is absent when
                // that date is null or the detail has distance days switched off.
                List<HoverContent> hoverContents = billDate != null ? calculateDistanceDays(detail, billDate, lastDateOfBillType) : null;
                if (hoverContents != null) {
                    rightTextList.addAll(hoverContents);
                }

                HoverContent textContent = billDate != null ? HoverContent.createText(simpleDateFormat.format(billDate)) : null;
                if (textContent != null) {
                    rightTextList.add(textContent);
                }
                lineCard.addRightText(rightTextList);
            }

            // Counts only the fields that are shown, so the date field skipped below does not use
            // up a label slot. For example, with fields [date, billno, amount] and the date field
            // "date", billno takes label index 0.
            int i = 0;
            for (String displayField : detail.getDisplayFieldList()) {
                if (detail.getDateFieldName() != null && displayField.equals(detail.getDateFieldName())) {
                    continue;
                }

                valueAndName = ExecutorHelper.getValueAndNameByName(billObj, displayField,true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();

                String fieldDisplayName;
                // A configured custom label wins; otherwise the field's own name from the
                // value-and-name pair is used.
                if (detail.getDisplayFieldNameList() != null && detail.getDisplayFieldNameList().get(i) != null) {
                    fieldDisplayName = detail.getDisplayFieldNameList().get(i);
                } else {
                    fieldDisplayName = valueAndName.getName();
                }
                lineCard.addLeftText(HoverContent.createText(fieldDisplayName));

                HoverContent rightContent;
                // The bill number becomes a link that carries the bill object. User-typed fields
                // become a chat entry with their referenced value, and all other fields become
                // plain text.
                if ("billno".equals(displayField)) {
                    rightContent = HoverContent.createHref(((String) valueAndName.getValue()), billObj);
                } else {
                    Object itemValue = valueAndName.getValue();
                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                    // A null formatted value shows as a single space.
                    String valStr = formatValue == null ? " " : formatValue.toString();
                    rightContent = valueAndName.isUser() ? HoverContent.createChat(valStr, valueAndName.getRefValue()) : HoverContent.createText(valStr);
                }
                List<HoverContent> rightTextList = new ArrayList<>(1);
                rightTextList.add(rightContent);
                lineCard.addRightText(rightTextList);
                i++;
            }

            tableLineNode.addCard(lineCard);
        }
        return tableLineNode;
    }

    /**
     * 计算单据与上一个节点单据相距的天数（不足一天按一天计）
     *
     * @param detail              一个类型单据的配置
     * @param billDate            单据日期
     * @param lastDateOfBillType  上一个节点单据的日期
     */
    private List<HoverContent> calculateDistanceDays(BillFlowConfigDetail detail, Date billDate, Date lastDateOfBillType) {
        // Returns null when this detail has distance days switched off or there is no previous
        // date, so no distance label is added.
        if (detail.isCalculateDistanceDays() && lastDateOfBillType != null) {
            long diff_ms = Math.abs(billDate.getTime() - lastDateOfBillType.getTime());
            // Rounds partial days up, and the absolute value makes the order of the two dates
            // irrelevant. For example, 36 hours (129600000 ms) leaves a remainder, so 1 + 1 = 2
            // days, while exactly 48 hours gives 2 and equal dates give 0.
            long days = diff_ms % ONE_DAY == 0 ? diff_ms / ONE_DAY : diff_ms / ONE_DAY + 1;

            List<HoverContent> hoverContents = new ArrayList<>(3);
            hoverContents.add(HoverContent.createText(ResManager.loadKDString("相距", "BillFlowExecutor_0", "data-idi-core")));

            // Counts above 99 are capped as "99+".
            HoverContent hoverContent = HoverContent.createText(days > 99 ? "99+" : String.valueOf(days));
            hoverContent.addData("color", "#ED812B");
            hoverContents.add(hoverContent);

            hoverContents.add(HoverContent.createText(ResManager.loadKDString("天", "BillFlowExecutor_1", "data-idi-core")));
            return hoverContents;
        }
        return null;
    }

    /**
     * 查询同类型单据，返回DynamicObject列表
     */
    private List<DynamicObject> queryBillObjects(BillFlowConfig billFlowConfig, BillFlowConfigDetail detail, String billType, Set<Long> idSet) {
        // The loaded fields are id and billno, plus the configured date and display fields, plus
        // the deadline date field when this is the deadline bill type.
        Set<String> propSet = new HashSet<>();
        propSet.add("id");
        propSet.add("billno");
        if (detail != null) {
            if (detail.getDateFieldName() != null) {
                propSet.add(detail.getDateFieldName());
            }
            if (detail.getDisplayFieldList() != null && !detail.getDisplayFieldList().isEmpty()) {
                propSet.addAll(detail.getDisplayFieldList());
            }
        }

        // The deadline field is loaded even if no display field lists it, because
        // getDateOfDeadline reads it from these objects.
        if (billType.equals(billFlowConfig.getBillTypeNumberOfDeadline())) {
            propSet.add(billFlowConfig.getDateFieldOfDeadline());
        }
        QFilter qfilter = new QFilter("id", "in", idSet);
        String selectField = "id";
        String orderBy;
        // Sorted by the configured date field, newest first, when there is one; otherwise by bill
        // number, descending.
        if (detail != null && detail.getDateFieldName() != null) {
            orderBy = detail.getDateFieldName() + " desc";
            selectField = selectField + "," + detail.getDateFieldName();
        } else {
            orderBy = "billno desc";
        }
        // The array is sized by the id set. The query fills it in sort order, and that order is
        // passed to ExecutorHelper.loadObjects.
        Object[] pks = new Object[idSet.size()];
        int i = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(BillFlowExecutor.class.getName(), billType, selectField, new QFilter[]{qfilter}, orderBy)) {
            for (Row row : ds) {
                pks[i++] = row.get("id");
            }
        }
        // Only the fields in propSet are requested, so fields outside it cannot be read from these
        // objects.
        DynamicObject[] billObjs = ExecutorHelper.loadObjects(pks, billType, propSet);
        List<DynamicObject> objList = new ArrayList<>();
        Collections.addAll(objList, billObjs);
        return objList;
    }


    /**
     * 获取所有环节的数据，以LinkedHashMap的方式返回所有数据
     *
     * @param theBillType 当前单据类型
     * @param theBillId   当前单据Id
     */
    public LinkedHashMap<String, HashSet<Long>> getAllBillIds(String theBillType, Long theBillId) {

        // A LinkedHashMap keeps the insertion order that buildResult turns into node order.
        // Putting an existing key again replaces its set but leaves the key in its first position.
        LinkedHashMap<String, HashSet<Long>> allBills = new LinkedHashMap<>();

        Map<String, HashSet<Long>> linkUpBills = ExecutorHelper.getLinkUpBills(theBillId, theBillType);
        if (!linkUpBills.isEmpty()) {
            List<String> billTypeList = new ArrayList<>(linkUpBills.size());
            for (Map.Entry<String, HashSet<Long>> entry : linkUpBills.entrySet()) {
                billTypeList.add(entry.getKey());
            }
            // Inserts the upstream types in the reverse of the order the helper's map iterates
            // them. For example, a helper order of A, B gives B, A, then the current type.
            for (int i = billTypeList.size() - 1; i >= 0; i--) {
                allBills.put(billTypeList.get(i), linkUpBills.get(billTypeList.get(i)));
            }
        }

        HashSet<Long> theBillList = new HashSet<>();
        theBillList.add(theBillId);
        // If the current type already came in as an upstream key, this replaces that set with only
        // the current id and keeps the earlier position.
        allBills.put(theBillType, theBillList);

        Map<String, HashSet<Long>> linkDownBillIds = ExecutorHelper.loadLinkDownBillIds(theBillId, theBillType);
        // Downstream types come after the current bill. A downstream type already present keeps
        // its earlier position but takes the downstream id set.
        for (Map.Entry<String, HashSet<Long>> entry : linkDownBillIds.entrySet()) {
            allBills.put(entry.getKey(), entry.getValue());
        }

        return allBills;
    }

}
