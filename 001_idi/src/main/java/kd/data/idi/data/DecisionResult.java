/*
 * Holds the outcome of evaluating a decision against a bill: the rule script, which rule matched,
 * the status string, display text, and one slot for each kind of supporting evidence (invoice
 * images, linked bills, logistics, bill flow, invoice checks, statistics, indicators, attachments,
 * API items, highlights, alarm). Every field is set from outside through setters and read back
 * through getters with no checks or derived logic, so the object holds only what the code that
 * fills it puts in. Lists and maps are stored and returned by reference, so a caller that mutates
 * a returned collection changes this result. The one stateful method is removeHighLightList, which
 * hands the highlight list over and clears it.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

public class DecisionResult {

    /**
     * empty：没有启用的决策规则<br/>
     * normal：没有命中风险<br/>
     * warnning：命中警告规则<br/>
     * alarming：命中控制规则<br/>
     */
    public static final String EMPTY_STATUS = "empty";

    /**
     * Four significant digits with half-up rounding, not four decimal places: 12.345 becomes 12.35
     * and 0.123456 becomes 0.1235.
     */
    public static final MathContext DECIMAL4 = new MathContext(4, RoundingMode.HALF_UP);

    /**
     * Built through DECIMAL4, but 100 has only three significant digits, so the value stays exact;
     * it matches the upper end of the 0-100 range noted on deductPercent.
     */
    public static final BigDecimal HUNDRED = new BigDecimal(100, DECIMAL4);

    /**
     * Zero under the same context; BigDecimal is immutable, so this shared instance can be reused
     * without being changed by callers.
     */
    public static final BigDecimal ZEROED = new BigDecimal(0, DECIMAL4);


    private Decision decision;
    private String script;
    private boolean oneVoteVeto;
    /**
     * Starts at -1, so a result whose match was never recorded reads differently from one where
     * setMatchRule stored 0 or any other non-negative value.
     */
    private int matchRule = -1;
    private DecisionFrontEndResult frontEndResult;
    private TableDataResult tableDataResult;
    private NewsResult newsResult;
    private String showText;
    private String status;
    private List<InvoiceImageResult> invoiceImageResults;
    private List<InvoiceImageRuleResult> invoiceImageRuleResults;
    //关联单据数据
    private List<LinkUpBillResult> linkUpBillResults;
    //物流数据
    private CourierDataResult courierDataResult;
    //单据流水数据
    private BillFlowResult billFlowResult;
    //发票查验数据
    private Map<String, List<InvoiceFailureEntity>> failureInvoiceMap;
    //统计数据
    private StatisticsResult statisticsResult;
    //扣分占比，0-100
    private BigDecimal deductPercent = null;
    //指标选择器
    private FasindexResult fasindexResult;
    //附件检测
    private List<LinkUpBillResult> attachmentResults;
    //支持接口通用对象传递结果用
    private List<ApiDecisionResultItem> apiDecisionResultItems;


    //用于标记需要高亮行的结果
    private List<BaseHighLight> highLightList;

    /**
     * Defaults to false and is set independently of llmParticipateStatus, which has its own
     * default, so the two can disagree unless both are set together.
     */
    private boolean aiParticipation;

    //不参与
    private String llmParticipateStatus = "3";

    private AlarmResult alarmResult;

    public Decision getDecision() {
        return decision;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isOneVoteVeto() {
        return oneVoteVeto;
    }

    public void setOneVoteVeto(boolean oneVoteVeto) {
        this.oneVoteVeto = oneVoteVeto;
    }

    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public TableDataResult getTableDataResult() {
        return tableDataResult;
    }

    public void setTableDataResult(TableDataResult tableDataResult) {
        this.tableDataResult = tableDataResult;
    }

    public NewsResult getNewsResult() {
        return newsResult;
    }

    public void setNewsResult(NewsResult newsResult) {
        this.newsResult = newsResult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public List<InvoiceImageResult> getInvoiceImageResults() {
        return invoiceImageResults;
    }

    public void setInvoiceImageResults(List<InvoiceImageResult> invoiceImageResults) {
        this.invoiceImageResults = invoiceImageResults;
    }

    public List<InvoiceImageRuleResult> getInvoiceImageRuleResults() {
        return invoiceImageRuleResults;
    }

    public void setInvoiceImageRuleResults(List<InvoiceImageRuleResult> invoiceImageRuleResults) {
        this.invoiceImageRuleResults = invoiceImageRuleResults;
    }

    public List<LinkUpBillResult> getLinkUpBillResults() {
        return linkUpBillResults;
    }

    public void setLinkUpBillResults(List<LinkUpBillResult> linkUpBillResults) {
        this.linkUpBillResults = linkUpBillResults;
    }

    public CourierDataResult getCourierDataResult() {
        return courierDataResult;
    }

    public void setCourierDataResult(CourierDataResult courierDataResult) {
        this.courierDataResult = courierDataResult;
    }

    public BillFlowResult getBillFlowResult() {
        return billFlowResult;
    }

    public void setBillFlowResult(BillFlowResult billFlowResult) {
        this.billFlowResult = billFlowResult;
    }

    public Map<String, List<InvoiceFailureEntity>> getFailureInvoiceMap() {
        return failureInvoiceMap;
    }

    public void setFailureInvoiceMap(Map<String, List<InvoiceFailureEntity>> failureInvoiceMap) {
        this.failureInvoiceMap = failureInvoiceMap;
    }

    public StatisticsResult getStatisticsResult() {
        return statisticsResult;
    }

    public void setStatisticsResult(StatisticsResult statisticsResult) {
        this.statisticsResult = statisticsResult;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    public FasindexResult getFasindexResult() {
        return fasindexResult;
    }

    public void setFasindexResult(FasindexResult fasindexResult) {
        this.fasindexResult = fasindexResult;
    }

    public List<LinkUpBillResult> getAttachmentResults() {
        return attachmentResults;
    }

    public void setAttachmentResults(List<LinkUpBillResult> attachmentResults) {
        this.attachmentResults = attachmentResults;
    }

    public List<ApiDecisionResultItem> getApiDecisionResultItems() {
        return apiDecisionResultItems;
    }

    public void setApiDecisionResultItems(List<ApiDecisionResultItem> apiDecisionResultItems) {
        this.apiDecisionResultItems = apiDecisionResultItems;
    }

    public List<BaseHighLight> getHighLightList() {
        return highLightList;
    }

    public void setHighLightList(List<BaseHighLight> highLightList) {
        this.highLightList = highLightList;
    }

    /**
     * Take-and-clear: returns the list that was held and sets the field to null, so a second call,
     * or a later getHighLightList, returns null. The returned list is the same object that
     * setHighLightList received, not a copy, and it is null if none was ever set.
     */
    public List<BaseHighLight> removeHighLightList() {
        List<BaseHighLight> newHighLightList = this.highLightList;
        this.highLightList = null;
        return newHighLightList;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }

    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public AlarmResult getAlarmResult() {
        return alarmResult;
    }

    public void setAlarmResult(AlarmResult alarmResult) {
        this.alarmResult = alarmResult;
    }
}
