/*
 * Runs an AI attachment check for one decision against the current bill and returns a
 * DecisionResult that carries a status, a display text, per-rule attachment results, hover cards,
 * highlights and a deduction percent. execute first checks the configured start condition and then
 * loads the bill's attachments through the FGPTAS attachment service. It then branches by check
 * type into an existence check, a content check or a file-name check. The content check has three
 * routes: a remote rule-repository decision, scripted rules run against each recognized attachment
 * row (and each entry row), or a remote LLM risk-tip decision. Rule results are grouped per
 * matched rule by reduceResult. Every deduction goes through the deductionGrade field, which
 * execute replaces at the start of each run, so the helpers must only be reached from execute.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.servicehelper.DispatchServiceHelper;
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
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.data.attachment.GptRiskTip;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.CreateOrgBaseDataConfig;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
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
import kd.data.idi.engine.front.NumberIdMapping;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 附件AI检查执行器
 */
public class AIAttachmentExecutor extends SelfBillDecisionExecutor {

    /**
     * Deduction accumulator for the current run. execute creates a new one before anything can
     * deduct, and every helper that deducts or derives a per-result share (for example
     * noExistsAttachmentException and executeRule) reads this field rather than taking it as a
     * parameter.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * Upper bound on entry rows checked by checkContent; rows past the 2000th are not checked at
     * all.
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;
    /**
     * Limit on failing results used by isOutOfCount; once more than 100 non-passing results exist,
     * the attachment loop for the current entry row stops.
     */
    private static final int MAX_EXCEPTION_SIZE = 100;

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // Returns null, meaning no result, when the decision has no attachment configuration or
        // the context has no self bill; otherwise it always returns a filled DecisionResult or
        // throws AITipException for configuration errors.
        AIAttachmentConfig aiAttachmentConfig = decision.getAiAttachmentConfig();
        // 附件配置为空，则返回null，不做处理
        if (aiAttachmentConfig == null) {
            return null;
        }
        // 无本单，则返回null，不做处理
        if (null == context.getSelfBill()) {
            return null;
        }
        MainEntityType srcEntityType = context.getSrcEntityType();
        // Must be created before any path below, including notMatchStartCondition, because those
        // paths deduct through it.
        this.deductionGrade = new DeductionGrade(context);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // canStart reads the bill back from this map under its dynamic type name plus "_billObj",
        // so that name is expected to equal context.getEntityType().
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(context.getEntityType() + "_billObj", billObj);
        // 启动条件为空，则不管分录，直接检查附件
        String startConditionEntry = null;
        // Filled by canStart with the indexes of entry rows that meet the start condition; it
        // stays empty when there is no condition or when the condition refers only to header
        // fields.
        List<Integer> matchStartConditionEntryIndexList = new ArrayList<>(1);
        IDICondition startCondition = aiAttachmentConfig.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            // 启动条件不支持跨源单的多个分录
            Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[]{context.getEntityType()});
            if (propSet.size() > 1) {
                final String tip = ResManager.loadKDString("启动条件不支持跨源单的多个分录。",
                        "LinkUpBillDecisionExecutor_12",
                        "data-idi-core");
                throw new AITipException(tip);
            }
            DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();
            // 只有一个分录，只要有一条就可以开始执行，如果不符合启动条件则有个例外处理
            if (propSet.size() == 1) {
                startConditionEntry = propSet.iterator().next();
                if (!canStart(aiAttachmentConfig, ctx, dynamicObjectType, matchStartConditionEntryIndexList, startConditionEntry)) {
                    // Returns at once with the no-match-start tip result; attachments are never
                    // queried in this case.
                    return notMatchStartCondition(aiAttachmentConfig, decisionResult);
                }
                SchemaExecutorLogger.info("idi startCondition sourceEntry : %s, match entry index : %s", startConditionEntry, IDIJSONUtils.toJsonString(matchStartConditionEntryIndexList));
            } else {
                // A header-level condition is run once (rowSize 1), and canStart clears the index
                // list afterwards, so later steps treat it as having no row restriction.
                if (!canStart(aiAttachmentConfig, ctx, dynamicObjectType, matchStartConditionEntryIndexList, null)) {
                    return notMatchStartCondition(aiAttachmentConfig, decisionResult);
                }
            }
        }
        CheckAttachmentTypeEnum checkType = aiAttachmentConfig.getCheckType();
        // The service is always looked up for FGPTAS, while the configured check method only
        // travels inside the recognizer and field-query parameters.
        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.FGPTAS);
        // Yields an empty list for an unsaved bill (id 0), which each branch below handles as "no
        // attachment".
        List<Attachment> attachmentList = queryAttachmentInfo(context, attachmentService);
        // Resolves the configured template references against fgptas_attachtemplate. Later code
        // uses the mapping to translate between template numbers, old ids stored in the
        // configuration and current ("new") ids.
        NumberIdMapping numberIdMapping = NumberIdMapping.createMapping(aiAttachmentConfig.getFgptasTemplate(), "fgptas_attachtemplate");
        switch (checkType) {
            case CHECKEXISTS:
                checkExists(attachmentList, attachmentService, decisionResult, aiAttachmentConfig, context.getEntityType(), context.getSelfBill(), srcEntityType, context.isNeedHighLight(), numberIdMapping);
                break;
            case CHECKBILLCONTENT: {
                checkContent(attachmentList, attachmentService, decisionResult, context.getEntityType(), aiAttachmentConfig, startConditionEntry, matchStartConditionEntryIndexList, srcEntityType, context.getSelfBill(), context.isNeedHighLight(), context.isNeedRefreshAiResult(), numberIdMapping,context.getSchema().getId(),decision.getPk());
                break;
            }
            case CHECKFILENAME: {
                checkFileName(attachmentList, decisionResult, aiAttachmentConfig, srcEntityType, context.getSelfBill(), context.isNeedHighLight(), numberIdMapping);
                break;
            }
            default:
                // Reached for any check type other than the three handled cases.
                throw new AITipException(ResManager.loadKDString("不支持检查类型或检查类型为空", "AttachmentExecutor_0", "data-idi-core"));
        }
        // Copies the total accumulated by whichever branch ran; executeGPTRiskTip sets the same
        // value itself, and this line overwrites it with the identical total.
        decisionResult.setDeductPercent(deductionGrade.getValue());
        SchemaExecutorLogger.info(String.format("AttachmentExecutor decisionResult : %s", IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }

    /**
     * Content check. After the empty-attachment and template guards, it sends every template to
     * the recognizer and then picks one route. The rule repository is used when enabled. The
     * scripted rule list is used when rules exist and every attachment was recognized. The GPT
     * risk tip is the fallback.
     */
    private void checkContent(List<Attachment> attachmentList, IAttachmentService attachmentService, DecisionResult decisionResult, String entityType, AIAttachmentConfig aiAttachmentConfig, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, MainEntityType srcEntityType, DynamicObject billObj, boolean needHighLight, boolean aiRefresh, NumberIdMapping numberIdMapping,long schemaId,String decisionPK) {
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor attachmentList:%s", IDIJSONUtils.toJsonString(attachmentList)));
        // An empty attachment list ends the check through the configured NOEXISTS tip, before any
        // recognizer call.
        if (attachmentList == null || attachmentList.isEmpty()) {
            noExistsAttachmentException(aiAttachmentConfig, decisionResult);
            return;
        }
        Map<Object, String> idToNumberMap = numberIdMapping.getNewIdToNumberMap();
        // Without at least one resolvable template the recognizer has nothing to match against, so
        // the check fails with a tip rather than continuing.
        if (idToNumberMap == null || idToNumberMap.isEmpty()) {
            SchemaExecutorLogger.error(String.format("[DATA-IDI] AIAttachmentExecutor - start to recognizer attacchment, class is :%s", attachmentService.getClass()));
            throw new AITipException(ResManager.loadKDString("附件模板为空或被删除", "AIAttachmentExecutor_4", "data-idi-core"));
        }
        StandardBaseDataConfig[] fgptasTemplates = createNewTemplates(numberIdMapping.getNewIdToNumberMap());
        // Only the check method and entity type are set positionally; the templates and the bill
        // id are added through setters before the call.
        AIRecognizerParam param = new AIRecognizerParam(aiAttachmentConfig.getCheckMethod(), null, null, null,
                null, null, null, null, entityType, null, null, null, null, null);
        param.setFgptasTemplates(fgptasTemplates);
        param.setBillId(billObj.get("id"));
        AIRecognizerResult recognizerResult = attachmentService.recognizer(param);
        // Only the exact error code "FAILED" aborts; the service's description becomes the
        // user-facing tip.
        if ("FAILED".equals(recognizerResult.getErrorCode())) {
            SchemaExecutorLogger.info("[DATA-IDI] AIAttachmentExecutor - recognizer failed. result :" + IDIJSONUtils.toJsonString(recognizerResult));
            throw new AITipException(recognizerResult.getDescription());
        }
        List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
        List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s", IDIJSONUtils.toJsonString(successInfoList)));
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s", IDIJSONUtils.toJsonString(errorInfoList)));
        // 识别成功和识别失败的结果都为空，视为附件不存在
        if (CollectionUtils.isEmpty(successInfoList) && CollectionUtils.isEmpty(errorInfoList)) {
            noExistsAttachmentException(aiAttachmentConfig, decisionResult);
            return;
        }
        // Becomes true if any recognized or failed attachment reports AI participation; it is
        // later passed to the rule-repo or GPT route, which may also switch it on from the LLM
        // status.
        boolean aiParticipation = false;
        if (CollectionUtils.isNotEmpty(successInfoList)) {
            aiParticipation = successInfoList.stream().filter(sinfo -> sinfo.isAiParticipation()).findAny().isPresent();
        }
        if (CollectionUtils.isNotEmpty(errorInfoList)) {
            aiParticipation = aiParticipation || errorInfoList.stream().filter(einfo -> einfo.isAiParticipation()).findAny().isPresent();
        }
        AIParam fieldQueryParam = new AIParam(aiAttachmentConfig.getCheckMethod(), null, null, null, null, null, null, null, entityType);
        fieldQueryParam.setFgptasTemplates(fgptasTemplates);
        // Template field metadata for the same templates. processAttachmentData uses it to rename
        // recognized keys, and executeGPTRiskTip uses it to list non-table fields.
        List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
        // 如果启用规则库，则走规则库执行流程
        if (aiAttachmentConfig.isEnableRuleBase()) {
            // The rule repository takes priority: the rule list and the GPT risk tips are ignored
            // whenever it is enabled.
            executeRuleRepo(decisionResult, aiAttachmentConfig, billObj, entityType, srcEntityType,aiRefresh,schemaId,decisionPK, successInfoList, fieldList, numberIdMapping, aiParticipation);
            return;
        }
        String script = buildScript(aiAttachmentConfig.getRuleList());
        // 检查规则不支持跨多个分录
        String entryName = validateMoreEntry(script, srcEntityType, ResManager.loadKDString("检查规则不支持跨源单的多个分录。", "AttachmentExecutor_1", "data-idi-core"));
        // With no rule script and no risk tips configured there is nothing to evaluate, so a
        // configuration tip is raised.
        if (entryName == null && CollectionUtils.isEmpty(aiAttachmentConfig.getGptRiskTipList())) {
            throw new AITipException(ResManager.loadKDString("AI检查附件内容检查未配置检查规则。", "AIAttachmentExecutor_2", "data-idi-core"));
        }
        List<String> templateNumberList = new ArrayList<>(idToNumberMap.values());
        // Maps each template number to the single table that the rule script reads from it;
        // processAttachmentData uses this to split a recognized table into one data map per row.
        Map<String, String> templateTableMap = validateMoreTable(script, templateNumberList, entityType);
        // Panel names of the attachments, used only to aim highlights at the panels that hold
        // them.
        Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).filter(panelName -> StringUtils.isNotEmpty(panelName)).collect(Collectors.toSet());
        String[] panelKeys = panelKeySet.toArray(new String[0]);
        // 按检查规则逐条检查
        if (entryName != null && CollectionUtils.isEmpty(errorInfoList) && CollectionUtils.isNotEmpty(successInfoList) && CollectionUtils.isNotEmpty(aiAttachmentConfig.getRuleList())) {
            List<LinkUpBillResult> allResultList = new ArrayList<>(10);
            // Share of 100 that each attachment/row pair carries. For example, 2 attachments at
            // header level give 50; against a 3-row entry they give 100/6 = 16.666667; against a
            // start-condition entry with 2 matching rows they give 25.
            BigDecimal percent = calPercent(successInfoList.size(), billObj, entryName, startConditionEntry, matchStartConditionEntryIndexList, 0);
            // 同一分录多个附件的结果
            List<LinkUpBillResult> relationResultList = new ArrayList<>(successInfoList.size());
            // 检查结果对应的分录索引
            Map<LinkUpBillResult, Integer> entryIndexMap = new HashMap<>(10);
            // 合并后的检查结果对应的分录索引列表
            Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap = new HashMap<>(5);
            if (isHead(entryName)) {
                // 头检查，直接检查所有附件
                for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                    // Header rules are run once per attachment with entry index -1, so no entry
                    // row is bound into the script.
                    executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, -1, fieldList, srcEntityType, aiAttachmentConfig, relationResultList, templateTableMap, entryIndexMap, numberIdMapping);
                }
            } else {
                int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
                // 如果是启动条件的分录，只检查符合启动条件的分录行
                List<Integer> indexList = entryName.equals(startConditionEntry) ? matchStartConditionEntryIndexList : null;
                int loopCount = Math.min(entryRowCount, MAX_SRC_ENTRY_SIZE);
                // 循环每行分录数据跟所有附件执行检查
                for (int index = 0; index < loopCount; index++) {
                    int srcIndex = index;
                    // With a row list, index walks positions in that list and srcIndex is the real
                    // row. For example, list [1, 4] checks rows 1 and 4, then breaks at position
                    // 2.
                    if (CollectionUtils.isNotEmpty(indexList)) {
                        if (index >= indexList.size()) {
                            break;
                        }
                        srcIndex = indexList.get(index);
                    }
                    // Collects this row's results separately, so isOutOfCount can count the
                    // earlier rows and the current row before they are merged.
                    List<LinkUpBillResult> entryGroupResultList = new ArrayList<>(entryRowCount);
                    // 每行数据需要检查规则
                    for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                        executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, srcIndex, fieldList, srcEntityType, aiAttachmentConfig, entryGroupResultList, templateTableMap, entryIndexMap, numberIdMapping);
                        // 不通过的结果超过上限时停止检查
                        if (isOutOfCount(relationResultList, entryGroupResultList)) {
                            break;
                        }
                    }
                    relationResultList.addAll(entryGroupResultList);
                }
            }
            // Turns many per-attachment results into one result per matched rule, plus one for the
            // unmatched group, and fills reduceEntryIndexMap with each rule's sorted rows.
            List<LinkUpBillResult> resultList = reduceResult(relationResultList, aiAttachmentConfig, entryIndexMap, reduceEntryIndexMap);
            allResultList.addAll(resultList);
            // 检查通过，结果为空
            if (allResultList.isEmpty()) {
                decisionResult.setStatus("empty");
            }
            if (needHighLight) {
                HighLightBuilder highLightBuilder = new HighLightBuilder();
                List<BaseHighLight> allHighLightList = new ArrayList<>(5);
                for (LinkUpBillResult result : resultList) {
                    // -1 marks the unmatched group, which has no rule script to highlight.
                    if (result.getMatchRule() == -1) {
                        continue;
                    }
                    // The row list may be null here, for example for header-level rules, because
                    // reduceResult only records rows for entry checks.
                    highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), aiAttachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, reduceEntryIndexMap.get(result), allHighLightList, panelKeys);
                }
                if (!allHighLightList.isEmpty()) {
                    decisionResult.setHighLightList(allHighLightList);
                }
            }
            decisionResult.setAttachmentResults(allResultList);
        } else {
            // 不按检查规则检查时，走AI审核风险提示
            executeGPTRiskTip(decisionResult, aiAttachmentConfig, fgptasTemplates, billObj.get("id"), entityType, aiRefresh,schemaId,decisionPK, aiParticipation, fieldList, numberIdMapping);
        }
    }

    /* AI审核风险提示. */
    private void executeGPTRiskTip(DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig,StandardBaseDataConfig[] fgptasTemplates ,Object billId, String billType, boolean aiRefresh, long schemaId, String decisionPK, Boolean aiParticipation, List<AttachmentField> fieldList, NumberIdMapping numberIdMapping) {
        // No risk tip configured yields an "empty" result with no deduction.
        List<GptRiskTip> gptRiskTipList = aiAttachmentConfig.getGptRiskTipList();
        if (CollectionUtils.isEmpty(gptRiskTipList)) {
            decisionResult.setStatus("empty");
            return;
        }
        List<Object> templateIdList = Arrays.stream(fgptasTemplates).map(config -> config.getId()).collect(Collectors.toList());
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("templateIds", templateIdList);
        // Only the first configured risk tip is sent; any further tips are ignored.
        GptRiskTip gptRiskTip = gptRiskTipList.get(0);
        String[] billPositionings = gptRiskTip.getBillPositionings();
        paramMap.put("billFields", billPositionings);
        paramMap.put("billId", billId);
        paramMap.put("entityNumber", billType);
        paramMap.put("schemaId", schemaId);
        paramMap.put("decisionPk", decisionPK);
        paramMap.put("rule", gptRiskTip.getGptRule());
        paramMap.put("descript", gptRiskTip.getGptTip() != null ? gptRiskTip.getGptTip().toString() : "");
        String[] checkAttachmentFields = gptRiskTip.getCheckAttachmentField();
        Map<String, List<String>> checkAttachmentFieldMap = new HashMap(8);
        // The map is placed in paramMap before it is filled; it is filled by reference and is only
        // serialized at the remote call, so the entries added below are included.
        paramMap.put("checkTemplateMapFields", checkAttachmentFieldMap);
        if(checkAttachmentFields == null || checkAttachmentFields.length == 0){
            // 如果未指定附件字段且参数开启，则传入全部非表格字段
            boolean gptAllAttachmentFieldAtNull = ParamFactory.getGPTAllAttachmentFieldAtNull();
            if(gptAllAttachmentFieldAtNull){
                for (AttachmentField attachmentField : fieldList) {
                    if(attachmentField.isTable()){
                        continue;
                    }
                    String key = String.valueOf(attachmentField.getTemplate().getId());
                    List<String> fieldStrList = checkAttachmentFieldMap.get(key);
                    if (CollectionUtils.isEmpty(fieldStrList)) {
                        fieldStrList = new ArrayList<>(10);
                        checkAttachmentFieldMap.put(key, fieldStrList);
                    }
                    fieldStrList.add(attachmentField.getFullName());
                }
            }
        }else {
            // 根据配置的附件字段选择要检查的信息
            for (String checkAttachmentField : checkAttachmentFields) {
                if(StringUtils.isEmpty(checkAttachmentField)){
                    continue;
                }
                // 按.切割，第一段是模板编号，后面是附件字段全名
                int index = checkAttachmentField.indexOf(".");
                String templateNumber = checkAttachmentField.substring(0,index);
                String field = checkAttachmentField.substring(index + 1);
                // 根据编号获取模板新id
                String key = String.valueOf(numberIdMapping.getNewIdByNumber(templateNumber));
                List<String> newcheckAttachmentFieldList = checkAttachmentFieldMap.computeIfAbsent(key, k -> new ArrayList<>(10));
                newcheckAttachmentFieldList.add(field);
            }
        }
        CreateOrgBaseDataConfig gptrisk = aiAttachmentConfig.getGptRiskTip();
        // Resolves the configured prompt to its gai_prompt id; if nothing resolves, the check
        // fails and the tip includes the configuration as JSON.
        Object[] prompIds = CreateOrgBaseDataConfig.loadBaseData("gai_prompt", new CreateOrgBaseDataConfig[]{gptrisk});
        if(prompIds == null || prompIds.length <= 0){
            String errorMsg = ResManager.loadKDString("提示词数据已被删除", "AIAttachmentExecutor_6", "data-idi-core");
            throw new AITipException(errorMsg + "：" + IDIJSONUtils.toJsonString(gptrisk));
        }
        paramMap.put("promptId", prompIds[0]);
        paramMap.put("refresh", aiRefresh);
        String data;
        try {
            // The whole request goes to the remote decision service as one JSON string. Any
            // Throwable, including errors, is logged and replaced by a generic KDBizException, so
            // the original cause only appears in the log.
            data = (String) DispatchServiceHelper.invokeBizService("fi", "fgptas", "FGPTASDecisionService", "executeLLMDecision", new Object[]{IDIJSONUtils.toJsonString(paramMap)});
        } catch (Throwable e) {
            SchemaExecutorLogger.error(e);
            throw new KDBizException(ResManager.loadKDString("“AI审核风险提示”执行异常。", "AIAttachmentExecutor_7", "data-idi-core"));
        }
        SchemaExecutorLogger.info("executeGPTRiskTip result:"+data);
        // If the reply cannot be read as a result item, the decision result keeps whatever status
        // was set before.
        ApiDecisionResultItem apiDecisionResultItem = IDIJSONUtils.cast(data, ApiDecisionResultItem.class);
        if(apiDecisionResultItem != null) {
            String status = apiDecisionResultItem.getStatus();
            String showText = apiDecisionResultItem.getShowText();
            int percent = gptRiskTip.getPercent();
            // Remote "error" and "miss" are both shown as "none" and never deduct.
            if ("error".equals(status) || "miss".equals(status)) {
                status = "none";
            }
            decisionResult.setStatus(status);
            decisionResult.setShowText(showText);
            // Only an "alarming" reply deducts, and it deducts the tip's configured percent.
            if ("alarming".equals(status)) {
                deductionGrade.deduct(percent);
            }
            decisionResult.setDeductPercent(deductionGrade.getValue());
            List<List<HoverContent>> hoverContentList = apiDecisionResultItem.getHoverContents();
            if (CollectionUtils.isNotEmpty(hoverContentList)) {
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                decisionFrontEndResult.setHoverContent(hoverContentList);
                // 设置卡片展示
                Map<String, Object> customParamMap = new HashMap(2);
                customParamMap.put("setDetailDisplayType", "1");
                decisionFrontEndResult.setCustomParamMap(customParamMap);
                decisionResult.setFrontEndResult(decisionFrontEndResult);
            }
            decisionResult.setLlmParticipateStatus(apiDecisionResultItem.getLlmParticipateStatus());
            // AI participation is reported if recognition used AI or the LLM participation status
            // is anything other than "4".
            decisionResult.setAiParticipation(aiParticipation || !"4".equals(apiDecisionResultItem.getLlmParticipateStatus()));
        }
    }

    /**
     * Counts non-passing results across the rows already merged and the row in progress; it
     * becomes true at the 101st failure because the test is strictly greater than 100.
     */
    private boolean isOutOfCount(List<LinkUpBillResult> relationResultList, List<LinkUpBillResult> entryGroupResultList) {
        // 不通过的结果最多保留MAX_EXCEPTION_SIZE个
        int count = 0;
        for (LinkUpBillResult billResult : relationResultList) {
            if (!billResult.isPass()) {
                count++;
            }
        }
        for (LinkUpBillResult billResult : entryGroupResultList) {
            if (!billResult.isPass()) {
                count++;
            }
        }
        return count > MAX_EXCEPTION_SIZE;
    }

    private void executeRule(String script, String entryName, BigDecimal percent, AIRecognizerSuccessInfo aiRecognizerSuccessInfo, DynamicObject billObj, int entryIndex, List<AttachmentField> attachmentFieldList, MainEntityType srcEntityType, AIAttachmentConfig aiAttachmentConfig, List<LinkUpBillResult> relationResultList, Map<String, String> templateTableMap, Map<LinkUpBillResult, Integer> entryIndexMap, NumberIdMapping numberIdMapping) {
        String sourceEntity = srcEntityType.getName();
        // Yields one map per recognized table row, or a single map when the template has no table
        // used by the rules; an empty result means this attachment contributes nothing.
        List<Map<String, Object>> attachmentDataList = processAttachmentData(aiRecognizerSuccessInfo, attachmentFieldList, templateTableMap);
        if (CollectionUtils.isEmpty(attachmentDataList)) {
            return;
        }
        // A table splits the attachment's share evenly across its rows. For example, share 25 over
        // 4 rows gives 6.250000 per row (6 decimals, HALF_UP).
        BigDecimal tablePercent = attachmentDataList.size() <= 1 ? percent : percent.divide(BigDecimal.valueOf(attachmentDataList.size(), 0), 6, RoundingMode.HALF_UP);
        // 专门处理分录级表达式中的多语字段
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = localeFieldHandler.processLocaleField(script, new String[]{sourceEntity}, billObj);
        if (!isHead(entryName)) {
            // For entry-level rules, entry field references are rewritten to read row entryIndex;
            // header rules keep the script unchanged.
            localeScript = ScriptUtils.supportEntryProperty(srcEntityType, localeScript, entryIndex);
        }
        for (Map<String, Object> attachmentDataMapNew : attachmentDataList) {
            // A fresh context per data map, so a __MatchRuleIndex__ left by an earlier run cannot
            // be mistaken for this run's match.
            Map<String, Object> ctx = new HashMap<>(1);
            ctx.put(sourceEntity + "_billObj", billObj);
            ctx.putAll(attachmentDataMapNew);
            SchemaExecutorLogger.info("run script, script %s, param %s", localeScript, ctx);
            ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
            // The index of the matched rule is read back from the script context; a missing value
            // means no rule matched.
            Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
            LinkUpBillResult result = new LinkUpBillResult();
            result.setAiParticipation(aiRecognizerSuccessInfo.isAiParticipation());
            // The result is added before its outcome is known; the no-match branch removes it
            // again when the tip says to hide it.
            relationResultList.add(result);
            // 检查不通过时，前端需要展示的字段
            DecisionFrontEndResult decisionFrontEndResult = buildFrontEndResult(attachmentDataMapNew, billObj, aiAttachmentConfig, srcEntityType, entryName, entryIndex, aiRecognizerSuccessInfo.getTemplate().getId(), numberIdMapping);
            // 没有匹配到规则索引
            if (matchRuleIndexObj == null) {
                ExceptionTip exceptionTip = matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                // When the NO_MATCH_RULE tip has showErrorTips set, the unmatched data is dropped
                // entirely and does not deduct.
                if (exceptionTip.getShowErrorTips()) {
                    relationResultList.remove(result);
                    continue;
                }
                result.setStatus("alarming");
                // The deduction share is taken from deductionGrade using the tip's percent and
                // this data map's share of the total.
                BigDecimal deductPercent = deductionGrade.deductPercent(exceptionTip.getPercent(), tablePercent);
                result.setDeductPercent(deductPercent);
                result.setFrontEndResult(decisionFrontEndResult);
                result.setShowText(exceptionTip.achieveTipWords());
                // -1 groups all unmatched results into one entry in reduceResult and excludes them
                // from highlighting.
                result.setMatchRule(-1);
                continue;
            }
            // The script stores the index as any object, so it is parsed from its string form; it
            // must be a valid position in the rule list.
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            DecisionRule decisionRule = aiAttachmentConfig.getRuleList().get(matchRuleIndex);
            result.setMatchRule(matchRuleIndex);
            result.setPass(decisionRule.isPass());
            result.setShowText(decisionRule.achieveName());
            result.setStatus(decisionRule.getDecisionStatus());
            // 不通过才需要展示附件数据
            if (!decisionRule.isPass()) {
                result.setFrontEndResult(decisionFrontEndResult);
            }
            // 计算每条数据扣分占比，子表按行平分
            BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), tablePercent);
            result.setDeductPercent(deductPercent);
            // Only entry-level results are recorded; header results (index -1) have no row to
            // highlight.
            if (entryIndex > -1) {
                entryIndexMap.put(result, entryIndex);
            }
        }
    }

    /**
     * Rule-repository route: sends the first configured repository with the bill to a remote
     * decision service, maps its status and, for an alarming reply, builds hover cards only for
     * the attachments that the reply names.
     */
    private void executeRuleRepo(DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, DynamicObject billObj, String billType, MainEntityType srcEntityType, boolean aiRefresh, long schemaId, String decisionPK, List<AIRecognizerSuccessInfo> successInfoList, List<AttachmentField> fieldList, NumberIdMapping numberIdMapping, boolean aiParticipation) {
        List<RuleRepo>ruleRepoList= aiAttachmentConfig.getRuleRepoList();
        if(CollectionUtils.isNotEmpty(ruleRepoList)) {
            RuleRepo rr=ruleRepoList.get(0);
            StandardBaseDataConfig ruleRepoObj = rr.getRuleRepo();
            Object[] ruleRepoIds = StandardBaseDataConfig.loadBaseData("fgptas_rule_repo", new StandardBaseDataConfig[]{ruleRepoObj});
            // The repository tip text is sent in the current locale as the request description.
            String desc = rr.getRuleRepoTip().getLocaleValue();
            Map<String, Object> paramMap = new HashMap(8);
            paramMap.put("ruleRepoId", ruleRepoIds[0]);
            paramMap.put("descript", desc);
            Object billId = billObj.get("id");
            paramMap.put("billId", billId);
            paramMap.put("entityNumber", billType);
            paramMap.put("schemaId",schemaId);
            paramMap.put("decisionPk",decisionPK);
            paramMap.put("refresh",aiRefresh);
            String data;
            try {
                // As in the GPT route, any Throwable is logged and turned into a generic
                // KDBizException.
                data = (String) DispatchServiceHelper.invokeBizService("fi", "fgptas", "FGPTASDecisionService", "executeRuleRepoDecision",
                        new Object[]{IDIJSONUtils.toJsonString(paramMap)});
            } catch (Throwable e) {
                SchemaExecutorLogger.error(e);
                throw new KDBizException(ResManager.loadKDString("规则库调用异常", "AIAttachmentExecutor_8", "data-idi-core"));
            }
            SchemaExecutorLogger.info("executeRuleRepoDecision result:"+data);
            ApiDecisionResultItem apiDecisionResultItem=IDIJSONUtils.cast(data,ApiDecisionResultItem.class);
            if(apiDecisionResultItem != null){
                String status = apiDecisionResultItem.getStatus();
                // Keeps the raw reply status, because status is remapped below and the deduction
                // check must still see the original value.
                String oldStatus = apiDecisionResultItem.getStatus();
                String showText = apiDecisionResultItem.getShowText();
                int percent=rr.getPercent();
                // A "miss" reply is handled like an unmatched rule. A visible NO_MATCH_RULE tip
                // alarms and deducts the tip's percent; a hidden one shows "empty". Both cases use
                // the tip's words. An "error" reply becomes "none".
                if ("error".equals(oldStatus) || "miss".equals(oldStatus)) {
                    if ("miss".equals(oldStatus)){
                        ExceptionTip exceptionTip = matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                        // 显示为空结果时不扣分，否则扣分并告警
                        if(!exceptionTip.getShowErrorTips()){
                            deductionGrade.deduct(exceptionTip.getPercent());
                            status = "alarming";
                        }else{
                            status = "empty";
                        }
                        showText = exceptionTip.achieveTipWords();
                    }else{
                        status = "none";
                    }
                }
                decisionResult.setStatus(status);
                decisionResult.setShowText(showText);
                // Only a raw "alarming" reply deducts the repository percent; an LLM status of "5"
                // then changes the shown status to "warnning".
                if ("alarming".equals(oldStatus)) {
                    deductionGrade.deduct(percent);
                    if("5".equals(apiDecisionResultItem.getLlmParticipateStatus())) {
                        decisionResult.setStatus("warnning");
                    }
                    SchemaExecutorLogger.info("executeRuleRepo. success result:"+IDIJSONUtils.toJsonString(successInfoList));
                    List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(successInfoList.size());
                    // File names returned by the service choose which recognized attachments
                    // appear in the card; a null list shows none.
                    Set<String> fileNameSet = apiDecisionResultItem.getFileNames() == null ? new HashSet<>(2) : new HashSet<>(Arrays.asList(apiDecisionResultItem.getFileNames()));
                    for(AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList){
                        if (fileNameSet.contains(aiRecognizerSuccessInfo.getFileName())) {
                            Long newTemplateId = (Long) numberIdMapping.getNewIdByNumber(aiRecognizerSuccessInfo.getTemplate().getNumber());
                            if (newTemplateId != null) {
                                // An empty table map means no table rows are split out, so each
                                // attachment gives one flat data map for its card.
                                List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap(1));
                                if (CollectionUtils.isEmpty(dataList)) {
                                    continue;
                                }
                                for (Map<String, Object> stringObjectMap : dataList) {
                                    DecisionFrontEndResult frontEndResult = buildFrontEndResult(stringObjectMap, billObj, aiAttachmentConfig, srcEntityType, "", -1, newTemplateId, numberIdMapping);
                                    if (frontEndResult != null) {
                                        frontEndResultList.add(frontEndResult);
                                    }
                                }
                            }
                        }
                    }
                    // All selected attachments are merged into one card; the card is null when
                    // none of them produced one.
                    DecisionFrontEndResult frontEndResult = reduceFrontEndResult(frontEndResultList);
                    decisionResult.setFrontEndResult(frontEndResult);
                }
                decisionResult.setLlmParticipateStatus(apiDecisionResultItem.getLlmParticipateStatus());
            }
            // Written even when the reply could not be parsed; in that case only the recognizer's
            // flag counts.
            decisionResult.setAiParticipation(aiParticipation || (apiDecisionResultItem != null && !"4".equals(apiDecisionResultItem.getLlmParticipateStatus())));
        }else{
            throw new AITipException(ResManager.loadKDString("规则库为空", "AIAttachmentExecutor_5", "data-idi-core"));
        }
    }

    /**
     * For each template, finds script variables that begin with its prefix and have more than two
     * dot-separated parts, and records the second part as that template's table. For example, a
     * variable "prefix.items.qty" records "items". Naming a second, different table for the same
     * template is rejected.
     */
    private Map<String, String> validateMoreTable(String script, List<String> templateNumberList, String sourceEntityName) {
        Map<String, String> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(templateNumberList)) {
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceEntityName});
            for (String number : templateNumberList) {
                String prefix = IDIStringUtils.templatePrefix(number);
                for (String var : vars) {
                    String[] properties = var.split("\\.");
                    if (properties.length > 2 && var.startsWith(prefix)) {
                        String previousTable = map.get(number);
                        if (previousTable != null && !previousTable.equals(properties[1])) {
                            throw new AITipException(ResManager.loadKDString("检查规则不支持跨模板的多个表格。", "AttachmentExecutor_10", "data-idi-core"));
                        }
                        map.put(number, properties[1]);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns null for an empty script, "" for a script that uses no entry, or the one entry it
     * uses; more than one entry throws the given text.
     */
    private String validateMoreEntry(String script, MainEntityType entityType, String errorText) {
        if (StringUtils.isNotEmpty(script)) {
            Set<String> propSet = ScriptUtils.getEntries(entityType, script, new String[]{entityType.getName()});
            if (propSet.size() > 1) {
                throw new AITipException(errorText);
            }
            return propSet.isEmpty() ? "" : propSet.iterator().next();
        }
        return null;
    }

    private void checkExists(List<Attachment> attachmentList, IAttachmentService attachmentService, DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, String entityNumber, DynamicObject billObj, MainEntityType srcEntityType, boolean needHighLight, NumberIdMapping numberIdMapping) {
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor attachmentList:%s", IDIJSONUtils.toJsonString(attachmentList)));
        // Unlike the other checks, a missing attachment here ignores the exception tips and always
        // alarms with a full 100 deduction.
        if (attachmentList == null || attachmentList.isEmpty()) {
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(aiAttachmentConfig.achieveNotExistWords());
            deductionGrade.deduct(100);
            return;
        }
        AIRecognizerParam param = new AIRecognizerParam(aiAttachmentConfig.getCheckMethod(), null,
                null, null, null, null, null, null, entityNumber, null, null,
                null, null, null);
        Map<Object, String> idToNumberMap = numberIdMapping.getNewIdToNumberMap();
        if (idToNumberMap == null || idToNumberMap.isEmpty()) {
            SchemaExecutorLogger.info(String.format("[DATA-IDI] AIAttachmentExecutor - start to recognizer attacchment, class is :%s", attachmentService.getClass()));
            throw new AITipException(ResManager.loadKDString("附件模板为空或被删除", "AIAttachmentExecutor_4", "data-idi-core"));
        }
        StandardBaseDataConfig[] fgptasTemplates = createNewTemplates(idToNumberMap);
        param.setFgptasTemplates(fgptasTemplates);
        param.setBillId(billObj.get("id"));
        AIRecognizerResult recognizerResult = attachmentService.recognizer(param);
        if ("FAILED".equals(recognizerResult.getErrorCode())) {
            SchemaExecutorLogger.info("[DATA-IDI] AIAttachmentExecutor - recognizer failed. result :" + IDIJSONUtils.toJsonString(recognizerResult));
            throw new AITipException(recognizerResult.getDescription());
        }
        List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
        List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s", IDIJSONUtils.toJsonString(successInfoList)));
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s", IDIJSONUtils.toJsonString(errorInfoList)));
        // Nothing recognized is treated like no attachment: the same alarm and a 100 deduction.
        if (CollectionUtils.isEmpty(successInfoList) && CollectionUtils.isEmpty(errorInfoList)) {
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(aiAttachmentConfig.achieveNotExistWords());
            deductionGrade.deduct(100);
        } else {
            // Any recognized or failed attachment counts as existing, so errors alone still give
            // "green" without a deduction.
            decisionResult.setStatus("green");
            decisionResult.setShowText(aiAttachmentConfig.achieveExistWords());
            AIParam fieldQueryParam = new AIParam(aiAttachmentConfig.getCheckMethod(), null, null, null, null, null, null, null, entityNumber);
            fieldQueryParam.setFgptasTemplates(fgptasTemplates);
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            if (CollectionUtils.isNotEmpty(successInfoList)) {
                List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(successInfoList.size());
                for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                    // Recognized attachments whose template number no longer maps to a current id
                    // get no card.
                    Long newTemplateId = (Long) numberIdMapping.getNewIdByNumber(aiRecognizerSuccessInfo.getTemplate().getNumber());
                    if (newTemplateId != null) {
                        List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap(1));
                        if (CollectionUtils.isEmpty(dataList)) {
                            continue;
                        }
                        for (Map<String, Object> stringObjectMap : dataList) {
                            DecisionFrontEndResult frontEndResult = buildFrontEndResult(stringObjectMap, billObj, aiAttachmentConfig, srcEntityType, "", -1, newTemplateId, numberIdMapping);
                            if (frontEndResult != null) {
                                frontEndResultList.add(frontEndResult);
                            }
                        }
                    }
                    // The card is rebuilt after every attachment from all cards collected so far,
                    // so the value left after the last attachment covers them all.
                    DecisionFrontEndResult frontEndResult = reduceFrontEndResult(frontEndResultList);
                    decisionResult.setFrontEndResult(frontEndResult);
                }
                // 附件存在时，高亮附件面板
                if (needHighLight) {
                    Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).filter(panelName -> StringUtils.isNotEmpty(panelName)).collect(Collectors.toSet());
                    String[] panelKeys = panelKeySet.toArray(new String[0]);
                    HighLightBuilder highLightBuilder = new HighLightBuilder();
                    List<BaseHighLight> allHighLightList = new ArrayList<>(5);
                    // Integer.MAX_VALUE is not a position in the rule list, and no script or row
                    // list is given, so only the attachment panels are passed as targets.
                    highLightBuilder.buildAttachmentHighLight(Integer.MAX_VALUE, "", srcEntityType.getName(), srcEntityType, null, allHighLightList, panelKeys);
                    if (!allHighLightList.isEmpty()) {
                        decisionResult.setHighLightList(allHighLightList);
                    }
                }
            }
        }
    }

    /**
     * Builds one template config per mapping entry, in the map's iteration order. The counter is
     * an AtomicInteger because the lambda needs a mutable index.
     */
    private StandardBaseDataConfig[] createNewTemplates(Map<Object, String> newIdToNumberMap) {
        StandardBaseDataConfig[] fgptasTemplates = new StandardBaseDataConfig[newIdToNumberMap.size()];
        AtomicInteger index = new AtomicInteger();
        newIdToNumberMap.forEach((id, number) -> {
            fgptasTemplates[index.get()] = new StandardBaseDataConfig(id, number);
            index.getAndIncrement();
        });
        return fgptasTemplates;
    }

    private List<Map<String, Object>> processAttachmentData(AIRecognizerSuccessInfo aiRecognizerSuccessInfo, List<AttachmentField> attachmentFieldList, Map<String, String> templateTableMap) {
        AITemplate templateObj = aiRecognizerSuccessInfo.getTemplate();
        String templateNumber = templateObj.getNumber();
        // Maps each recognized key of this template to the name that scripts use. Custom templates
        // are keyed by full display name and others by full name. Collectors.toMap throws
        // IllegalStateException if two fields of one template share a key.
        Map<String, String> fieldMap = attachmentFieldList.stream().filter(field -> templateNumber.equals(field.getTemplate().getNumber()))
                .collect(Collectors.toMap(field -> templateObj.isCustomTemplate() ? field.getFullDisplayName() :
                        field.getFullName(), field -> {
                    String fieldName = field.getFullName();
                    return IDIStringUtils.buildTemplateField(templateNumber, fieldName);
                }));
        Map<String, AttachmentField> attachmentFieldMap = attachmentFieldList.stream().filter(field -> templateNumber.equals(field.getTemplate().getNumber())).collect(Collectors.toMap(field -> templateObj.isCustomTemplate() ? field.getFullDisplayName()
                : field.getFullName(), field -> field));
        Map<String, Object> attachmentDataMap = aiRecognizerSuccessInfo.getDataDetailMap();
        if (attachmentDataMap == null || attachmentDataMap.isEmpty()) {
            return new ArrayList<>(1);
        }
        SchemaExecutorLogger.info("attachment data, source data %s", attachmentDataMap);
        Map<String, Object> attachmentDataMapNew = new HashMap<>(attachmentDataMap.size());
        // Copies only top-level, non-table fields known to the template, with values converted to
        // the field's data type; unknown keys are silently skipped.
        attachmentDataMap.forEach((k, v) -> {
            AttachmentField field = attachmentFieldMap.get(k);
            if (null == field) {
                return;
            }
            if (null != field.getParent()) {
                return;
            }
            if (field.isTable()) {
                return;
            }
            String fieldNumber = fieldMap.get(k);
            attachmentDataMapNew.put(fieldNumber, field.convertDataType(v));
        });
        // The file name is always added as the template's "filename" field, so rules and cards can
        // refer to it.
        attachmentDataMapNew.put(IDIStringUtils.buildTemplateField(templateNumber, "filename"), aiRecognizerSuccessInfo.getFileName());
        SchemaExecutorLogger.info("attachment data %s after user attachemnt field number  ", attachmentDataMapNew);
        // Null for templates whose rules read no table; those attachments give a single map.
        String tableKey = templateTableMap.get(templateNumber);
        boolean hasTableData = StringUtils.isNotEmpty(tableKey);
        List<Map<String, Object>> attachmentDataList = new ArrayList<>(10);
        if (hasTableData) {
            // The table field is searched across all fields, not only this template's, by matching
            // its full name to the table recorded by validateMoreTable.
            Optional<AttachmentField> tableFieldOptional = attachmentFieldList.stream().filter(field -> tableKey.equals(field.getFullName())).findFirst();
            if (!tableFieldOptional.isPresent()) {
                throw new AITipException(ResManager.loadKDString("模板字段与检查规则配置字段存在差异，请重新设置检查规则", "AttachmentExecutor_11", "data-idi-core"));
            }
            AttachmentField tableField = tableFieldOptional.get();
            // Raw recognizer data keys tables by display name for custom templates and by plain
            // name otherwise.
            String tableName = templateObj.isCustomTemplate() ? tableField.getDisplayName() : tableField.getName();
            List<Map<String, Object>> tableDataList = (List<Map<String, Object>>) attachmentDataMap.get(tableName);
            // A template with a table in the rules but no rows still produces one map with the
            // header fields only.
            if (tableDataList == null || tableDataList.isEmpty()) {
                SchemaExecutorLogger.info("tableData is null, table name:" + tableName);
                attachmentDataList.add(attachmentDataMapNew);
            } else {
                // Each table row becomes its own map holding the header fields plus that row's
                // converted columns, keyed as "table.column". For example, 3 rows give 3 maps, and
                // each is checked and scored separately.
                for (Map<String, Object> tableRowDataMap : tableDataList) {
                    Map<String, Object> attachmentTableDataMap = new HashMap<>(tableRowDataMap.size() + attachmentDataMapNew.size());
                    attachmentTableDataMap.putAll(attachmentDataMapNew);
                    tableRowDataMap.forEach((k, v) -> {
                        String fullTableFieldKey = tableName + '.' + k;
                        AttachmentField field = attachmentFieldMap.get(fullTableFieldKey);
                        if (field == null) {
                            return;
                        }
                        if (field.getParent() == null) {
                            return;
                        }
                        if (field.isTable()) {
                            return;
                        }
                        String fieldNumber = fieldMap.get(fullTableFieldKey);
                        attachmentTableDataMap.put(fieldNumber, field.convertDataType(v));
                    });
                    attachmentDataList.add(attachmentTableDataMap);
                }
            }
        } else {
            attachmentDataList.add(attachmentDataMapNew);
        }
        SchemaExecutorLogger.info("splite attachemnt data %s ", attachmentDataList);
        return attachmentDataList;
    }

    private List<Attachment> queryAttachmentInfo(SchemaContext context, IAttachmentService attachmentService) {
        // Prefers the id in the context. An id of 0 on the self bill means an unsaved bill, which
        // cannot have attachments, so an empty list is returned without a service call.
        Long billId = (Long) context.getBillId();
        if (billId == null) {
            DynamicObject billObj = context.getSelfBill();
            billId = billObj.getLong("id");
            if (Long.valueOf(0L).compareTo(billId) == 0) {
                return new ArrayList<>(0);
            }
        }
        return attachmentService.queryAttachmentInfo(billId, context.getEntityType(), false);
    }

    /**
     * File-name check: every attachment's name is run through the combined rule script at header
     * level, and the results are then merged per rule like the content check.
     */
    private void checkFileName(List<Attachment> attachmentList, DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, MainEntityType srcEntityType, DynamicObject billObj, boolean needHighLight, NumberIdMapping numberIdMapping) {
        if (attachmentList == null || attachmentList.isEmpty()) {
            noExistsAttachmentException(aiAttachmentConfig, decisionResult);
            return;
        }
        String script = comboRuleScript(aiAttachmentConfig.getRuleList());
        // Header-level share for each attachment; for example, 4 attachments give 25 each.
        BigDecimal percent = calPercent(attachmentList.size(), billObj, "", null, null, 0);
        List<LinkUpBillResult> relationResultList = new ArrayList<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            executeCheckFileNameRule(script, percent, attachment.getFileName(), billObj, srcEntityType, aiAttachmentConfig, relationResultList, numberIdMapping);
        }
        // 因为同一单据，同一规则，多个检查不通过，需要合并显示为同一个风险提示
        List<LinkUpBillResult> resultList = reduceResult(relationResultList, aiAttachmentConfig, null, new HashMap<>(2));
        if (resultList.isEmpty()) {
            // 合并后没有检查结果
            decisionResult.setStatus("empty");
        }
        if (needHighLight) {
            Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).filter(pk -> StringUtils.isNotEmpty(pk)).collect(Collectors.toSet());
            String[] panelKeys = panelKeySet.toArray(new String[0]);
            HighLightBuilder highLightBuilder = new HighLightBuilder();
            List<BaseHighLight> allHighLightList = new ArrayList<>(5);
            for (LinkUpBillResult result : resultList) {
                if (result.getMatchRule() == -1) {
                    continue;
                }
                // File-name checks pass an empty row list because they are never bound to entry
                // rows.
                highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), aiAttachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, new ArrayList<>(0), allHighLightList, panelKeys);
            }
            if (!allHighLightList.isEmpty()) {
                decisionResult.setHighLightList(allHighLightList);
            }
        }
        decisionResult.setAttachmentResults(resultList);
    }

    private String comboRuleScript(List<DecisionRule> ruleList) {
        if (ruleList != null && !ruleList.isEmpty()) {
            return buildScript(ruleList);
        } else {
            throw new AITipException(ResManager.loadKDString("检查附件内容检查未配置检查规则", "AttachmentExecutor_2", "data-idi-core"));
        }
    }

    /**
     * Groups results by matched rule index. A rule group takes the rule's pass flag, status and
     * name. The -1 group copies the text and status of its first result and never passes. Each
     * group merges the cards, sums the deduction shares, sets AI participation if any member has
     * it, and records its sorted, de-duplicated entry rows.
     */
    private List<LinkUpBillResult> reduceResult(List<LinkUpBillResult> relationResultList, AIAttachmentConfig aiAttachmentConfig, Map<LinkUpBillResult, Integer> entryIndexMap, Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        List<LinkUpBillResult> ruleResultList = new ArrayList<>(relationResultList.size());
        // A HashMap-based grouping, so the output order of rule groups follows map iteration
        // rather than rule order.
        Map<Integer, List<LinkUpBillResult>> collect = relationResultList.stream().collect(Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        List<DecisionRule> ruleList = aiAttachmentConfig.getRuleList();
        collect.forEach((index, resultList) -> {
            LinkUpBillResult ruleResult = new LinkUpBillResult();
            if (index != -1) {
                DecisionRule rule = ruleList.get(index);
                ruleResult.setPass(rule.isPass());
                ruleResult.setMatchRule(index);
                ruleResult.setStatus(rule.getDecisionStatus());
                ruleResult.setShowText(rule.achieveName());
            } else {
                LinkUpBillResult template = resultList.get(0);
                ruleResult.setPass(false);
                ruleResult.setMatchRule(index);
                ruleResult.setShowText(template.getShowText());
                ruleResult.setStatus(template.getStatus());
            }
            List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(resultList.size());
            Set<Integer> ruleEntryIndexSet = new HashSet<>(10);
            boolean aiParticipation = false;
            for (LinkUpBillResult result : resultList) {
                // 前端结果展示合并
                DecisionFrontEndResult ruleFrontEndResult = result.getFrontEndResult();
                if (ruleFrontEndResult != null) {
                    frontEndResultList.add(ruleFrontEndResult);
                }
                // Rows are recorded only for matched rules and only when the caller supplied an
                // index map; the file-name check passes null.
                if (index != -1 && entryIndexMap != null && !entryIndexMap.isEmpty()) {
                    Integer entryIndex = entryIndexMap.get(result);
                    if (entryIndex != null) {
                        ruleEntryIndexSet.add(entryIndex);
                    }
                }
                if(result.isAiParticipation()){
                    aiParticipation = true;
                }
            }
            ruleResult.setAiParticipation(aiParticipation);
            DecisionFrontEndResult decisionFrontEndResult = reduceFrontEndResult(frontEndResultList);
            ruleResult.setFrontEndResult(decisionFrontEndResult);
            for (LinkUpBillResult result : resultList) {
                ruleResult.addDeductPercent(result.getDeductPercent());
            }
            ruleResultList.add(ruleResult);
            if (CollectionUtils.isNotEmpty(ruleEntryIndexSet) && index != -1) {
                List<Integer> entryIndexList = new ArrayList<>(ruleEntryIndexSet);
                entryIndexList.sort(Integer::compare);
                reduceEntryIndexMap.put(ruleResult, entryIndexList);
            }
        });
        if (aiAttachmentConfig.isNeedShowAllCheckTrue()) {
            processShowAllCheckTrue(ruleResultList, aiAttachmentConfig.getRuleList(), reduceEntryIndexMap);
        }
        return ruleResultList;
    }

    /**
     * 命中多条规则时，移除配置为全部为真才显示的规则结果
     */
    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList, Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        if (CollectionUtils.isEmpty(linkUpBillResults) || CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        // 按命中的规则分组
        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int index = linkUpBillResult.getMatchRule();
            // Unmatched results (-1) take no part in this filter and are never removed here.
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
        // Nothing is removed when only one distinct rule matched. For example, with matches on
        // rules 0 and 2 where rule 2 is flagged, rule 2's result is removed; a match on rule 2
        // alone is kept.
        if (map.size() > 1) {
            map.forEach((rule, dataList) -> {
                if (rule.isShowAllCheckTrue()) {
                    for (LinkUpBillResult result : dataList) {
                        linkUpBillResults.remove(result);
                        // Removing the row list as well keeps highlighting from pointing at a rule
                        // result that is no longer shown.
                        reduceEntryIndexMap.remove(result);
                    }
                }
            });
        }
    }

    /**
     * Each input card holds a title row at position 0 and a value row at position 1. If the first
     * card is null or empty, the merge gives null.
     */
    private DecisionFrontEndResult reduceFrontEndResult(List<DecisionFrontEndResult> frontEndResultList) {
        if (frontEndResultList == null || frontEndResultList.isEmpty()) {
            return null;
        }
        List<List<HoverContent>> hoverContentList = frontEndResultList.get(0) != null ? frontEndResultList.get(0).getHoverContent() : null;
        if (hoverContentList == null || hoverContentList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        List<HoverContent> titleList = frontEndResultList.get(0).getHoverContent().get(0);
        // Several cards become a table with one shared title row followed by each card's value
        // row, so all cards are assumed to use the same field list.
        if (frontEndResultList.size() > 1) {
            // 校验多个附件检查结果，或多个分录
            decisionFrontEndResult.setTableStyle(true);
            decisionFrontEndResult.addHoverContent(titleList);
            for (DecisionFrontEndResult result : frontEndResultList) {
                List<HoverContent> valueList = result.getHoverContent().get(1);
                decisionFrontEndResult.addHoverContent(valueList);
            }
        } else {
            // 只有一个结果时，按字段逐行展示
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

    private void executeCheckFileNameRule(String script, BigDecimal percent, String fileName, DynamicObject billObj, MainEntityType srcEntityType, AIAttachmentConfig aiAttachmentConfig, List<LinkUpBillResult> relationResultList, NumberIdMapping numberIdMapping) {
        String sourceEntity = srcEntityType.getName();
        // 专门处理分录级表达式中的多语字段
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = localeFieldHandler.processLocaleField(script, new String[]{sourceEntity}, billObj);
        // The file name is exposed to the rule script under the plain variable "filename", next to
        // the bill object.
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(sourceEntity + "_billObj", billObj);
        ctx.put("filename", fileName);
        SchemaExecutorLogger.info("check file name run script, script %s, param %s", localeScript, ctx);
        ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        LinkUpBillResult result = new LinkUpBillResult();
        relationResultList.add(result);
        // 检查不通过时，前端需要展示的字段
        DecisionFrontEndResult decisionFrontEndResult = buildFrontEndResult(ctx, billObj, aiAttachmentConfig, srcEntityType, "", -1, null, numberIdMapping);
        // 没有匹配到规则索引
        if (matchRuleIndexObj == null) {
            ExceptionTip exceptionTip = matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
            // A hidden NO_MATCH_RULE tip drops the result with no deduction; otherwise it becomes
            // an alarming -1 result that carries the tip's percent.
            if (exceptionTip.getShowErrorTips()) {
                relationResultList.remove(result);
            } else {
                result.setStatus("alarming");
                result.setShowText(exceptionTip.achieveTipWords());
                result.setMatchRule(-1);
                BigDecimal deductPercent = deductionGrade.deductPercent(exceptionTip.getPercent(), percent);
                result.setDeductPercent(deductPercent);
                result.setFrontEndResult(decisionFrontEndResult);
            }
        } else {
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            DecisionRule decisionRule = aiAttachmentConfig.getRuleList().get(matchRuleIndex);
            result.setMatchRule(matchRuleIndex);
            result.setPass(decisionRule.isPass());
            result.setShowText(decisionRule.achieveName());
            result.setStatus(decisionRule.getDecisionStatus());
            // 不通过才需要展示附件数据
            if (!decisionRule.isPass()) {
                result.setFrontEndResult(decisionFrontEndResult);
            }
            // 计算每条数据扣分占比
            BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            result.setDeductPercent(deductPercent);
        }
    }

    /**
     * Builds a two-row hover card (titles, then values) from the configured hover fields; it
     * returns null when none are configured. Bill fields are read from the bill, and attachment
     * fields are read from the recognized data map of the matching template.
     */
    private DecisionFrontEndResult buildFrontEndResult(Map<String, Object> attachmentDataMapNew, DynamicObject billObj, AIAttachmentConfig aiAttachmentConfig, MainEntityType srcEntityType, String entryName, int entryIndex, Object templateId, NumberIdMapping numberIdMapping) {
        DecisionFrontEndConfig config = aiAttachmentConfig.getFrontEndConfig();
        List<DecisionFrontEndConfigField> showFieldList = config == null ? null : config.getHoverFieldContents();
        if (showFieldList == null || showFieldList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        HoverContent[] titles = new HoverContent[showFieldList.size()];
        int index = 0;
        List<HoverContent> fieldDataList = new ArrayList<>();
        for (DecisionFrontEndConfigField decisionFrontEndConfigField : showFieldList) {
            titles[index++] = HoverContent.createTitle(StringUtils.isEmpty(decisionFrontEndConfigField.achieveDisplayName()) ? decisionFrontEndConfigField.getPropDisplayName() : decisionFrontEndConfigField.achieveDisplayName());
            String billType = decisionFrontEndConfigField.getBillType();
            // 本单取数
            if ("srcbill".equalsIgnoreCase(billType)) {
                // Reads the configured bill property; for entry fields the value comes back as a
                // list with one item per row.
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, decisionFrontEndConfigField.getPropName(), true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                Object value = valueAndName.getValue();
                boolean isUser = valueAndName.isUser();
                boolean isBill = !(srcEntityType instanceof BasedataEntityType);
                boolean isBillNo = false;
                if (isBill) {
                    BillEntityType billEntityType = (BillEntityType) srcEntityType;
                    isBillNo = decisionFrontEndConfigField.getPropName().equalsIgnoreCase(billEntityType.getBillNo());
                }
                String fieldEntryName = decisionFrontEndConfigField.getPropName().split("\\.")[0];
                if (value != null) {
                    if (value instanceof List) {
                        List valueList = (List) value;
                        List refValueList = (List) valueAndName.getRefValue();
                        // A field from the entry being checked shows only the current row's value.
                        // Fields from other entries, or any entry at header level, are joined, for
                        // example [x, y, z] becomes "x,y,z".
                        if (entryName.equals(fieldEntryName)) {
                            Object itemValue = valueList.get(entryIndex);
                            Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                            String content = formatValue == null ? " " : formatValue.toString();
                            fieldDataList.add(isUser ? HoverContent.createChat(content, refValueList.get(entryIndex)) : isBillNo ? HoverContent.createHref(content, billObj) : HoverContent.createText(content));
                            continue;
                        }
                        StringBuilder sb = new StringBuilder();
                        valueList.forEach((obj) -> {
                            Object formatValue1 = ExecutorHelper.tryToString(billObj, billObj, obj, entityProperty);
                            String content1 = formatValue1 == null ? " " : formatValue1.toString();
                            sb.append(content1).append(',');
                        });
                        String content = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                        fieldDataList.add(HoverContent.createText(content));
                    } else {
                        Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                        String content = formatValue == null ? " " : formatValue.toString();
                        fieldDataList.add(isBillNo ? HoverContent.createHref(content, billObj) : isUser ? HoverContent.createChat(content, valueAndName.getRefValue()) : HoverContent.createText(content));
                    }
                } else {
                    fieldDataList.add(HoverContent.createText(" "));
                }
            } else {
                // 获取AI识别结果
                if (!billType.equals("attachmentField")) {
                    // 按旧模板id取编号，再按编号查新模板id
                    String templateNumber = numberIdMapping.getNumberByOldId(Long.valueOf(billType));
                    Object newTemplateId = numberIdMapping.getNewIdByNumber(templateNumber);
                    billType = newTemplateId == null ? "" : newTemplateId.toString();
                }
                // A field of another template shows a blank cell, except file-name fields, which
                // are looked up regardless of template.
                if (!billType.equalsIgnoreCase(String.valueOf(templateId)) && !decisionFrontEndConfigField.getPropName().contains("filename")) {
                    SchemaExecutorLogger.info("value is null in attachment, field:"+decisionFrontEndConfigField.getPropName() +"billtype:"+billType +"templateId:"+templateId);
                    fieldDataList.add(HoverContent.createText(" "));
                    continue;
                }
                // Builds the same template-qualified key that processAttachmentData used, so the
                // value can be found in the data map.
                String fieldName = templateId == null ? decisionFrontEndConfigField.getPropName()
                        : IDIStringUtils.buildTemplateField(numberIdMapping.getNumberByNewId(templateId), decisionFrontEndConfigField.getPropName());
                Object fieldValue = attachmentDataMapNew.get(fieldName);
                // Dates are formatted to seconds; a missing value shows as the text "null" through
                // String.valueOf.
                String content = fieldValue instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) fieldValue) : String.valueOf(fieldValue);
                fieldDataList.add(HoverContent.createText(content));
            }
        }
        decisionFrontEndResult.addHoverContent(titles);
        decisionFrontEndResult.addHoverContent(fieldDataList);
        return decisionFrontEndResult;
    }

    private boolean isHead(String entryName) {
        // Only the empty string means header level; a null entry name is not treated as header.
        return "".equals(entryName);
    }

    private BigDecimal calPercent(int attachmentSize, DynamicObject billObj, String entryName, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, int noConfidenceCount) {
        // 参与分数分配的附件数量
        int successCount = attachmentSize + noConfidenceCount;
        BigDecimal percent;
        if (isHead(entryName)) {
            // 附件上每个附件平分100
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(successCount, 0), 6, RoundingMode.HALF_UP);
        } else if (!entryName.equals(startConditionEntry)) {
            // 子表才需要计算分录数量
            int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
            if (entryRowCount == 0) {
                // 没有分录行时占比为0
                percent = DecisionResult.ZEROED;
            } else {
                // The long multiplication keeps attachments times rows from overflowing int before
                // division.
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * entryRowCount, 0), 6, RoundingMode.HALF_UP);
            }
        } else {
            // 有启动条件的分录
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * matchStartConditionEntryIndexList.size(), 0), 6, RoundingMode.HALF_UP);
        }
        return percent;
    }

    /**
     * A hidden NOEXISTS tip gives "empty" with no deduction, a visible one alarms with the tip's
     * percent, and both cases show the tip's words.
     */
    private void noExistsAttachmentException(AIAttachmentConfig aiAttachmentConfig, DecisionResult decisionResult) {
        // 附件不存在，异常处理
        ExceptionTip noExistsTip = matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NOEXISTS);
        decisionResult.setStatus(noExistsTip.getShowErrorTips() ? "empty" : "alarming");
        decisionResult.setShowText(noExistsTip.achieveTipWords());
        deductionGrade.deduct(noExistsTip.getShowErrorTips() ? 0 : noExistsTip.getPercent());
    }

    /**
     * Wraps the condition in a generated loop, roughly for(i < rowSize){ if(condition) add i },
     * and runs it with the shared context. The script adds matching row indexes straight into the
     * Java list. For example, rows 0 and 2 of a 3-row entry give [0, 2] and return true.
     */
    private boolean canStart(AIAttachmentConfig aiAttachmentConfig, Map<String, Object> ctx, DynamicObjectType mainType, List<Integer> matchStartConditionEntryIndexList, String entryName) {
        if (aiAttachmentConfig.getStartCondition() == null) {
            return true;
        }
        if (StringUtils.isEmpty(aiAttachmentConfig.getStartCondition().getScript())) {
            return true;
        }
        String entityType = mainType.getName();
        IDICondition condition = aiAttachmentConfig.getStartCondition();
        String script = condition.getScript();
        DynamicObject bizObj = (DynamicObject) ctx.get(entityType + "_billObj");
        // With no entry the loop runs once, so a header-level condition is evaluated once at index
        // 0.
        int sourceEntrySize = StringUtils.isEmpty(entryName) ? 1 : bizObj.getDynamicObjectCollection(entryName).size();
        ctx.put("rowSize", sourceEntrySize);
        ctx.put("__matchEntryIndexList__", matchStartConditionEntryIndexList);
        // 专门处理分录级表达式中的多语字段
        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[]{entityType}, bizObj);
        // Entry field references in the condition are rewritten to read row i of the generated
        // loop.
        String entryScript = ScriptUtils.supportEntryPropertyStringIndex(mainType, localeScript, "i");
        String ifStem = "if(%s){\n  __matchEntryIndexList__.add(i);\n}";
        String ifScript = String.format(ifStem, entryScript);
        // 支持分录级启动，分录属性按索引取值
        String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
        String forScript = String.format(forStem, ifScript);
        ScriptFormIdHandler.runScript(entityType, null, ctx, forScript);
        boolean matchData = !matchStartConditionEntryIndexList.isEmpty();
        if (StringUtils.isEmpty(entryName)) {
            // For a header-level condition the recorded [0] has no row meaning, so the list is
            // cleared after the result is taken.
            matchStartConditionEntryIndexList.clear();
        }
        return matchData;
    }

    private ExceptionTip matchExceptionTip(AIAttachmentConfig attachmentConfig, ExceptionTipEnum tipEnum) {
        List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
        if (exceptionTipList != null && !exceptionTipList.isEmpty()) {
            // Returns a configured tip for the requested case; a missing tip for that case, or no
            // tips at all, is a configuration error that stops the check.
            Optional<ExceptionTip> matException = exceptionTipList.stream().filter(tip -> tip.getExceptionTipItem() == tipEnum).findAny();
            if (matException.isPresent()) {
                return matException.get();
            } else {
                String templateStr = ResManager.loadKDString("未配置%s异常情况处理信息", "AttachmentExecutor_8", "data-idi-core");
                String error = String.format(templateStr, tipEnum.convertDescription());
                throw new AITipException(error);
            }
        } else {
            throw new AITipException(ResManager.loadKDString("未配置异常情况处理信息", "AttachmentExecutor_7", "data-idi-core"));
        }
    }

    /**
     * Used when the start condition matches nothing. It sets the deduction total itself because
     * execute returns this result directly without reaching its own final assignment.
     */
    private DecisionResult notMatchStartCondition(AIAttachmentConfig aiAttachmentConfig, DecisionResult decisionResult) {
        ExceptionTip et = matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_START);
        // A hidden NO_MATCH_START tip gives an "empty" result with no text and no deduction;
        // otherwise the result alarms with the tip's percent and words.
        if (et.getShowErrorTips()) {
            // 不提示时结果为空，不扣分
            decisionResult.setStatus("empty");
            deductionGrade.deduct(0);
        } else {
            decisionResult.setStatus("alarming");
            deductionGrade.deduct(et.getPercent());
            decisionResult.setShowText(et.achieveTipWords());
        }
        decisionResult.setDeductPercent(deductionGrade.getValue());
        return decisionResult;
    }
}
