/*
 * Converts a schema execution result into a flat map for SSC: a pass flag, a list of texts for
 * items that did not pass, the raw status and score, a header description, and one detail map per
 * checked item. convertObject walks the area results twice. The first walk collects failure texts
 * and the second builds the detail maps, dispatching each decision on its match type to a pair of
 * private handlers: a text variant and a map variant. Each detail map carries an output status
 * (pass, nopass or exception), the show text, the area name and the decision's bill-control type.
 * AI attachment decisions are converted only when the converter is built with that flag.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @ClassName: IDISchemaResultSSCDataConverter
 * @description: 结果数据转换器（供ssc使用）
 */
public class IDISchemaResultSSCDataConverter extends IDISchemaResultDataConvert{
    // 是否通过
    private static final String SSC_ISPASS = "isPass";
    // 未检测的项目item
    private static final String SSC_NOTDETECTEDITEM = "notDetectedItem";
    /**
     * Input status values read from decision and rule results, compared ignoring case; they are
     * never written to the output map.
     */
    private static final String SSC_ALARMING = "alarming";
    private static final String SSC_NONE = "none";
    // 检测状态code
    private static final String SSC_STATUS = "status";
    // 得分
    private static final String SSC_SCORE = "score";
    // 结果明细
    private static final String SSC_RESULT = "result";
    // 提示文本
    private static final String SSC_SHOWTEXT = "showText";
    // 以下3个status状态
    private static final String SSC_PASS = "pass";
    /**
     * Output status values; the exception status is produced only through getStatus for an input
     * status of exactly "none".
     */
    private static final String SSC_NOPASS = "nopass";
    private static final String SSC_EXCEPTION = "exception";
    // 页头内容
    private static final String SSC_HEADDESC = "headDesc";
    // 页签名称
    private static final String SSC_AREANAME = "areaName";
    // 管控类型
    private static final String SSC_CONTROLSTATUS = "controlStatus";

    /**
     * Decides whether AI attachment decisions are converted at all; it is false unless the
     * one-argument constructor sets it.
     */
    private boolean needAiAttachmentResult = false;

    public IDISchemaResultSSCDataConverter(){}

    /**
     * The flag is fixed for the life of the instance, so one converter always treats AI attachment
     * results the same way.
     */
    public IDISchemaResultSSCDataConverter (boolean needAiAttachmentResult) {
        this.needAiAttachmentResult = needAiAttachmentResult;
    }

    @Override
    public Map<String, Object> convertObject(SchemaResult dataSource, Schema schema) {
        // result对象为返回值，
        Map<String, Object> result = new LinkedHashMap<>();
        // The pass flag starts true and is cleared only by a non-success status or by at least one
        // collected failure text.
        result.put(SSC_ISPASS, Boolean.TRUE);
        // 未检测出的项目
        List<String> notDetectedItems = new ArrayList<>();
        // The list goes into the map before it is filled; later additions still show up because
        // the map holds the same reference.
        result.put(SSC_NOTDETECTEDITEM, notDetectedItems);
        // 处理未检测出的项目
        if("success".equalsIgnoreCase(dataSource.getStatus())) {
            List<AreaResult> areaResults = dataSource.getAreaResults();
            if (areaResults != null && !areaResults.isEmpty()) {
                for (AreaResult areaResult : areaResults) {
                    List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                    if (decisionResults == null || decisionResults.isEmpty()) {
                        continue;
                    }
                    for (DecisionResult decisionResult : decisionResults) {
                        // Results without a decision are skipped here and in the second walk; this
                        // is what lets the handlers call decision.getRules() without a null check.
                        if (decisionResult == null || decisionResult.getDecision() == null) {
                            continue;
                        }
                        Decision decision = decisionResult.getDecision();
                        String matchType = decision.getMatchType();
                        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
                            notDetectedItems.addAll(handleLinkupBill(decisionResult, decisionResult.getLinkUpBillResults()));
                        } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                            notDetectedItems.addAll(handleInvoice(decisionResult));
                        } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                            // handleAlarm returns null when nothing failed, so only non-empty text
                            // is added.
                            String txt = handleAlarm(decisionResult);
                            if (StringUtils.isNotEmpty(txt)) {
                                notDetectedItems.add(txt);
                            }
                        } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                            notDetectedItems.addAll(handleAttachmentShowText(decisionResult));
                        } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType) && needAiAttachmentResult) {
                            //附件匹配需要添加对应的检测结果明细，如果需要返回ai识别的结果也添加
                            notDetectedItems.addAll(handleAttachmentShowText(decisionResult));
                        } else if(!MatchType.containsType(matchType)){
                            // Match types that MatchType does not list are treated as custom API
                            // decisions; a listed type with no branch above adds nothing.
                            notDetectedItems.addAll(handleCustomDecision(decisionResult));
                        }
                    }
                }
            }
            // On success, the pass flag depends only on collected texts; for example, one alarming
            // invoice image rule adds one text and clears the flag.
            if (!notDetectedItems.isEmpty()) {
                result.put(SSC_ISPASS, Boolean.FALSE);
            }
        }else{
            result.put(SSC_ISPASS, Boolean.FALSE);
            // On failure, the localized error text is the single not-detected item, and the result
            // list below stays empty.
            String text= getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),
                    dataSource.getStatus());
            notDetectedItems.add(text);
        }
        result.put(SSC_STATUS, dataSource.getStatus());
        // A negative score leaves the score key out of the map entirely instead of storing the
        // value.
        if (dataSource.getScore() >= 0) {
            result.put(SSC_SCORE, dataSource.getScore());
        }
        //获取页头
        if("success".equalsIgnoreCase(dataSource.getStatus())) {
            // The header comes from the PC converter: the last item of the first card row's main
            // description, read as text. This needs createHeader to return at least one row and
            // that item to be a TextItemModel; otherwise an IndexOutOfBoundsException or
            // ClassCastException follows.
            IDISchemaResultPCDataConvert pcCovert = new IDISchemaResultPCDataConvert();
            List<CardRowModel> list = pcCovert.createHeader(schema, dataSource);
            List<ItemModel> headItem = list.get(0).getMainDesc();
            if (headItem != null && !headItem.isEmpty()) {
                String headDesc = ((TextItemModel) headItem.get(headItem.size() - 1)).getContent();
                result.put(SSC_HEADDESC, headDesc);
            }
        }else{
            // The same error text as the not-detected item is reused as the header, so both fields
            // agree on a failed run.
            String text= getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),
                    dataSource.getStatus());
            result.put(SSC_HEADDESC, text);
        }

        //结果明细解析
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        // Inserted before filling for the same reason as the not-detected list, so its key keeps
        // its position in the LinkedHashMap.
        result.put(SSC_RESULT, resultList);
        if("success".equalsIgnoreCase(dataSource.getStatus())) {
            List<AreaResult> areaResults = dataSource.getAreaResults();
            if (areaResults != null && !areaResults.isEmpty()) {
                for (AreaResult areaResult : areaResults) {
                    List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                    // The title is read before the empty-list check, so every area result needs a
                    // non-null area even when it has no decisions.
                    String areaName = areaResult.getArea().getTitle();
                    if (decisionResults == null || decisionResults.isEmpty()) {
                        continue;
                    }
                    for (DecisionResult decisionResult : decisionResults) {
                        if (decisionResult == null || decisionResult.getDecision() == null) {
                            continue;
                        }
                        Decision decision = decisionResult.getDecision();
                        String matchType = decision.getMatchType();
                        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
                            resultList.addAll(handleLinkupBillTwo(decisionResult, areaName));
                        } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                            resultList.addAll(handleInvoiceTwo(decisionResult, areaName));
                        } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                            // The alarm handler always yields exactly one map, so add is used
                            // instead of addAll.
                            resultList.add(handleAlarmTwo(decisionResult, areaName));
                        } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                            resultList.addAll(handleAttachmentResultList(decisionResult, areaName));
                        } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType) && needAiAttachmentResult) {
                            resultList.addAll(handleAttachmentResultList(decisionResult, areaName));
                        } else if(!MatchType.containsType(matchType)){
                            resultList.addAll(handleCustomDecisionTwo(decisionResult, areaName));
                        }
                    }
                }
            }
        }
        // The whole map is serialised to JSON and logged on every call.
        SchemaExecutorLogger.info("ssc schema result :" + IDIJSONUtils.toJsonString(result));
        return result;
    }

    /**
     *  处理自定义规则的场景 返回属性列表
     */
    private List<Map<String, Object>> handleCustomDecisionTwo(DecisionResult decisionResult,String areaName){
        // Produces one map per non-null API result item; a null or empty item list yields an empty
        // list, so the decision adds no rows.
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        List<Map<String, Object>> result = new ArrayList<>(4);
        if(CollectionUtils.isNotEmpty(apiDecisionResultItemList)){
            for(ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList){
                if(apiDecisionResultItem != null){
                    Map<String, Object> resultMap = new HashMap<>(2);
                    // getStatus switches on the item status, so a null status throws
                    // NullPointerException here.
                    resultMap.put(SSC_STATUS, getStatus(apiDecisionResultItem.getStatus()));
                    resultMap.put(SSC_SHOWTEXT, apiDecisionResultItem.getShowText());
                    resultMap.put(SSC_AREANAME, areaName);
                    // The control status is null when the decision or its bill-control setting is
                    // absent.
                    resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                    result.add(resultMap);
                }
            }
        }
        return result;
    }

    /**
     *  处理自定义规则的场景 返回未检查出的项目的显示文本信息
     */
    private List<String> handleCustomDecision(DecisionResult decisionResult){
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        List<String> result = new ArrayList<>(4);
        if(CollectionUtils.isNotEmpty(apiDecisionResultItemList)){
            for(ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList){
                if(apiDecisionResultItem != null){
                    // Only alarming, none and nocontrolbillcontrolalarming items, compared
                    // ignoring case, contribute text; every other status counts as passed and is
                    // left out.
                    if(SSC_ALARMING.equalsIgnoreCase(apiDecisionResultItem.getStatus()) || SSC_NONE.equalsIgnoreCase(apiDecisionResultItem.getStatus())
                            || "nocontrolbillcontrolalarming".equalsIgnoreCase(apiDecisionResultItem.getStatus())){
                        result.add(apiDecisionResultItem.getShowText());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 处理自动勾稽的规则 返回未检查出的项目的显示文本信息
     */
    private List<String> handleLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResults) {
        List<String> result = new ArrayList<>(4);
        // A "none" status adds the decision text first and does not return, so per-bill failure
        // texts can follow it.
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())){
            result.add(decisionResult.getShowText());
        }
        // When per-bill results exist they alone decide the outcome: each failing bill adds its
        // text, and the matched rule and alarming status are ignored.
        if (CollectionUtils.isNotEmpty(linkUpBillResults)) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                if (!linkUpBillResult.isPass()) {
                    result.add(linkUpBillResult.getShowText());
                }
            }
        }else{
            Decision decision = decisionResult.getDecision();
            int matchRule = decisionResult.getMatchRule();
            // matchRule is an index into decision.getRules(); -1 or less means no rule matched. A
            // non-negative value must lie within the rule list.
            if (matchRule > -1) {
                DecisionRule decisionRule = decision.getRules().get(matchRule);
                if (!decisionRule.isPass()) {
                    result.add(decisionRule.achieveName());
                }
            } else if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
                result.add(decisionResult.getShowText());
            }
        }
        return result;
    }

    /**
     * 处理自动勾稽-附件匹配的规则 返回提示文本信息
     */
    private List<String> handleAttachmentShowText(DecisionResult decisionResult) {
        List<String> result = new ArrayList<>(4);
        // Same structure as handleLinkupBill but reads attachment results; it serves both plain
        // and AI attachment decisions.
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())){
            result.add(decisionResult.getShowText());
        }
        Decision decision = decisionResult.getDecision();
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        // Each failing attachment adds its text; for example, results [pass, fail, fail] add two
        // texts.
        if (CollectionUtils.isNotEmpty(attachmentResultList)) {
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                if (!attachmentResult.isPass()) {
                    result.add(attachmentResult.getShowText());
                }
            }
        }else{
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                DecisionRule decisionRule = decision.getRules().get(matchRule);
                if (!decisionRule.isPass()) {
                    result.add(decisionRule.achieveName());
                }
            } else if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
                result.add(decisionResult.getShowText());
            }
        }
        return result;
    }

    /**
     * 处理自动勾稽-附件匹配的规则 返回属性列表
     */
    private List<Map<String, Object>> handleAttachmentResultList(DecisionResult decisionResult,String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (CollectionUtils.isNotEmpty(attachmentResultList)) {
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                Map<String, Object> resultMap = new HashMap<>(2);
                // Unlike the text variant, every attachment result yields a map, passing ones
                // included, so the detail list reflects all checked attachments.
                resultMap.put(SSC_STATUS, attachmentResult.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, attachmentResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        }else{
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                // A missing decision here gives a nopass map with empty text instead of an
                // exception.
                DecisionRule decisionRule = decision != null ?decision.getRules().get(decisionResult.getMatchRule()) : null;
                Map<String, Object> resultMap = new HashMap<>(2);
                resultMap.put(SSC_STATUS, decisionRule != null && decisionRule.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, decisionRule != null ? decisionRule.achieveName() : "");
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            } else {
                // With no attachment results and no matched rule, the status comes from the
                // decision's own status through getStatus.
                Map<String, Object> resultMap = new HashMap<>(2);
                resultMap.put(SSC_STATUS, getStatus(decisionResult.getStatus()));
                resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        }
        return result;
    }

    /**
     * 处理自动勾稽的规则 返回属性列表
     */
    private List<Map<String, Object>> handleLinkupBillTwo(DecisionResult decisionResult,String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        if (CollectionUtils.isNotEmpty(linkUpBillResults)) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                Map<String, Object> resultMap = new HashMap<>();
                // Every linked bill produces a row whether or not it passed; the bill-control type
                // is shared by all rows of the decision.
                resultMap.put(SSC_STATUS, linkUpBillResult.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, linkUpBillResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        }else{
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                // A matched rule produces one row whose status reflects the rule's own pass flag,
                // not the decision status.
                DecisionRule decisionRule = decision != null ?decision.getRules().get(decisionResult.getMatchRule()) : null;
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(SSC_STATUS, decisionRule != null && decisionRule.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, decisionRule != null ? decisionRule.achieveName() : "");
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            } else {
                // With neither bill results nor a matched rule, the decision falls back to the
                // generic single-row map.
                result.add(handleDecisionTwo(decisionResult, areaName));
            }
        }
        return result;
    }

    /**
     * Maps an input status to an output status; for example, "alarming" gives nopass, "none" gives
     * exception and "pass" gives pass. The match is exact and case-sensitive, so any other
     * spelling falls to the default.
     */
    String getStatus (String type){
        String status;
        //检测状态：pass-通过，alarming-不通过，none-异常。返回不区分管控类型
        switch (type) {
            case "alarming":
            case "nocontrolbillcontrolalarming":
                status = SSC_NOPASS;
                break;
            case "none":
                status = SSC_EXCEPTION;
                break;
            // Every unrecognised status, including an empty string, is reported as pass.
            default:
                status = SSC_PASS;
                break;
        }
        return status;
    }

    /**
     * 处理发票查验的检测项目列表 返回未检查出的项目的显示文本信息
     */
    private List<String> handleInvoice(DecisionResult decisionResult) {
        List<String> result = new ArrayList<>();
        // The decision-level text comes first, then one text per alarming image rule; for example,
        // an alarming decision with one alarming rule out of two yields two texts.
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus()) || SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
            result.add(decisionResult.getShowText());
        }
        List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
        if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                // Only alarming image rules add text; rules with a "none" status are not reported
                // in this list.
                if (SSC_ALARMING.equalsIgnoreCase(invoiceImageRuleResult.getStatus())) {
                    result.add(invoiceImageRuleResult.getText());
                }
            }
        }
        return result;
    }

    /**
     * 处理发票查验的检测项目列表 返回属性列表
     */
    private List<Map<String, Object>> handleInvoiceTwo(DecisionResult decisionResult,String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
        // One map per non-null image rule result, each with its own mapped status; null entries
        // are skipped.
        if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(SSC_STATUS, getStatus(invoiceImageRuleResult.getStatus()));
                resultMap.put(SSC_SHOWTEXT, invoiceImageRuleResult.getText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        }else{
            // Without image rule results the decision is reported as one generic row.
            result.add(handleDecisionTwo(decisionResult, areaName));
        }
        return result;
    }

    /**
     * 处理预警的检测项目列表 返回未检查出的项目的显示文本信息
     */
    private String handleAlarm(DecisionResult decisionResult) {
        // An over-limit alarm result reports the decision text regardless of the decision status;
        // otherwise the status alone decides, and the result may be null.
        if (decisionResult.getAlarmResult() != null && decisionResult.getAlarmResult().isOverLimit()) {
            return decisionResult.getShowText();
        } else {
            return handleDecision(decisionResult);
        }
    }

    /**
     * 处理预警的检测项目列表 返回属性列表
     */
    private Map<String, Object> handleAlarmTwo(DecisionResult decisionResult,String areaName) {
        // Over limit always means nopass, whatever the decision status says.
        if (decisionResult.getAlarmResult() != null && decisionResult.getAlarmResult().isOverLimit()) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(SSC_STATUS, SSC_NOPASS);
            resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
            resultMap.put(SSC_AREANAME, areaName);
            Decision decision = decisionResult.getDecision();
            BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
            resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
            return resultMap;
        } else {
            return handleDecisionTwo(decisionResult, areaName);
        }
    }


    /**
     * 通用处理检测项目列表
     */
    private String handleDecision(DecisionResult decisionResult) {
        // 提示检测项目集合
        String status = decisionResult.getStatus();
        // The first two statuses are compared ignoring case, but nocontrolbillcontrolalarming must
        // match exactly.
        if (SSC_ALARMING.equalsIgnoreCase(status) || SSC_NONE.equalsIgnoreCase(status)
                || "nocontrolbillcontrolalarming".equals(status)) {
            return decisionResult.getShowText();
        }
        // Null signals that the decision passed; the caller drops it.
        return null;
    }

    /**
     * 通用处理检测项目列表
     */
    private Map<String, Object> handleDecisionTwo(DecisionResult decisionResult,String areaName) {
        // 提示检测项目集合
        Map<String, Object> resultMap = new HashMap<>();
        // Always returns exactly one row, with the status mapped through getStatus, so a null
        // decision status throws NullPointerException.
        resultMap.put(SSC_STATUS, getStatus(decisionResult.getStatus()));
        resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
        resultMap.put(SSC_AREANAME, areaName);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
        return resultMap;
    }
}
