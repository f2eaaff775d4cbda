/*
 * Runs the invoice part of a decision for one bill: it checks the start condition, loads the
 * bill's invoices as field maps, then applies a fixed series of rules (A001 to A011) and any
 * configured script rules. Each rule adds per-invoice entries to an InvoiceImageResult and returns
 * one rule-level InvoiceImageRuleResult. Invoices come from the bos_invoice entity when the bill
 * has rows there. Otherwise they come from IDIInvoiceCloudHelper when the invoice-cloud parameter
 * is on, or from the external invoice API, with the results kept in idi_invoice. The fields
 * deductionGrade, useInvoiceCloud and repeatInvoiceList are set during execute and read by later
 * checks, so invoice loading must come before the duplicate check, which lives in the nested
 * DuplicateInvoiceValidator.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.AdditionalConfig;
import kd.data.idi.api.external.impl.InvoicePiaoZoneApiAbutmentImpl;
import kd.data.idi.api.external.impl.InvoicePiaoZoneParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.CustomInvoiceParamValue;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.mq.IDIMqMessagePublisher;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * 检测发票 执行器
 **/
public class InvoiceExecutor extends SelectDecisionExecutor implements DecisionExecutor {
    // 发票号码
    private static final String INVOICE_NO = "invoiceno";
    // 发票代码
    private static final String INVOICE_CODE = "invoicecode";
    // 发票类型
    private static final String INVOICE_TYPE = "invoicetype";
    // 影像编号
    private static final String IMAGE_NO = "imagenumber";
    // 影像页码
    private static final String IMAGE_PAGE = "imagepage";
    // 发票记录ID
    private static final String INVOICE_ID = "invoiceid";
    // 流水号
    private static final String SERIALNO = "serialno";
    // 电票号码
    private static final String ELECTRONICTICKETNUM = "electronicticketnum";
    // 购方纳税识别码
    private static final String CUSTOMERIDENTITYNUM = "customeridentitynum";
    // 打印号码
    private static final String PRINTNUM = "printnum";
    // 打印流水号
    private static final String PRINTINGSEQUENCENO = "printingsequenceno";
    // 车次号
    private static final String TRAINNUM = "trainnum";
    // 发票日期
    private static final String INVOICEDATE = "invoicedate";
    // 单据Id
    private static final String BILLID = "billid";
    // 所有发票
    private static final String ALL_INVOICE_TYPE = "ALL";

    /**
     * Pseudo-fields a custom rule script may read on the invoice object; calculateAndStoreSum
     * computes them instead of reading invoice data. ALLINVOICETOTALAMOUNT sums totalamount over
     * every invoice of the bill, while ALLTYPETOTALAMOUNT sums only invoices whose type matches
     * the rule's invoice entity.
     */
    private static final String ALLINVOICETOTALAMOUNT = "allinvoicetotalamount";
    private static final String ALLTYPETOTALAMOUNT = "alltypetotalamount";

    // 发票价税总额
    private static final String TOTALAMOUNT = "totalamount";
    private static final String KEYSPLITOR = ",";

    /**
     * Created anew at the start of every execute call, so deductions never carry over between
     * runs. Each failing rule deducts into it, DuplicateInvoiceValidator receives the same
     * instance, and its final value becomes the decision's deduct percent.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * Slot positions in the six-element String[] that collectDuplicateInvoiceData builds for each
     * possible duplicate and isDuplicated reads back. Both sides go through these constants, so a
     * record's page, image number, number, bill id, type and code stay aligned.
     */
    private static final int INDEX_IMAGEPAGE = 0;
    private static final int INDEX_IMAGENO = 1;
    private static final int INDEX_INVOICENO = 2;
    private static final int INDEX_BILLID = 3;
    private static final int INDEX_INVOICETYPE = 4;
    private static final int INDEX_INVOICECODE = 5;

    /**
     * Map from invoice serial number to the repeats reported by IDIInvoiceCloudHelper. Only the
     * invoice-cloud branch of queryInvoiceData assigns it. invoiceCloudDuplicate looks up each
     * invoice's serial number in it and treats a null map as no repeats.
     */
    private Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList = null;
    /**
     * Read from ParamFactory at the start of execute. When true, invoice loading, the
     * continuous-number check and the duplicate check go through IDIInvoiceCloudHelper, and
     * initResult copies each invoice's serial number.
     */
    private boolean useInvoiceCloud;

    /**
     * Column holding the duplicate key used for type 10 and type 9 invoices. Its value is a
     * '|'-separated list of segments, from which getPrintNumOrPrintingSequenceNo picks the print
     * number or printing sequence number for display.
     */
    private static String DUPLICATEFIELD = "indexfield";
    // 发票明细
    private static final String DETAILITEM = "items";


    // 支持检测的发票类型编码
    private static final Set<String> suportInvoiceTypeSet = new HashSet<String>(30) {
        {
            // Types are compared as exact strings, so single-digit codes appear both with and
            // without a leading zero ("7" and "07"). An invoice whose type is absent here,
            // including a null type, is skipped by the cross-year, header, tax-code,
            // continuous-number and duplicate checks.
            add("10");
            add("7");
            add("07");
            add("11");
            add("16");
            add("14");
            add("20");
            add("8");
            add("08");
            add("9");
            add("09");
            add("13");
            add("01");
            add("1");
            add("03");
            add("3");
            add("05");
            add("5");
            add("02");
            add("2");
            add("04");
            add("4");
            add("12");
            add("17");
            add("26");
            add("27");
            add("25");
            add("19");
        }
    };

    /**
     * Returns null when there is no invoice config. It returns early with a deduct-only result
     * when the start condition fails or no invoices are found. Otherwise the checks run in a fixed
     * order, each may append to the per-invoice results built by initResult, and the accumulated
     * deduction is copied into the result at the end. A rule that is switched off adds a null
     * entry rather than nothing; see addRuleResult.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision == null || decision.getInvoiceConfig() == null) {
            return null;
        }
        // The grade object and the invoice-cloud switch are per-call state. Both must be set
        // before any check below deducts or branches on them.
        deductionGrade = new DeductionGrade(context);
        useInvoiceCloud = ParamFactory.getUseInvoiceCloud();
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);

        // The bill's entity name is later used to load bill metadata and to prefix bill variables
        // in customCheck's scripts.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        String billTypeName = billObj.getDynamicObjectType().getName();

        IDICondition startCondition = decision.getInvoiceConfig().getStartCondition();

        // Only a start condition with a non-empty script is evaluated; a null condition or an
        // empty script lets the checks proceed.
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {

            SelectDecisionExecutor.StartConditionParam param = new SelectDecisionExecutor.StartConditionParam(context.getSelfBill(), context.getSrcEntityType(), startCondition, false);

            if (!checkStartCondition(param)) {
                // A failed start condition deducts the STARTCONDITION_NOTMATCH item and stops
                // before any invoice is loaded.
                deductionGrade.deduct(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                DecisionResult result = new DecisionResult();
                result.setDeductPercent(deductionGrade.getValue());
                // The status is "empty" when the configured STARTCONDITION_NOTMATCH item is marked
                // pass, or when no item of that type is configured at all. Otherwise it is
                // "alarming".
                boolean isPass = findDeductionGradeConfigPass(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                result.setStatus(isPass ? "empty" : "alarming");
                result.setDecision(decision);
                result.setShowText(ResManager.loadKDString("启动条件不满足", "IDIGeneralPointDeductFormPlugin_0", "data-idi-formplugin"));
                return result;
            }

        }

        // 根据配置的过滤条件构建发票过滤器
        QFilter ocrInvoiceFilter = null;
        // The configured filter condition is compiled against bos_invoice metadata, so its field
        // names must be bos_invoice fields. The resulting QFilter narrows invoice loading and, in
        // the duplicate check, only the queries made on bos_invoice.
        IDICondition idiCondition = decision.getInvoiceConfig().getIdiCondition();
        if (idiCondition != null) {
            FilterCondition filterCondition = idiCondition.getFilterCondition();
            if (filterCondition != null) {
                MainEntityType billType = (MainEntityType) EntityMetadataCache.getDataEntityType("bos_invoice");
                FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
                // A build failure is logged with the condition serialised as JSON and reported as
                // a rule-configuration error instead of the raw exception.
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                    throw new KDBizException(ResManager.loadKDString("查找规则有错误", "InvoiceExecutor_21", "data-idi-core"));
                }
                // Stays null when no filter condition is configured; every later user then queries
                // without it.
                ocrInvoiceFilter = filterBuilder.getQFilter();
            }
        }

        // 获取发票数据
        List<Map<String, Object>> invoiceData = queryInvoiceData(billObj, ocrInvoiceFilter, decision.getInvoiceConfig().getCompanyFieldName(), context, decision.getInvoiceConfig().isUseCustomInvoiceParam(), decision.getInvoiceConfig().getCustomInvoiceParam());

        // 获取失败发票数据
        Map<String, List<InvoiceFailureEntity>> failureInvoiceMap = getFailureInvoiceData(billObj.getPkValue().toString());

        // Besides returning the invoice maps, queryInvoiceData assigns repeatInvoiceList in
        // invoice-cloud mode, which the duplicate check reads. The failure map comes from
        // task_invoicemaintain and decides below whether A009 or A010 is reported.
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行票据检测，单据类型%1$s，单据id%2$s，发票信息%3$s", "InvoiceExecutor_22", "data-idi-core"), billTypeName, billObj.getPkValue(), IDIJSONUtils.toJsonString(invoiceData)), new Object[]{});
        // With no invoices, the NO_INVOICE item is deducted and the configured no-invoice tip is
        // shown. Unlike the start-condition case, a missing NO_INVOICE configuration yields
        // "alarming".
        if (invoiceData.isEmpty()) {
            deductionGrade.deduct(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
            DecisionResult result = new DecisionResult();
            result.setDeductPercent(deductionGrade.getValue());
            boolean isPass = findDeductionGradeConfigPass(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
            result.setStatus(isPass ? "empty" : "alarming");
            result.setDecision(decision);
            String matchTypeMessage = decision.getInvoiceConfig().getNoInvoiceTip();
            result.setShowText(matchTypeMessage);
            return result;
        }

        // One InvoiceImageResult per loaded invoice, later matched by invoice id. Each rule below
        // adds at most one entry to an invoice's rule list, and the rule-level results are
        // appended to the decision in call order.
        List<InvoiceImageResult> invoiceImageResults = initResult(invoiceData);

        // A001 检查跨年报销
        addRuleResult(decisionResult, checkCrossOneYear(decision, billObj, invoiceData, invoiceImageResults));
        // A002 检查发票真伪
        addRuleResult(decisionResult, checkCertifiedOfInvoice(decision, billObj, invoiceData, invoiceImageResults));
        // A003 检查重复使用
        addRuleResult(decisionResult, checkDuplicate(decision, billObj, invoiceData, invoiceImageResults, ocrInvoiceFilter, context));
        // A004 检查发票抬头
        addRuleResult(decisionResult, checkInvoiceHeader(decision, billObj, invoiceData, invoiceImageResults));
        // A005 检查购方纳税识别码
        addRuleResult(decisionResult, checkBuyerTaxCode(decision, billObj, invoiceData, invoiceImageResults));
        // A006 增值税专票销方
        addRuleResult(decisionResult, checkCompletedOfSalerInfo(decision, billObj, invoiceData, invoiceImageResults));
        // A007 增值税专票购方
        addRuleResult(decisionResult, checkCompletedOfBuyerInfo(decision, billObj, invoiceData, invoiceImageResults));
        // A008 发票盖章是否完整
        addRuleResult(decisionResult, checkCompletedOfStamp(decision, billObj, invoiceData, invoiceImageResults));

        // A009 是否足额给付所有发票合计金额
        if (CollectionUtils.isEmpty(failureInvoiceMap)) {
            // A009 compares amounts only when no recognition failures are recorded for the bill.
            addRuleResult(decisionResult, isFullAmountOfAllInvoices(decision, billObj, invoiceData, invoiceImageResults));
        } else {
            decisionResult.setFailureInvoiceMap(failureInvoiceMap);
            // With failures present, the failures grouped by error code are attached and an A010
            // result with status "none" takes A009's place, with no deduction.
            addRuleResult(decisionResult, createFailureInvoiceMessage());
        }

        // A011 连号发票
        addRuleResult(decisionResult, checkContinuousNumber(decision, invoiceData, invoiceImageResults, billObj));

        // 自定义检测项
        addRuleResult(decisionResult, customCheck(decision, billObj, billTypeName, invoiceData, invoiceImageResults, context, decisionResult));

        //判断是否所有发票都通过，没有结果则认为所有发票都通过。
        Optional<InvoiceImageResult> hasRuleResult = invoiceImageResults.stream().filter(iir -> !CollectionUtils.isEmpty(iir.getRuleResults())).findAny();
        // The decision is marked "empty" only when no invoice received any rule entry, for example
        // when every enabled rule skipped every invoice's type. Otherwise the status is not set
        // here.
        if (!hasRuleResult.isPresent()) {
            decisionResult.setStatus("empty");
        }

        // The deduct percent is read only after customCheck, since every rule, script rules
        // included, deducts into the same grade.
        decisionResult.setInvoiceImageResults(invoiceImageResults);
        decisionResult.setDeductPercent(deductionGrade.getValue());
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行票据检测完成，检测结果%s", "InvoiceExecutor_23", "data-idi-core"), IDIJSONUtils.toJsonString(decisionResult)), new Object[]{});
        return decisionResult;
    }

    /**
     * Flags invoices whose number lies within a configured distance of a stored invoice number
     * (A011). In invoice-cloud mode the helper returns a serial-number-to-message map, and a hit
     * fails the invoice. Otherwise every neighbour number within the range is generated, looked up
     * in idi_invoice and matched per invoice by isContinuous. Each mode throws a KDBizException
     * when its config field is missing, and the rule deducts once however many invoices fail.
     */
    private InvoiceImageRuleResult checkContinuousNumber(Decision decision,
                                                         List<Map<String, Object>> invoiceList,
                                                         List<InvoiceImageResult> invoiceImageResults,
                                                         DynamicObject billObj) {
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();

        if (!invoiceConfig.isContinuousNumber()) {
            return null;
        }

        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A011");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 不存在连号发票
        ruleResultPass.setText(ResManager.loadKDString("不存在连号发票", "InvoiceExecutor_42", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A011");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 存在连号发票
        ruleResultFailed.setText(ResManager.loadKDString("存在连号发票", "InvoiceExecutor_43", "data-idi-core"));
        // The pass and fail results are single objects added to every invoice's list. Setting the
        // deduct percent on the fail result later therefore also shows on each invoice entry that
        // refers to it.
        InvoiceImageRuleResult ruleResult = ruleResultPass;
        boolean isRulePass = true;

        if (useInvoiceCloud) {
            if (StringUtils.isEmpty(invoiceConfig.getSerialNoField())) {
                //请在洞察方案里配置发票连号检查的“发票流水号”字段。
                throw new KDBizException(ResManager.loadKDString("请在洞察方案里配置发票连号检查的“发票流水号”字段。", "InvoiceExecutor_47", "data-idi-core"));
            }
            // A null map from the helper leaves every invoice without an A011 entry, and the rule
            // passes.
            Map<String, String> serialNoMap = IDIInvoiceCloudHelper.checkContinuous(billObj, invoiceConfig.getCompanyFieldName(), invoiceConfig.getSerialNoField());
            if (serialNoMap != null) {
                for (Map<String, Object> invoiceData : invoiceList) {
                    String invoiceNo = (String) invoiceData.get(INVOICE_NO);
                    String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                    // In this mode invoices are never checked if they lack a number, are of type
                    // 9/09, 10, 11 or 19, or have an unsupported type.
                    if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) ||
                            "09".equals(invoiceType) || "11".equals(invoiceType) || "19".equals(invoiceType) || "10".equals(invoiceType)
                            || !suportInvoiceTypeSet.contains(invoiceType)) {
                        continue;
                    }
                    // hover is the message the helper mapped to this invoice's serial number; a
                    // non-empty message marks the invoice as continuous.
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                    String serialNo = (String) invoiceData.get(SERIALNO);
                    String hover = serialNoMap.get(serialNo);
                    if (StringUtils.isNotEmpty(hover)) {
                        isRulePass = false;
                        invoiceImageResult.getRuleResults().add(ruleResultFailed);
                        Map<Long, List<String>> continuousListMap = new HashMap<>();
                        // The detail map is keyed by the negated invoice id and holds the invoice
                        // number and the helper's message. Math.negateExact throws
                        // ArithmeticException only for Long.MIN_VALUE.
                        Long negatedInvoiceId = Math.negateExact(invoiceId);
                        List<String> htmlMsgList = new ArrayList<>(2);
                        htmlMsgList.add(invoiceNo);
                        htmlMsgList.add(hover);
                        continuousListMap.put(negatedInvoiceId, htmlMsgList);
                        invoiceImageResult.addContinuousListMap(continuousListMap);
                    } else {
                        invoiceImageResult.getRuleResults().add(ruleResultPass);
                    }
                }
            }
        } else {
            //请在洞察方案里配置发票连号检查的“连号范围”字段。
            if (invoiceConfig.getNumberRange() == null) {
                throw new KDBizException(ResManager.loadKDString("请在洞察方案里配置发票连号检查的“连号范围”字段。", "InvoiceExecutor_48", "data-idi-core"));
            }

            // The range is the largest distance that counts as continuous; a range of 0 or less
            // generates no candidate numbers.
            int numRange = invoiceConfig.getNumberRange();
            // Candidates from all invoices of the bill go into one set, so a single query covers
            // them and repeated candidates are queried once.
            Set<String> invoiceNoFilterSet = new HashSet<>(invoiceList.size());
            for (Map<String, Object> invoiceData : invoiceList) {
                String invoiceNo = (String) invoiceData.get(INVOICE_NO);
                SchemaExecutorLogger.info(String.format("checkContinuousNumber current invoiceNo : %s", invoiceNo), new Object[]{});
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                // Unlike cloud mode, types 10 and 19 are checked here; only missing numbers, type
                // 9/09, type 11 and unsupported types are skipped.
                if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) ||
                        "09".equals(invoiceType) || "11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                    continue;
                }
                int invoiceNumberLength = invoiceNo.length();
                // The number is parsed as a decimal, so a non-numeric invoice number throws
                // NumberFormatException out of execute. The original length is kept so
                // getInvoiceNumber can restore leading zeros.
                BigDecimal invoiceNoValueBig = new BigDecimal(invoiceNo);
                // For number "00012345" and range 2, the loop adds "00012343", "00012347",
                // "00012344" and "00012346". The invoice's own number is never a candidate, and a
                // negative difference such as 1 minus 2 is skipped.
                for (int i = numRange; i > 0; i--) {
                    BigDecimal factors = new BigDecimal(i);
                    BigDecimal subtractVal = invoiceNoValueBig.subtract(factors);
                    if (subtractVal.compareTo(BigDecimal.ZERO) >= 0) {
                        invoiceNoFilterSet.add(getInvoiceNumber(invoiceNumberLength, subtractVal));
                    }
                    BigDecimal addVal = invoiceNoValueBig.add(factors);
                    if (addVal.compareTo(BigDecimal.ZERO) >= 0) {
                        invoiceNoFilterSet.add(getInvoiceNumber(invoiceNumberLength, addVal));
                    }
                }
            }

            SchemaExecutorLogger.info(String.format("checkContinuousNumber invoiceNoFilterSet : %s", IDIJSONUtils.toJsonString(invoiceNoFilterSet)), new Object[]{});
            // The query has no bill filter, so a neighbour stored for any bill, this one included,
            // counts.
            DynamicObjectCollection continuousCol = QueryServiceHelper.query("idi_invoice",
                    "id,imagepage,imagenumber,invoiceno",
                    new QFilter(INVOICE_NO, "in", invoiceNoFilterSet).toArray());
            // When no neighbour is stored at all, the pass result is returned at once and no
            // invoice gets an A011 entry.
            if (continuousCol.isEmpty()) {
                return ruleResultPass;
            }

            // This uses the same skip rule as the candidate loop, so only invoices that
            // contributed candidates are judged.
            for (Map<String, Object> invoiceData : invoiceList) {
                String invoiceNo = (String) invoiceData.get(INVOICE_NO);
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) ||
                        "09".equals(invoiceType) || "11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                    continue;
                }
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                // An empty map means no stored record equals any of this invoice's neighbour
                // numbers.
                Map<Long, List<String>> continuousInvoiceListMap = isContinuous(continuousCol, invoiceData, numRange);
                if (continuousInvoiceListMap.isEmpty()) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    invoiceImageResult.addContinuousListMap(continuousInvoiceListMap);
                }
            }
        }

        // The deduction is applied once for the rule, even when several invoices are continuous.
        if (!isRulePass) {
            ruleResult = ruleResultFailed;
            deductionGrade.deduct(invoiceConfig.getContinuousNumberGradePercent());
            ruleResult.deductPercentFromInt(invoiceConfig.getContinuousNumberGradePercent());
        }

        return ruleResult;
    }

    /**
     * Left-pads the value with zeros to the given length; for example, length 8 and value 12343
     * give "00012343". A value already that long or longer comes back unpadded.
     */
    private String getInvoiceNumber(int invoiceNumberLength, BigDecimal val) {
        int len = invoiceNumberLength - val.toString().length();
        if (len > 0) {
            StringBuilder sbd = new StringBuilder();
            for (int j = len; j > 0; j--) {
                sbd.append("0");
            }
            sbd.append(val);
            return sbd.toString();
        } else {
            return val.toString();
        }
    }

    /**
     * Returns the stored records whose number is within numRange of this invoice, keyed by record
     * id; each entry holds the 1-based page, the image number and the invoice number. When any
     * match exists, the invoice itself is included too. Each candidate is padded to the stored
     * number's own length before comparing, so a stored "12344" still matches "00012345" at range
     * 1.
     */
    private Map<Long, List<String>> isContinuous(DynamicObjectCollection continuousCol,
                                                 Map<String, Object> invoiceData,
                                                 int numRange) {
        String invoiceNo = (String) invoiceData.get(INVOICE_NO);
        BigDecimal invoiceNoValue = new BigDecimal(invoiceNo);
        Map<Long, List<String>> continuousInvoiceListMap = new HashMap<>(numRange);
        for (int i = numRange; i > 0; i--) {
            for (DynamicObject dyo : continuousCol) {
                String invoiceNoFromData = dyo.getString(INVOICE_NO);
                int invoiceNumberLength = invoiceNoFromData.length();
                BigDecimal factors = new BigDecimal(i);
                BigDecimal subtractVal = invoiceNoValue.subtract(factors);
                BigDecimal addVal = invoiceNoValue.add(factors);
                boolean subtractContinuous = subtractVal.compareTo(BigDecimal.ZERO) >= 0
                        && invoiceNoFromData.equals(getInvoiceNumber(invoiceNumberLength, subtractVal));
                boolean addValContinuous = addVal.compareTo(BigDecimal.ZERO) >= 0
                        && invoiceNoFromData.equals(getInvoiceNumber(invoiceNumberLength, addVal));

                if (subtractContinuous || addValContinuous) {
                    List<String> continuousInvoice = new ArrayList<>(3);
                    String imagePage = dyo.getString(IMAGE_PAGE);
                    // The stored page is zero-based and is shown 1-based. An empty page stays
                    // empty, and a non-numeric one throws NumberFormatException.
                    continuousInvoice.add(StringUtils.isEmpty(imagePage) ? "" : String.valueOf(Integer.parseInt(imagePage) + 1));
                    continuousInvoice.add(dyo.getString(IMAGE_NO));
                    continuousInvoice.add(invoiceNoFromData);
                    continuousInvoiceListMap.put(dyo.getLong("id"), continuousInvoice);
                }
            }
        }

        // The current invoice is added last under its own id, so the displayed group includes it.
        // Its page is taken from the invoice map as is, because queryBillInvoice already stores it
        // 1-based.
        if (!continuousInvoiceListMap.isEmpty()) {
            List<String> continuousInvoice = new ArrayList<>(3);
            continuousInvoice.add((String) invoiceData.get(IMAGE_PAGE));
            continuousInvoice.add((String) invoiceData.get(IMAGE_NO));
            continuousInvoice.add(invoiceNo);
            continuousInvoiceListMap.put((Long) invoiceData.get(INVOICE_ID), continuousInvoice);
        }

        return continuousInvoiceListMap;
    }

    /**
     * Varargs wraps a single-result checker's return in a one-element array, so a disabled rule's
     * null return is appended as a null entry. Only customCheck, whose return type is an array,
     * can reach the null guard with a null array.
     */
    private void addRuleResult(DecisionResult decisionResult,
                               InvoiceImageRuleResult... ruleResults) {
        List<InvoiceImageRuleResult> ruleResultList = decisionResult.getInvoiceImageRuleResults();
        if (ruleResultList == null) {
            ruleResultList = new ArrayList<>();
            decisionResult.setInvoiceImageRuleResults(ruleResultList);
        }

        if (ruleResults != null) {
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                ruleResultList.add(ruleResult);
            }
        }
    }

    /**
     * 初始化返回数据
     */
    private List<InvoiceImageResult> initResult(List<Map<String, Object>> invoiceList) {
        // Builds one result per invoice, in list order, each starting as passed with an empty rule
        // list. Fields absent from the map stay unset, and getInvoiceImageResult later finds an
        // entry by its invoice id.
        List<InvoiceImageResult> results = new ArrayList<InvoiceImageResult>(invoiceList.size());
        for (Map<String, Object> invoice : invoiceList) {
            InvoiceImageResult result = new InvoiceImageResult();
            if (invoice.get(INVOICE_ID) != null) {
                result.setInvoiceId((Long) invoice.get(INVOICE_ID));
            }
            if (invoice.get(IMAGE_NO) != null) {
                result.setImageNo((String) invoice.get(IMAGE_NO));
            }
            if (invoice.get(INVOICE_NO) != null) {
                result.setInvoiceNo((String) invoice.get(INVOICE_NO));
            }
            if (invoice.get(INVOICE_TYPE) != null) {
                result.setInvoiceType((String) invoice.get(INVOICE_TYPE));
            }
            if (invoice.get(IMAGE_PAGE) != null) {
                result.setImagePage((String) invoice.get(IMAGE_PAGE));
            }
            // The serial number is copied only in invoice-cloud mode.
            if (useInvoiceCloud && invoice.get(SERIALNO.toLowerCase(Locale.ENGLISH)) != null) {
                result.setSerialNo((String) invoice.get(SERIALNO.toLowerCase(Locale.ENGLISH)));
            }
            result.setPass(true);
            result.setRuleResults(new ArrayList<InvoiceImageRuleResult>());
            results.add(result);
        }

        return results;
    }

    /**
     * 检查  发票是否跨年。
     * <p>
     * 根据单据日期和配置的时间节点算出最早允许的开票年度，开票年份早于该年度则不合规。
     */
    private InvoiceImageRuleResult checkCrossOneYear(Decision decision, DynamicObject billObj,
                                                     List<Map<String, Object>> invoiceList,
                                                     List<InvoiceImageResult> invoiceImageResults) {
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
        if (!invoiceConfig.isCrossOneYear()) {
            return null;
        }

        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A001");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 不存在违规跨年报销风险
        ruleResultPass.setText(ResManager.loadKDString("不存在违规跨年报销风险", "InvoiceExecutor_1", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A001");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 存在违规跨年报销风险
        ruleResultFailed.setText(ResManager.loadKDString("存在违规跨年报销风险", "InvoiceExecutor_2", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;

        // The bill date comes from the configured request-date field and must be a Date. A bill
        // without that date passes at once, with no per-invoice entries.
        Object value = ExecutorHelper.getValueAndNameByName(billObj, invoiceConfig.getRequestDateField(), false).getValue();
        Date requestDateValue = (Date) value;
        if (requestDateValue == null) {
            return ruleResultPass;
        }

        // Only the month, day and time of the configured fromDate are used; its year is replaced
        // by the bill's year to form the cut-off within that year.
        Calendar requestCalendar = Calendar.getInstance();
        requestCalendar.setTime(requestDateValue);
        int theYear = requestCalendar.get(Calendar.YEAR);
        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");

        SchemaExecutorLogger.info(
                String.format(ResManager.loadKDString("违规跨年报销风险校验，单据日期字段%1$s，单据时间字段值%2$s，时间节点值%3$s", "InvoiceExecutor_24", "data-idi-core"),
                        invoiceConfig.getRequestDateField(),
                        requestCalendar.toString(),
                        monthDayFormat.format(invoiceConfig.getFromDate())),
                new Object[]{});
        SimpleDateFormat dashDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(invoiceConfig.getFromDate());
        endDate.set(Calendar.YEAR, theYear);
        // Take a cut-off of 03-31 in year Y. A bill dated 05-10 of Y is after it, so the earliest
        // allowed invoice year is Y and invoices from Y-1 fail. A bill dated 02-10 of Y is not
        // after it, so invoices from Y-1 still pass. A bill exactly at the cut-off counts as not
        // after it.
        int endYear = requestCalendar.compareTo(endDate) > 0 ? theYear : (theYear - 1);
        Date invoiceDate;

        // Three-state flag: null while no invoice has been judged, TRUE once one passed, and FALSE
        // for good once any fails. A single failing invoice therefore fails the rule.
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // Type 11 and unsupported types get no A001 entry.
            if ("11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                continue;
            }
            String dataStr = (String) invoiceData.get(INVOICEDATE);
            boolean invoicePass = true;
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            // An invoice without a date fails, as does one whose date neither pattern can parse.
            // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll
            // over instead of failing.
            if (StringUtils.isEmpty(dataStr)) {
                invoicePass = false;
            } else {
                invoiceDate = null;
                SchemaExecutorLogger.info(String.format(ResManager.loadKDString("违规跨年报销风险校验，发票id%d， 发票日期%s", "InvoiceExecutor_25", "data-idi-core"), invoiceId, dataStr), new Object[]{});
                try {
                    // Strings containing a dash use the yyyy-MM-dd pattern; all others use the
                    // compact yyyyMMdd pattern.
                    if (dataStr.contains("-")) {
                        invoiceDate = dashDateFormat.parse(dataStr);
                    } else {
                        invoiceDate = compactDateFormat.parse(dataStr);
                    }
                    Calendar invoiceCalendar = Calendar.getInstance();
                    invoiceCalendar.setTime(invoiceDate);
                    invoicePass = (invoiceCalendar.get(Calendar.YEAR) >= endYear);
                } catch (ParseException e) {
                    SchemaExecutorLogger.info(String.format(ResManager.loadKDString("解析开票日期出错,发票号%1$s,错误:%2$s", "InvoiceExecutor_26", "data-idi-core"), invoiceId, e.getMessage()), new Object[]{});
                    invoicePass = false;
                }
            }
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }

        // When no invoice was judged, the rule still reports pass, unlike the authenticity check,
        // which then returns null.
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(invoiceConfig.getCrossOneYearDeductionGradePercent());
                ruleResult.deductPercentFromInt(invoiceConfig.getCrossOneYearDeductionGradePercent());
            }
        } else {
            ruleResult = ruleResultPass;
        }

        return ruleResult;
    }

    /**
     * Linear lookup by id, where the first match wins. A null id throws NullPointerException, and
     * an id missing from the list raises a KDBizException.
     */
    private static InvoiceImageResult getInvoiceImageResult(Long invoiceId,
                                                            List<InvoiceImageResult> invoiceImageResults) {
        for (InvoiceImageResult result : invoiceImageResults) {
            if (result.getInvoiceId() == invoiceId.longValue()) {
                return result;
            }
        }

        throw new KDBizException("invoice id " + invoiceId + " error.");
    }

    /**
     * A002 judges only the listed types. An invoice passes only when its "istrue" value is the
     * string "1"; any other value, null included, fails it. When no invoice of those types exists,
     * the method returns null, so no rule-level result is reported.
     */
    private InvoiceImageRuleResult checkCertifiedOfInvoice(Decision decision,
                                                           DynamicObject billObj,
                                                           List<Map<String, Object>> invoiceList,
                                                           List<InvoiceImageResult> invoiceImageResults) {

        if (!decision.getInvoiceConfig().isCertifiedOfInvoice()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A002");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 发票真伪校验通过
        ruleResultPass.setText(ResManager.loadKDString("发票真伪校验通过", "InvoiceExecutor_4", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A002");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 发票真伪校验不通过
        ruleResultFailed.setText(ResManager.loadKDString("发票真伪校验不通过", "InvoiceExecutor_3", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;

        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // 只对这几种发票类型进行真伪校验
            if (!("1".equals(invoiceType) || "2".equals(invoiceType) ||
                    "3".equals(invoiceType) || "4".equals(invoiceType) ||
                    "5".equals(invoiceType) || "12".equals(invoiceType) ||
                    "13".equals(invoiceType) || "15".equals(invoiceType) ||
                    "26".equals(invoiceType) || "27".equals(invoiceType) ||
                    "19".equals(invoiceType) || "25".equals(invoiceType))) {
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String isTrue = (String) invoiceData.get("istrue");
            boolean invoicePass = "1".equals(isTrue);

            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票真伪查验，发票id%1$s, 真伪标记%2$s", "InvoiceExecutor_27", "data-idi-core"), invoiceId, isTrue), new Object[]{});
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }

        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检查  发票是否重复使用
     * <p>
     * 单据 上  选择了一个或多个发票，查看是否有其它单据也使用了这些发票，如果是，则判断为 不通过。
     */
    private InvoiceImageRuleResult checkDuplicate(Decision decision, DynamicObject billObj,
                                                  List<Map<String, Object>> invoiceList,
                                                  List<InvoiceImageResult> invoiceImageResults,
                                                  QFilter ocrInvoiceFilter, SchemaContext schemaContext) {

        if (!decision.getInvoiceConfig().isDuplicate()) {
            return null;
        }
        // The validator gets the executor's grade and the repeat map loaded by queryInvoiceData,
        // so its deduction lands in the same total. It checks the isDuplicate flag again itself.
        DuplicateInvoiceValidator validator =
                new DuplicateInvoiceValidator(decision, billObj, invoiceList, invoiceImageResults,
                        ocrInvoiceFilter, schemaContext, deductionGrade, repeatInvoiceList);
        return validator.validate();
    }

    /**
     * 检查  发票抬头是否与单据上配置的组织名称一致。
     * <p>
     * 比较前去掉空格，并把全角括号换成半角括号。
     */
    private InvoiceImageRuleResult checkInvoiceHeader(Decision decision, DynamicObject billObj,
                                                      List<Map<String, Object>> invoiceList,
                                                      List<InvoiceImageResult> invoiceImageResults) {

        if (!decision.getInvoiceConfig().isCheckInvoiceHeader()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A004");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 发票抬头查验通过
        ruleResultPass.setText(ResManager.loadKDString("发票抬头查验通过", "InvoiceExecutor_7", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A004");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 存在发票抬头查验不通过
        ruleResultFailed.setText(ResManager.loadKDString("存在发票抬头查验不通过", "InvoiceExecutor_8", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;

        String companyField = decision.getInvoiceConfig().getCompanyFieldName();

        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();
        String orgName;

        Object orgId;
        // The company field may hold a reference object, a list of references or ids, or a raw id;
        // from a list, only the first element is used.
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List) value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject) objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }

        // Without an organisation, every buyer name is compared with the empty string, so every
        // invoice that has a buyer name fails.
        if (orgId == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("发票抬头查验获取单据组织null", "InvoiceExecutor_29", "data-idi-core"), new Object[]{});
            orgName = "";
        } else {
            orgName = getOrgName(orgId);
        }
        // Both sides are normalised the same way before comparing: ASCII spaces are removed and
        // full-width parentheses become ASCII ones, so "A （B） C" and "A(B)C" match. Other
        // differences, such as letter case, still fail.
        if(StringUtils.isNotEmpty(orgName)){
            orgName = orgName.replaceAll(" ", "");
            orgName = orgName.replaceAll("（","(");
            orgName = orgName.replaceAll("）",")");
        }

        Boolean isRulePass = null;

        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // 这几种发票不进行发票抬头查验
            if ("14".equals(invoiceType) || "8".equals(invoiceType) ||
                    "17".equals(invoiceType) || "10".equals(invoiceType) ||
                    "9".equals(invoiceType) || "16".equals(invoiceType) ||
                    "20".equals(invoiceType) || "15".equals(invoiceType) ||
                    "21".equals(invoiceType) || "11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                continue;
            }

            // The types listed above, type 11 and unsupported types get no A004 entry. Type 25
            // compares the payer party name instead of the buyer name.
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);

            // 类型25取付款方名称，其余取购方名称
            String buyerName = "25".equals(invoiceType) ? (String) invoiceData.get("payerpartyname") : (String) invoiceData.get("buyername");

            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票抬头查验，发票id%1$s，发票抬头%2$s, 单据组织字段%3$s, 单据组织%4$s", "InvoiceExecutor_30", "data-idi-core"), invoiceId, buyerName, companyField, orgName), new Object[]{});
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);

            // An invoice without a name gets its own failed "no header" entry but does not change
            // isRulePass, so it adds no deduction. If no invoice has a name, the last such entry
            // becomes the returned result; with no judged invoice at all, the result is null.
            if (StringUtils.isNotEmpty(buyerName)) {
                buyerName = buyerName.replaceAll(" ", "");
                buyerName = buyerName.replaceAll("（","(");
                buyerName = buyerName.replaceAll("）",")");
                boolean invoicePass = buyerName.equals(orgName);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A004");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                // 没有发票抬头信息
                ruleResult.setText(ResManager.loadKDString("没有发票抬头信息", "InvoiceExecutor_9", "data-idi-core"));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检查  购方纳税识别码 是否与单据上配置的组织的纳税识别码一致。
     */
    private InvoiceImageRuleResult checkBuyerTaxCode(Decision decision, DynamicObject billObj,
                                                     List<Map<String, Object>> invoiceList,
                                                     List<InvoiceImageResult> invoiceImageResults) {
        if (!decision.getInvoiceConfig().isBuyerTaxCode()) {
            return null;
        }

        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A005");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 发票购方纳税识别码查验通过
        ruleResultPass.setText(ResManager.loadKDString("发票购方纳税识别码查验通过", "InvoiceExecutor_10", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A005");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 存在发票购方纳税识别码查验不通过
        ruleResultFailed.setText(ResManager.loadKDString("存在发票购方纳税识别码查验不通过", "InvoiceExecutor_11", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;

        String companyField = decision.getInvoiceConfig().getCompanyFieldName();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();

        String orgTaxRegNum;
        Object orgId;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List) value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject) objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }

        // Without an organisation, the expected tax number is empty, so every invoice that has a
        // tax number fails.
        if (orgId == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("发票购方纳税识别码查验获取单据组织null", "InvoiceExecutor_31", "data-idi-core"), new Object[]{});
            orgTaxRegNum = "";
        } else {
            // getOrgData reads ftaxregnum from bos_org. Tax numbers are then compared exactly as
            // stored, with no trimming or case folding.
            orgTaxRegNum = getOrgData(orgId);
        }

        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // 这几种发票不进行购方纳税识别码查验
            if ("14".equals(invoiceType) || "8".equals(invoiceType) ||
                    "17".equals(invoiceType) || "10".equals(invoiceType) ||
                    "9".equals(invoiceType) || "16".equals(invoiceType) ||
                    "20".equals(invoiceType) || "15".equals(invoiceType) ||
                    "21".equals(invoiceType) || "11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                continue;
            }

            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);

            // 类型25取付款方纳税识别码，其余取购方纳税识别码
            String buyerTaxNo = "25".equals(invoiceType) ? (String) invoiceData.get("payerpartycode") : (String) invoiceData.get("buyertaxno");
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票购方纳税识别码查验，发票id%1$s，购方纳税识别码%2$s, 单据组织字段%3$s, 单据费用承担公司的纳税识别码%4$s", "InvoiceExecutor_32", "data-idi-core"), invoiceId, buyerTaxNo, companyField, orgTaxRegNum), new Object[]{});
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            // As in the header check, a missing tax number adds a separate failed entry without
            // touching isRulePass. It becomes the returned result only if no invoice had a tax
            // number.
            if (StringUtils.isNotEmpty(buyerTaxNo)) {
                boolean invoicePass = buyerTaxNo.equals(orgTaxRegNum);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A005");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                // 没有发票纳税识别码
                ruleResult.setText(ResManager.loadKDString("没有发票纳税识别码", "InvoiceExecutor_12", "data-idi-core"));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检查  增值税专用发票 销方 信息是否完整。
     * <p>
     * 查看销方名称、纳税人识别号、地址电话、开户行及账号是否都不为空
     */
    private InvoiceImageRuleResult checkCompletedOfSalerInfo(Decision decision, DynamicObject billObj,
                                                             List<Map<String, Object>> invoiceList,
                                                             List<InvoiceImageResult> invoiceImageResults) {

        if (!decision.getInvoiceConfig().isCompletedOfSalerInfo()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A006");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 增值税专用发票销方 发票信息完整
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票销方发票信息完整", "InvoiceExecutor_13", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A006");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 增值税专用发票销方 发票信息不完整
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票销方发票信息不完整", "InvoiceExecutor_14", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;
        Boolean isRulePass = null;

        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);

            // Only codes 02/2 and 04/4, which isEqualInvoiceType maps to idi_vatinvoice_spe, are
            // judged, and all four seller fields must be non-empty. With no such invoice, the
            // method returns null.
            if ("02".equals(invoiceType) || "2".equals(invoiceType) ||
                    "04".equals(invoiceType) || "4".equals(invoiceType)) {
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                String salerName = (String) invoiceData.get("salername");
                String salerTaxNo = (String) invoiceData.get("salertaxno");
                String salerAddressPhone = (String) invoiceData.get("saleraddressphone");
                String salerAccount = (String) invoiceData.get("saleraccount");
                SchemaExecutorLogger.info(String.format(ResManager.loadKDString("增值税专用发票销方信息是否完整, 发票id%1$s、发票上销售方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_33", "data-idi-core"), invoiceId, salerName, salerTaxNo, salerAddressPhone, salerAccount), new Object[]{});

                boolean invoicePass = StringUtils.isNotEmpty(salerName) && StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerAddressPhone) && StringUtils.isNotEmpty(salerAccount);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检查  增值税专用发票 购方 信息是否完整。
     * <p>
     * 查看购方名称、纳税人识别号、地址电话、开户行及账号是否都不为空
     */
    private InvoiceImageRuleResult checkCompletedOfBuyerInfo(Decision decision, DynamicObject billObj,
                                                             List<Map<String, Object>> invoiceList,
                                                             List<InvoiceImageResult> invoiceImageResults) {

        if (!decision.getInvoiceConfig().isCompletedOfBuyerInfo()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A007");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        // 增值税专用发票购方发票信息完整
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票购方发票信息完整", "InvoiceExecutor_16", "data-idi-core"));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A007");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        // 增值税专用发票购方发票信息不完整
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票购方发票信息不完整", "InvoiceExecutor_15", "data-idi-core"));
        InvoiceImageRuleResult ruleResult = null;
        Boolean isRulePass = null;

        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);

            // Uses the same type filter and the same null-on-none behaviour as the seller check,
            // applied to the four buyer fields.
            if ("02".equals(invoiceType) || "2".equals(invoiceType) ||
                    "04".equals(invoiceType) || "4".equals(invoiceType)) {
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                String buyerName = (String) invoiceData.get("buyername");
                String buyerTaxNo = (String) invoiceData.get("buyertaxno");
                String buyerAddressPhone = (String) invoiceData.get("buyeraddressphone");
                String buyerAccount = (String) invoiceData.get("buyeraccount");
                SchemaExecutorLogger.info(String.format(ResManager.loadKDString("增值税专用发票购方信息是否完整, 发票id%1$s、发票上购方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_34", "data-idi-core"), invoiceId, buyerName, buyerTaxNo, buyerAddressPhone, buyerAccount), new Object[]{});

                boolean invoicePass = StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxNo) && StringUtils.isNotEmpty(buyerAddressPhone) && StringUtils.isNotEmpty(buyerAccount);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检查  发票是否完整(盖章签字)，尚未实现，始终返回 null。
     */
    private InvoiceImageRuleResult checkCompletedOfStamp(Decision decision, DynamicObject billObj,
                                                         List<Map<String, Object>> invoiceList,
                                                         List<InvoiceImageResult> invoiceImageResults) {

        if (!decision.getInvoiceConfig().isCompletedOfStamp()) {
            return null;
        }

        return null;
    }


    /**
     * 检查   是否足额给付所有发票合计金额。
     * <p>
     * 单据上有一个“金额”字段（由方案里的“金额字段”指定），
     * 如果所有发票价税总额的总和 小于 这个“金额”字段的值，则判断为 不通过。否则，判断为 通过。
     */
    private InvoiceImageRuleResult isFullAmountOfAllInvoices(Decision decision,
                                                             DynamicObject billObj,
                                                             List<Map<String, Object>> invoiceList,
                                                             List<InvoiceImageResult> invoiceImageResults) {

        // Runs only when the rule is enabled and an amount field is configured. Every early exit
        // below returns null, so an unusable bill amount reports nothing rather than a failure.
        if (decision.getInvoiceConfig().isFullAmountOfAllInvoices() &&
                !StringUtils.isEmpty(decision.getInvoiceConfig().getAmountFieldName())) {

            // 获取单据金额
            Object value = ExecutorHelper.getValueAndNameByName(billObj, decision.getInvoiceConfig().getAmountFieldName(), false).getValue();
            if (value == null) {
                String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core");
                SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage, new Object[]{});
                return null;
            }

            // A list value, as from an entry field, is reduced to its first element; that value
            // must then be a BigDecimal.
            if (value instanceof List) {
                List values = (List) value;
                if (values.isEmpty()) {
                    String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core");
                    SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage, new Object[]{});
                    return null;
                }
                value = values.get(0);
            }

            if (!(value instanceof BigDecimal)) {
                String errorMessage = ResManager.loadKDString("值为非Bigdecimal类型，无法比较", "InvoiceExecutor_36", "data-idi-core");
                SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage, new Object[]{});
                return null;
            }
            BigDecimal amount = (BigDecimal) value;

            InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
            ruleResultPass.setRuleNo("A009");
            ruleResultPass.setPass(true);
            ruleResultPass.setStatus("green");
            // 发票金额大于等于源单金额
            ruleResultPass.setText(ResManager.loadKDString("发票金额大于等于源单金额", "InvoiceExecutor_17", "data-idi-core"));

            InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
            ruleResultFailed.setRuleNo("A009");
            ruleResultFailed.setPass(false);
            ruleResultFailed.setStatus("alarming");
            // 发票金额小于源单金额
            ruleResultFailed.setText(ResManager.loadKDString("发票金额小于源单金额", "InvoiceExecutor_18", "data-idi-core"));

            // Unlike the other built-in checks, this rule adds no per-invoice entries; it reports
            // only the rule-level result.
            InvoiceImageRuleResult ruleResult = ruleResultPass;
            BigDecimal invoiceAmount;
            BigDecimal totalAmount = BigDecimal.ZERO;

            // Each invoice's totalamount is expected as a String. A missing or empty one counts as
            // zero, and a non-numeric one throws NumberFormatException.
            for (Map<String, Object> invoiceData : invoiceList) {
                invoiceAmount = BigDecimal.ZERO;

                if (invoiceData.get(TOTALAMOUNT) != null) {
                    String valString = (String) invoiceData.get(TOTALAMOUNT);
                    if (StringUtils.isNotEmpty(valString)) {
                        invoiceAmount = new BigDecimal(valString);
                    }
                }

                totalAmount = totalAmount.add(invoiceAmount);
            }

            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票金额足额检查，单据字段%1$s，单据字段金额%2$s, 发票价税合计总额%3$s", "InvoiceExecutor_37", "data-idi-core"), decision.getInvoiceConfig().getAmountFieldName(), amount.toString(), totalAmount.toString()), new Object[]{});


            // The rule fails only when the bill amount exceeds the invoice sum. A bill of 100.00
            // with invoices of 60.00 and 30.00 gives a sum of 90.00 and fails, while a bill of
            // exactly 90.00 passes. compareTo ignores scale, so 90 and 90.00 are equal.
            if (amount.compareTo(totalAmount) > 0) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
            }

            // Both amounts are attached to whichever result is returned, the invoice sum first and
            // the bill amount second.
            ruleResult.setFullAmounts(new String[]{ExecutorHelper.currencyToString(totalAmount), ExecutorHelper.currencyToString(amount)});


            return ruleResult;
        }

        return null;
    }


    /**
     * 自定义检测项。
     */
    private InvoiceImageRuleResult[] customCheck(Decision decision,
                                                 DynamicObject billObj,
                                                 String billTypeName,
                                                 List<Map<String, Object>> invoiceList,
                                                 List<InvoiceImageResult> invoiceImageResults,
                                                 SchemaContext context, DecisionResult decisionResult) {
        // Runs every script rule of every custom config against each invoice of the config's
        // invoice type. The script context binds the bill and a DynamicObject built from the
        // invoice map. A rule that matches on any invoice reports one result, numbered in order
        // across all configs, and deducts its percentage. Returns null when there is no custom
        // config, and an empty array when nothing matched.
        List<InvoiceConfigCustom> customs = decision.getInvoiceConfig().getCustomList();

        if (customs == null || customs.size() == 0) {
            return null;
        }

        List<InvoiceImageRuleResult> results = new ArrayList<>();
        // The bill's metadata is loaded once; its entity map is used below to reject expressions
        // that reach into sub-entries.
        MainEntityType billObjectType = EntityMetadataCache.getDataEntityType(billTypeName);
        Map<String, EntityType> entityTypeMap = billObjectType.getAllEntities();
        int index;
        // Sums of the pseudo amount fields are computed at most once per call and shared by every
        // rule, keyed by invoice type and field name.
        Map<String, BigDecimal> propSumMap = new HashMap<>();
        HighLightBuilder highLightBuilder = new HighLightBuilder();
        List<BaseHighLight> highLightList = new ArrayList<>(5);
        // The counter runs across every rule of every config and is appended unpadded after "C00",
        // so the first rule is C000 and the eleventh is C0010.
        index = 0;
        for (InvoiceConfigCustom custom : customs) {
            // Configs without rules are skipped. The invoice entity's metadata defines the
            // DynamicObject built for each invoice.
            if (custom.getRuleList() == null || custom.getRuleList().isEmpty()) {
                continue;
            }

            DynamicObjectType invoiceObjectType = EntityMetadataCache.getDataEntityType(custom.getInvoiceType());
            String script;
            for (InvoiceDecisionRule rule : custom.getRuleList()) {

                // A rule without a condition defaults to an always-true script, so it matches
                // every invoice of its type. A condition whose script is empty skips the rule
                // entirely.
                script = "1 == 1";
                if (rule.getCondition() != null) {
                    script = rule.getCondition().getScript();
                }

                // Pass and fail results share the rule's status and wording; only the pass flag
                // differs, and rule.isPass chooses which one a match reports.
                String ruleNo = "C00" + (index++);
                InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
                ruleResultPass.setRuleNo(ruleNo);
                ruleResultPass.setPass(true);
                ruleResultPass.setStatus(rule.getDecisionStatus());
                ruleResultPass.setText(rule.getShowWords());

                InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
                ruleResultFailed.setRuleNo(ruleNo);
                ruleResultFailed.setPass(false);
                ruleResultFailed.setStatus(rule.getDecisionStatus());
                ruleResultFailed.setText(rule.getShowWords());

                if (!StringUtils.isEmpty(script)) {

                    // Variables prefixed with the bill name select bill fields, and a dotted name
                    // such as "entry.field" marks an entry field. All entry fields must come from
                    // one entry, which fixes how many rows the generated loop covers; with no
                    // entry field, the loop runs once.
                    Set<String> billPropSet = extractKeys(script, billTypeName, billTypeName);
                    int entrySize = 1;
                    Set<String> entryVars = new HashSet<>();
                    for (String propName : billPropSet) {
                        String[] props = propName.split("\\.");
                        if (props.length >= 2) {
                            String billEntryName = props[0];
                            DynamicProperty property = billObjectType.getProperty(billEntryName);
                            if (property instanceof ICollectionProperty) {
                                // A second, different entry name is rejected, since the generated
                                // loop can iterate only one entry.
                                if (!entryVars.contains(billEntryName) && entryVars.size() > 0) {
                                    throw new KDBizException(ResManager.loadKDString("表达式中包括多个分录字段", "InvoiceExecutor_38", "data-idi-core"));
                                } else {
                                    // The second segment of the name is looked up as an entity
                                    // name; if it is a sub-entry, the expression is rejected.
                                    EntityType subEntity = entityTypeMap.get(props[1]);
                                    if (subEntity instanceof SubEntryType) {
                                        throw new KDBizException(ResManager.loadKDString("表达式中包括子分录字段。", "InvoiceExecutor_46", "data-idi-core"));
                                    }

                                    // The row count is taken when the entry is first seen. An
                                    // empty entry gives 0 rows; the script then never runs, so the
                                    // rule cannot match on that bill.
                                    if (entryVars.add(billEntryName)) {
                                        entrySize = billObj.getDynamicObjectCollection(billEntryName).size();
                                    }

                                }
                            } else {
                                // A dotted name whose first segment is not a property of the bill
                                // is rejected with the same sub-entry message.
                                if (property == null) {
                                    throw new KDBizException(ResManager.loadKDString("表达式中包括子分录字段。", "InvoiceExecutor_46", "data-idi-core"));
                                }
                            }
                        }
                    }

                    Boolean isRulePass = null;
                    // Invoice variables are prefixed with the config's invoice entity, for example
                    // "idi_taxiinvoice_billObj.totalamount". Each is typed N (decimal), D (date)
                    // or S (anything else) from the invoice metadata, so convertData can turn raw
                    // map values into matching types.
                    Set<String> invoiceKeys = extractKeys(script, custom.getInvoiceType(), billTypeName);
                    DynamicProperty property;
                    String fieldName;
                    Map<String, String> invoicePropTypeMap = new HashMap<>(invoiceKeys.size());
                    Map<String, String> invoiceEntryPropTypeMap = new HashMap<>(invoiceKeys.size());
                    Map<String, String> propTypeMap;
                    for (String propName : invoiceKeys) {
                        fieldName = propName;
                        // Names containing "items." are item fields: the prefix is cut off, the
                        // type comes from the items entry metadata, and the field goes to a
                        // separate map, so "items.amount" becomes "amount".
                        if (propName.contains(DETAILITEM + '.')) {
                            fieldName = propName.substring((DETAILITEM.length() + 1));
                            EntryProp entryType = (EntryProp) invoiceObjectType.getProperty(DETAILITEM);
                            property = entryType._collectionItemPropertyType.getProperty(fieldName);
                            propTypeMap = invoiceEntryPropTypeMap;
                        } else {
                            property = invoiceObjectType.getProperty(propName);
                            propTypeMap = invoicePropTypeMap;
                        }
                        if (property instanceof DecimalProp) {

                            propTypeMap.put(fieldName, "N");
                        } else if (property instanceof DateTimeProp) {
                            propTypeMap.put(fieldName, "D");
                        } else {
                            propTypeMap.put(fieldName, "S");
                        }
                    }

                    // allCheckTrue records, across all invoices, whether every row satisfied the
                    // script when the rule demands all rows. interruptIndex keeps the entry row of
                    // the first matching invoice for highlighting.
                    boolean allCheckTrue = true;
                    Integer interruptIndex = -1;
                    for (Map<String, Object> invoiceData : invoiceList) {
                        String invoiceType = (String) invoiceData.get(INVOICE_TYPE);

                        // Only invoices whose type code maps to the config's invoice entity are
                        // evaluated; others get no entry for this rule.
                        boolean isTrue = isEqualInvoiceType(custom.getInvoiceType(), invoiceType);
                        if (isTrue) {
                            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                            // The bill is bound under "<bill entity>_billObj" and the built
                            // invoice under "<invoice entity>_billObj", matching the prefixes that
                            // extractKeys looked for.
                            Map<String, Object> ctx = new HashMap<>(2);
                            DynamicObject invoiceObj = new DynamicObject(invoiceObjectType);
                            ctx.put(billTypeName + "_billObj", billObj);
                            int invoiceEntrySize = 0;
                            // When the script uses no invoice field, no invoice object is bound
                            // and the script sees only the bill.
                            if (!invoiceKeys.isEmpty()) {
                                Object value;
                                Set<String> headInvoiceKeys = invoicePropTypeMap.keySet();
                                for (String key : headInvoiceKeys) {
                                    // The pseudo sum fields are computed over the whole invoice
                                    // list rather than read from this invoice. Other head fields
                                    // absent from the map stay unset on the object.
                                    if (ALLINVOICETOTALAMOUNT.equals(key) || ALLTYPETOTALAMOUNT.equals(key)) {
                                        invoiceObj.set(key, calculateAndStoreSum(custom.getInvoiceType(), key, invoiceList, propSumMap));
                                    } else {
                                        value = invoiceData.get(key);
                                        if (value != null) {
                                            invoiceObj.set(key, convertData(value, key, invoicePropTypeMap));
                                        }
                                    }
                                }

                                // Each item map becomes a new row in the items entry, carrying
                                // only the fields the script uses, converted by type.
                                // invoiceEntrySize then drives the inner loop.
                                if (!invoiceEntryPropTypeMap.isEmpty()) {
                                    List<Map<String, Object>> itemList = (List<Map<String, Object>>) invoiceData.get(DETAILITEM);
                                    if (!CollectionUtils.isEmpty(itemList)) {
                                        Set<String> entryInvoiceKeys = invoiceEntryPropTypeMap.keySet();
                                        invoiceEntrySize = itemList.size();
                                        // Requires the invoice entity to declare an entry named
                                        // items.
                                        DynamicObjectCollection itemEntry = invoiceObj.getDynamicObjectCollection(DETAILITEM);
                                        for (Map<String, Object> entryRowMap : itemList) {
                                            DynamicObject entryObj = itemEntry.addNew();
                                            for (String entryInvoiceKey : entryInvoiceKeys) {
                                                entryObj.set(entryInvoiceKey, convertData(entryRowMap.get(entryInvoiceKey), entryInvoiceKey, invoiceEntryPropTypeMap));
                                            }
                                        }
                                    }
                                }

                                ctx.put(custom.getInvoiceType() + "_billObj", invoiceObj);
                            }

                            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                            boolean scriptPass = false;

                            // The script is wrapped in loops over entry rows and items. The loop
                            // code sets scriptPass, allCheckTrue and entryRowIndex, which are read
                            // back from ctx after the run.
                            BatchScriptHandle batchScriptHandle = new BatchScriptHandle(ctx, entrySize, script,
                                    billTypeName, entryVars, invoiceEntrySize, custom.getInvoiceType(), rule.isShowAllCheckTrue(), invoiceEntryPropTypeMap);
                            String executeScript = batchScriptHandle.handleScript();

                            long startTime = System.currentTimeMillis();
                            ScriptFormIdHandler.runScript(billTypeName, custom.getInvoiceType(), ctx, executeScript);
                            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 发id%2$s,脚本%3$s, 结果%4$s", "InvoiceExecutor_40", "data-idi-core"),
                                    custom.getInvoiceType(),
                                    invoiceId,
                                    executeScript,
                                    "not have result on batch script, cost(ms):" + (System.currentTimeMillis() - startTime)), new Object[]{});

                            // scriptPass is true when the condition held for at least one row. The
                            // rule's isPass flag then decides whether that match is reported with
                            // the pass result or the fail result.
                            scriptPass = (Boolean) ctx.get("scriptPass");
                            if (rule.isShowAllCheckTrue()) {
                                boolean subAllCheckTrue = (Boolean) ctx.get("allCheckTrue");
                                if (!subAllCheckTrue) {
                                    allCheckTrue = false;
                                }
                            }

                            if (scriptPass) {
                                invoiceImageResult.getRuleResults().add(rule.isPass() ? ruleResultPass : ruleResultFailed);
                                isRulePass = Boolean.TRUE;
                                // Only the first matching invoice's row index is kept. Because the
                                // generated loop breaks on a match, it is the first matching entry
                                // row.
                                if (interruptIndex < 0) {
                                    interruptIndex = (Integer) ctx.get("entryRowIndex");
                                }
                            }
                        }
                    }

                    // The rule deducts whenever any invoice matched, even when an all-rows rule
                    // had a failing row and its result is left out of the returned list.
                    if (isRulePass != null && isRulePass) {

                        InvoiceImageRuleResult ruleResult = rule.isPass() ? ruleResultPass : ruleResultFailed;
                        if ((rule.isShowAllCheckTrue() && allCheckTrue) || !rule.isShowAllCheckTrue()) {
                            if (context.isNeedHighLight()) {

                                // A highlight row of -2 is passed when every evaluated row held
                                // under an all-rows rule; otherwise the first matching row index
                                // is passed.
                                highLightBuilder.buildInvoiceHighLight(script, billTypeName, context.getSrcEntityType(),
                                        billObj, ruleResult, highLightList, rule.isShowAllCheckTrue() && allCheckTrue ? -2 : interruptIndex);
                            }
                            results.add(ruleResult);
                        }

                        deductionGrade.deduct(rule.getDeductionGradePercent());
                        ruleResult.deductPercentFromInt(rule.getDeductionGradePercent());
                    }

                }
            }
        }
        if (!CollectionUtils.isEmpty(highLightList)) {
            decisionResult.setHighLightList(highLightList);
        }
        return results.toArray(new InvoiceImageRuleResult[0]);
    }

    /**
     * Converts a raw value by the type code recorded for its key: N goes through
     * convertToBigDecimal, D through convertToDate (the value must then be a String), and anything
     * else is left unchanged. Null stays null.
     */
    private Object convertData(Object value, String key, Map<String, String> propTypeMap) {
        if (value != null) {
            switch (propTypeMap.get(key)) {
                case "N":
                    value = convertToBigDecimal(value);
                    break;
                case "D":
                    value = convertToDate((String) value);
                    break;
                default:
                    break;
            }
            return value;
        }
        return null;

    }

    /**
     * Sums totalamount over the invoices a pseudo field covers and caches the sum.
     * allinvoicetotalamount uses the key "ALL_allinvoicetotalamount" over every invoice.
     * alltypetotalamount for idi_taxiinvoice sums only type 08/8 invoices, under
     * "idi_taxiinvoice_alltypetotalamount". A missing amount counts as zero.
     */
    private BigDecimal calculateAndStoreSum(String ruleInvoiceType, String propName, List<Map<String, Object>> invoiceList, Map<String, BigDecimal> propSumMap) {
        if (ALLINVOICETOTALAMOUNT.equals(propName)) {
            ruleInvoiceType = ALL_INVOICE_TYPE;
        }
        String key = ruleInvoiceType + '_' + propName;
        BigDecimal totalAmount;
        if (!propSumMap.containsKey(key)) {
            BigDecimal sum = BigDecimal.ZERO;
            boolean isTrue = true;
            for (Map<String, Object> invoiceData : invoiceList) {
                if (!ALL_INVOICE_TYPE.equals(ruleInvoiceType)) {
                    String invoiceTypeData = (String) invoiceData.get(INVOICE_TYPE);
                    isTrue = isEqualInvoiceType(ruleInvoiceType, invoiceTypeData);
                }
                if (isTrue) {
                    totalAmount = convertToBigDecimal(invoiceData.get(TOTALAMOUNT));
                    sum = sum.add(totalAmount);
                }
            }
            propSumMap.put(key, sum);
        }
        return propSumMap.get(key);
    }

    /**
     * First tries strict yyyyMMdd, so only an exact eight-digit date parses that way. On failure,
     * slashes become dashes and lenient yyyy-MM-dd is tried. The result is null when neither
     * parses.
     */
    private static Date convertToDate(String dateStr) {
        Date date1 = null;
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
        dateformat.setLenient(false);
        try {
            date1 = dateformat.parse(dateStr);
        } catch (ParseException ignore) {

            dateStr = dateStr.replaceAll("/", "-");
            dateformat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date1 = dateformat.parse(dateStr);
            } catch (ParseException pe) {
                // 无法转为日期
            }
        }

        return date1;
    }

    /**
     * Null becomes zero; strings and other objects are parsed from their text, so an empty or
     * non-numeric value throws NumberFormatException.
     */
    private static BigDecimal convertToBigDecimal(Object param) {
        if (param == null) {
            return BigDecimal.ZERO;
        }
        if (param instanceof BigDecimal) {
            return (BigDecimal) param;
        }
        if (param instanceof String) {
            return new BigDecimal((String) param);
        }
        return new BigDecimal(param.toString());

    }

    /**
     * Maps an invoice entity number to the type codes it covers, accepting zero-padded and plain
     * forms where both exist. An empty invoice type or an unknown entity number gives false.
     */
    private boolean isEqualInvoiceType(String ruleInvoiceType, String invoiceType) {
        if (StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        boolean isTrue;

        switch (ruleInvoiceType) {
            //民航发票
            case "idi_aircraftinvoice":
                isTrue = "10".equals(invoiceType);
                break;
            case "idi_commonprintedinvoic":
                isTrue = "07".equals(invoiceType) || "7".equals(invoiceType);
                break;
            // 其他发票
            case "idi_otherinvoice":
                isTrue = "11".equals(invoiceType);
                break;
            // 客票
            case "idi_passengerinvoice":
                isTrue = "16".equals(invoiceType);
                break;
            // 定额发票
            case "idi_quotainvoice":
                isTrue = "14".equals(invoiceType);
                break;
            // 船票
            case "idi_shippinginvoice":
                isTrue = "20".equals(invoiceType);
                break;
            //出租车发票
            case "idi_taxiinvoice":
                isTrue = "08".equals(invoiceType) || "8".equals(invoiceType);
                break;
            // 火车票
            case "idi_traininvoice":
                isTrue = "09".equals(invoiceType) || "9".equals(invoiceType);
                break;
            // 二手车发票
            case "idi_usedcarinvoice":
                isTrue = "13".equals(invoiceType);
                break;
            // 增值税普通发票
            case "idi_vatinvoice_com":
                isTrue = "01".equals(invoiceType) || "03".equals(invoiceType)
                        || "05".equals(invoiceType) || "1".equals(invoiceType)
                        || "3".equals(invoiceType) || "5".equals(invoiceType);
                break;
            // 增值税专用发票
            case "idi_vatinvoice_spe":
                isTrue = "02".equals(invoiceType) || "04".equals(invoiceType)
                        || "2".equals(invoiceType) || "4".equals(invoiceType);
                break;
            // 机动车销售统一发票
            case "idi_vehicleinvoice":
                isTrue = "12".equals(invoiceType);
                break;
            case "idi_passinginvoice":
                isTrue = "17".equals(invoiceType);
                break;
            // "电子普通发票"
            case "idi_eleinvoice_com":
                isTrue = "26".equals(invoiceType);
                break;
            // "电子专用发票"
            case "idi_eleinvoice_spe":
                isTrue = "27".equals(invoiceType);
                break;
            case "idi_elefinancial":
                isTrue = "25".equals(invoiceType);
                break;
            // "完税证明"
            case "idi_taxpaidproof":
                isTrue = "19".equals(invoiceType);
                break;
            default:
                isTrue = false;
                break;
        }
        return isTrue;
    }

    /**
     * Keeps only the variables that start with "<prefix>_billObj." and strips that prefix; for
     * prefix idi_taxiinvoice, the variable "idi_taxiinvoice_billObj.totalamount" yields
     * "totalamount". customCheck calls it once with the bill name to get bill fields and once with
     * the invoice entity to get invoice fields.
     */
    private Set<String> extractKeys(String script, String invoiceType, String billEntity) {
        invoiceType = invoiceType + "_billObj" + '.';
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{billEntity});
        Set<String> invoiceKeys = new HashSet<>();
        for (String var : vars) {
            if (var.startsWith(invoiceType)) {
                invoiceKeys.add(var.substring(invoiceType.length()));
            }
        }

        return invoiceKeys;
    }

    /**
     * Reads the organisation's tax registration number from bos_org. The first row is taken
     * without a size check, so the id must exist.
     */
    public String getOrgData(Object orgId) {
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum",
                new QFilter[]{qfilter});
        return col.get(0).getString("ftaxregnum");
    }

    /**
     * Same lookup as getOrgData, returning the organisation's name (ffirmname) instead of its tax
     * number.
     */
    public String getOrgName(Object orgId) {
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum",
                new QFilter[]{qfilter});
        return col.get(0).getString("ffirmname");
    }

    /**
     * Returns true when there is no start filter. Otherwise the bill matches only if a row of the
     * given entity has the bill's id and also satisfies the filter.
     */
    private boolean checkStartCondition(DynamicObject dynamicObjBill, QFilter startConditionFilter,
                                        String entityNumber) {

        boolean match = true;
        if (startConditionFilter == null) {
            return match;
        }
        // 查询单据是否满足“启动条件”
        Object pkValue = dynamicObjBill.getPkValue();
        QFilter filter = new QFilter("id", "=", pkValue);
        QFilter[] qFilters = new QFilter[]{filter, startConditionFilter};
        if (!QueryServiceHelper.exists(entityNumber, qFilters)) {
            match = false;
        }

        return match;
    }

    /**
     * Loads the bill's invoices as field maps. bos_invoice rows are used when any exist for the
     * bill. Otherwise, in invoice-cloud mode, IDIInvoiceCloudHelper supplies the invoices and the
     * repeat map. Without invoice cloud, each expense key from achieveExpense is queried through
     * the external invoice API, and the parsed invoices are either saved to idi_invoice or
     * published for saving.
     */
    private List<Map<String, Object>> queryInvoiceData(DynamicObject dynamicObjBill,
                                                       QFilter ocrInvoiceFilter, String costCompanyField,
                                                       SchemaContext context,
                                                       boolean useCustomInvoiceParam,
                                                       CustomInvoiceParam cip) {

        List<Map<String, Object>> values = new ArrayList<>();

        String billIdStr = String.valueOf(dynamicObjBill.getPkValue());
        // The bill id is compared as a string against the invoices' billid.
        QFilter filter = new QFilter(BILLID, "=", billIdStr);
        String entityNumber = "";
        QFilter[] bosFilter = ocrInvoiceFilter != null ? new QFilter[]{filter, ocrInvoiceFilter} : new QFilter[]{filter};

        // The optional configured filter takes part in this existence test, so a bill whose
        // bos_invoice rows all fail the filter falls through to the other sources.
        if (QueryServiceHelper.exists("bos_invoice", bosFilter)) {
            entityNumber = "bos_invoice";
        }

        if (StringUtils.isNotEmpty(entityNumber)) {
            // Type 11 invoices are never loaded from bos_invoice.
            QFilter typeFilter = new QFilter(INVOICE_TYPE, "!=", "11");

            // entityNumber can only be bos_invoice here, so the configured filter is applied
            // whenever it exists.
            QFilter[] qFilters = "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ? new QFilter[]{filter, typeFilter, ocrInvoiceFilter} : new QFilter[]{filter, typeFilter};
            queryBillInvoice(entityNumber, qFilters, values);
            // Item rows are attached afterwards as an "items" list on each invoice map.
            queryInvoiceItems(entityNumber, values);
        } else {
            if (!useInvoiceCloud) {
                try {
                    IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> invoicePiaoZoneApiAbutment = new InvoicePiaoZoneApiAbutmentImpl();
                    // The API is called once per expense key. The parsed invoices are tagged with
                    // that call's credentials, reimbursement id and bill type before being
                    // collected.
                    List<CustomInvoiceParamValue> expenseIdList = achieveExpense(dynamicObjBill, cip);

                    List<DynamicObject> invoiceList = new ArrayList<>(5);
                    String clientId = null, secret = null;
                    List<IDIMqMessagePublisher.BatchInvoiceParam> batchInvoiceParamList = new ArrayList<>(10);
                    if (!expenseIdList.isEmpty()) {
                        long startTime = System.currentTimeMillis();
                        List<DynamicObject> subInvoiceDataList;
                        for (CustomInvoiceParamValue customInvoiceParamValue : expenseIdList) {
                            List<String> invoiceResultStrList = new ArrayList<>(5);

                            // Custom parameters apply only to keys from the custom config, whose
                            // row index is -1 or more. The ap_invoice keys and the bill-level key
                            // use -2, so they always take the default path.
                            AdditionalConfig config = new AdditionalConfig(dynamicObjBill, costCompanyField,
                                    useCustomInvoiceParam && customInvoiceParamValue.getEntryRowIndex() >= -1, customInvoiceParamValue);

                            // The URL and credentials come from the API's "FPY_URL" settings,
                            // resolved per key for the bill and the cost-company field.
                            UrlParam urlParam = invoicePiaoZoneApiAbutment.getUrlParam("FPY_URL", config);
                            clientId = urlParam.getCustomerKey();
                            secret = urlParam.getSecret();

                            InvoicePiaoZoneParam invoicePiaoZoneParam =
                                    new InvoicePiaoZoneParam(dynamicObjBill, context.getEntityType(),
                                            useCustomInvoiceParam && customInvoiceParamValue.getEntryRowIndex() >= -1,
                                            customInvoiceParamValue.getBxdKeyValue());
                            invoicePiaoZoneApiAbutment.validate(urlParam, invoicePiaoZoneParam);
                            String invoiceResultStr = invoicePiaoZoneApiAbutment.apiAction(urlParam, invoicePiaoZoneParam);
                            subInvoiceDataList = invoicePiaoZoneApiAbutment.parseResult(invoiceResultStr, invoicePiaoZoneParam);

                            if (!subInvoiceDataList.isEmpty()) {
                                String billType = dynamicObjBill.getDataEntityType().getName();
                                for (DynamicObject invoiceDynamicObject : subInvoiceDataList) {
                                    invoiceDynamicObject.set("clientid", clientId);
                                    invoiceDynamicObject.set("secret", secret);
                                    invoiceDynamicObject.set("bxdkey", invoicePiaoZoneParam.getReimbursementId());
                                    invoiceDynamicObject.set("billtype", billType);
                                }
                                invoiceList.addAll(subInvoiceDataList);

                                // The raw response is kept for the save message; each key that
                                // returned invoices produces one BatchInvoiceParam.
                                invoiceResultStrList.add(invoiceResultStr);
                                IDIMqMessagePublisher.BatchInvoiceParam batchInvoiceParam = IDIMqMessagePublisher.createOf(billIdStr, billType,
                                        customInvoiceParamValue.getClientIdValue(),
                                        customInvoiceParamValue.getSecretValue(),
                                        customInvoiceParamValue.getBxdKeyValue(), invoiceResultStrList);
                                batchInvoiceParamList.add(batchInvoiceParam);

                            }
                        }
                        SchemaExecutorLogger.info("use invoice piao zone  query :%d, cost: %d (ms)",
                                new Object[]{expenseIdList.size(), System.currentTimeMillis() - startTime});
                    }
                    if (!CollectionUtils.isEmpty(invoiceList)) {
                        // Outside bill control, earlier idi_invoice rows of this bill are deleted
                        // and the fresh ones saved in the same call. Under bill control nothing is
                        // written here, and a save message is published only when the bill already
                        // exists in storage.
                        if (!context.isBillControl()) {
                            // 先删除曾经保存过的数据
                            DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter(BILLID, "in", billIdStr)});
                            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
                        } else {
                            if (dynamicObjBill.getPkValue() != null && QueryServiceHelper.exists(context.getEntityType(), dynamicObjBill.getPkValue())) {
                                if (!CollectionUtils.isEmpty(batchInvoiceParamList)) {
                                    IDIMqMessagePublisher.sendBatSaveInvoiceAction(batchInvoiceParamList);
                                }
                            }
                        }

                        // values stays empty when the API returned nothing; execute then treats
                        // the bill as having no invoices.
                        values = InvoiceParser.convertInvoiceMap(invoiceList);
                    }

                } catch (Exception e) {
                    // Any failure, including a KDBizException raised during validation, is logged
                    // and rethrown as a KDBizException. Only the missing-company message passes
                    // through unchanged; every other failure becomes the generic parse-failure
                    // message.
                    SchemaExecutorLogger.error(ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core"), e);
                    String message = ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16", "data-idi-core");
                    // 用 message.equals(e.getMessage()) 避免 getMessage() 为空时的空指针异常
                    if (!message.equals(e.getMessage())) {
                        message = ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core");
                    }
                    throw new KDBizException(message);
                }

            } else {
                // The helper returns invoice objects under "invoiceData" and the serial-number
                // repeat map under "repeatData"; the map is kept on the executor for the duplicate
                // check.
                Map<String, Object> dataMap = IDIInvoiceCloudHelper.queryInvoice(dynamicObjBill);
                List<DynamicObject> successInvoiceList = (List<DynamicObject>) dataMap.get("invoiceData");
                repeatInvoiceList = (Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>>) dataMap.get("repeatData");

                if (!CollectionUtils.isEmpty(successInvoiceList)) {
                    values = InvoiceParser.convertInvoiceMap(successInvoiceList);
                }
            }
        }

        return values;
    }

    /**
     * 查询发票明细
     *
     * @param entityNumber 实体编码
     * @param values       发票数据
     */
    private void queryInvoiceItems(String entityNumber, List<Map<String, Object>> values) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        // Invoice maps are indexed by id so that item rows, read in id and item-index order, can
        // be attached to the right map.
        List<Object> invoiceIdList = new ArrayList<>(values.size());
        Map<Long, Map<String, Object>> invoiceIdToMap = new HashMap<>(values.size());
        for (Map<String, Object> valueMap : values) {
            invoiceIdList.add(valueMap.get(INVOICE_ID));
            invoiceIdToMap.put((Long) valueMap.get(INVOICE_ID), valueMap);
        }
        String invoiceDetailSelectFields = "id,entryentity.invoiceentryindex,entryentity.invoiceentrykey,entryentity.invoiceentryvalue";
        QFilter qFilter = new QFilter("id", "in", invoiceIdList);
        String orderByStr = "id,entryentity.invoiceentryindex";

        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor.queryInvoiceItems",
                entityNumber, invoiceDetailSelectFields, new QFilter[]{qFilter}, orderByStr);


        try (dataSet) {
            if (dataSet != null) {
                long invoiceId = 0L;
                int rowIndex = -1;

                String key;
                Object value;
                Map<String, Object> invoiceMap;

                int index;
                List<Map<String, Object>> itemList = new ArrayList<>(3);
                Map<String, Object> rowMap = new HashMap<>(3);

                for (Row row : dataSet) {
                    // A new id starts a fresh item list stored on that invoice's map. The query's
                    // ordering makes each id's rows arrive together.
                    if (invoiceId == 0L || row.getLong("id") != invoiceId) {
                        invoiceId = row.getLong("id");
                        invoiceMap = invoiceIdToMap.get(invoiceId);
                        itemList = new ArrayList<>(3);
                        invoiceMap.put(DETAILITEM, itemList);
                        rowIndex = -1;
                    }

                    index = row.getInteger("entryentity.invoiceentryindex");
                    // Rows sharing an item index form one item. Index 0 with keys AMOUNT and
                    // TAXAMOUNT and index 1 with AMOUNT give two maps: {amount, itemtaxamount} and
                    // {amount}.
                    if (rowIndex != index) {
                        rowMap = new HashMap<>(15);
                        itemList.add(rowMap);
                        rowIndex = index;

                    }
                    key = row.getString("entryentity.invoiceentrykey");
                    value = row.get("entryentity.invoiceentryvalue");

                    // A row without a key still created its row map above, so an invoice with one
                    // keyless row ends up with a single empty map, which the cleanup below
                    // removes.
                    if (null == key) {
                        continue;
                    }

                    // key改为小写
                    key = key.toLowerCase(Locale.ENGLISH);

                    // taxamount改为itemtaxamount
                    if ("taxamount".equals(key)) {
                        // Scripts therefore address an item's tax as items.itemtaxamount.
                        key = "itemtaxamount";
                    }

                    rowMap.put(key, value);
                }
            }
        }

        // An item list holding just one empty map is cleared, so such an invoice counts as having
        // no items.
        invoiceIdToMap.forEach((invoiceIdKey, invoiceDataMap) -> {
            List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceDataMap.get(DETAILITEM);
            if (!CollectionUtils.isEmpty(items) && items.size() == 1 && CollectionUtils.isEmpty(items.get(0))) {
                items.clear();
            }
        });
    }

    //    获取单据发票信息并置入值集合
    private void queryBillInvoice(String entityNumber, QFilter[] qFilters, List<Map<String, Object>> values) {
        // Reads the head columns once per invoice id, then turns each key/value entry row into a
        // lower-cased map entry; the query's order by id keeps each invoice's rows together. The
        // page is stored 1-based, and an empty page as "".
        final String invoiceSelectFields = "id,invoicecode,invoiceno,invoicetype,imagenumber,imagepage,indexfield,entrykeyvalue.invoicekey,entrykeyvalue.invoicevalue";
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor", entityNumber, invoiceSelectFields,
                qFilters, "id");
        try (dataSet) {
            if (dataSet == null) {
                return;
            }
            long invoiceId = 0L;
            Map<String, Object> invoiceMap = new HashMap<>();
            for (Row row : dataSet) {
                if (invoiceId == 0L || row.getLong("id") != invoiceId) {
                    invoiceMap = new HashMap<>();
                    invoiceId = row.getLong("id");
                    invoiceMap.put(INVOICE_ID, invoiceId);
                    invoiceMap.put(INVOICE_NO, row.getString(INVOICE_NO));
                    invoiceMap.put(IMAGE_NO, row.getString(IMAGE_NO));
                    if (StringUtils.isNotEmpty(row.getString(IMAGE_PAGE))) {
                        invoiceMap.put(IMAGE_PAGE, String.valueOf((Integer.parseInt(row.getString(IMAGE_PAGE)) + 1)));
                    } else {
                        invoiceMap.put(IMAGE_PAGE, "");
                    }
                    invoiceMap.put(INVOICE_TYPE, row.getString(INVOICE_TYPE));
                    invoiceMap.put(INVOICE_CODE, row.getString(INVOICE_CODE));
                    invoiceMap.put(DUPLICATEFIELD, row.getString(DUPLICATEFIELD));
                    values.add(invoiceMap);
                }
                String invoiceKey = row.getString("entrykeyvalue.invoicekey");
                Object invoiceValue = row.get("entrykeyvalue.invoicevalue");
                // An entry named invoicetype is ignored so the head column keeps priority. A
                // non-null entry with another head name, such as invoiceno, overwrites the head
                // value.
                if (invoiceKey != null && invoiceValue != null && !INVOICE_TYPE.equals(invoiceKey.toLowerCase(Locale.ENGLISH))) {
                    invoiceMap.put(invoiceKey.toLowerCase(Locale.ENGLISH), invoiceValue);
                }
            }
        }
    }

    /**
     * 查询识别失败的发票，按错误码分组
     */
    private Map<String, List<InvoiceFailureEntity>> getFailureInvoiceData(String billId) {
        // Reads recognition failures for the bill, newest first, and groups them by the error code
        // InvoiceCloudCodeType maps each raw code to. Within a group, only the first entry per
        // invoice number is kept, so the newest record of a repeated number wins. Long.valueOf
        // requires a numeric bill id.
        Map<String, List<InvoiceFailureEntity>> resultMap = new HashMap<>();
        QFilter filter = new QFilter(BILLID, "=", Long.valueOf(billId));
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor", "task_invoicemaintain",
                "imagenumber,invoiceno,errorcode", new QFilter[]{filter}, "id desc");
        try (dataSet) {
            if (dataSet == null) {
                return resultMap;
            }
            for (Row row : dataSet) {
                String errorCode = row.getString("errorcode");
                InvoiceFailureEntity invoiceFailureEntity = new InvoiceFailureEntity();
                invoiceFailureEntity.setImageNumber(row.getString(IMAGE_NO));
                invoiceFailureEntity.setInvoiceNo(row.getString(INVOICE_NO));
                List<InvoiceFailureEntity> invoiceFailureEntityList;
                // Records with different raw codes that map to the same code type land in one
                // group.
                String enumErrorCodeKey = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorCode();
                if (resultMap.get(enumErrorCodeKey) != null) {
                    invoiceFailureEntityList = resultMap.get(enumErrorCodeKey);
                    boolean existFlag = false;
                    for (InvoiceFailureEntity entity : invoiceFailureEntityList) {
                        if (Objects.equals(entity.getInvoiceNo(), row.getString(INVOICE_NO))) {
                            existFlag = true;
                        }
                    }
                    if (!existFlag) {
                        invoiceFailureEntityList.add(invoiceFailureEntity);
                    }
                } else {
                    invoiceFailureEntityList = new ArrayList<>();
                    invoiceFailureEntityList.add(invoiceFailureEntity);
                }
                resultMap.put(enumErrorCodeKey, invoiceFailureEntityList);
            }
        }
        return resultMap;
    }

    /**
     * A010 carries status "none" and no deduction; the failure details travel in the decision's
     * failure map.
     */
    private InvoiceImageRuleResult createFailureInvoiceMessage() {
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A010");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("none");
        // 识别失败的发票信息
        ruleResultFailed.setText(ResManager.loadKDString("识别失败的发票信息", "InvoiceExecutor_20", "data-idi-core"));
        return ruleResultFailed;
    }

    /**
     * 收集查询发票所需的参数：自定义参数、应付单关联的发票，以及单据本身。
     */
    private static List<CustomInvoiceParamValue> achieveExpense(DynamicObject dynamicBillObj, CustomInvoiceParam cip) {
        // Keys are returned in a fixed order. First come the entries from the custom parameter
        // config, then one "ap_invoice_<id>" key per linked invoice of an ap_finapbill bill, and
        // finally, always, "<entity>_<pk>" for the bill itself, so the list is never empty.
        List<CustomInvoiceParamValue> list = new ArrayList<>(2);
        String entityNumber = dynamicBillObj.getDynamicObjectType().getName();
        SchemaExecutorLogger.info("bill type is  " + entityNumber, new Object[]{});
        if (cip != null) {
            Object clientId = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getClientId(), true).getValue();
            List<String> clientIdList;
            // Each configured field yields either a list (from an entry field) or a single value,
            // which becomes a one-element list that may hold null.
            if (clientId instanceof List) {
                clientIdList = (List<String>) clientId;
            } else {
                clientIdList = new ArrayList<>(2);
                clientIdList.add(clientId == null ? null : clientId.toString());
            }
            Object secret = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getSecret(), true).getValue();
            List<String> secretList;
            if (secret instanceof List) {
                secretList = (List<String>) secret;
            } else {
                secretList = new ArrayList<>(2);
                secretList.add(secret == null ? null : secret.toString());
            }
            Object bxdKey = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getBxdKey(), true).getValue();
            List<String> bxdKeyList;
            if (bxdKey instanceof List) {
                bxdKeyList = (List<String>) bxdKey;
            } else {
                bxdKeyList = new ArrayList<>(2);
                bxdKeyList.add(bxdKey == null ? null : bxdKey.toString());
            }
            int count = 1;
            count = Math.max(count, clientIdList.size());
            count = Math.max(count, secretList.size());
            count = Math.max(count, bxdKeyList.size());
            String entryName = cip.achieveEntry(EntityMetadataCache.getDataEntityType(entityNumber));
            // With single values, the one key gets row index 0 when the parameter config names an
            // entry and -1 otherwise. Keys whose isEmpty reports true are dropped.
            if (count == 1) {
                CustomInvoiceParamValue cipv = new CustomInvoiceParamValue(StringUtils.isNotEmpty(entryName) ? 0 : -1,
                        clientIdList.isEmpty() ? null : clientIdList.get(0),
                        secretList.isEmpty() ? null : secretList.get(0),
                        bxdKeyList.isEmpty() ? null : bxdKeyList.get(0));
                if (!cipv.isEmpty()) {
                    list.add(cipv);
                }
            } else {
                // 列表长度不足时沿用最后一个值
                for (int entryIndex = 0; entryIndex < count; entryIndex++) {
                    // With lists of different lengths, count is the longest length and shorter
                    // lists repeat their last value. Three client ids, one secret and two keys
                    // give rows 0, 1 and 2 as (c0,s0,k0), (c1,s0,k1) and (c2,s0,k1).
                    String clientIdValue = clientIdList.isEmpty() ? null
                            : entryIndex >= clientIdList.size() ? clientIdList.get(clientIdList.size() - 1)
                            : clientIdList.get(entryIndex);
                    String secretValue = secretList.isEmpty() ? null
                            : entryIndex >= secretList.size() ? secretList.get(secretList.size() - 1)
                            : secretList.get(entryIndex);
                    String bxdKeyValue = bxdKeyList.isEmpty() ? null
                            : entryIndex >= bxdKeyList.size() ? bxdKeyList.get(bxdKeyList.size() - 1)
                            : bxdKeyList.get(entryIndex);
                    CustomInvoiceParamValue entryCipv = new CustomInvoiceParamValue(entryIndex, clientIdValue,
                            secretValue, bxdKeyValue);
                    if (!entryCipv.isEmpty()) {
                        list.add(entryCipv);
                    }
                }
            }
            SchemaExecutorLogger.info("CustomInvoiceParam expenseId has %s", new Object[]{list.toString()});
        }
        if ("ap_finapbill".equals(entityNumber)) {
            DataSet dataSet = QueryServiceHelper.queryDataSet("IDIInvoicePiaoZoneHelper.achieveExpense", "ap_finapbill",
                    "inventry.invid", new QFilter[]{new QFilter("id", "=", dynamicBillObj.getLong("id"))},
                    null);
            try (dataSet) {
                for (Row row : dataSet) {
                    // Links with an id of zero or less are skipped; each remaining one adds a key
                    // with row index -2.
                    long invoiceId = row.getLong("inventry.invid");
                    if (invoiceId <= 0L) {
                        continue;
                    }
                    String reimbursementId = new StringBuilder().append("ap_invoice").append('_').append(invoiceId).toString();
                    CustomInvoiceParamValue paramValue = new CustomInvoiceParamValue(-2, null, null, reimbursementId);
                    list.add(paramValue);
                }
            }
            SchemaExecutorLogger.info("ap_finapbill expenseId has %s", new Object[]{list.toString()});
        }
        // The bill-level key is added last, also with row index -2, so it never uses custom
        // parameters.
        String reimbursementId = new StringBuilder().append(entityNumber).append('_')
                .append(dynamicBillObj.getPkValue()).toString();
        CustomInvoiceParamValue paramValue = new CustomInvoiceParamValue(-2, null, null, reimbursementId);
        list.add(paramValue);
        SchemaExecutorLogger.info("other expenseId has %s", new Object[]{list.toString()});
        return list;
    }

    private boolean findDeductionGradeConfigPass(List<DeductionGradeConfig> deductionGradeConfigList,
                                                 DeductionGradeConfig.DeductionGradeItem item) {
        // Returns the pass flag of the first config whose item type matches. With no match, only a
        // failed start condition counts as a pass.
        if (kd.bos.util.CollectionUtils.isNotEmpty(deductionGradeConfigList)) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                if (config.getItem().getType().equals(item.getType())) {
                    return config.isPass();
                }
            }
        }
        // 未配置时，仅启动条件不满足视为通过
        return DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH == item;
    }

    /**
     * Implements rule A003 for the invoices loaded by execute. Invoices are split into four
     * groups: general invoices, matched on number plus code; type 10 and type 9 invoices, matched
     * on indexfield; and type 19 invoices, matched on number. Each group is queried against rows
     * of other bills. idi_invoice matches that carry full credentials are not matched directly:
     * their bills are re-queried through reloadInvoice and the fresh records are matched instead.
     */
    private static class DuplicateInvoiceValidator extends BaseInvoiceValidator implements IInvoiceValidator{
        private static final String ruleNo = "A003";
        private Decision decision;
        private DynamicObject billObj;
        private List<Map<String, Object>> invoiceList;
        private List<InvoiceImageResult> invoiceImageResults;
        private QFilter ocrInvoiceFilter;
        private SchemaContext schemaContext;
        private DeductionGrade deductionGrade;
        private boolean useInvoiceCloud;
        private Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList;

        public DuplicateInvoiceValidator(Decision decision,
                                         DynamicObject billObj,
                                         List<Map<String, Object>> invoiceList,
                                         List<InvoiceImageResult> invoiceImageResults,
                                         QFilter ocrInvoiceFilter,
                                         SchemaContext schemaContext,
                                         DeductionGrade deductionGrade,
                                         Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList) {
            super();
            this.decision = decision;
            this.billObj = billObj;
            this.invoiceList = invoiceList;
            this.invoiceImageResults = invoiceImageResults;
            this.ocrInvoiceFilter = ocrInvoiceFilter;
            this.schemaContext = schemaContext;
            this.deductionGrade = deductionGrade;
            this.repeatInvoiceList = repeatInvoiceList;
            // The invoice-cloud switch is read again from ParamFactory here rather than taken from
            // the executor.
            useInvoiceCloud = ParamFactory.getUseInvoiceCloud();
        }

        /**
         * In invoice-cloud mode, the repeats reported by the helper decide the result. Otherwise
         * the steps run in order: separate the invoices, query both entities, reload credentialled
         * matches, then judge each group. Any failing group fails the rule.
         */
        @Override
        public InvoiceImageRuleResult validate() {
            if (!decision.getInvoiceConfig().isDuplicate()) {
                return null;
            }

            InvoiceImageRuleResult ruleResultPass = createRuleResult(ruleNo, true, "green",
                    ResManager.loadKDString("不存在重复使用的发票", "InvoiceExecutor_5", "data-idi-core"));
            InvoiceImageRuleResult ruleResultFailed = createRuleResult(ruleNo, false, "alarming",
                    ResManager.loadKDString("存在重复使用的发票", "InvoiceExecutor_6", "data-idi-core"));
            if (useInvoiceCloud) {
                return invoiceCloudDuplicate(ruleResultPass, ruleResultFailed);
            }

            InvoiceImageRuleResult ruleResult = ruleResultPass;
            boolean isRulePass = true;
            Set<String> invoiceNoSet = new HashSet<>(invoiceList.size());
            Set<String> invoiceCodeSet = new HashSet<>(invoiceList.size());
            List<Map<String, Object>> invoiceDataList = new ArrayList<>(invoiceList.size());
            Set<String> planeInvoiceSet = new HashSet<>(invoiceList.size());
            Set<String> trainInvoiceSet = new HashSet<>(invoiceList.size());
            Set<String> taxPaidProofSet = new HashSet<>(invoiceList.size());

            Map<String, Long> planeInvoiceMap = new HashMap<>(invoiceList.size());
            Map<String, Long> trainInvoiceMap = new HashMap<>(invoiceList.size());
            Map<String, Long> taxPaidProofMap = new HashMap<>(invoiceList.size());
            //本次普通发票的类型集合
            Set<String> billInvoiceTypeSet = new HashSet<>();
            // 分离发票
            separateInvoice(invoiceNoSet, invoiceCodeSet, invoiceDataList, planeInvoiceSet, planeInvoiceMap, trainInvoiceSet,
                    trainInvoiceMap, taxPaidProofSet, taxPaidProofMap, billInvoiceTypeSet);

            // 单据id, 发票数据
            Map<String, List<String[]>> duplicatedBillInvoiceMap = new HashMap<>(10);
            // 单据类型，单据Id倒排索引
            Map<String, List<Long>> billMap = new HashMap<>(10);
            // The two maps record the credentials of each other bill's idi_invoice matches, keyed
            // by bill id, and the bill ids, keyed by bill type, so reloadInvoice can fetch fresh
            // data for those bills.
            Map<String, List<String[]>> invoiceNoDataMap = getDuplicateInvoiceList("bos_invoice",
                    invoiceNoSet, invoiceCodeSet, duplicatedBillInvoiceMap, billMap, billInvoiceTypeSet);
            Map<String, List<String[]>> invoiceNoDataMapTwo = getDuplicateInvoiceList("idi_invoice",
                    invoiceNoSet, invoiceCodeSet, duplicatedBillInvoiceMap, billMap, billInvoiceTypeSet);

            // idi_invoice entries replace bos_invoice entries with the same number_code key rather
            // than being merged with them.
            invoiceNoDataMap.putAll(invoiceNoDataMapTwo);

            // 火车和飞机发票按 indexfield 检查重复
            Map<String, List<List<String>>> planeAndTrainInvoiceNoDataMap = new HashMap<>(0);
            // Type 10 and type 9 invoices are queried only when at least one of them is present.
            if (!planeInvoiceMap.isEmpty() || !trainInvoiceMap.isEmpty()) {
                planeAndTrainInvoiceNoDataMap = getDuplicateInvoiceListByTrainAndPlane("bos_invoice", planeInvoiceMap, planeInvoiceSet,
                        trainInvoiceMap, trainInvoiceSet, duplicatedBillInvoiceMap, billMap);
                Map<String, List<List<String>>> planeAndTrainInvoiceNoDataMapTwo = getDuplicateInvoiceListByTrainAndPlane("idi_invoice", planeInvoiceMap, planeInvoiceSet,
                        trainInvoiceMap, trainInvoiceSet, duplicatedBillInvoiceMap, billMap);

                planeAndTrainInvoiceNoDataMap.putAll(planeAndTrainInvoiceNoDataMapTwo);
            }

            Map<String, List<List<String>>> taxPaidProofNoDataMap = new HashMap<>(0);
            if (!taxPaidProofSet.isEmpty()) {
                // Type 19 invoices are queried in bos_invoice only; idi_invoice records of that
                // type can still be added from reloaded data.
                taxPaidProofNoDataMap = getDuplicateInvoiceListByTaxPaidProof("bos_invoice", taxPaidProofSet, duplicatedBillInvoiceMap, billMap);
            }

            // Reloaded records are routed by type and added to the same maps, but only for numbers
            // or keys present on this bill.
            if (!duplicatedBillInvoiceMap.isEmpty()) {
                // 重新加载发票最新数据
                List<DynamicObject> reloadInvoiceList = reloadInvoice(duplicatedBillInvoiceMap, billMap);
                // 分离重复开票相关的发票数据
                separateDuplicatedInvoice(reloadInvoiceList, invoiceNoDataMap, invoiceNoSet, invoiceCodeSet, planeAndTrainInvoiceNoDataMap, planeInvoiceSet, trainInvoiceSet,
                        taxPaidProofSet, taxPaidProofNoDataMap);
            }

            // 检查当前单的发票重复信息
            if (!invoiceDataList.isEmpty()) {
                boolean isPass = checkInvoice(invoiceDataList, invoiceNoDataMap, ruleResultPass, ruleResultFailed);
                if (!isPass) {
                    isRulePass = false;
                }
            }

            // 检查当前单的飞机发票重复信息
            if (!planeInvoiceMap.isEmpty()) {
                boolean isPass = checkTrainAndPlane(planeAndTrainInvoiceNoDataMap, planeInvoiceMap, ruleResultPass, ruleResultFailed);
                if (!isPass) {
                    isRulePass = false;
                }
            }

            // 检查当前单的火车发票重复信息
            if (!trainInvoiceMap.isEmpty()) {
                boolean isPass = checkTrainAndPlane(planeAndTrainInvoiceNoDataMap, trainInvoiceMap, ruleResultPass, ruleResultFailed);
                if (!isPass) {
                    isRulePass = false;
                }
            }

            // 检查当前单的完税重复信息
            if (!taxPaidProofNoDataMap.isEmpty()) {
                // The tax-proof group is judged only when matches were found, so type 19 invoices
                // without any match get no A003 entry.
                boolean isPass = checkTaxPaidProof(taxPaidProofNoDataMap, taxPaidProofMap, ruleResultPass, ruleResultFailed);
                if (!isPass) {
                    isRulePass = false;
                }
            }

            // The deduction is applied once for the whole rule.
            if (!isRulePass) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            }

            return ruleResult;
        }

        /**
         * For each tax-proof number on this bill, any match on another bill fails the invoice and
         * attaches the matches. An empty number passes.
         */
        private boolean checkTaxPaidProof(Map<String, List<List<String>>> taxPaidProofNoDataMap, Map<String, Long> taxPaidProofMap, InvoiceImageRuleResult ruleResultPass, InvoiceImageRuleResult ruleResultFailed) {
            Set<Map.Entry<String, Long>> taxPaidProofEntrySet = taxPaidProofMap.entrySet();
            boolean isRulePass = true;
            for (Map.Entry<String, Long> stringLongEntry : taxPaidProofEntrySet) {
                String taxPaidProofNo = stringLongEntry.getKey();
                Long invoiceId = stringLongEntry.getValue();

                List<List<String>> duplicatedList = StringUtils.isEmpty(taxPaidProofNo) ? new ArrayList<>() : taxPaidProofNoDataMap.get(taxPaidProofNo);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                boolean invoicePass = CollectionUtils.isEmpty(duplicatedList);

                if (invoicePass) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                }
            }

            return isRulePass;
        }

        /**
         * Judges each general invoice through isDuplicated against the merged matches and attaches
         * the duplicate rows to failing invoices.
         */
        private boolean checkInvoice(List<Map<String, Object>> invoiceDataList, Map<String, List<String[]>> invoiceNoDataMap,
                                     InvoiceImageRuleResult ruleResultPass,
                                     InvoiceImageRuleResult ruleResultFailed) {
            boolean isRulePass = true;
            for (Map<String, Object> invoiceData : invoiceDataList) {
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                String invoiceNo = (String) invoiceData.get(INVOICE_NO);
                String invoiceCode = (String) invoiceData.get(INVOICE_CODE);
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);

                List<List<String>> duplicatedList = isDuplicated(invoiceNoDataMap, billObj.getString("id"),
                        invoiceNo, invoiceCode, invoiceType);

                boolean invoicePass = duplicatedList.isEmpty();

                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (invoicePass) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                }
            }

            return isRulePass;
        }

        /**
         * Applies the same judgement to type 10 or type 9 invoices keyed by indexfield; an empty
         * key passes. The map holds one invoice id per key, so two invoices of this bill with the
         * same key are judged once.
         */
        private boolean checkTrainAndPlane(Map<String, List<List<String>>> planeAndTrainInvoiceNoDataMap, Map<String, Long> planeOrTrainInvoiceMap, InvoiceImageRuleResult ruleResultPass, InvoiceImageRuleResult ruleResultFailed) {
            Set<Map.Entry<String, Long>> planeInvoiceEntrySet = planeOrTrainInvoiceMap.entrySet();
            boolean isRulePass = true;
            for (Map.Entry<String, Long> stringLongEntry : planeInvoiceEntrySet) {
                // 重复标识 key 为 indexfield 的值
                String duplicatedKey = stringLongEntry.getKey();
                Long invoiceId = stringLongEntry.getValue();

                List<List<String>> duplicatedList = StringUtils.isEmpty(duplicatedKey) ? new ArrayList<>() : planeAndTrainInvoiceNoDataMap.get(duplicatedKey);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                boolean invoicePass = CollectionUtils.isEmpty(duplicatedList);
                if (invoicePass) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                }
            }
            return isRulePass;
        }

        /**
         * A stored record counts as a duplicate only if it belongs to another bill and has the
         * same type and code; the lookup key already fixes the number. Each duplicate is returned
         * as [page, image number, invoice number].
         */
        private List<List<String>> isDuplicated(Map<String, List<String[]>> invoiceNoDataMap, String billId, String invoiceNo,
                                                String invoiceCode, String invoiceType) {
            if (StringUtils.isEmpty(invoiceNo)) {
                return new ArrayList<>();
            }

            String key = buildDuplicateKey(invoiceNo, invoiceCode);
            List<String[]> invoiceList = invoiceNoDataMap.get(key);
            if (invoiceList == null || invoiceList.isEmpty()) {
                return new ArrayList<>();
            }

            List<List<String>> duplicateInvoiceList = new ArrayList<>();
            Set<String> duplicateSet = new HashSet<>();
            String showKey;
            for (String[] invoiceData : invoiceList) {
                // Rows with the same number, image number and page are listed only once.
                showKey = String.format("%s_%s_%s", invoiceData[INDEX_INVOICENO], invoiceData[INDEX_IMAGENO],
                        invoiceData[INDEX_IMAGEPAGE]);
                // 排除当前单据，且发票类型、发票代码一致时才算重复
                if (!invoiceData[INDEX_BILLID].equals(billId)
                        && invoiceType.equals(invoiceData[INDEX_INVOICETYPE])
                        && invoiceCode.equals(invoiceData[INDEX_INVOICECODE])
                        && duplicateSet.add(showKey)) {
                    List<String> duplicateInvoice = new ArrayList<>(3);
                    duplicateInvoice.add(invoiceData[INDEX_IMAGEPAGE]);
                    duplicateInvoice.add(invoiceData[INDEX_IMAGENO]);
                    duplicateInvoice.add(invoiceData[INDEX_INVOICENO]);
                    duplicateInvoiceList.add(duplicateInvoice);
                }
            }

            return duplicateInvoiceList;
        }

        /**
         * Routes each reloaded record by type: types 9 and 10 by indexfield, type 19 by number,
         * and all others by number and code. A record is kept only if its key occurs on this bill.
         * For general invoices, number and code are checked separately, so a kept pair may be
         * stored under a key no invoice of this bill looks up.
         */
        private void separateDuplicatedInvoice(List<DynamicObject> reloadInvoiceList, Map<String, List<String[]>> invoiceNoDataMap,
                                               Set<String> invoiceNoSet, Set<String> invoiceCodeSet,
                                               Map<String, List<List<String>>> planeAndTrainInvoiceNoDataMap, Set<String> planeInvoiceSet,
                                               Set<String> trainInvoiceSet, Set<String> taxPaidProofSet, Map<String, List<List<String>>> taxPaidProofDataMap) {
            if (CollectionUtils.isEmpty(reloadInvoiceList)) {
                return;
            }

            String invoiceType;
            String invoiceNo;
            String invoiceCode;
            String trainDuplicate;
            for (DynamicObject invoiceDynamicObject : reloadInvoiceList) {
                invoiceType = invoiceDynamicObject.getString(INVOICE_TYPE);
                // Only the exact codes 9, 10 and 19 take the special routes; any other code goes
                // to number-and-code matching.
                switch (invoiceType) {
                    case "9":
                        trainDuplicate = invoiceDynamicObject.getString(DUPLICATEFIELD);
                        if (trainInvoiceSet.contains(trainDuplicate)) {
                            createDuplicateInvoiceByTrainAndPlane(invoiceDynamicObject, false, planeAndTrainInvoiceNoDataMap);
                        }
                        break;
                    case "10":
                        String planeDuplicate = invoiceDynamicObject.getString(DUPLICATEFIELD);
                        if (planeInvoiceSet.contains(planeDuplicate)) {
                            createDuplicateInvoiceByTrainAndPlane(invoiceDynamicObject, true, planeAndTrainInvoiceNoDataMap);
                        }
                        break;
                    case "19":
                        String taxPaidProofNo = invoiceDynamicObject.getString("invoiceno");
                        if (taxPaidProofSet.contains(taxPaidProofNo)) {
                            collectDuplicateInvoiceDataByTaxPaidProof(invoiceDynamicObject, taxPaidProofDataMap);
                        }
                        break;
                    default:
                        invoiceNo = invoiceDynamicObject.getString(INVOICE_NO);
                        invoiceCode = invoiceDynamicObject.getString(INVOICE_CODE);
                        if (invoiceNoSet.contains(invoiceNo) && invoiceCodeSet.contains(invoiceCode)) {
                            collectDuplicateInvoiceData(invoiceDynamicObject, invoiceNoDataMap);
                        }
                        break;
                }
            }

        }

        /**
         * For each other bill with credentialled idi_invoice matches, loads the bill and queries
         * the external invoice API once per distinct credential set. Outside bill control, the
         * idi_invoice rows of those bills are replaced by the fresh ones; under bill control, a
         * save message is published instead. A bill that no longer loads gets an empty message
         * and, outside bill control, loses its idi_invoice rows with nothing saved back.
         */
        private List<DynamicObject> reloadInvoice(Map<String, List<String[]>> duplicatedBillInvoiceMap,
                                                  Map<String, List<Long>> billMap) {
            InvoiceConfig invoiceConfig = decision.getInvoiceConfig();

            List<DynamicObject> invoiceList = new ArrayList<>(5);
            if (!duplicatedBillInvoiceMap.isEmpty()) {
                Map<String, DynamicObject> billObjMap = new HashMap<>(billMap.size());

                billMap.forEach((billType, billIdsOfType) -> {
                    if (!CollectionUtils.isEmpty(billIdsOfType)) {
                        // 先以 null 占位，已删除的单据加载不到时保持为 null
                        for (Long aLong : billIdsOfType) {
                            // The placeholders let bills that no longer exist be recognised below,
                            // since load returns only the existing ones.
                            billObjMap.put(String.valueOf(aLong), null);
                        }
                        DynamicObject[] billObjs = BusinessDataServiceHelper.load(
                                billType, "id",
                                new QFilter[]{new QFilter("id", "in", billIdsOfType)});
                        for (DynamicObject dynamicObject : billObjs) {
                            billObjMap.put(String.valueOf(dynamicObject.get("id")), dynamicObject);
                        }
                    }
                });

                List<Object> billIdList = new ArrayList<>(10);
                List<IDIMqMessagePublisher.BatchInvoiceParam> batchInvoiceParamList = new ArrayList<>(10);
                billObjMap.forEach((billIdStr, dynamicObjBill) -> {
                    List<String[]> duplicatedInvoiceMesgList = duplicatedBillInvoiceMap.get(billIdStr);
                    if (!CollectionUtils.isEmpty(duplicatedInvoiceMesgList)) {
                        billIdList.add(billIdStr);
                        // A null here means the bill could not be loaded, so only an empty save
                        // message is queued for its id.
                        if (dynamicObjBill == null) {
                            IDIMqMessagePublisher.BatchInvoiceParam batchInvoiceParam = IDIMqMessagePublisher.createOf(billIdStr,
                                    "", "", "", "", null);
                            batchInvoiceParamList.add(batchInvoiceParam);
                        } else {
                            String billType = dynamicObjBill.getDataEntityType().getName();

                            try {
                                IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> invoicePiaoZoneApiAbutment
                                        = new InvoicePiaoZoneApiAbutmentImpl();
                                List<CustomInvoiceParamValue> expenseIdList = achieveOldBillExpense(
                                        duplicatedInvoiceMesgList);

                                if (!expenseIdList.isEmpty()) {
                                    long startTime = System.currentTimeMillis();
                                    List<DynamicObject> subInvoiceDataList;

                                    for (CustomInvoiceParamValue customInvoiceParamValue : expenseIdList) {

                                        UrlParam urlParam = new UrlParam();
                                        String url = ParamFactory.getString("FPY_URL");
                                        urlParam.setUrl(url);
                                        urlParam.setCustomerKey(customInvoiceParamValue.getClientIdValue());
                                        urlParam.setSecret(customInvoiceParamValue.getSecretValue());

                                        // Reload keys carry row index -2, so the custom-parameter
                                        // flag is always false here.
                                        InvoicePiaoZoneParam invoicePiaoZoneParam = new InvoicePiaoZoneParam(dynamicObjBill,
                                                billType, invoiceConfig.isUseCustomInvoiceParam()
                                                && customInvoiceParamValue.getEntryRowIndex() >= -1, customInvoiceParamValue.getBxdKeyValue());
                                        invoicePiaoZoneApiAbutment.validate(urlParam, invoicePiaoZoneParam);
                                        String invoiceResultStr = invoicePiaoZoneApiAbutment.apiAction(urlParam, invoicePiaoZoneParam);
                                        subInvoiceDataList = invoicePiaoZoneApiAbutment.parseResult(invoiceResultStr, invoicePiaoZoneParam);
                                        if (!subInvoiceDataList.isEmpty()) {
                                            for (DynamicObject invoiceDynamicObject : subInvoiceDataList) {
                                                invoiceDynamicObject.set("clientid", urlParam.getCustomerKey());
                                                invoiceDynamicObject.set("secret", urlParam.getSecret());
                                                invoiceDynamicObject.set("bxdkey", customInvoiceParamValue.getBxdKeyValue());
                                                invoiceDynamicObject.set("billtype", billType);
                                            }
                                            invoiceList.addAll(subInvoiceDataList);

                                            List<String> invoiceResultStrList = new ArrayList<>(2);
                                            invoiceResultStrList.add(invoiceResultStr);
                                            IDIMqMessagePublisher.BatchInvoiceParam batchInvoiceParam = IDIMqMessagePublisher.createOf(billIdStr, billType,
                                                    customInvoiceParamValue.getClientIdValue(),
                                                    customInvoiceParamValue.getSecretValue(),
                                                    customInvoiceParamValue.getBxdKeyValue(),
                                                    invoiceResultStrList);
                                            batchInvoiceParamList.add(batchInvoiceParam);
                                        }

                                    }
                                    SchemaExecutorLogger.info("use invoice piao zone  query :%d, cost: %d (ms)",
                                            new Object[]{expenseIdList.size(), System.currentTimeMillis() - startTime});
                                }
                            } catch (Exception e) {
                                // Errors are mapped the same way as in queryInvoiceData, and one
                                // failing bill aborts the whole duplicate check.
                                SchemaExecutorLogger.error(ResManager.loadKDString("发票信息解析失败",
                                        "InvoiceExecutor_0", "data-idi-core"), e);
                                String message = ResManager.loadKDString("找不到费用承担公司信息",
                                        "IDIInvoicePiaoZoneHelper_16", "data-idi-core");
                                // 用 message.equals(e.getMessage()) 避免 getMessage() 为空时的空指针异常
                                if (!message.equals(e.getMessage())) {
                                    message = ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0",
                                            "data-idi-core");
                                }
                                throw new KDBizException(message);
                            }
                        }
                    }
                });

                // Deletion uses every bill id that had credentialled matches, whether or not
                // anything was reloaded for it.
                if (!schemaContext.isBillControl()) {
                    if (!CollectionUtils.isEmpty(billIdList)) {
                        DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter(BILLID, "in", billIdList)});
                    }
                    if (!CollectionUtils.isEmpty(invoiceList)) {
                        SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
                    }
                } else {
                    if (!CollectionUtils.isEmpty(batchInvoiceParamList)) {
                        IDIMqMessagePublisher.sendBatSaveInvoiceAction(batchInvoiceParamList);
                    }
                }
            }

            return invoiceList;
        }

        /**
         * 根据重复发票记录的账号信息生成重新查询发票所需的参数（去重）。
         */
        private List<CustomInvoiceParamValue> achieveOldBillExpense(
                List<String[]> duplicatedInvoiceMesgList) {
            // 获得账号信息
            List<CustomInvoiceParamValue> reloadKeyList = new ArrayList<>(10);

            if (CollectionUtils.isEmpty(duplicatedInvoiceMesgList)) {
                return reloadKeyList;
            }

            // strings[0], the bill type, is not part of the key. The set removes repeated
            // credential triples as far as CustomInvoiceParamValue's equality allows.
            Set<CustomInvoiceParamValue> repleatSet = new HashSet<>(duplicatedInvoiceMesgList.size());
            CustomInvoiceParamValue cipv;
            for (String[] strings : duplicatedInvoiceMesgList) {
                cipv = new CustomInvoiceParamValue(-2,
                        strings[1],
                        // secretValue
                        strings[2],
                        // 申请id boxDKey
                        strings[3]);
                repleatSet.add(cipv);
            }

            reloadKeyList.addAll(repleatSet);

            return reloadKeyList;
        }

        /**
         * 以发票号码作为重复标识。
         *
         * @param entityNumber             实体名称
         * @param taxPaidProofSet          taxPaidProof List
         * @param duplicatedBillInvoiceMap 业务缓存数据
         * @param billMap                  单据类型与单据Id的缓存数据
         * @return 重复的taxProofSet
         */
        private Map<String, List<List<String>>> getDuplicateInvoiceListByTaxPaidProof(String entityNumber,
                                                                                      Set<String> taxPaidProofSet,
                                                                                      Map<String, List<String[]>> duplicatedBillInvoiceMap, Map<String, List<Long>> billMap) {

            // Queries type 19 rows with the same numbers on other bills, adding the configured
            // filter on bos_invoice. On idi_invoice, rows with all four credentials go to the
            // reload maps instead of the result.
            Map<String, List<List<String>>> result = new HashMap<>();
            QFilter filter = new QFilter("invoicetype", "=", "19");
            String billStr = String.valueOf(billObj.getString("id"));
            QFilter idFilter = new QFilter(BILLID, "!=", billStr);
            QFilter invoiceNoFilter = new QFilter(INVOICE_NO, "in", taxPaidProofSet);

            QFilter[] totalFilter;
            boolean isSscImg = "bos_invoice".equalsIgnoreCase(entityNumber);
            QFilter invoiceTypeFilter;

            if (isSscImg && this.ocrInvoiceFilter != null) {
                invoiceTypeFilter = ocrInvoiceFilter;
                totalFilter = new QFilter[] { invoiceNoFilter, idFilter, filter, invoiceTypeFilter };
            } else {
                totalFilter = new QFilter[] { invoiceNoFilter, idFilter, filter };
            }

            String selectField = isSscImg ? "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype"
                    : "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype,clientid,secret,billtype,bxdkey";
            DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.isDuplicated", entityNumber, selectField,
                    totalFilter, null);

            try (dataSet) {
                if (dataSet == null) {
                    return new HashMap<>();
                }

                for (Row row : dataSet) {
                    if (!isSscImg) {
                        String billId = row.getString(BILLID);
                        String[] billMesg = new String[4];
                        billMesg[0] = row.getString("billtype");
                        billMesg[1] = row.getString("clientid");
                        billMesg[2] = row.getString("secret");
                        billMesg[3] = row.getString("bxdkey");
                        if (StringUtils.isNotEmpty(billMesg[0]) &&
                                StringUtils.isNotEmpty(billMesg[1]) &&
                                StringUtils.isNotEmpty(billMesg[2]) &&
                                StringUtils.isNotEmpty(billMesg[3])) {
                            List<String[]> duplicatedInvoiceList = duplicatedBillInvoiceMap.computeIfAbsent(billId, k -> new ArrayList<>());
                            duplicatedInvoiceList.add(billMesg);
                            List<Long> billIdList = billMap.computeIfAbsent(billMesg[0], k -> new ArrayList<>());
                            billIdList.add(Long.valueOf(billId));
                            continue;
                        }
                    }

                    collectDuplicateInvoiceDataByTaxPaidProof(row, result);
                }
            }

            return result;
        }

        /**
         * 以 indexfield 为重复标识，飞机取 printNum，火车取 printingSequenceNo
         *
         * @param entityNumber             实体名称 idi_invoice    bos_invoice
         * @param planeInvoiceMap          planeInvoiceSet List Map
         * @param planeInvoiceSet          planeInvoiceSet List
         * @param trainInvoiceMap          trainInvoiceMap List Map
         * @param trainInvoiceSet          trainInvoiceMap List
         * @param duplicatedBillInvoiceMap 业务缓存数据
         * @param billMap                  单据类型与单据Id的缓存数据
         * @return 重复的indexField
         */
        private Map<String, List<List<String>>> getDuplicateInvoiceListByTrainAndPlane(String entityNumber,
                                                                                        Map<String, Long> planeInvoiceMap,
                                                                                        Set<String> planeInvoiceSet,
                                                                                        Map<String, Long> trainInvoiceMap,
                                                                                        Set<String> trainInvoiceSet,
                                                                                        Map<String, List<String[]>> duplicatedBillInvoiceMap, Map<String, List<Long>> billMap) {
            // Queries type 10 and/or type 9 rows of other bills whose indexfield matches any key
            // of this bill. Plane and train keys share one in-list, and only the types present on
            // this bill are included.
            Map<String, List<List<String>>> result = new HashMap<>();

            List<String> typeList = new ArrayList<>();
            if (!planeInvoiceMap.isEmpty()) {
                typeList.add("10");
            }

            if (!trainInvoiceMap.isEmpty()) {
                typeList.add("9");
            }

            QFilter filter = new QFilter(INVOICE_TYPE, "in", typeList);
            String billStr = String.valueOf(billObj.getString("id"));
            QFilter idFilter = new QFilter(BILLID, "!=", billStr);

            Set<String> keySet = new HashSet<>(planeInvoiceSet.size() + trainInvoiceSet.size());
            keySet.addAll(planeInvoiceSet);
            keySet.addAll(trainInvoiceSet);
            QFilter duplicateKeyFilter = new QFilter(DUPLICATEFIELD, "in", keySet);

            QFilter[] totalFilter;
            boolean isSscImg = "bos_invoice".equalsIgnoreCase(entityNumber);
            QFilter invoiceTypeFilter;

            if (isSscImg && this.ocrInvoiceFilter != null) {
                invoiceTypeFilter = ocrInvoiceFilter;
                totalFilter = new QFilter[]{duplicateKeyFilter, idFilter, filter, invoiceTypeFilter};
            } else {
                totalFilter = new QFilter[]{duplicateKeyFilter, idFilter, filter};
            }

            long startTime = System.currentTimeMillis();
            String selectFields = isSscImg ? "id,billid,invoicetype,imagenumber,imagepage,indexfield" : "id,billid,invoicetype,imagenumber,imagepage,indexfield,clientid,secret,billtype,bxdkey";
            DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.checkDuplicate", entityNumber, selectFields, totalFilter, null);

            try (dataSet) {
                // 查询到的数据行数
                int count = 0;
                for (Row row : dataSet) {
                    ++count;
                    if (!isSscImg) {
                        String billId = row.getString(BILLID);
                        String[] billMesg = new String[4];
                        billMesg[0] = row.getString("billtype");
                        billMesg[1] = row.getString("clientid");
                        billMesg[2] = row.getString("secret");
                        billMesg[3] = row.getString("bxdkey");
                        if (StringUtils.isNotEmpty(billMesg[0]) &&
                                StringUtils.isNotEmpty(billMesg[1]) &&
                                StringUtils.isNotEmpty(billMesg[2]) &&
                                StringUtils.isNotEmpty(billMesg[3])) {
                            List<String[]> duplicatedInvoiceList = duplicatedBillInvoiceMap.computeIfAbsent(billId, k -> new ArrayList<>());
                            duplicatedInvoiceList.add(billMesg);
                            List<Long> billIdList = billMap.computeIfAbsent(billMesg[0], k -> new ArrayList<>());
                            billIdList.add(Long.valueOf(billId));
                            continue;
                        }
                    }

                    createDuplicateInvoiceByTrainAndPlane(row, result);
                }

                SchemaExecutorLogger.info("cost time for checkTrainAndPlane (ms):%s, entityNumber: %s, count of data: %s", new Object[]{String.valueOf(System.currentTimeMillis() - startTime), entityNumber, String.valueOf(count)});
            }

            return result;
        }


        /**
         * 火车或者飞机重复发票
         *
         * @param invoiceData      发票数据
         * @param isPlane          是否为飞机
         * @param result           发票缓存数据
         */
        private void createDuplicateInvoiceByTrainAndPlane(DynamicObject invoiceData,
                                                           boolean isPlane,
                                                           Map<String, List<List<String>>> result) {

            // The record's imagepage is passed as stored; the core method turns it 1-based.
            createDuplicateInvoiceByTrainAndPlaneCore(
                    invoiceData.getString(DUPLICATEFIELD),
                    isPlane,
                    invoiceData.getString(IMAGE_PAGE),
                    invoiceData.getString(IMAGE_NO), result);
        }

        /**
         * 火车或者飞机重复发票
         *
         * @param row       发票影像和重复索引key记录
         * @param result    发票缓存数据
         */
        private void createDuplicateInvoiceByTrainAndPlane(Row row, Map<String, List<List<String>>> result) {
            // The plane flag comes from the row's type, with 10 taken as the plane type, as in
            // separateInvoice.
            String key = row.getString(DUPLICATEFIELD);
            String invoiceType = row.getString(INVOICE_TYPE);
            boolean isPlan = "10".equals(invoiceType);

            createDuplicateInvoiceByTrainAndPlaneCore(key,
                    isPlan, (String)row.get(IMAGE_PAGE), (String)row.get(IMAGE_NO), result);
        }

        /**
         * Appends [1-based page, image number, print number or printing sequence number] under the
         * indexfield key. A non-numeric page throws NumberFormatException.
         */
        private void createDuplicateInvoiceByTrainAndPlaneCore(String key, boolean isPlan,
                                                               String imagePage,
                                                               String imageNo,
                                                               Map<String, List<List<String>>> result) {
            List<List<String>> messageList = result.computeIfAbsent(key, k-> new ArrayList<List<String>>(3));
            List<String> mesg = new ArrayList<String>(5);
            if (StringUtils.isNotEmpty(imagePage)) {
                mesg.add(String.valueOf((Integer.parseInt(imagePage) + 1)));
            } else {
                mesg.add("");
            }
            mesg.add(imageNo);
            mesg.add(getPrintNumOrPrintingSequenceNo(key, isPlan ? "printNum" : "printingSequenceNo"));
            messageList.add(mesg);
        }

        /**
         * 通过key 获取打印号或者流水号
         *
         * @param key   key值，以 | 分隔
         * @param field 打印号或者流水号作为字段key
         * @return 打印号或流水号，找不到时为空串
         */
        private String getPrintNumOrPrintingSequenceNo(String key, String field) {
            // Returns the text after the field name plus one separator character, taken from the
            // first '|'-segment that contains the name. Key "a|printNum:E12" with field printNum
            // gives "E12". An empty key, or no segment with the name, gives "".
            if (StringUtils.isNotEmpty(key)) {
                String[] keyvalues = key.split("\\|");
                if (keyvalues != null) {
                    for (String keyvalue : keyvalues) {
                        if (StringUtils.isNotEmpty(keyvalue) && keyvalue.contains(field)) {
                            return keyvalue.substring(field.length() + 1);
                        }
                    }
                }
            }

            return "";
        }

        /**
         * 以发票号码作为重复标识。
         *
         * @param entityNumber             实体名称
         * @param invoiceNoSet             invoiceNoSet List
         * @param invoiceCodeSet           invoiceCodeSet List
         * @param duplicatedBillInvoiceMap 业务缓存数据
         * @param billMap                  单据类型与单据Id的缓存数据
         * @param billInvoiceTypeSet       本次发票类型的集合
         * @return 重复的发票
         */
        private Map<String, List<String[]>> getDuplicateInvoiceList(String entityNumber, Set<String> invoiceNoSet,
                                                                    Set<String> invoiceCodeSet,
                                                                    Map<String, List<String[]>> duplicatedBillInvoiceMap,
                                                                    Map<String, List<Long>> billMap,
                                                                    Set<String> billInvoiceTypeSet) {
            // The filter requires billid other than this bill, a number among this bill's numbers,
            // a code among its codes and a type among its general types. Being set-based, it can
            // return cross combinations, which isDuplicated narrows to an exact number, code and
            // type. Results are grouped under number_code keys.
            Map<String, List<String[]>> result = new HashMap<>();
            String billStr = String.valueOf(billObj.getString("id"));
            QFilter idFilter = new QFilter(BILLID, "!=", billStr);

            QFilter[] totalFilter;
            boolean isSscImg = "bos_invoice".equalsIgnoreCase(entityNumber);
            QFilter invoiceTypeFilter;

            QFilter filter = idFilter.and(new QFilter(INVOICE_NO, "in", invoiceNoSet));
            QFilter codeFilter = filter.and(new QFilter(INVOICE_CODE, "in", invoiceCodeSet));
            QFilter typeFilter = codeFilter.and(new QFilter(INVOICE_TYPE, "in", billInvoiceTypeSet));

            if (isSscImg && this.ocrInvoiceFilter != null) {
                invoiceTypeFilter = ocrInvoiceFilter;
                totalFilter = new QFilter[]{typeFilter.and(invoiceTypeFilter)};
            } else {
                totalFilter = new QFilter[]{typeFilter};
            }

            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票重复，过滤条件%s", "InvoiceExecutor_28", "data-idi-core"), Arrays.toString(totalFilter)), new Object[]{});

            String selectField = isSscImg ? "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype" :
                    "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype,clientid,secret,billtype,bxdkey";

            DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.isDuplicated",
                    entityNumber, selectField, totalFilter, "invoicecode,invoiceno");


            try (dataSet) {
                if (dataSet == null) {
                    return new HashMap<>();
                }

                for (Row row : dataSet) {
                    String invoiceType = row.getString(INVOICE_TYPE);
                    // Unsupported types are dropped before any routing.
                    if (!suportInvoiceTypeSet.contains(invoiceType)) {
                        continue;
                    }

                    // Only idi_invoice rows can be rerouted for reload. bos_invoice rows, and
                    // idi_invoice rows missing any credential, are collected directly.
                    if (!isSscImg) {
                        String billId = row.getString(BILLID);
                        String[] billMesg = new String[4];
                        billMesg[0] = row.getString("billtype");
                        billMesg[1] = row.getString("clientid");
                        billMesg[2] = row.getString("secret");
                        billMesg[3] = row.getString("bxdkey");
                        if (StringUtils.isNotEmpty(billMesg[0]) &&
                                StringUtils.isNotEmpty(billMesg[1]) &&
                                StringUtils.isNotEmpty(billMesg[2]) &&
                                StringUtils.isNotEmpty(billMesg[3])) {
                            List<String[]> duplicatedInvoiceList = duplicatedBillInvoiceMap.computeIfAbsent(billId, k -> new ArrayList<>());
                            duplicatedInvoiceList.add(billMesg);
                            List<Long> billIdList = billMap.computeIfAbsent(billMesg[0], k -> new ArrayList<>());
                            billIdList.add(Long.valueOf(billId));
                            continue;
                        }
                    }

                    collectDuplicateInvoiceData(row, result);
                }
            }

            return result;
        }

        /**
         * taxPaidProof 增加
         */
        private void collectDuplicateInvoiceDataByTaxPaidProof(DynamicObject inoviceDynamicObject,
                                                               Map<String, List<List<String>>> result) {

            collectDuplicateInvoiceDataByTaxPaidProofCore(
                    inoviceDynamicObject.getString(INVOICE_NO),
                    inoviceDynamicObject.getString(IMAGE_PAGE),
                    inoviceDynamicObject.getString(IMAGE_NO), result);
        }

        /**
         * taxPaidProof 增加
         */
        private void collectDuplicateInvoiceDataByTaxPaidProof(Row row, Map<String, List<List<String>>> result) {
            collectDuplicateInvoiceDataByTaxPaidProofCore(
                    row.getString(INVOICE_NO),
                    row.getString(IMAGE_PAGE),
                    row.getString(IMAGE_NO), result);
        }

        private void collectDuplicateInvoiceDataByTaxPaidProofCore(String taxPaidProofNo,
                                                                   String imagePage,
                                                                   String imageNo,
                                                                   Map<String, List<List<String>>> result) {
            // Groups matches by tax-proof number; each entry holds [1-based page, image number,
            // number].
            List<List<String>> messageList = result.computeIfAbsent(taxPaidProofNo, k-> new ArrayList<List<String>>(3));
            List<String> mesg = new ArrayList<String>(5);
            if (StringUtils.isNotEmpty(imagePage)) {
                mesg.add(String.valueOf((Integer.parseInt(imagePage) + 1)));
            } else {
                mesg.add("");
            }

            // 图片号
            mesg.add(imageNo);
            // 发票号码
            mesg.add(taxPaidProofNo);

            messageList.add(mesg);
        }

        /**
         * 普通发票 构建
         *
         * @param inoviceDynamicObject 发票动态对象
         * @param result               发票缓存数据
         */
        private void collectDuplicateInvoiceData(DynamicObject inoviceDynamicObject, Map<String, List<String[]>> result) {

            collectDuplicateInvoiceData(inoviceDynamicObject.getString(INVOICE_NO),
                    inoviceDynamicObject.getString(INVOICE_CODE),
                    inoviceDynamicObject.getString(IMAGE_PAGE),
                    inoviceDynamicObject.getString(IMAGE_NO),
                    inoviceDynamicObject.getString(BILLID),
                    inoviceDynamicObject.getString(INVOICE_TYPE), result);
        }

        /**
         * 普通发票 构建
         *
         * @param row    发票属性记录
         * @param result 发票缓存数据
         */
        private void collectDuplicateInvoiceData(Row row, Map<String, List<String[]>> result) {

            collectDuplicateInvoiceData(row.getString(INVOICE_NO),
                    row.getString(INVOICE_CODE),
                    row.getString(IMAGE_PAGE),
                    row.getString(IMAGE_NO),
                    row.getString(BILLID),
                    row.getString(INVOICE_TYPE), result);
        }

        /**
         * 按发票号码和发票代码归集重复发票信息
         *
         * @param invoiceNo    发票号码
         * @param invoiceCode  发票代码
         * @param imagePage    影像页码
         * @param imageNo      影像编号
         * @param billIdStr    相关单据Id
         * @param invoiceType  发票类型
         * @param result       发票缓存数据
         */
        private void collectDuplicateInvoiceData(String invoiceNo, String invoiceCode, String imagePage,
                                                 String imageNo, String billIdStr, String invoiceType, Map<String, List<String[]>> result) {
            // Stores one six-slot record under number_code, with the page made 1-based and the
            // slot order given by the INDEX_ constants.
            String key = buildDuplicateKey(invoiceNo, invoiceCode);
            List<String[]> duplicatedList = result.computeIfAbsent(key, k -> new ArrayList<String[]>());
            String[] messageList = new String[6];
            if (StringUtils.isNotEmpty(imagePage)) {
                messageList[INDEX_IMAGEPAGE] = String.valueOf((Integer.parseInt(imagePage) + 1));
            } else {
                messageList[INDEX_IMAGEPAGE] = "";
            }

            // 图片号
            messageList[INDEX_IMAGENO] = imageNo;
            // 发票号码
            messageList[INDEX_INVOICENO] = invoiceNo;
            // 单据Id
            messageList[INDEX_BILLID] = billIdStr;
            // 发票类型
            messageList[INDEX_INVOICETYPE] = invoiceType;
            // 发票代码
            messageList[INDEX_INVOICECODE] = invoiceCode;
            duplicatedList.add(messageList);
        }


        /**
         * 构建发票重复项的key
         * @param invoiceno 发票号码
         * @param invoicecode 发票代码
         * @return key 值
         */
        private String buildDuplicateKey(String invoiceno, String invoicecode) {

            // Number 00012345 and code 1100 give "00012345_1100"; a null part is rendered as
            // "null".
            return invoiceno + '_' + invoicecode;
        }



        /**
         * Splits this bill's checkable invoices into four groups. Type 10 and type 9 invoices are
         * keyed by indexfield and type 19 by number, with one invoice id per key, so a later
         * invoice with the same key replaces the earlier one. Every other supported type adds its
         * number, code and type to the query sets and the invoice to the general list.
         */
        private void separateInvoice(Set<String> invoiceNoSet,
                                     Set<String> invoiceCodeSet,
                                     List<Map<String, Object>> invoiceDataList,
                                     Set<String> planeInvoiceSet,
                                     Map<String, Long> planeInvoiceMap,
                                     Set<String> trainInvoiceSet,
                                     Map<String, Long> trainInvoiceMap,
                                     Set<String> taxProofSet,
                                     Map<String, Long> taxProofMap,
                                     Set<String> billInvoiceTypeSet) {
            for (Map<String, Object> invoiceData : invoiceList) {
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                // Only the exact codes 10, 9 and 19 take the special groups; any other supported
                // code, such as 09, is matched by number and code.
                if ("11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                    // 其他发票及不支持的类型不查重
                    continue;
                }

                if ("10".equals(invoiceType)) {
                    // 飞机
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    String key = (String) invoiceData.get(DUPLICATEFIELD);
                    planeInvoiceSet.add(key);
                    planeInvoiceMap.put(key, invoiceId);
                } else if ("9".equals(invoiceType)) {
                    // 火车
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    String key = (String) invoiceData.get(DUPLICATEFIELD);
                    trainInvoiceSet.add(key);
                    trainInvoiceMap.put(key, invoiceId);
                } else if ("19".equals(invoiceType)) {
                    //完税证明
                    String key = (String) invoiceData.get(INVOICE_NO);
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    taxProofSet.add(key);
                    taxProofMap.put(key, invoiceId);
                } else {
                    billInvoiceTypeSet.add(invoiceType);
                    invoiceNoSet.add((String) invoiceData.get(INVOICE_NO));
                    invoiceCodeSet.add((String) invoiceData.get(INVOICE_CODE));
                    invoiceDataList.add(invoiceData);
                }
            }
        }

        /**
         * Uses the repeat map loaded by queryInvoiceData. An invoice whose serial number has
         * repeat entries fails and gets one row per repeat: an empty page, the expense number,
         * this invoice's number and the serial number. Type 11 and unsupported types are skipped,
         * and the deduction is applied once.
         */
        private InvoiceImageRuleResult invoiceCloudDuplicate(InvoiceImageRuleResult ruleResultPass,
                                                             InvoiceImageRuleResult ruleResultFailed) {
            InvoiceImageRuleResult ruleResult = ruleResultPass;
            boolean isRulePass = true;
            for (Map<String, Object> invoiceData : invoiceList) {
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                if ("11".equals(invoiceType) || !suportInvoiceTypeSet.contains(invoiceType)) {
                    continue;
                }

                String serialNo = (String) invoiceData.get(SERIALNO.toLowerCase(Locale.ENGLISH));
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                // 检查重复 标识
                List<IDIInvoiceCloudHelper.RepeatInvoiceInfo> repeatInfoList;
                if (repeatInvoiceList != null
                        && (repeatInfoList = repeatInvoiceList.get(serialNo)) != null && !repeatInfoList.isEmpty()) {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    // 重复发票集合
                    List<List<String>> duplicatedList = new ArrayList<>(repeatInvoiceList.size());
                    for (IDIInvoiceCloudHelper.RepeatInvoiceInfo repeatInfo : repeatInfoList) {
                        List<String> messgeList = new ArrayList<>(4);
                        // 图片页号
                        messgeList.add("");
                        // 费用单号
                        messgeList.add(repeatInfo.getExpenseNum());
                        // 发票号码
                        messgeList.add((String) invoiceData.get(INVOICE_NO));
                        // 流水号
                        messgeList.add(serialNo);
                        duplicatedList.add(messgeList);
                    }
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                } else {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                }
            }

            if (!isRulePass) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            }

            return ruleResult;
        }


        public Decision getDecision() {
            return decision;
        }

        public void setDecision(Decision decision) {
            this.decision = decision;
        }

        public DynamicObject getBillObj() {
            return billObj;
        }

        public void setBillObj(DynamicObject billObj) {
            this.billObj = billObj;
        }

        public List<Map<String, Object>> getInvoiceList() {
            return invoiceList;
        }

        public void setInvoiceList(List<Map<String, Object>> invoiceList) {
            this.invoiceList = invoiceList;
        }

        public List<InvoiceImageResult> getInvoiceImageResults() {
            return invoiceImageResults;
        }

        public void setInvoiceImageResults(List<InvoiceImageResult> invoiceImageResults) {
            this.invoiceImageResults = invoiceImageResults;
        }

        public QFilter getOcrInvoiceFilter() {
            return ocrInvoiceFilter;
        }

        public void setOcrInvoiceFilter(QFilter ocrInvoiceFilter) {
            this.ocrInvoiceFilter = ocrInvoiceFilter;
        }

        public SchemaContext getSchemaContext() {
            return schemaContext;
        }

        public void setSchemaContext(SchemaContext schemaContext) {
            this.schemaContext = schemaContext;
        }

        public DeductionGrade getDeductionGrade() {
            return deductionGrade;
        }

        public void setDeductionGrade(DeductionGrade deductionGrade) {
            this.deductionGrade = deductionGrade;
        }

        public Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> getRepeatInvoiceList() {
            return repeatInvoiceList;
        }

        public void setRepeatInvoiceList(Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList) {
            this.repeatInvoiceList = repeatInvoiceList;
        }

    }

    /**
     * Builds the loop script for one custom rule and seeds its loop variables in the context map.
     * That map must be the one later passed to ScriptFormIdHandler.runScript, so the script can
     * read and update the variables.
     */
    private static class BatchScriptHandle {
        private Map<String, Object> ctxMap;
        private int entrySize;
        private String script;
        private String billTypeName;
        private Set<String> entryVars;
        private int invoiceEntrySize;
        private String invoiceEntityType;
        private boolean showAllCheckTrue;
        private Map<String, String> invoiceEntryPropTypeMap;

        public BatchScriptHandle(Map<String, Object> ctxMap,
                                 int entrySize, String script, String billTypeName,
                                 Set<String> entryVars , int invoiceEntrySize,
                                 String invoiceEntityType, boolean showAllCheckTrue, Map<String, String> invoiceEntryPropTypeMap) {
            this.ctxMap = ctxMap;
            this.entrySize = entrySize;
            this.script = script;
            this.billTypeName = billTypeName;
            this.entryVars = entryVars;
            this.invoiceEntrySize = invoiceEntrySize;
            this.invoiceEntityType = invoiceEntityType;
            this.showAllCheckTrue = showAllCheckTrue;
            this.invoiceEntryPropTypeMap = invoiceEntryPropTypeMap;
        }

        /**
         * With no items and showAllCheckTrue off, a condition C becomes "for( ;
         * entryRowIndex<entrySize; entryRowIndex++){ if(C){ scriptPass = true; break; } }", so
         * entryRowIndex stops at the first matching row. With items, an inner loop over
         * invoiceItemIndex is nested, and a check after it breaks the outer loop too. With
         * showAllCheckTrue on, no break occurs: any failing row clears allCheckTrue, as does a run
         * where nothing matched, including zero rows.
         */
        protected String handleScript() {
            String scrEntryScript = script;
            if (entryVars.size() > 0) {
                // 只能有一个
                String entryName = entryVars.iterator().next();
                scrEntryScript = ScriptUtils.setEntryIndexSingle(script, billTypeName, entryName,
                        "entryRowIndex",
                        false);
            }
            boolean hasItem = false;
            String invoiceItemScript = scrEntryScript;
            // Item field references are likewise rewritten to use invoiceItemIndex when the script
            // uses any item field.
            if (!invoiceEntryPropTypeMap.isEmpty()) {
                hasItem = true;
                invoiceItemScript = ScriptUtils.setEntryIndexSingle(scrEntryScript, invoiceEntityType,
                        DETAILITEM,
                        "invoiceItemIndex",
                        false);
            }

            StringBuilder forScript = new StringBuilder();
            // 默认不通过
            ctxMap.put("scriptPass", Boolean.FALSE);
            if (showAllCheckTrue) {
                ctxMap.put("allCheckTrue", Boolean.TRUE);
            }
            // entryRowIndex starts at 0 in the context and is not declared in the loop, so the
            // value it holds when the loop ends is the one customCheck reads back.
            ctxMap.put("entryRowIndex", 0);
            forScript.append("for( ; entryRowIndex<entrySize; entryRowIndex++){\n");
            ctxMap.put("entrySize", entrySize);

            if (hasItem) {
                forScript.append("for(var invoiceItemIndex=0; invoiceItemIndex<invoiceEntrySize; invoiceItemIndex++){\n");
                ctxMap.put("invoiceEntrySize", invoiceEntrySize);
            }

            if (showAllCheckTrue) {
                forScript.append ("if(").append(invoiceItemScript).append("){\nscriptPass = true;\n}else{\nallCheckTrue = false;\n}");
            } else {
                forScript.append ("if(").append(invoiceItemScript).append("){\nscriptPass = true;\nbreak;\n}");
            }

            if (hasItem) {
                forScript.append("}\n");
            }

            if (hasItem && !showAllCheckTrue) {
                forScript.append("if(scriptPass){\nbreak;\n}");
            }

            forScript.append("}\n");

            if (showAllCheckTrue) {
                forScript.append("if(!scriptPass && allCheckTrue){\nallCheckTrue = false;\n}");
            }

            return forScript.toString();
        }
    }

    /**
     * Shared factory for rule results, used by DuplicateInvoiceValidator to create its pass and
     * fail results.
     */
    private static class BaseInvoiceValidator {
        protected InvoiceImageRuleResult createRuleResult(String ruleNo, boolean isPass, String status, String mesg) {
            InvoiceImageRuleResult ruleResult = new InvoiceImageRuleResult();
            ruleResult.setRuleNo(ruleNo);
            ruleResult.setPass(isPass);
            ruleResult.setStatus(status);
            ruleResult.setText(mesg);
            return ruleResult;
        }
    }
}
