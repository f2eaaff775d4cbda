/*
 * Evaluates one attachment-checking decision against a bill. It first tests the configured start
 * condition, then loads the bill's attachments through a service chosen by the check method, and
 * runs one of three checks: whether an attachment exists, what its recognized content holds, or
 * what its file name is. The content and file-name checks join all configured rules into one
 * script and run it once per attachment, and the content check also runs it per table row and per
 * entry row. The per-run results are then merged into one result per matched rule. A
 * DeductionGrade held in a field collects deductions from every helper, so execute must set it
 * before any helper runs, and calls on one instance share that field.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.Pair;

/**
 * 附件检查
 */
public class AttachmentExecutor extends SelfBillDecisionExecutor {

    /**
     * Replaced at the start of every execute call with one built from the context. The check
     * helpers, processRecognition and noExistsAttachmentException all deduct into it, and execute
     * copies its final value into the result, so none of them may run before execute sets it.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * 参数名
     */
    private static final String PARAM_ATTACHMENT = "attachment_recognition";

    /**
     * 参数值
     */
    private static final String PARAM_FIELD_VALUE = "param_val";

    /**
     * Upper bound on entry rows visited, both when canStart tests the start condition row by row
     * and when checkContent runs rules per row. Rows after the 2000th are neither tested nor
     * checked.
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;

    /**
     * Cap on failing results in the content check. Once more than 100 non-passing results have
     * gathered across earlier rows plus the current row, no further attachments run for that row.
     */
    private static final int MAX_EXCEPTION_SIZE = 100;


    /**
     * Returns null instead of a result when the decision has no attachment config or the context
     * holds no bill, so callers must handle null. Otherwise it returns one DecisionResult whose
     * deduct percent is whatever the shared DeductionGrade holds once the chosen check has
     * finished.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AttachmentConfig attachmentConfig = decision.getAttachmentConfig();
        if (attachmentConfig == null) {
            return null;
        }
        if (null == context.getSelfBill()) {
            return null;
        }
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // Must come before every helper call, because both the not-started branch and each check
        // deduct into this field.
        deductionGrade = new DeductionGrade(context);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        CheckAttachmentTypeEnum checkType = attachmentConfig.getCheckType();
        // canStart fills this with its condition's entry name mapped to the entry row indexes that
        // met the condition. The content and file-name checks read it to limit which rows run and
        // to size each run's share of the score.
        Map<String, List<Integer>> canStartRowIndexMap = new HashMap<>(2);
        if (!canStart(context, attachmentConfig, canStartRowIndexMap, srcEntityType)) {
            ExceptionTip noStart = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_START);
            // If the NO_MATCH_START tip is set to show error tips, the decision becomes "empty"
            // with a zero deduction. Otherwise it becomes "alarming", loses the tip's percent and
            // shows the tip words. matchExceptionTip throws when no such tip is configured, so a
            // failing start condition needs that tip.
            if (noStart.getShowErrorTips()) {
                decisionResult.setStatus("empty");
                deductionGrade.deduct(0);
            } else {
                decisionResult.setStatus("alarming");
                deductionGrade.deduct(noStart.getPercent());
                decisionResult.setShowText(noStart.achieveTipWords());
            }
            decisionResult.setDeductPercent(deductionGrade.getValue());
            SchemaExecutorLogger.info(String.format("starting conditions not met, AttachmentExecutor decisionResult : %s",IDIJSONUtils.toJsonString(decisionResult)));
            return decisionResult;
        }
        Map<Long,Set<String>> lcTemplateFieldMap = context.getLcTemplateFieldMap();
        CheckMethodEnum checkMethod = attachmentConfig.getCheckMethod();
        // A null check method falls back to the preset service. queryTemplateId applies the same
        // fallback when it picks template ids.
        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethod == null ? CheckMethodEnum.PRESET : checkMethod);
        List<Attachment> attachmentList = queryAttachmentInfo(context, attachmentConfig, attachmentService);
        // The default lock info is (false, null). Parallel contexts replace it with (true, trace
        // id), and the pair is passed through to the recognition call unchanged.
        Pair<Boolean,String> lockMessage = new Pair<>(false, null);
        if (context instanceof SchemaParallelContext) {
            SchemaParallelContext parallelContext = (SchemaParallelContext) context;
            lockMessage = new Pair<>(true, parallelContext.getTraceId());
        }
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor LockMessage:%s",IDIJSONUtils.toJsonString(lockMessage)));

        switch (checkType) {
            case CHECKEXISTS: {
                //检查附件是否存在
                checkExists(attachmentList, attachmentService, decisionResult, attachmentConfig, context.getEntityType(), context.getSelfBill(),srcEntityType,lcTemplateFieldMap,lockMessage,context.isNeedHighLight());
                break;
            }
            case CHECKBILLCONTENT: {
                //检查附件内容
                checkContent(attachmentList,attachmentService,decisionResult,context.getEntityType(),attachmentConfig, canStartRowIndexMap,srcEntityType,lcTemplateFieldMap,context.getSelfBill(),lockMessage,context.isNeedHighLight());
                break;
            }
            case CHECKFILENAME: {
                //检查附件名称
                checkFileName(attachmentList,decisionResult,attachmentConfig,canStartRowIndexMap,srcEntityType,context.getSelfBill(),context.isNeedHighLight());
                break;
            }
            default:
                // Any check type other than the three handled ends the decision with a business
                // exception instead of a result.
                throw new KDBizException(ResManager.loadKDString("不支持检查类型或检查类型为空","AttachmentExecutor_0","data-idi-core", new Object[0]));
        }
        // Read only after the check has run. The early returns inside the checks leave the helper,
        // not execute, so their deductions still reach the result here.
        decisionResult.setDeductPercent(deductionGrade.getValue());
        SchemaExecutorLogger.info(String.format("AttachmentExecutor decisionResult : %s",IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }

    /**
     * 检查内容
     * @param attachmentList
     * @param attachmentService
     * @param decisionResult
     * @param entityType
     * @param attachmentConfig
     * @param canStartRowIndexMap
     * @param srcEntityType
     * @param lcTemplateFieldMap
     */
    private void checkContent(List<Attachment> attachmentList, IAttachmentService attachmentService, DecisionResult decisionResult, String entityType, AttachmentConfig attachmentConfig, Map<String, List<Integer>> canStartRowIndexMap, MainEntityType srcEntityType, Map<Long, Set<String>> lcTemplateFieldMap, DynamicObject billObj, Pair<Boolean,String> lockMessage, boolean needHighLight) {
        // Having no attachment goes through the NOEXISTS tip, the same path used when no
        // attachment can be opened.
        if (attachmentList == null || attachmentList.isEmpty()) {
            noExistsAttachmentException(attachmentConfig, decisionResult);
            return;
        }
        // comboRuleScript throws when the rule list is empty. Running the joined script is
        // expected to leave __MatchRuleIndex__ in the context as an index into this same rule
        // list, which executeRule reads back.
        String script = comboRuleScript(attachmentConfig.getRuleList());
        // Returns "" when the rule script touches only header fields and the single entry name
        // when it touches one entry. It throws when the script touches more than one entry.
        // Because the script here is never empty, null is not expected back.
        String entryName = validateMoreEntry(script, srcEntityType, ResManager.loadKDString("检查规则不支持跨源单的多个分录。","AttachmentExecutor_1","data-idi-core", new Object[0]));
        if (null == entryName ) {
            throw new KDBizException(ResManager.loadKDString("检查附件内容检查未配置检查规则","AttachmentExecutor_2","data-idi-core", new Object[0]));
        }
        // Template ids depend on the check method: one custom or LC template id, or every template
        // of the recognizer scheme read from the database. A preset method yields an empty list
        // here. validateMoreTable then maps each template to the single table its rule variables
        // use.
        List<Long> templateIdList = queryTemplateId(attachmentConfig.getCheckMethod(), attachmentConfig.getCustomTemplateId(), attachmentConfig.getRecognizerId(), attachmentConfig.getLcTemplateId());
        Map<Long, String> templateTableMap = validateMoreTable(script, templateIdList, entityType);
        List<AttachmentField> fieldList = queryAttachmentField(entityType, attachmentConfig, attachmentService);
        // Recognition runs once for all attachments. Successes carry parsed field values and
        // confidences, and failures carry an error code, file name and description per file.
        AIRecognizerResult recognizerResult = recognizer(attachmentList, attachmentService, attachmentConfig, entityType,lcTemplateFieldMap, billObj,lockMessage);
        List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
        List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
        // With no successes, the result matches having no attachment when every failure shares one
        // code from the isNoRecognizer list, or when there are no failures at all. Example: two
        // files both failing with code 500 take the NOEXISTS path, while one failing with 500 and
        // another with a different code fall through and list the failures.
        if ( (successInfoList == null || successInfoList.isEmpty()) && isSameErrorAttachment(errorInfoList) ) {
            //附件打不开
            noExistsAttachmentException(attachmentConfig, decisionResult);
            return;
        }
        //高亮需要针对所有附件面板
        Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).collect(Collectors.toSet());
        String[] panelKeys = panelKeySet.toArray(new String[0]);
        List<LinkUpBillResult> allResultList = new ArrayList<>(10);
        // Failed files are reported only when nothing was recognized. With at least one success,
        // the failed files are not listed.
        if (errorInfoList != null && !errorInfoList.isEmpty() && (successInfoList == null || successInfoList.isEmpty()) ) {
            List<LinkUpBillResult> errorResultList = new ArrayList<>(errorInfoList.size());
            processErrorAttachment(errorInfoList, errorResultList);
            allResultList.addAll(errorResultList);
        }

        if (successInfoList != null && !successInfoList.isEmpty()) {
            //识别成功结果集
            //处理识别结果
            List<LinkUpBillResult> recogResultList = new ArrayList<>(successInfoList.size());
            // processRecognition removes low-confidence attachments from successInfoList in place
            // and returns how many it removed. After this call, the list size counts only the
            // attachments that will run rules.
            int noConfidenceCount = processRecognition(successInfoList, recogResultList, script,fieldList,srcEntityType.getName(),attachmentConfig,templateIdList);
            allResultList.addAll(recogResultList);
            //检查结果
            BigDecimal percent = calPercent(successInfoList.size(), billObj, entryName, canStartRowIndexMap, noConfidenceCount);
            List<LinkUpBillResult> relationResultList = new ArrayList<>(successInfoList.size());
            Map<LinkUpBillResult, Integer> entryIndexMap = new HashMap<>(10);
            //key：ruleResult value：entry索引值
            Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap = new HashMap<>(5);
            // Header-only rules run once per recognized attachment with entry index -1, so no row
            // is recorded.
            if (isHead(entryName)) {
                for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                    executeRule(script,entryName,percent,aiRecognizerSuccessInfo,billObj,-1,fieldList,srcEntityType,attachmentConfig,relationResultList,templateTableMap,entryIndexMap);
                }
            } else {
                int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
                // A null or empty list means the start condition did not limit rows: there was no
                // condition, the condition was on the header, or it was on another entry. In that
                // case every row up to the cap is checked.
                List<Integer> indexList = canStartRowIndexMap.get(entryName);
                int loopCount = Math.min(entryRowCount, MAX_SRC_ENTRY_SIZE);
                for (int index = 0; index < loopCount; index++) {
                    // Only rows that met the start condition run, unless the condition left no row
                    // list.
                    if (indexList == null || indexList.isEmpty() || indexList.contains(index)) {
                        List<LinkUpBillResult> entryGroupResultList = new ArrayList<>(entryRowCount);
                        for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                            executeRule(script,entryName,percent,aiRecognizerSuccessInfo,billObj,index,fieldList,srcEntityType,attachmentConfig,entryGroupResultList,templateTableMap,entryIndexMap);
                            // Once failures from earlier rows plus this row exceed
                            // MAX_EXCEPTION_SIZE, the remaining attachments for this row are
                            // skipped. Later rows still run and can add more results.
                            if(isOutOfCount(relationResultList, entryGroupResultList)){
                                break;
                            }
                        }
                        // With this option on, a row's results for rules flagged
                        // show-all-entry-check-true survive only when every run for that row hit
                        // the same rule.
                        if (attachmentConfig.isNeedShowAllEntryCheckTrue()){
                            List<LinkUpBillResult> entryGroupResultListNew = processShowAllEntryCheckTrue(entryGroupResultList, attachmentConfig.getRuleList());
                            relationResultList.addAll(entryGroupResultListNew);
                        }else {
                            relationResultList.addAll(entryGroupResultList);
                        }

                    }
                }
            }
            // Merges the per-run results into one result per matched rule index, plus one for
            // index -1 (unmatched), summing their deductions.
            List<LinkUpBillResult> resultList = reduceResult(relationResultList,attachmentConfig,entryIndexMap,reduceEntryIndexMap);
            allResultList.addAll(resultList);
            // The status is "empty" only when nothing came out at all: no failure report, no
            // low-confidence report and no merged rule result.
            if (allResultList.isEmpty()) {
                decisionResult.setStatus("empty");
            }
            if (needHighLight) {
                HighLightBuilder highLightBuilder = new HighLightBuilder();
                List<BaseHighLight> allHighLightList = new ArrayList<>(5);
                for (LinkUpBillResult result : resultList) {
                    //规则等于-1时，说明没有匹配到规则，不做高亮
                    if (result.getMatchRule() == -1) {
                        continue;
                    }
                    // Passes the matched rule's own script and the entry rows stored for this
                    // merged result. A result with no stored rows, such as a header-only rule,
                    // passes null rows.
                    highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), attachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, reduceEntryIndexMap.get(result), allHighLightList, panelKeys);
                }
                if (!allHighLightList.isEmpty()) {
                    decisionResult.setHighLightList(allHighLightList);
                }
            }
        }
        // Set even when nothing was recognized, so a run with only failures still returns the
        // failure report.
        decisionResult.setAttachmentResults(allResultList);
    }

    /**
     * 是否结果集超过最大数量
     * @param relationResultList 表头结果集
     * @param entryGroupResultList 当前分录结果集
     * @return
     */
    private boolean isOutOfCount(List<LinkUpBillResult> relationResultList,List<LinkUpBillResult> entryGroupResultList){
        // Counts non-passing results in both lists; passing results never count. Example: 60
        // earlier failures plus 41 in this row gives 101 > 100, so the method returns true, while
        // exactly 100 returns false.
        int count = 0;
        for (LinkUpBillResult billResult:relationResultList){
            if (!billResult.isPass()){
                count++;
            }
        }
        for (LinkUpBillResult billResult:entryGroupResultList){
            if (!billResult.isPass()){
                count++;
            }
        }
        return count>MAX_EXCEPTION_SIZE;
    }

    /**
     * 配置了分录全部命中才展示的规则，只有全部分录结果都命中该规则时才展示
     * @param entryGroupResultList
     * @return
     */
    private List<LinkUpBillResult> processShowAllEntryCheckTrue(List<LinkUpBillResult> entryGroupResultList, List<DecisionRule> ruleList){
        // An empty row group gives a new empty list, so the row adds nothing.
        List<LinkUpBillResult> entryResultList = new ArrayList<>();
        if (entryGroupResultList.isEmpty()){
            return entryResultList;
        }
        // Groups one row's runs by matched rule. Groups with a negative index (unmatched) are
        // always kept.
        Map<Integer,List<LinkUpBillResult>> classifyMap = entryGroupResultList.stream().collect(Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        Set<Map.Entry<Integer, List<LinkUpBillResult>>> entrySet = classifyMap.entrySet();
        for (Map.Entry<Integer, List<LinkUpBillResult>> integerListEntry : entrySet) {
            int mathRule = integerListEntry.getKey();
            if (mathRule<0){
                entryResultList.addAll(integerListEntry.getValue());
                continue;
            }
            DecisionRule rule = ruleList.get(mathRule);
            if (rule.isShowAllEntryCheckTrue()){
                // The group survives only if it holds every run of the row, table-row splits
                // included. Example: a row with 3 runs all hitting rule 0, flagged show-all, keeps
                // all three. With 2 of the 3 on rule 0, that group is dropped and the third run is
                // judged under its own rule.
                if (integerListEntry.getValue().size() == entryGroupResultList.size()){
                    entryResultList.addAll(integerListEntry.getValue());
                }
            }else {
                entryResultList.addAll(integerListEntry.getValue());
            }
        }
        return entryResultList;
    }

    /**
     * 检查名称
     * @param attachmentList
     * @param decisionResult
     * @param attachmentConfig
     * @param canStartRowIndexMap
     * @param srcEntityType
     * @param billObj
     * @param needHighLight
     */
    private void checkFileName(List<Attachment> attachmentList, DecisionResult decisionResult,
                               AttachmentConfig attachmentConfig, Map<String, List<Integer>> canStartRowIndexMap,
                               MainEntityType srcEntityType,DynamicObject billObj, boolean needHighLight) {
        // Having no attachment takes the NOEXISTS tip path, as in the content check.
        if (attachmentList == null || attachmentList.isEmpty()) {
            noExistsAttachmentException(attachmentConfig, decisionResult);
            return;
        }
        String script = comboRuleScript(attachmentConfig.getRuleList());
        // An entry name of "" makes calPercent use the header formula, so each file's share is 100
        // divided by the file count. Example: 4 files give 25.000000 each.
        BigDecimal percent = calPercent(attachmentList.size(), billObj, "", canStartRowIndexMap, 0);
        List<LinkUpBillResult> relationResultList = new ArrayList<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            // One script run per file, with the file name as the only attachment variable.
            executeCheckFileNameRule(script, percent, attachment.getFileName(), billObj, srcEntityType, attachmentConfig, relationResultList);
        }
        // A null entryIndexMap means merged results carry no entry rows, so the highlight below is
        // given an empty row list.
        List<LinkUpBillResult> resultList = reduceResult(relationResultList, attachmentConfig, null, new HashMap<>(2));
        if (resultList.isEmpty()) {
            decisionResult.setStatus("empty");
        }
        if (needHighLight) {
            Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).collect(Collectors.toSet());
            String[] panelKeys = panelKeySet.toArray(new String[0]);
            HighLightBuilder highLightBuilder = new HighLightBuilder();
            List<BaseHighLight> allHighLightList = new ArrayList<>(5);
            for (LinkUpBillResult result : resultList) {
                //规则等于-1时，说明没有匹配到规则，不做高亮
                if (result.getMatchRule() == -1) {
                    continue;
                }
                // Highlights for each matched rule use that rule's own script, with no entry rows.
                highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), attachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, new ArrayList<>(0), allHighLightList, panelKeys);
            }
            if (!allHighLightList.isEmpty()) {
                decisionResult.setHighLightList(allHighLightList);
            }
        }
        decisionResult.setAttachmentResults(resultList);
    }

    /**
     * 附件不可识别情况首先是相同错误
     * @param errorInfoList
     * @return
     */
    private boolean isSameErrorAttachment(List<AIRecognizerErrorInfo> errorInfoList){
        // A null or empty list counts as the same error and returns true. This is why checkContent
        // treats no successes and no failures as a missing attachment.
        if (CollectionUtils.isEmpty(errorInfoList)) {
            return true;
        }
        // Every code must equal the first one. Even then the result is true only if that shared
        // code is in the isNoRecognizer list.
        String firstError = errorInfoList.get(0).getErrorCode();
        for (AIRecognizerErrorInfo errorInfo : errorInfoList) {
            if (!errorInfo.getErrorCode().equals(firstError)) {
                return false;
            }
        }
        return isNoRecognizer(firstError);
    }

    /**
     * Appends a comma and searches the comma-separated list, so a code must match up to a
     * delimiter. Example: "5005" becomes "5005," and is found, while "50" becomes "50," and is not
     * found, even though the list holds "5005". Codes in this list are also left out when failure
     * details are listed.
     */
    private boolean isNoRecognizer(String errorCode){
        String firstError = errorCode+',';
        String ERRORKEYS = "20011,30302,20019,30005,60005,10019,"+"lc404,"+"5005,500,";
        return ERRORKEYS.contains(firstError);
    }

    private List<LinkUpBillResult> reduceResult(
            List<LinkUpBillResult> relationResultList,
            AttachmentConfig attachmentConfig,
            Map<LinkUpBillResult, Integer> entryIndexMap,
            Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        // Gives one merged result per distinct match index, so the output never has more entries
        // than the input.
        List<LinkUpBillResult> ruleResultList = new ArrayList<>(relationResultList.size());
        //结果合并
        Map<Integer, List<LinkUpBillResult>> collect = relationResultList.stream().collect(Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        List<DecisionRule> ruleList = attachmentConfig.getRuleList();
        collect.forEach((index, resultList) -> {
            LinkUpBillResult ruleResult = new LinkUpBillResult();
            // A matched group takes pass, status and text from the rule's configuration. An
            // unmatched (-1) group always fails and copies text and status from its first member,
            // which executeRule or executeCheckFileNameRule set from the NO_MATCH_RULE tip.
            if (index != -1) {
                DecisionRule rule = ruleList.get(index);
                ruleResult.setPass(rule.isPass());
                //规则索引
                ruleResult.setMatchRule(index);
                ruleResult.setStatus(rule.getDecisionStatus());
                ruleResult.setShowText(rule.achieveName());
            } else {
                LinkUpBillResult template = resultList.get(0);
                //不通过
                ruleResult.setPass(false);
                ruleResult.setMatchRule(index);
                ruleResult.setShowText(template.getShowText());
                ruleResult.setStatus(template.getStatus());
            }
            //合并悬浮信息(一个规则会关联不同附件，不同附件里面可能会有相同分录)
            List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(resultList.size());
            // The set removes duplicate rows, because several attachments can hit the same entry
            // row. Rows are collected only for matched rules and only when a non-empty
            // entryIndexMap was given; the file-name check passes null.
            Set<Integer> ruleEntryIndexSet = new HashSet<>(10);
            for (LinkUpBillResult result : resultList) {
                DecisionFrontEndResult ruleFrontEndResult = result.getFrontEndResult();
                if (ruleFrontEndResult != null) {
                    frontEndResultList.add(ruleFrontEndResult);
                }
                if (index != -1 && entryIndexMap != null && !entryIndexMap.isEmpty()) {
                    Integer entryIndex = entryIndexMap.get(result);
                    if (entryIndex != null) {
                        ruleEntryIndexSet.add(entryIndex);
                    }
                }
            }
            // Hover contents of the group members are merged into one display, which is a table
            // when there is more than one member.
            DecisionFrontEndResult decisionFrontEndResult = reduceFrontEndResult(frontEndResultList);
            ruleResult.setFrontEndResult(decisionFrontEndResult);
            // Each member's deduction is added to the merged result, so the merged deduction is
            // the sum over all runs that hit this rule.
            for (LinkUpBillResult result : resultList) {
                ruleResult.addDeductPercent(result.getDeductPercent());
            }
            ruleResultList.add(ruleResult);
            // Rows are stored sorted ascending without duplicates. Example: runs on rows 3, 1 and
            // 3 store [1, 3].
            if (CollectionUtils.isNotEmpty(ruleEntryIndexSet) && index != -1) {
                List<Integer> entryIndexList = new ArrayList<>(ruleEntryIndexSet);
                entryIndexList.sort(Integer::compare);
                reduceEntryIndexMap.put(ruleResult, entryIndexList);
            }
        });
        //勾选全部命中结果才需要展示
        if (attachmentConfig.isNeedShowAllCheckTrue()) {
            processShowAllCheckTrue(ruleResultList, attachmentConfig.getRuleList(), reduceEntryIndexMap);
        }
        return ruleResultList;
    }

    /**
     * 命中多个规则时，移除配置了全部命中才展示的规则结果
     * @param linkUpBillResults
     * @param ruleList
     * @param reduceEntryIndexMap
     */
    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList, Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        // Does nothing for an empty result list or an empty rule list.
        if (CollectionUtils.isEmpty(linkUpBillResults) || CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        // Groups merged results by the rule object at their index. Unmatched (-1) results are left
        // out, so they count neither toward the rule total nor for removal.
        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int index = linkUpBillResult.getMatchRule();
            if (index > -1) {
                DecisionRule rule = ruleList.get(index);
                List<LinkUpBillResult> list = map.get(rule);
                if (list == null) {
                    list = new ArrayList<>(linkUpBillResults.size());
                    map.put(rule, list);
                }
                list.add(linkUpBillResult);
            }
        }
        // Removal happens only when more than one distinct rule matched. Example: if rules 0
        // (flagged) and 2 both matched, rule 0's result and its stored rows are removed. If only
        // rule 0 matched, its result stays.
        if (map.size() > 1) {
            map.forEach((decisionRule, dataList) -> {
                if (decisionRule.isShowAllCheckTrue()) {
                    for (LinkUpBillResult result : dataList) {
                        linkUpBillResults.remove(result);
                        reduceEntryIndexMap.remove(result);
                    }
                }
            });
        }

    }

    /**
     * 1个分录行对应多个附件
     * 1个附件对应多个模板
     * 1个模板对应多个字段
     * 表头执行1次规则脚本，分录按分录行执行规则脚本
     * @param script
     * @param percent
     * @param aiRecognizerSuccessInfo
     * @param billObj
     * @param entryIndex
     * @param attachmentFieldList
     * @param srcEntityType
     * @param attachmentConfig
     * @param relationResultList
     * @param templateTableMap
     * @param entryIndexMap
     */
    private void executeRule(String script, String entryName, BigDecimal percent, AIRecognizerSuccessInfo aiRecognizerSuccessInfo,
                             DynamicObject billObj, int entryIndex, List<AttachmentField> attachmentFieldList, MainEntityType srcEntityType,
                             AttachmentConfig attachmentConfig, List<LinkUpBillResult> relationResultList, Map<Long, String> templateTableMap, Map<LinkUpBillResult, Integer> entryIndexMap) {
        // The source entity name is both the script's form id and the prefix of the bill-object
        // key in the script context.
        String sourceEntity = srcEntityType.getName();
        //附件的表格数据按行拆分，每行执行一次规则
        List<Map<String, Object>> attachmentDataList = processAttachmentData(aiRecognizerSuccessInfo, attachmentFieldList, templateTableMap);
        // The run's share is divided evenly over the table rows. Example: percent 25 with 4 table
        // rows gives 6.250000 per row. One row keeps the full percent.
        BigDecimal tablePercent = attachmentDataList.size() <= 1 ? percent : percent.divide(BigDecimal.valueOf(attachmentDataList.size(), 0), 6, RoundingMode.HALF_UP);
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        // Locale fields are resolved, and for entry rules the script is rewritten for the given
        // row, once before the loop, so every table row reuses the same script.
        String localeScript = localeFieldHandler.processLocaleField(script, new String[]{sourceEntity}, billObj);
        if (!isHead(entryName)) {
            localeScript = ScriptUtils.supportEntryProperty(srcEntityType, localeScript, entryIndex);
        }
        for (Map<String, Object> attachmentDataMapNew : attachmentDataList) {
            // A fresh context for each run stops a __MatchRuleIndex__ left by an earlier table row
            // from leaking into the next one.
            Map<String, Object> ctx = new HashMap<>(1);
            // The bill object goes under "<entity>_billObj", next to the template-prefixed
            // attachment fields of this row.
            ctx.put(sourceEntity + "_billObj", billObj);
            ctx.putAll(attachmentDataMapNew);
            SchemaExecutorLogger.info("run script, script %s, param %s", localeScript, ctx);
            ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
            Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
            LinkUpBillResult result = new LinkUpBillResult();
            // The result is added before the outcome is known, then removed again when the
            // NO_MATCH_RULE tip hides unmatched runs.
            relationResultList.add(result);
            // Hover content is built for every run but kept only on unmatched or failing results.
            DecisionFrontEndResult decisionFrontEndResult = buildFrontEndResult(attachmentDataMapNew, billObj, attachmentConfig, srcEntityType, entryName, entryIndex,aiRecognizerSuccessInfo.getTemplate().getId());
            if (matchRuleIndexObj == null) {
                //未命中任何规则
                ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                if (exceptionTip.getShowErrorTips()) {
                    relationResultList.remove(result);
                } else {
                    result.setStatus("alarming");
                    // The tip's percent is scaled by this run's share through the shared
                    // DeductionGrade.
                    BigDecimal deductPercent = deductionGrade.deductPercent(exceptionTip.getPercent(), tablePercent);
                    result.setDeductPercent(deductPercent);
                    result.setFrontEndResult(decisionFrontEndResult);
                    result.setShowText(exceptionTip.achieveTipWords());
                    result.setMatchRule(-1);
                }
            } else {
                // The index comes back from the script as any object and is parsed from its text,
                // then used directly as a position in the rule list.
                int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
                DecisionRule decisionRule = attachmentConfig.getRuleList().get(matchRuleIndex);
                result.setMatchRule(matchRuleIndex);
                result.setPass(decisionRule.isPass());
                result.setShowText(decisionRule.achieveName());
                result.setStatus(decisionRule.getDecisionStatus());
                if (!decisionRule.isPass()) {
                    //未通过时才填充数据
                    result.setFrontEndResult(decisionFrontEndResult);
                }
                BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), tablePercent);
                result.setDeductPercent(deductPercent);
                // Only entry runs record a row. Header runs use -1 and leave entryIndexMap
                // untouched, so their merged results carry no rows.
                if (entryIndex > -1) {
                    entryIndexMap.put(result, entryIndex);
                }
            }
        }
    }

    /**
     * 检查名称
     * @param billObj
     * @param srcEntityType
     * @param attachmentConfig
     * @param relationResultList
     */
    private void executeCheckFileNameRule(String script, BigDecimal percent, String fileName, DynamicObject billObj, MainEntityType srcEntityType, AttachmentConfig attachmentConfig, List<LinkUpBillResult> relationResultList) {
        // Unlike executeRule, there is no entry rewrite and no table split, so each file is one
        // run with its full share.
        String sourceEntity = srcEntityType.getName();
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = localeFieldHandler.processLocaleField(script, new String[]{sourceEntity}, billObj);
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(sourceEntity + "_billObj", billObj);
        // The file name goes under the bare key "filename", with no template prefix, so file-name
        // rules refer to it without a template.
        ctx.put("filename", fileName);
        SchemaExecutorLogger.info("check file name run script, script %s, param %s", localeScript, ctx);
        ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        LinkUpBillResult result = new LinkUpBillResult();
        relationResultList.add(result);
        // Built with no entry and a null template id, so attachment hover fields are looked up by
        // their bare prop name, which here only finds "filename".
        DecisionFrontEndResult decisionFrontEndResult = buildFrontEndResult(ctx, billObj, attachmentConfig, srcEntityType, "", -1,null);
        if (matchRuleIndexObj == null) {
            ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
            if (exceptionTip.getShowErrorTips()) {
                relationResultList.remove(result);
            } else {
                result.setStatus("alarming");
                result.setShowText(exceptionTip.achieveTipWords());
                result.setMatchRule(-1);
                // Deducts the tip percent scaled by the whole per-file share, because a file is
                // never split into rows.
                BigDecimal deductPercent = deductionGrade.deductPercent(exceptionTip.getPercent(), percent);
                result.setDeductPercent(deductPercent);
                result.setFrontEndResult(decisionFrontEndResult);
            }
        } else {
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            DecisionRule decisionRule = attachmentConfig.getRuleList().get(matchRuleIndex);
            result.setMatchRule(matchRuleIndex);
            result.setPass(decisionRule.isPass());
            result.setShowText(decisionRule.achieveName());
            result.setStatus(decisionRule.getDecisionStatus());
            if (!decisionRule.isPass()) {
                //未通过时才填充数据
                result.setFrontEndResult(decisionFrontEndResult);
            }
            BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            result.setDeductPercent(deductPercent);
        }
    }

    /**
     * 数据整理
     * @param aiRecognizerSuccessInfo
     * @param attachmentFieldList
     * @param templateTableMap
     * @return
     */
    private List<Map<String, Object>> processAttachmentData(AIRecognizerSuccessInfo aiRecognizerSuccessInfo,
                                                            List<AttachmentField> attachmentFieldList,
                                                            Map<Long, String> templateTableMap) {
        // The keys of the recognized data depend on the template kind: display names for custom
        // templates, plain names otherwise. Both maps below use the same rule.
        AITemplate templateObj = aiRecognizerSuccessInfo.getTemplate();
        Long templateId = templateObj.getId();
        // Maps each of this template's field keys to the template-prefixed id that rule scripts
        // use. Collectors.toMap throws on duplicate keys, so two fields of one template that share
        // a key stop the check.
        Map<String, String> fieldMap = attachmentFieldList.stream().filter(field -> (templateId.equals(field.getTemplate().getId())))
                .collect(Collectors.toMap(field -> templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName(),
                        field -> {
                            String fieldName = field.getFullName();
                            return IDIStringUtils.buildTemplateField(templateId, fieldName);
                        }));
        // Maps the same keys to the field objects, so the parent and table flags can be checked
        // per value.
        Map<String, AttachmentField> attachmentFieldMap = attachmentFieldList.stream().filter(field -> (templateId.equals(field.getTemplate().getId())))
                .collect(Collectors.toMap(field -> templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName(),
                        field -> field));
        //表头
        Map<String, Object> attachmentDataMap = aiRecognizerSuccessInfo.getDataDetailMap();
        SchemaExecutorLogger.info("attachment data, source data %s", attachmentDataMap);
        Map<String, Object> attachmentDataMapNew = new HashMap<>(attachmentDataMap.size());
        //自定义模板用字段描述匹配
        attachmentDataMap.forEach((k, v) -> {
            AttachmentField field = attachmentFieldMap.get(k);
            if (null != field && null == field.getParent() && !field.isTable()) {
                String fieldNumber = fieldMap.get(k);
                attachmentDataMapNew.put(fieldNumber, v);
            }
        });
        // The file name is added under the template prefix, so rules and hover fields can refer to
        // it for this template.
        attachmentDataMapNew.put(IDIStringUtils.buildTemplateField(templateId, "filename"), aiRecognizerSuccessInfo.getFileName());
        SchemaExecutorLogger.info("attachment data %s after user attachemnt field number  ", attachmentDataMapNew);
        // validateMoreTable supplies the single table the rules use for this template. When it is
        // set, each row of that table yields its own map holding the header fields plus that row's
        // fields.
        String tableKey = templateTableMap.get(templateId);
        boolean hasTableData = StringUtils.isNotEmpty(tableKey);
        List<Map<String, Object>> attachmentDataList = new ArrayList<>(10);
        if (hasTableData) {
            // The table field is looked up by full name in the whole field list. A rule that names
            // a table the template no longer has ends in the exception below.
            Optional<AttachmentField> tableFieldOptional = attachmentFieldList.stream().filter(field -> (tableKey.equals(field.getFullName()))).findFirst();
            if (!tableFieldOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("模板字段与检查规则配置字段存在差异，请重新设置检查规则","AttachmentExecutor_11", "data-idi-core", new Object[0]));
            }
            AttachmentField tableField = tableFieldOptional.get();
            String tableName = templateObj.isCustomTemplate() ? tableField.getDisplayName() : tableField.getName();
            // The raw rows are found under the table's display name for custom templates and its
            // plain name otherwise.
            List<Map<String, Object>> tableDataList = (List<Map<String, Object>>) attachmentDataMap.get(tableName);
            if (tableDataList != null && !tableDataList.isEmpty()) {
                for (Map<String, Object> tableRowDataMap : tableDataList) {
                    Map<String, Object> attachmentTableDataMap = new HashMap<>(tableRowDataMap.size() + attachmentDataMapNew.size());
                    attachmentTableDataMap.putAll(attachmentDataMapNew);
                    tableRowDataMap.forEach((k, v) -> {
                        // Row keys are qualified with the table name to match child-field keys.
                        // Example: table "items" and column "amount" give "items.amount".
                        String fullTableFieldKey = tableName + '.' + k;
                        AttachmentField field = attachmentFieldMap.get(fullTableFieldKey);
                        if (field != null && field.getParent() != null && !field.isTable()) {
                            String fieldNumber = fieldMap.get(fullTableFieldKey);
                            attachmentTableDataMap.put(fieldNumber, v);
                        }
                    });
                    attachmentDataList.add(attachmentTableDataMap);
                }
            } else {
                // If a table is configured but holds no rows, one run still happens on the header
                // fields alone.
                SchemaExecutorLogger.info("tableData is null, table name:" + tableName);
                attachmentDataList.add(attachmentDataMapNew);
            }
        } else {
            attachmentDataList.add(attachmentDataMapNew);
        }
        SchemaExecutorLogger.info("splite attachemnt data %s ",attachmentDataList);
        return attachmentDataList;
    }

    /**
     * Returns null when no hover fields are configured. Otherwise it returns a display whose first
     * row holds titles and second row holds values, both in config order, which
     * reduceFrontEndResult relies on.
     */
    private DecisionFrontEndResult buildFrontEndResult(Map<String, Object> attachmentDataMapNew, DynamicObject billObj, AttachmentConfig attachmentConfig, MainEntityType srcEntityType, String entryName, int entryIndex,Long templateId) {
        DecisionFrontEndConfig config = attachmentConfig.getFrontEndConfig();
        List<DecisionFrontEndConfigField> showFieldList = config == null ? null : config.getHoverFieldContents();
        if (showFieldList != null && !showFieldList.isEmpty()) {
            DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
            HoverContent[] titles = new HoverContent[showFieldList.size()];
            int index = 0;
            List<HoverContent> fieldDataList = new ArrayList<>();
            for (DecisionFrontEndConfigField decisionFrontEndConfigField : showFieldList) {
                // The title is the field's configured display name, or its property display name
                // when that is empty.
                titles[index++] = HoverContent.createTitle(StringUtils.isEmpty(decisionFrontEndConfigField.achieveDisplayName()) ? decisionFrontEndConfigField.getPropDisplayName() : decisionFrontEndConfigField.achieveDisplayName());
                String billType = decisionFrontEndConfigField.getBillType();
                // Fields marked "srcbill" are read from the bill. Every other field is read from
                // the recognized attachment data.
                if ("srcbill".equalsIgnoreCase(billType)) {
                    //是源单字段
                    ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, decisionFrontEndConfigField.getPropName(), true);
                    IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                    Object value = valueAndName.getValue();
                    boolean isUser = valueAndName.isUser();
                    // The bill-number check applies only to types that are not basedata. Any other
                    // type is cast to BillEntityType to get the bill-number property.
                    boolean isBill = !(srcEntityType instanceof BasedataEntityType);
                    boolean isBillNo = false;
                    if (isBill) {
                        BillEntityType billEntityType = (BillEntityType) srcEntityType;
                        isBillNo = decisionFrontEndConfigField.getPropName().equalsIgnoreCase(billEntityType.getBillNo());
                    }
                    // The text before the first dot is taken as the field's entry name and
                    // compared with the entry the rule is running on.
                    String fieldEntryName = decisionFrontEndConfigField.getPropName().split("\\.")[0];
                    if (value != null) {
                        if (value instanceof List) {
                            List valueList = (List) value;
                            List refValueList = (List) valueAndName.getRefValue();
                            // A field on the current entry shows only this row's value: a chat
                            // item for user fields, a link for the bill number, text otherwise.
                            if (entryName.equals(fieldEntryName)) {
                                //字段属于当前分录，取当前行的值
                                Object itemValue = valueList.get(entryIndex);
                                Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                                String content = formatValue == null ? " " : formatValue.toString();
                                fieldDataList.add(isUser ? HoverContent.createChat(content, refValueList.get(entryIndex)) : isBillNo ? HoverContent.createHref(content, billObj) : HoverContent.createText(content));
                            } else {
                                // A field on another entry shows all its rows joined by commas.
                                // Example: values a, b and c give "a,b,c", and an empty list gives
                                // "".
                                StringBuilder sb = new StringBuilder();
                                valueList.forEach(obj -> {
                                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, obj, entityProperty);
                                    String content = formatValue == null ? " " : formatValue.toString();
                                    sb.append(content).append(',');
                                });
                                String content = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                                fieldDataList.add(HoverContent.createText(content));
                            }
                        } else {
                            Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                            String content = formatValue == null ? " " : formatValue.toString();
                            fieldDataList.add(isBillNo ? HoverContent.createHref(content, billObj) : isUser ? HoverContent.createChat(content, valueAndName.getRefValue()) : HoverContent.createText(content));
                        }
                    } else {
                        // A null value shows a single space, which keeps the value row as long as
                        // the title row.
                        fieldDataList.add(HoverContent.createText(" "));
                    }
                } else {
                    //附件字段
                    if (billType.equalsIgnoreCase(String.valueOf(templateId)) || decisionFrontEndConfigField.getPropName().contains("filename")) {
                        String fieldName = templateId == null ? decisionFrontEndConfigField.getPropName() : IDIStringUtils.buildTemplateField(templateId,decisionFrontEndConfigField.getPropName());
                        Object fieldValue = attachmentDataMapNew.get(fieldName);
                        // Dates are formatted as "yyyy-MM-dd HH:mm:ss". Anything else goes through
                        // String.valueOf, so a missing value shows as "null".
                        String content = fieldValue instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) fieldValue) : String.valueOf(fieldValue);
                        fieldDataList.add(HoverContent.createText(content));
                    } else {
                        SchemaExecutorLogger.info("value is null in attachment, field:" + decisionFrontEndConfigField.getPropName()+"billtype:"+billType+"templateId:"+templateId);
                        fieldDataList.add(HoverContent.createText(" "));
                    }
                }
            }
            decisionFrontEndResult.addHoverContent(titles);
            decisionFrontEndResult.addHoverContent(fieldDataList);
            return decisionFrontEndResult;
        }
        return null;
    }

    /**
     * 识别失败的附件
     * @param errorInfoList
     * @param relationResultList
     */
    private void processErrorAttachment(List<AIRecognizerErrorInfo> errorInfoList, List<LinkUpBillResult> relationResultList) {
        // A null or empty list adds nothing.
        if (errorInfoList == null || errorInfoList.isEmpty()) {
            return;
        }
        // All failures share one "alarming" result with a zero deduction, so failed files do not
        // lower the score here.
        LinkUpBillResult result = new LinkUpBillResult();
        result.setStatus("alarming");
        result.setShowText(ResManager.loadKDString("存在识别失败的附件","AttachmentExecutor_4","data-idi-core", new Object[0]));
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        result.addDeductPercent(BigDecimal.ZERO);
        result.setFrontEndResult(decisionFrontEndResult);
        // Failures whose code is in the isNoRecognizer list are skipped. Each other failure adds
        // one hover row of the form "file name , description".
        for (AIRecognizerErrorInfo aiRecognizerErrorInfo : errorInfoList) {
            if (isNoRecognizer(aiRecognizerErrorInfo.getErrorCode())) {
                continue;
            }
            List<HoverContent> hcList = new ArrayList<>(errorInfoList.size());
            decisionFrontEndResult.addHoverContent(hcList);
            String font = aiRecognizerErrorInfo.getFileName() + " , " + aiRecognizerErrorInfo.getDescription();
            hcList.add(HoverContent.createText(font));
        }
        // The result is added only when the loop left hover content set, so a list of nothing but
        // skipped codes reports nothing.
        if (decisionFrontEndResult.getHoverContent() != null) {
            relationResultList.add(result);
        }
    }

    /**
     * 处理识别结果
     * @param successInfoList
     * @param relationResultList
     * @param script
     * @param fieldList
     * @param sourceEntityName
     * @return
     */
    private int processRecognition(List<AIRecognizerSuccessInfo> successInfoList, List<LinkUpBillResult> relationResultList,
                                   String script, List<AttachmentField> fieldList, String sourceEntityName, AttachmentConfig attachmentConfig, List<Long> templateIdList) {
        // With no successes, nothing is checked and the count is 0.
        if (successInfoList == null || successInfoList.isEmpty()) {
            return 0;
        }
        // The confidence threshold comes from the "attachment_recognition" parameter. A missing
        // parameter or an empty value throws below, and a non-numeric value throws here.
        DynamicObject recognition = ParamFactory.getParam(PARAM_ATTACHMENT);
        if (recognition != null && StringUtils.isNotEmpty(recognition.getString(PARAM_FIELD_VALUE))) {
            BigDecimal paramValue;
            try {
                paramValue = new BigDecimal(recognition.getString(PARAM_FIELD_VALUE));
            } catch(Exception e) {
                throw new KDBizException(ResManager.loadKDString("置信度参数值因为0到1之间的数值","AttachmentExecutor_5", "data-idi-core", new Object[0]));
            }
            // For preset checks, the valid template id is appended to the caller's template list
            // in place, so that list grows after this call.
            if (attachmentConfig.getCheckMethod() == CheckMethodEnum.PRESET) {
                templateIdList.add(attachmentConfig.getValidTemplateId());
            }
            // Maps each template's variable prefix to its id, so script variables can be matched
            // to templates by prefix.
            Map<String, Long> templateFieldPrefixMap = new HashMap<>(templateIdList.size());
            for (Long templateId : templateIdList) {
                templateFieldPrefixMap.put(IDIStringUtils.templatePrefix(templateId), templateId);
            }
            //识别规则里的字段
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceEntityName});
            Set<String> templateFieldPrefixSet = templateFieldPrefixMap.keySet();
            Set<String> templateFieldSet = new HashSet<>(10);
            // Keeps only the script variables that begin with some template prefix, meaning the
            // attachment fields the rules actually read.
            for (String prop : vars) {
                for (String templateFieldPrefix : templateFieldPrefixSet) {
                    if (prop.startsWith(templateFieldPrefix)) {
                        templateFieldSet.add(prop);
                        break;
                    }
                }
            }
            // If the rules read no attachment field, nothing is judged for confidence: the list is
            // left untouched and 0 is returned.
            if (templateFieldSet.isEmpty()) {
                return 0;
            }
            // Groups the fields the rules use by template, so each attachment is checked only
            // against its own template's fields.
            Map<Long, List<AttachmentField>> templateFieldMap = fieldList.stream().filter(fieldObj -> {
                String fieldStr = IDIStringUtils.buildTemplateField(fieldObj.getTemplate().getId(), fieldObj.getFullName());
                return templateFieldSet.contains(fieldStr);
            }).collect(Collectors.groupingBy(fieldObj -> fieldObj.getTemplate().getId()));
            List<AIRecognizerSuccessInfo> noExecutorList = new ArrayList<>(successInfoList.size());
            // All low-confidence attachments share this one "warnning" result. Its first hover row
            // is a header text, and each low attachment adds one row after it.
            LinkUpBillResult result = new LinkUpBillResult();
            result.setStatus("warnning");
            result.setShowText(ResManager.loadKDString("附件识别结果可信度低，建议人工检查。","AttachmentExecutor_3","data-idi-core", new Object[0]));
            DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
            List<HoverContent> hcList = new ArrayList<>(1);
            hcList.add(HoverContent.createText(ResManager.loadKDString("以下附件字段值的置信度小于标准值：","AttachmentExecutor_12","data-idi-core", new Object[0])));
            decisionFrontEndResult.addHoverContent(hcList);
            result.setFrontEndResult(decisionFrontEndResult);
            for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                //校验置信度
                Map<String, Object> recognitionDataMap = aiRecognizerSuccessInfo.getRecognitionDataMap();
                // A missing confidence map is treated as empty. Table fields then count as low
                // confidence from their first row, and plain fields only on an empty value.
                if (recognitionDataMap == null) {
                    recognitionDataMap = new HashMap<>(1);
                }
                Map<String, Object> dataMap = aiRecognizerSuccessInfo.getDataDetailMap();
                // Attachments with no data are skipped and stay in the success list.
                if (dataMap == null || dataMap.isEmpty()) {
                    continue;
                }
                Long templateId = aiRecognizerSuccessInfo.getTemplate().getId();
                List<AttachmentField> templateFieldList = templateFieldMap.get(templateId);
                if (CollectionUtils.isEmpty(templateFieldList)) {
                    continue;
                }
                boolean noConfidence = false;
                String fieldName = "";
                int rowIndex = -1;
                for (AttachmentField attachmentField : templateFieldList) {
                    // Stops at the first low field. fieldName then holds that field's display name
                    // for the report.
                    if (noConfidence) {
                        break;
                    }
                    String key = attachmentField.getTemplate().isCustomTemplate() ? attachmentField.getDisplayName() : attachmentField.getName();
                    fieldName = attachmentField.getFullDisplayName();
                    // A table field itself is never judged. Its child fields are judged row by
                    // row, and the continue skips the header-field check below.
                    if (attachmentField.getParent() != null || attachmentField.isTable()) {
                        if (attachmentField.getParent() != null) {
                            String tableName = attachmentField.getTemplate().isCustomTemplate() ? attachmentField.getParent().getDisplayName() : attachmentField.getParent().getName();
                            List<Map<String, Object>> confidenceTableDataList = (List<Map<String, Object>>) recognitionDataMap.get(tableName);
                            List<Map<String, Object>> tableDataList = (List<Map<String, Object>>) dataMap.get(tableName);
                            if (tableDataList == null || tableDataList.isEmpty()) {
                                continue;
                            }
                            int index = 0;
                            for (Map<String, Object> rowDataMap : tableDataList) {
                                // A data row with no matching confidence row counts as low
                                // confidence at that row.
                                if (CollectionUtils.isEmpty(confidenceTableDataList) || index >= confidenceTableDataList.size()) {
                                    rowIndex = index;
                                    noConfidence = true;
                                    break;
                                }
                                Map<String, Object> confidenceRowDataMap = confidenceTableDataList.get(index);
                                if (confidenceRowDataMap == null) {
                                    rowIndex = index;
                                    noConfidence = true;
                                    break;
                                }
                                Object confidence = confidenceRowDataMap.get(key);
                                Object value = rowDataMap.get(key);
                                // && binds tighter than ||, so a field is low when its confidence
                                // is below the threshold or its value counts as empty. Example:
                                // with threshold 0.8, a confidence of 0.75 is low and 0.8 is not.
                                if (confidence != null && paramValue.compareTo(new BigDecimal(String.valueOf(confidence))) > 0 || isNullValue(attachmentConfig.getCheckMethod(), value)) {
                                    rowIndex = index;
                                    noConfidence = true;
                                    break;
                                }
                                index++;
                            }
                        }
                        continue;
                    }
                    Object confidence = recognitionDataMap.get(key);
                    Object value = dataMap.get(key);
                    if (confidence != null && paramValue.compareTo(new BigDecimal(String.valueOf(confidence))) > 0 || isNullValue(attachmentConfig.getCheckMethod(), value)) {
                        noConfidence = true;
                        break;
                    }
                }
                // The report row reads "file , field", plus the 1-based row number for table
                // fields. Example: rowIndex 2 reports row 3.
                if (noConfidence) {
                    noExecutorList.add(aiRecognizerSuccessInfo);
                    StringBuilder sb = new StringBuilder(aiRecognizerSuccessInfo.getFileName()).append(" , ");
                    sb.append(fieldName);
                    if (rowIndex > -1) {
                        String rowDesc = ResManager.loadKDString("第%d行", "KeywordDecisionExecutor_0", "data-idi-core", new Object[0]);
                        rowDesc = String.format(rowDesc, rowIndex + 1);
                        sb.append(rowDesc);
                    }
                    List<HoverContent> cList = new ArrayList<>(1);
                    cList.add(HoverContent.createText(sb.toString()));
                    decisionFrontEndResult.addHoverContent(cList);
                }
            }
            if (!noExecutorList.isEmpty()) {
                //按可信度低的附件所占比例扣分
                BigDecimal grad = DecisionResult.HUNDRED.divide(new BigDecimal(successInfoList.size()), DecisionResult.DECIMAL4).multiply(new BigDecimal(noExecutorList.size()), DecisionResult.DECIMAL4);
                result.setDeductPercent(grad);
                deductionGrade.deduct(grad);
                relationResultList.add(result);
            }
            // Removes the low attachments from the caller's list, so they run no rules.
            successInfoList.removeAll(noExecutorList);
            return noExecutorList.size();
        } else {
            throw new KDBizException(ResManager.loadKDString("置信度参数缺失","AttachmentExecutor_6", "data-idi-core", new Object[0]));
        }
    }

    /**
     * 预置模板且值为null，或值为空字符串
     * @param method
     * @param value
     * @return
     */
    private boolean isNullValue(CheckMethodEnum method, Object value) {
        // && binds tighter than ||: the value is empty when it is null under the preset method, or
        // when its text is empty. Because String.valueOf(null) is "null", a null value counts only
        // for preset checks.
        return method == CheckMethodEnum.PRESET && value == null || StringUtils.isEmpty(String.valueOf(value));
    }

    /**
     * 是否表头
     * @param entryName
     * @return
     */
    private boolean isHead(String entryName) {
        // Only the empty string means header. A null entry name is treated as an entry.
        return "".equals(entryName);
    }

    /**
     * 计算分值
     * @param attachmentSize
     * @param billObj
     * @param entryName
     * @param canStartRowIndexMap
     * @param noConfidenceCount
     * @return
     */
    private BigDecimal calPercent(int attachmentSize, DynamicObject billObj, String entryName
            , Map<String, List<Integer>> canStartRowIndexMap, int noConfidenceCount) {
        // The low-confidence count is added back, so low attachments still take their share of
        // 100. The long cast keeps the count-times-rows product from overflowing int.
        int successCount = attachmentSize + noConfidenceCount;
        BigDecimal percent;
        //可信度异常的附件也计入总数
        if (isHead(entryName)) {
            // Header formula: 100 divided by the attachment count. Example: 4 attachments give
            // 25.000000.
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(successCount, 0), 6, RoundingMode.HALF_UP);
        } else {
            int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
            List<Integer> indexList = canStartRowIndexMap.get(entryName);
            if (indexList != null && !indexList.isEmpty()) {
                // Example: 2 attachments and 3 rows that met the start condition give 100 / 6 =
                // 16.666667.
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * indexList.size(), 0), 6, RoundingMode.HALF_UP);
            } else if (entryRowCount == 0) {
                // An entry with no rows gives a zero share instead of dividing by zero.
                percent = DecisionResult.ZEROED;
            } else {
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * entryRowCount, 0), 6, RoundingMode.HALF_UP);
            }
        }
        return percent;
    }

    private AIRecognizerResult recognizer(List<Attachment> attachmentList, IAttachmentService attachmentService, AttachmentConfig attachmentConfig, String entityNumber,
                                          Map<Long, Set<String>> lcTemplateFieldMap, DynamicObject billObj, Pair<Boolean,String> lockMessage) {
        // The bill alias and bill number are passed to the recognizer. billNoData stays null
        // unless the type passes the class check, names a bill-number property and the bill has
        // that property.
        IDataEntityType billMainType = billObj.getDataEntityType();
        String billName = billMainType.getAlias();
        String billNoData = null;
        if (billMainType.getClass().isAssignableFrom(BillEntityType.class)) {
            String billNo = ((BillEntityType) billMainType).getBillNo();
            if (StringUtils.isNotEmpty(billNo)) {
                IDataEntityProperty entityProperty = billObj.getDynamicObjectType().getProperties().get(billNo);
                if (entityProperty != null) {
                    billNoData = billObj.getString(billNo);
                }
            }
        }
        // Bundles every template and recognizer identifier, the entity number, the files, the bill
        // alias and number, the LC template fields and the lock info for one recognizer call.
        AIRecognizerParam param = new AIRecognizerParam(attachmentConfig.getCheckMethod()
                , attachmentConfig.getValidTemplateId(), attachmentConfig.getValidTemplateNumber()
                , attachmentConfig.getCustomTemplateId(), attachmentConfig.getCustomTemplateNumber()
                , attachmentConfig.getRecognizerId(), attachmentConfig.getRecognizerNumber(),attachmentConfig.getLcTemplateId(),entityNumber, attachmentList
                , billName, billNoData,lcTemplateFieldMap,lockMessage);
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor - start to recognizer attacchment, class is :%s", attachmentService.getClass()));
        return attachmentService.recognizer(param);
    }


    /**
     * 将规则脚本拼接
     *
     * @param ruleList
     * @return
     */
    private String comboRuleScript(List<DecisionRule> ruleList) {
        // A null or empty rule list throws the same "no check rule" message that checkContent
        // uses.
        if (ruleList != null && !ruleList.isEmpty()) {
            return buildScript(ruleList);
        } else {
            throw new KDBizException(ResManager.loadKDString("检查附件内容检查未配置检查规则","AttachmentExecutor_2","data-idi-core", new Object[0]));
        }
    }

    private void noExistsAttachmentException(AttachmentConfig attachmentConfig, DecisionResult decisionResult) {
        // Shows the tip words in both cases. With show-error-tips the status is "empty" and
        // nothing is deducted; otherwise it is "alarming" and the tip percent is deducted.
        ExceptionTip noExistsTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NOEXISTS);
        decisionResult.setStatus(noExistsTip.getShowErrorTips() ? "empty" : "alarming");
        decisionResult.setShowText(noExistsTip.achieveTipWords());
        deductionGrade.deduct(noExistsTip.getShowErrorTips() ? 0 : noExistsTip.getPercent());
    }

    private ExceptionTip matchExceptionTip(AttachmentConfig attachmentConfig, ExceptionTipEnum tipEnum) {
        // Picks a tip whose item matches. It throws one message when no tips are configured and
        // another naming the item when only this tip is missing.
        List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
        if (exceptionTipList!= null && !exceptionTipList.isEmpty()) {
            Optional<ExceptionTip> matException = exceptionTipList.stream().filter(tip -> tip.getExceptionTipItem() == tipEnum).findAny();
            if (matException.isPresent()) {
                return matException.get();
            } else {
                String templateStr = ResManager.loadKDString("未配置%s异常情况处理信息","AttachmentExecutor_8","data-idi-core", new Object[0]);
                String error = String.format(templateStr, tipEnum.convertDescription());
                throw new KDBizException(error);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("未配置异常情况处理信息","AttachmentExecutor_7","data-idi-core", new Object[0]));
        }
    }

    /**
     * 检查附件是否存在
     */
    private void checkExists(List<Attachment> attachmentList, IAttachmentService attachmentService, DecisionResult decisionResult, AttachmentConfig attachmentConfig, String entityNumber, DynamicObject billObj,MainEntityType srcEntityType,Map<Long,Set<String>> lcTemplateFieldMap, Pair<Boolean,String> lockMessage, boolean needHighLight) {
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor attachmentList:%s",IDIJSONUtils.toJsonString(attachmentList)));
        // Unlike the other checks, a missing attachment here skips the tips: the status is
        // "alarming", the not-exist words are shown and the full 100 is deducted.
        if ( attachmentList == null || attachmentList.isEmpty() ) {
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(attachmentConfig.achieveNotExistWords());
            deductionGrade.deduct(100);
            return;
        }
        AIRecognizerResult recognizerResult = recognizer(attachmentList, attachmentService, attachmentConfig, entityNumber,lcTemplateFieldMap, billObj,lockMessage);//AI识别
        List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
        List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();

        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s",IDIJSONUtils.toJsonString(successInfoList)));
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s",IDIJSONUtils.toJsonString(errorInfoList)));

        // Recognition that returns neither successes nor failures is treated as no attachment.
        if (CollectionUtils.isEmpty(successInfoList) && CollectionUtils.isEmpty(errorInfoList)) {
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(attachmentConfig.achieveNotExistWords());
            deductionGrade.deduct(100);
            return;
        }
        // Any recognized file makes the check pass as "green" with no deduction, and the hover
        // shows the configured fields of each recognized file.
        if (CollectionUtils.isNotEmpty(successInfoList)) {
            decisionResult.setStatus("green");
            decisionResult.setShowText(attachmentConfig.achieveExistWords());
            AIParam fieldQueryParam = new AIParam(attachmentConfig.getCheckMethod()
                    , attachmentConfig.getValidTemplateId(), attachmentConfig.getValidTemplateNumber()
                    , attachmentConfig.getCustomTemplateId(), attachmentConfig.getCustomTemplateNumber()
                    , attachmentConfig.getRecognizerId(), attachmentConfig.getRecognizerNumber(),attachmentConfig.getLcTemplateId(), entityNumber);
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(successInfoList.size());
            for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                // An empty table map means each file yields only its header fields, one hover
                // entry per file.
                List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap<>(1));
                for (Map<String, Object> stringObjectMap : dataList) {
                    DecisionFrontEndResult frontEndResult = buildFrontEndResult(stringObjectMap, billObj, attachmentConfig, srcEntityType, "", -1,aiRecognizerSuccessInfo.getTemplate().getId());
                    if (frontEndResult != null) {
                        frontEndResultList.add(frontEndResult);
                    }
                }
            }
            DecisionFrontEndResult frontEndResult = reduceFrontEndResult(frontEndResultList);
            decisionResult.setFrontEndResult(frontEndResult);
            if (needHighLight) {
                Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).collect(Collectors.toSet());
                String[] panelKeys = panelKeySet.toArray(new String[0]);
                HighLightBuilder highLightBuilder = new HighLightBuilder();
                List<BaseHighLight> allHighLightList = new ArrayList<>(5);
                //检查附件是否存在的高亮只要字段位置选择就直接高亮字段,不依赖规则标识
                highLightBuilder.buildAttachmentHighLight(Integer.MAX_VALUE, "", srcEntityType.getName(), srcEntityType, null, allHighLightList, panelKeys);
                if (!allHighLightList.isEmpty()) {
                    decisionResult.setHighLightList(allHighLightList);
                }
            }
            return;
        }

        if (CollectionUtils.isNotEmpty(errorInfoList)) {
            // Reaching here means every file failed, so fewer failures than files is treated as
            // inconsistent recognizer output and throws.
            if (errorInfoList.size() < attachmentList.size()) {
                throw new KDBizException(ResManager.loadKDString("附件数量与附件识别结果数量不一致","AttachmentExecutor_9", "data-idi-core", new Object[0]));
            }
            SchemaExecutorLogger.info("AttachmentExecutor: errorInfoList.size():" + errorInfoList.size() + ", attachmentList.size() : " + attachmentList.size());
            decisionResult.setStatus("alarming");
            // When every file failed, the full 100 is deducted. A single shared no-recognizer code
            // shows the not-exist words; otherwise each listed failure adds a hover row.
            deductionGrade.deduct(100);
            if (isSameErrorAttachment(errorInfoList)) {
                decisionResult.setShowText(attachmentConfig.achieveNotExistWords());
            } else {
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                decisionResult.setFrontEndResult(decisionFrontEndResult);
                for (AIRecognizerErrorInfo aiRecognizerErrorInfo : errorInfoList) {
                    if (isNoRecognizer(aiRecognizerErrorInfo.getErrorCode())) {
                        continue;
                    }
                    List<HoverContent> hcList = new ArrayList<>(errorInfoList.size());
                    decisionFrontEndResult.addHoverContent(hcList);
                    String font = aiRecognizerErrorInfo.getFileName() + " , " + aiRecognizerErrorInfo.getDescription();
                    hcList.add(HoverContent.createText(font));
                }
                if (decisionFrontEndResult.getHoverContent() != null) {
                    decisionResult.setShowText(ResManager.loadKDString("存在识别失败的附件","AttachmentExecutor_4","data-idi-core", new Object[0]));
                }
            }
        }
    }

    private DecisionFrontEndResult reduceFrontEndResult(List<DecisionFrontEndResult> frontEndResultList) {
        // Returns null for an empty list or when the first result has no hover content.
        if (frontEndResultList == null || frontEndResultList.isEmpty()) {
            return null;
        }
        List<List<HoverContent>> hoverContentList = frontEndResultList.get(0) != null ? frontEndResultList.get(0).getHoverContent() : null;
        if (hoverContentList == null || hoverContentList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        //此时的第一个一定是标题
        List<HoverContent> titleList = frontEndResultList.get(0).getHoverContent().get(0);
        // With several results, the hover becomes a table: the title row, then the second row
        // (values) of each result. Example: 3 results give 4 rows.
        if (frontEndResultList.size() > 1) {
            decisionFrontEndResult.setTableStyle(true);
            decisionFrontEndResult.addHoverContent(titleList);
            for (DecisionFrontEndResult result : frontEndResultList) {
                List<HoverContent> valueList = result.getHoverContent().get(1);
                decisionFrontEndResult.addHoverContent(valueList);
            }
        } else {
            // With one result, title and value rows are transposed into one row per title, and
            // short rows are padded with a space. Example: titles [A, B] with values [x] give rows
            // [A, x] and [B, " "].
            int rowCount = titleList.size();
            List<List<HoverContent>> dataList = frontEndResultList.get(0).getHoverContent();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                List<HoverContent> rowList = new ArrayList<>(rowCount);
                for (List<HoverContent> hoverContents : dataList) {
                    HoverContent hc;
                    if (rowIndex >= hoverContents.size()) {
                        hc = HoverContent.createText(" ");
                    } else {
                        hc = hoverContents.get(rowIndex);
                    }
                    rowList.add(hc);
                }
                decisionFrontEndResult.addHoverContent(rowList);
            }
        }
        return decisionFrontEndResult;
    }

    private List<AttachmentField> queryAttachmentField(String entityType, AttachmentConfig attachmentConfig, IAttachmentService attachmentService) {
        // Builds the same field query that checkExists builds, returning the template fields the
        // service knows for the configured method.
        AIParam fieldQueryParam = new AIParam(attachmentConfig.getCheckMethod()
                , attachmentConfig.getValidTemplateId(), attachmentConfig.getValidTemplateNumber()
                , attachmentConfig.getCustomTemplateId(), attachmentConfig.getCustomTemplateNumber()
                , attachmentConfig.getRecognizerId(), attachmentConfig.getRecognizerNumber(),attachmentConfig.getLcTemplateId(), entityType);
        return attachmentService.queryTemplateField(fieldQueryParam);//查看模板字段
    }

    private List<Attachment> queryAttachmentInfo(SchemaContext context, AttachmentConfig attachmentConfig, IAttachmentService attachmentService) {

        // Uses the context's bill id, falling back to the bill's "id". An id of 0 marks an unsaved
        // bill, and the empty list returned for it is handled as having no attachment.
        Long billId = (Long) context.getBillId();
        if (billId == null) {
            DynamicObject billObj = context.getSelfBill();
            billId = billObj.getLong("id");
            if ( Long.valueOf(0L).compareTo(billId) == 0) {
                //新增未保存的单据id为0
                return new ArrayList<>(0);
            }
        }
        // Decryption is requested for every method except RECOGNIZER.
        boolean decrypt = CheckMethodEnum.RECOGNIZER!=attachmentConfig.getCheckMethod();
        return attachmentService.queryAttachmentInfo(billId, context.getEntityType(),decrypt);
    }

    /**
     * 检查启动条件
     *
     * @param context
     * @param attachmentConfig
     * @param canStartRowIndexMap
     */
    private boolean canStart(SchemaContext context, AttachmentConfig attachmentConfig, Map<String, List<Integer>> canStartRowIndexMap
            , MainEntityType srcEntityType) {
        // Returns true when no condition script is configured, leaving the row map untouched.
        DynamicObject billObj = context.getSelfBill();
        IDICondition startCondition = attachmentConfig.getStartCondition();
        // Gives "" for a header condition and an entry name for an entry condition, and throws
        // when the condition spans several entries.
        String entryName = validateMoreEntry(startCondition, srcEntityType
                , ResManager.loadKDString("启动条件不支持跨源单的多个分录。","LinkUpBillDecisionExecutor_12","data-idi-core", new Object[0]));
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            List<Integer> canStartRowIndexList = new ArrayList<>(10);
            ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
            String script = localeFieldHandler.processLocaleField(startCondition.getScript(), new String[]{srcEntityType.getName()}, billObj);
            Map<String, Object> ctx = new HashMap<>(1);
            ctx.put(context.getEntityType() + "_billObj", billObj);
            List<Integer> matchList = new ArrayList<>();
            ctx.put("matchList", matchList);
            // Each generated block adds its index to matchList when the condition holds. The
            // context, and so matchList, is shared by every batch, so matches accumulate.
            String templateScript = "if (%s) {\n" +
                    "  matchList.add(%d);\n" +
                    "}\n";
            // Each row's condition is rewritten for that row and run ten at a time. Example: 25
            // rows give script runs of 10, 10 and 5 rows.
            if (StringUtils.isNotEmpty(entryName)) {
                DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection(entryName);
                int size = entryCols.size();
                StringBuilder scriptBuilder = new StringBuilder();
                int loopSize = Math.min(size, MAX_SRC_ENTRY_SIZE);
                int entryIndex = 0;
                while(entryIndex<loopSize){
                    int batch = 0;
                    while (batch<10){
                        if (entryIndex>=loopSize){
                            break;
                        }
                        String entryScript = ScriptUtils.supportEntryProperty(srcEntityType, script, entryIndex);
                        scriptBuilder.append(String.format(templateScript, entryScript, entryIndex));
                        entryIndex++;
                        batch++;
                    }
                    String batchScript = scriptBuilder.toString();
                    SchemaExecutorLogger.info("start contion script run,  script: %s , param : %s", batchScript, ctx);
                    ScriptFormIdHandler.runScript(context.getEntityType(), context.getEntityType(), ctx, batchScript);
                    scriptBuilder.setLength(0);
                }
            } else {
                // A header condition runs once, marking -1 on a match.
                script = String.format(templateScript, script, -1);
                SchemaExecutorLogger.info("start contion script run,  script: %s , param : %s", script, ctx);
                ScriptFormIdHandler.runScript(context.getEntityType(), context.getEntityType(), ctx, script);
            }
            // Decided before -1 is removed, so a header match starts the check with an empty row
            // list, which the checks read as all rows.
            boolean result = !matchList.isEmpty();
            //移除表头行标识
            matchList.remove((Integer) (-1));
            canStartRowIndexList.addAll(matchList);
            //-1 表示表头可以执行单头的逻辑，单头启动后，所有的分录都会执行
            canStartRowIndexMap.put(entryName, canStartRowIndexList);
            return result;
        } else {
            return true;
        }
    }

    private String validateMoreEntry(IDICondition condition, MainEntityType entityType, String errorText) {
        // A null condition gives null, which differs from "", the header result.
        if (condition != null) {
            return validateMoreEntry(condition.getScript(), entityType, errorText);
        } else {
            return null;
        }
    }

    private String validateMoreEntry(String script, MainEntityType entityType, String errorText) {
        // An empty script gives null, a header-only script gives "", one entry gives its name, and
        // more than one entry throws errorText.
        if (StringUtils.isNotEmpty(script)) {
            Set<String> propSet = ScriptUtils.getEntries(entityType, script, new String[]{entityType.getName()});
            if (propSet.size() > 1) {
                throw new KDBizException(errorText);
            } else if (propSet.isEmpty()) {
                return "";
            } else {
                return propSet.iterator().next();
            }
        }
        return null;
    }

    private Map<Long,String> validateMoreTable(String script,List<Long> templateIdList, String sourceEntityName){
        // For each template, variables with more than two dot-separated parts that start with its
        // prefix are taken as table fields, and their second part names the table. Two different
        // tables for one template throw.
        Map<Long,String> map = new HashMap<>();
        if (!templateIdList.isEmpty()){
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceEntityName});
            for (Long aLong : templateIdList) {
                String prefix = IDIStringUtils.templatePrefix(aLong);
                for (String var : vars) {
                    String[] properties = var.split("\\.");
                    if (properties.length>2 && var.startsWith(prefix)){
                        String previousTable = map.get(aLong);
                        if (previousTable!=null && !previousTable.equals(properties[1])) {
                            throw new KDBizException(ResManager.loadKDString("检查规则不支持跨模板的多个表格。","AttachmentExecutor_10","data-idi-core", new Object[0]));
                        }
                        map.put(aLong,properties[1]);
                    }
                }
            }
        }
        return map;
    }

    private List<Long> queryTemplateId(CheckMethodEnum checkMethod,Long customTemplateId,Long recognizerId,Long lcTemplateId) {
        // CUSTOM and LC give their one configured id. RECOGNIZER gives every included template of
        // the scheme. PRESET, or a null method, gives an empty list.
        List<Long> templateIdList = new ArrayList<>(2);
        switch (checkMethod == null ? CheckMethodEnum.PRESET : checkMethod){
            case CUSTOM:
                templateIdList.add(customTemplateId);
                break;
            case LC:
                templateIdList.add(lcTemplateId);
                break;
            case RECOGNIZER:
                //识别方案对应的模板可能有多个
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentExecutor.queryTemplateId","cvp_cls_info","template_infos.included_template.id",new QFilter[]{new QFilter("id","=",recognizerId)},null)) {
                    for (Row row : dataSet) {
                        templateIdList.add(row.getLong("template_infos.included_template.id"));
                    }
                }
                break;
            default:
        }
        return templateIdList;
    }
}
