/*
 * Holds one configured decision. The matchType string selects which of many optional
 * sub-configurations applies, alongside shared rules, a start condition and bill-control settings.
 * isNull reports whether almost nothing has been filled in. dataIntegrity checks that the name,
 * the type and the sub-configuration that type needs are present, and validate hands off to that
 * sub-configuration's own validate. extractProperties walks each non-null sub-configuration and
 * rule so each can add the fields it references into one caller-supplied set. Name and remarks
 * have a plain and a localized form, and the localized one wins when set.
 */
package kd.data.idi.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 智能决策
 */
public class Decision {
    /**
     * 决策名称
     */
    private String name;

    /**
     * When set, getName returns this instead of name. When null, getLocaleName builds a zh_CN
     * LocaleString from name.
     */
    private LocaleString localeName;

    /**
     * 类型
     */
    private String matchType;

    /**
     * 标识
     */
    private int mark;

    /**
     * 规则
     */
    private List<DecisionRule> rules;

    /**
     * 预警配置
     */
    private AlarmConfig alarm;

    /**
     * 新闻配置
     */
    private NewsConfig news;

    /**
     * 匹配单据
     */
    private BillInfo matchBill;

    /**
     * 前台配置
     */
    private DecisionFrontEndConfig frontEndConfig;

    /**
     * 总账配置
     */
    private GeneralLedger generalLedger;

    /**
     * 关键字配置
     */
    private KeywordConfig keywordConfig;

    /**
     * 发票校验配置
     */
    private InvoiceConfig invoiceConfig;

    /**
     * 预算配置
     */
    private BudgetConfig budgetConfig;

    /**
     * 统计分析配置
     */
    private StatisticsConfig statisticsConfig;

    /**
     * 智能指标配置
     */
    private FasindexConfig fasindexConfig;

    /**
     * 触发条件
     */
    private IDICondition startCondition;

    /**
     * 关联单据配置
     */
    private LinkUpBillConfig linkUpBillConfig;

    /**
     * 单据流配置
     */
    private BillFlowConfig billFlowConfig;

    /**
     * 智能时间线
     */
    private TimeLine timeLine;

    /**
     * Starts true. isLCAttachment returns false whenever this is false.
     */
    private boolean isEnabled = true;

    /**
     * 是否不关联也显示结果
     */
    private boolean isShowWithoutLUB;

    /**
     * hasControl is true only for FORCE or CONFIREM. Null or any other value means no control.
     */
    private BillControlTypeEnum billControl;

    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private String pk;

    /**
     * 附件配置
     */
    private AttachmentConfig attachmentConfig;

    /**
     * 备注
     */
    private String remarks;

    /**
     * Same role for remarks as localeName has for name: getRemarks prefers it when set.
     */
    private LocaleString localeRemarks;

    /**
     * Defaults to false and is only read back through isCrossTenant here.
     */
    private boolean crossTenant = false;

    /**
     * ai 附件检查
     */
    private AIAttachmentConfig aiAttachmentConfig;

    public boolean isShowWithoutLUB() {
        return isShowWithoutLUB;
    }

    public void setShowWithoutLUB(boolean showWithoutLUB) {
        isShowWithoutLUB = showWithoutLUB;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public GeneralLedger getGeneralLedger() {
        return generalLedger;
    }

    public void setGeneralLedger(GeneralLedger generalLedger) {
        this.generalLedger = generalLedger;
    }

    /**
     * Once localeName is set, the plain name is ignored here, so setName alone does not change
     * what this returns.
     */
    public String getName() {
        if (localeName == null) {
            return name;
        }
        return localeName.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public BillInfo getMatchBill() {
        return matchBill;
    }

    public void setMatchBill(BillInfo matchBill) {
        this.matchBill = matchBill;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }

    public void setRules(List<DecisionRule> rules) {
        this.rules = rules;
    }

    public AlarmConfig getAlarm() {
        return alarm;
    }

    public void setAlarm(AlarmConfig alarm) {
        this.alarm = alarm;
    }

    public NewsConfig getNews() {
        return news;
    }

    public void setNews(NewsConfig news) {
        this.news = news;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public void setKeywordConfig(KeywordConfig keywordConfig) {
        this.keywordConfig = keywordConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public BudgetConfig getBudgetConfig() {
        return budgetConfig;
    }

    public void setBudgetConfig(BudgetConfig budgetConfig) {
        this.budgetConfig = budgetConfig;
    }

    public LinkUpBillConfig getLinkUpBillConfig() {
        return linkUpBillConfig;
    }

    public void setLinkUpBillConfig(LinkUpBillConfig linkUpBillConfig) {
        this.linkUpBillConfig = linkUpBillConfig;
    }

    public BillFlowConfig getBillFlowConfig() {
        return billFlowConfig;
    }

    public void setBillFlowConfig(BillFlowConfig billFlowConfig) {
        this.billFlowConfig = billFlowConfig;
    }

    public StatisticsConfig getStatisticsConfig() {
        return statisticsConfig;
    }

    public void setStatisticsConfig(StatisticsConfig statisticsConfig) {
        this.statisticsConfig = statisticsConfig;
    }

    public FasindexConfig getFasindexConfig() {
        return fasindexConfig;
    }

    public void setFasindexConfig(FasindexConfig fasindexConfig) {
        this.fasindexConfig = fasindexConfig;
    }

    /**
     * The annotation stops fastjson from writing or reading a "null" property for this is-prefixed
     * method. It returns true only if every field tested below is unset. aiAttachmentConfig,
     * localeName, remarks, pk and billControl are not tested, so a decision holding only those
     * still counts as empty.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isNull() {
        // A negated isNotEmpty means null or empty text. A mark of zero or below counts as unset.
        if (!StringUtils.isNotEmpty(name)
                && !StringUtils.isNotEmpty(matchType)
                && mark <= 0
                && matchBill == null
                && alarm == null
                && news == null
                && generalLedger == null
                && timeLine == null
                && keywordConfig == null
                && invoiceConfig == null
                && budgetConfig == null
                && (rules == null || rules.isEmpty())
                && frontEndConfig==null
                && startCondition==null
                && linkUpBillConfig==null
                && billFlowConfig==null
                && statisticsConfig==null
                && fasindexConfig==null
                && attachmentConfig == null) {
            return true;
        }

        return false;
    }

    /**
     * Requires a non-empty plain name and matchType. Each type then passes as soon as its own
     * configuration exists, with the first match returning true. A built-in type whose
     * configuration is missing falls through to the generic check at the end.
     */
    public boolean dataIntegrity() {

        // This reads the plain name field, not localeName, so a decision named only through
        // localeName returns false.
        if(!StringUtils.isNotEmpty(name)
                || !StringUtils.isNotEmpty(matchType)) {
            return false;
        }

        // Most type checks below compare with equalsIgnoreCase. The ATTACHMENT and AIATTACHMENT
        // checks use equals and are case-sensitive.
        if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)
                && alarm != null) {
            return true;
        }

        if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)
                && news != null) {
            return true;
        }

        if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)
                && generalLedger != null) {
            return true;
        }

        // FUTURE is the only type here that needs two parts: the timeline and the matched bill.
        if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)
                && timeLine != null && matchBill != null) {
            return true;
        }

        if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)
                && keywordConfig != null) {
            return true;
        }

        if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)
                && invoiceConfig != null) {
            return true;
        }

        if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)
                && budgetConfig != null) {
            return true;
        }

        if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)
          && billFlowConfig != null) {
            return true;
        }

        if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)
                && statisticsConfig != null) {
            return true;
        }

        // Logistics information passes with no configuration at all.
        if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
            return true;
        }

        if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType) && fasindexConfig != null){
            return true;
        }

        if (MatchType.ATTACHMENT.getType().equals(matchType)
        && attachmentConfig != null) {
            return true;
        }

        if (MatchType.AIATTACHMENT.getType().equals(matchType)
        && aiAttachmentConfig != null) {
            return true;
        }

        // 非内置类型视为完整
        if (!MatchType.containsType(matchType)) {
            // A type that MatchType.containsType does not recognize passes regardless of what is
            // filled in.
            return true;
        }

        // Last chance for a recognized type whose own configuration is absent. For example, ALARM
        // with alarm null but one rule present still returns true here.
        if (matchBill != null
                || (rules != null && !rules.isEmpty())
                || frontEndConfig != null
                || startCondition != null
                || linkUpBillConfig != null) {
            return true;
        }

        return false;
    }


    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }



    /**
     * Each part adds the field names it uses to varSet; duplicates collapse because it is a Set.
     * The start condition sees only the source billType. Link-up and rule formulas see both the
     * source and the target bill.
     */
    public void extractProperties(Set<String> varSet, String billType){
        if(getStartCondition() != null){
            getStartCondition().extractProperties(varSet, billType, new String[]{billType});
        }

        if(getAlarm() != null){
            getAlarm().extractProperties(varSet, billType);
        }

        if(getNews() != null){
            getNews().extractProperties(varSet, billType);
        }

        if(getFrontEndConfig() != null){
            getFrontEndConfig().extractProperties(varSet, billType, true);
        }

        if(getGeneralLedger() != null){
            getGeneralLedger().extractProperties(varSet, billType);
        }
        if(getKeywordConfig() != null){
            getKeywordConfig().extractProperties(varSet,billType);
        }

        if(getInvoiceConfig() != null){
            getInvoiceConfig().extractProperties(varSet,billType);
        }

        if(getBudgetConfig() != null){
            getBudgetConfig().extractProperties(varSet,billType);
        }

        //获取规则公式内容时的目标单据类型
        BillInfo userMatBill;
        // The target bill is the link-up configuration's multi-tenant match bill if it has one;
        // otherwise it falls back to matchBill.
        if(getLinkUpBillConfig() != null && getLinkUpBillConfig().getMulTenantMatchBill() != null ) {
            userMatBill = getLinkUpBillConfig().getMulTenantMatchBill();
        }else{
            userMatBill = matchBill;
        }
        // For source "A" and a target whose entity number is "B", billTypes is ["A","B"]. With no
        // target it is just ["A"].
        String[] billTypes = userMatBill != null ? new String[]{billType, userMatBill.getEntityNumber()}: new String[]{billType};

        if(getLinkUpBillConfig() != null){
            getLinkUpBillConfig().extractProperties(varSet, billType,billTypes);
        }
        // A null rule list is skipped; an empty one simply adds nothing.
        List<DecisionRule> ruleList = getRules();
        if(ruleList != null){
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, billType, billTypes);
            }
        }

        if(getStatisticsConfig() != null){
            getStatisticsConfig().extractProperties(varSet,billType);
        }

        if(getFasindexConfig() != null){
            getFasindexConfig().extractProperties(varSet,billType);
        }

        if(getAttachmentConfig() != null){
            getAttachmentConfig().extractProperties(varSet,billType);
        }

        if(getAiAttachmentConfig() != null){
            getAiAttachmentConfig().extractProperties(varSet,billType);

        }
    }



    /**
     * Compares enum constants by identity, so a null billControl gives false.
     */
    public boolean hasControl() {
        return BillControlTypeEnum.FORCE == billControl
                || BillControlTypeEnum.CONFIREM == billControl;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public AttachmentConfig getAttachmentConfig() {
        return attachmentConfig;
    }

    public void setAttachmentConfig(AttachmentConfig attachmentConfig) {
        this.attachmentConfig = attachmentConfig;
    }

    /**
     * True only when the decision is enabled, the type is ATTACHMENT (case-sensitive), the
     * attachment configuration exists and its check method is LC.
     */
    public boolean isLCAttachment(){
        return isEnabled && MatchType.ATTACHMENT.getType().equals(matchType) && getAttachmentConfig() != null
                && getAttachmentConfig().getCheckMethod() != null && CheckMethodEnum.LC == getAttachmentConfig().getCheckMethod();
    }

    /**
     * Throws NullPointerException when attachmentConfig is null. Callers confirm with
     * isLCAttachment first.
     */
    public long achieveLcTemplateId(){
        return getAttachmentConfig().getLcTemplateId();
    }

    /**
     * Same precondition as achieveLcTemplateId: attachmentConfig must be set.
     */
    public Set<String> achieveLcTemplateField(String billType){
        return getAttachmentConfig().achieveLcTemplateFieldFromScript(billType);
    }

    // 是否有规则要求全部展示分录字段为true的检查结果
    public boolean needShowAllEntryCheckTrue(){
        // Applies only to LINKUP_BILL decisions whose link-up check type is CheckBillContent and
        // whose rules are non-empty. It returns at the first flagged rule.
        if(MatchType.LINKUP_BILL.getType().equals(matchType)
                && linkUpBillConfig != null
                && LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()
                && CollectionUtils.isNotEmpty(rules)){
            for(DecisionRule rule:rules){
                if(rule.isShowAllEntryCheckTrue()){
                    return true;
                }
            }
        }
        return false;
    }

    // 是否有规则要求全部展示为true的检查结果
    public boolean needShowAllCheckTrue(){
        // Same gate as needShowAllEntryCheckTrue; only the rule flag it reads differs.
        if(MatchType.LINKUP_BILL.getType().equals(matchType)
                && linkUpBillConfig != null
                && LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()
                && CollectionUtils.isNotEmpty(rules)){
            for(DecisionRule rule:rules){
                if(rule.isShowAllCheckTrue()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefers localeRemarks when set, so setRemarks alone has no effect on the result then.
     */
    public String getRemarks() {
        if(localeRemarks == null){
            return remarks;
        }
        return localeRemarks.toString();
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * When localeName is null, a new object is built on every call and a null name becomes an
     * empty string. Changes made to that returned object are not kept.
     */
    public LocaleString getLocaleName() {
        if(localeName == null){
            return new LocaleString(Lang.zh_CN.toString(),name == null ? "" : name);
        }
        return localeName;
    }

    public void setLocaleName(LocaleString localeName) {
        this.localeName = localeName;
    }

    /**
     * Same fallback as getLocaleName, built from remarks.
     */
    public LocaleString getLocaleRemarks() {
        if(localeRemarks == null){
            return new LocaleString(Lang.zh_CN.toString(),remarks == null ? "" : remarks);
        }
        return localeRemarks;
    }

    public void setLocaleRemarks(LocaleString localeRemarks) {
        this.localeRemarks = localeRemarks;
    }

    public boolean isCrossTenant() {
        return crossTenant;
    }

    public void setCrossTenant(boolean crossTenant) {
        this.crossTenant = crossTenant;
    }


    public AIAttachmentConfig getAiAttachmentConfig() {
        return aiAttachmentConfig;
    }

    public void setAiAttachmentConfig(AIAttachmentConfig aiAttachmentConfig) {
        this.aiAttachmentConfig = aiAttachmentConfig;
    }

    /**
     * A matchType that convertFromMatchType maps to null passes. For ALARM, ATTACHMENT,
     * AIATTACHMENT and INVOICE, the result comes from that configuration's validate, and a missing
     * configuration passes.
     */
    public boolean validate() {
        MatchType mt = MatchType.convertFromMatchType(matchType);
        boolean ispass = true;
        if (mt == null){
            return ispass;
        }
        switch (mt){
            case ALARM:
                if(alarm != null){
                    ispass = alarm.validate();
                }
                break;
            case ATTACHMENT:
                if(attachmentConfig != null){
                    ispass = attachmentConfig.validate();
                }
                break;
            case AIATTACHMENT:
                if(aiAttachmentConfig != null){
                    ispass = aiAttachmentConfig.validate();
                }
                break;
            // Rows are inspected only with a link-up configuration, non-empty rules and check type
            // CheckBillContent; otherwise it passes. For example, rows [(name, rule)] pass,
            // [(name, no rule)] fails, and [(blank, blank)] fails because every row is blank.
            case LINKUP_BILL:
                boolean allEmpty = true;
                if(linkUpBillConfig != null && CollectionUtils.isNotEmpty(rules)){
                    if(linkUpBillConfig.getCheckType() == LinkUpBillConfig.CheckType.CheckBillContent){
                        for (DecisionRule decisionRule : rules) {
                            // A row with both a name and a rule counts as filled.
                            if(!StringUtils.isEmpty(decisionRule.achieveName()) && decisionRule.getRule() != null){
                                allEmpty = false;
                            }else if(StringUtils.isEmpty(decisionRule.achieveName()) && decisionRule.getRule() == null){
                                // 名称和规则都为空的行跳过
                            }else{
                                // A row with only one of name or rule is half-filled, which fails
                                // validation but still counts as non-blank.
                                allEmpty = false;
                                ispass = false;
                            }
                        }
                    }else{
                        allEmpty = false;
                    }
                }else{
                    allEmpty = false;
                }
                // Returns directly rather than breaking, so the final return is not reached for
                // this type.
                return allEmpty ? false : ispass;
            case INVOICE:
                if(invoiceConfig != null){
                    ispass = invoiceConfig.validate();
                }
                break;
            // All other types, such as NEWS or BUDGET, pass without any check.
            default:
                break;
        }
        return ispass;
    }
}
