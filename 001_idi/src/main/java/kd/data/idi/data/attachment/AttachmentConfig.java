/*
 * Holds one attachment-check setting: the start condition, the check type and method, the
 * template, recognizer and word filters each method uses, decision rules, exception tips and
 * front-end prerequisites. Callers fill it either through the no-arg constructor plus setters or
 * through the long constructor, and then read it. extractProperties walks the start condition,
 * every rule and the front-end config to collect the field names a bill type needs, plus the
 * bill-number field. achieveLcTemplateFieldFromScript does a similar walk for the LC method only.
 * validate rejects rule lists that are all blank or half filled, and the achieve methods prefer
 * multi-language text over plain strings.
 */
package kd.data.idi.data.attachment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIStringUtils;

/**
 * Setters accept any value, null included; the only consistency check is validate(), which runs
 * only when called.
 */
public class AttachmentConfig {

    /**
     * 开始校验的条件
     */
    private IDICondition startCondition;


    /**
     * 校验类型: 1 附件类型校验 2 档案内容校验
     */
    private CheckAttachmentTypeEnum checkType;
    /**
     * 校验方案：0或为空 预设智能附件校验规则|1 自定义校验规则|2 使用识别模板|3 使用AI校验表头|
     */
    private CheckMethodEnum checkMethod;
    /**
     * 校验模板（预设智能附件校验规则）
     */
    private Long validTemplateId;
    /**
     * 校验模板(No)
     */
    private String validTemplateNumber;
    /**
     * 校验条件（自定义校验规则）
     */
    private Long customTemplateId;
    /**
     * 校验条件（自定义校验规则）No
     */
    private String customTemplateNumber;
    /**
     * 识别模板
     */
    private Long recognizerId;
    /**
     * 识别模版(No)
     */
    private String recognizerNumber;
    /**
     * 校验模版(表头)
     */
    private Long lcTemplateId;

    /**
     * 识别模板名称
     */
    private String recognizerName;

    /**
     * 文件包含词
     */
    private String existWords;

    /**
     * 文件不包含词
     */
    private String notExistWords;

    /**
     * 档案规则列表：档案内容校验用
     */
    private List<DecisionRule> ruleList;
    /**
     * 异常提示列表
     */
    private List<ExceptionTip> exceptionTipList;
    /**
     * 前置必要条件计算规则
     */
    private DecisionFrontEndConfig frontEndConfig;

    /**
     * 支持多语言：文件包含词
     */
    private LocaleString mulExistWords;

    /**
     * 支持多语言：文件不包含词
     */
    private LocaleString mulNotExistWords;

    public AttachmentConfig() {
        super();
    }

    /**
     * 构造函数
     * @param startCondition 开始校验的条件
     * @param checkType 校验类型: 1 附件类型校验 2 档案内容校验
     * @param checkMethod 校验方案：0或为空 预设智能附件校验规则|1 自定义校验规则|2 使用识别模板
     * @param validTemplateId 校验模板（预设智能附件校验规则）
     * @param customTemplateId 校验条件（自定义智能附件校验规则）
     * @param recognizerId 识别模板
     * @param recognizerName 识别模板名称
     * @param existWords 文件包含词
     * @param notExistWords 文件不包含词
     * @param ruleList 档案校验规则
     * @param exceptionTipList 异常提示信息列表
     * @param frontEndConfig 前置必要条件计算规则
     */
    public AttachmentConfig(IDICondition startCondition, CheckAttachmentTypeEnum checkType, CheckMethodEnum checkMethod,
        Long validTemplateId, Long customTemplateId,
        Long recognizerId, String recognizerName, String existWords, String notExistWords, List<DecisionRule> ruleList,
        List<ExceptionTip> exceptionTipList, DecisionFrontEndConfig frontEndConfig) {
        // The number fields, lcTemplateId and the two multi-language word fields are not
        // parameters here, so they stay null until set.
        this.startCondition = startCondition;
        this.checkType = checkType;
        this.checkMethod = checkMethod;
        this.validTemplateId = validTemplateId;
        this.customTemplateId = customTemplateId;
        this.recognizerId = recognizerId;
        this.recognizerName = recognizerName;
        this.existWords = existWords;
        this.notExistWords = notExistWords;
        this.ruleList = ruleList;
        this.exceptionTipList = exceptionTipList;
        this.frontEndConfig = frontEndConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public CheckAttachmentTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckAttachmentTypeEnum checkType) {
        this.checkType = checkType;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public Long getValidTemplateId() {
        return validTemplateId;
    }

    public void setValidTemplateId(Long validTemplateId) {
        this.validTemplateId = validTemplateId;
    }

    public Long getCustomTemplateId() {
        return customTemplateId;
    }

    public void setCustomTemplateId(Long customTemplateId) {
        this.customTemplateId = customTemplateId;
    }

    public Long getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(Long recognizerId) {
        this.recognizerId = recognizerId;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public void setRecognizerName(String recognizerName) {
        this.recognizerName = recognizerName;
    }

    public String getExistWords() {
        return existWords;
    }

    public void setExistWords(String existWords) {
        this.existWords = existWords;
    }

    public String getNotExistWords() {
        return notExistWords;
    }

    public void setNotExistWords(String notExistWords) {
        this.notExistWords = notExistWords;
    }

    public List<DecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<DecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<ExceptionTip> getExceptionTipList() {
        return exceptionTipList;
    }

    public void setExceptionTipList(List<ExceptionTip> exceptionTipList) {
        this.exceptionTipList = exceptionTipList;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public Long getLcTemplateId() {
        return lcTemplateId;
    }

    public void setLcTemplateId(Long lcTemplateId) {
        this.lcTemplateId = lcTemplateId;
    }

    public String getValidTemplateNumber() {
        return validTemplateNumber;
    }

    public void setValidTemplateNumber(String validTemplateNumber) {
        this.validTemplateNumber = validTemplateNumber;
    }

    public String getCustomTemplateNumber() {
        return customTemplateNumber;
    }

    public void setCustomTemplateNumber(String customTemplateNumber) {
        this.customTemplateNumber = customTemplateNumber;
    }

    public String getRecognizerNumber() {
        return recognizerNumber;
    }

    public void setRecognizerNumber(String recognizerNumber) {
        this.recognizerNumber = recognizerNumber;
    }

    public LocaleString getMulExistWords() {
        return mulExistWords;
    }

    public void setMulExistWords(LocaleString mulExistWords) {
        this.mulExistWords = mulExistWords;
    }

    public LocaleString getMulNotExistWords() {
        return mulNotExistWords;
    }

    public void setMulNotExistWords(LocaleString mulNotExistWords) {
        this.mulNotExistWords = mulNotExistWords;
    }

    /**
     * 提取变量信息
     * @param varSet 变量集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // Wraps billType in a one-element array because the condition and rule extractors take
        // both a single bill type and an array of bill types.
        String[] billTypes = new String[] {billType};
        // A null start condition is skipped rather than contributing names.
        if (getStartCondition() != null) {
            getStartCondition().extractProperties(varSet, billType, billTypes);
        }
        List<DecisionRule> ruleList = getRuleList();
        if (ruleList != null) {
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, billType, billTypes);
            }
        }
        if (getFrontEndConfig() != null) {
            // The flag passed here is true, while achieveLcTemplateFieldFromScript passes false to
            // the same method for the same config.
            getFrontEndConfig().extractProperties(varSet, billType, true);
        }
        //将单据编号字段加入
        MainEntityType billMainType = EntityMetadataCache.getDataEntityType(billType);
        if (billMainType instanceof BillEntityType) {
            varSet.add(((BillEntityType)billMainType).getBillNo());
        }
    }

    /**
     * 提取AI检查表头中表头规则设置的字段
     * @return 字段
     */
    public Set<String> achieveLcTemplateFieldFromScript(String billType) {
        // A fresh set is built on each call, so nothing collected in earlier calls or by
        // extractProperties leaks in.
        String[] billTypes = new String[] {billType};
        Set<String> lcTemplateFieldSet = new HashSet<>(5);
        // For any method other than LC, including a null checkMethod, the empty set is returned.
        if (this.checkMethod == CheckMethodEnum.LC) {
            // String.valueOf on a null Long yields the text "null", so an unset lcTemplateId still
            // produces a string here.
            String templateStr = String.valueOf(this.getLcTemplateId());
            List<DecisionRule> ruleList = this.getRuleList();
            if (ruleList != null) {
                for (DecisionRule decisionRule : ruleList) {
                    // Rules receive the prefix that IDIStringUtils.templatePrefixNoBillObj builds
                    // from the template id, in the place where extractProperties passes billType.
                    decisionRule.extractProperties(lcTemplateFieldSet, IDIStringUtils.templatePrefixNoBillObj(templateStr), billTypes);
                }
            }
            if (this.getFrontEndConfig() != null) {
                this.getFrontEndConfig().extractProperties(lcTemplateFieldSet, billType, false);
            }
            // The copy drops the literal name "filename"; for example, {filename, amount} becomes
            // {amount}.
            Set<String> templateVarSet = new HashSet<>(lcTemplateFieldSet.size());
            lcTemplateFieldSet.forEach(field -> {
                if (!"filename".equals(field)) {
                    templateVarSet.add(field);
                }
            });
            return templateVarSet;
        } else {
            return lcTemplateFieldSet;
        }
    }

    /**
     * A null or empty rule list gives false; otherwise the scan stops at the first rule whose
     * isShowAllEntryCheckTrue is true.
     */
    public boolean isNeedShowAllEntryCheckTrue() {
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule rule : ruleList) {
            if (rule.isShowAllEntryCheckTrue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isNeedShowAllEntryCheckTrue, but testing each rule's isShowAllCheckTrue.
     */
    public boolean isNeedShowAllCheckTrue() {
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule rule : ruleList) {
            if (rule.isShowAllCheckTrue()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Multi-language text wins whenever it is non-null, even if its locale value is empty;
     * existWords is used only when mulExistWords is null.
     */
    public String achieveExistWords() {
        return this.mulExistWords != null ? this.mulExistWords.getLocaleValue() : this.existWords;
    }

    /**
     * Same precedence as achieveExistWords, with the plain value read through its getter.
     */
    public String achieveNotExistWords() {
        return this.mulNotExistWords != null ? this.mulNotExistWords.getLocaleValue() : this.getNotExistWords();
    }

    /**
     * This method is used to validate the compliance of the attachment configuration.
     * It checks the check type and rule list of the configuration and returns a boolean result.
     *
     * @return true if the attachment configuration is valid, false otherwise
     */
    public boolean validate() {
        // Get the check type from the configuration
        CheckAttachmentTypeEnum checkType = this.getCheckType();
        // allEmpty starts true and is cleared by any rule that has a name or a rule; pass is
        // cleared only by a rule that has exactly one of the two.
        boolean allEmpty = true;
        boolean pass = true;

        // Check if the check type is CHECKBILLCONTENT or CHECKFILENAME and the rule list is not empty
        if ((CheckAttachmentTypeEnum.CHECKBILLCONTENT == checkType || CheckAttachmentTypeEnum.CHECKFILENAME == checkType)
                && CollectionUtils.isNotEmpty(this.getRuleList())) {

            // Iterate over the rule list and check for empty rules and names
            for (DecisionRule decisionRule : this.getRuleList()) {
                // Example: rules [(name A, rule set), (no name, no rule)] leave allEmpty false and
                // pass true, so the result is true; a lone (name A, no rule) gives allEmpty false
                // and pass false, so the result is false.
                if (!StringUtils.isEmpty(decisionRule.achieveName()) && decisionRule.getRule() != null) {
                    allEmpty = false;
                } else if (StringUtils.isEmpty(decisionRule.achieveName()) && decisionRule.getRule() == null) {
                    // Both name and rule of this entry are empty, skip it
                } else {
                    allEmpty = false;
                    pass = false;
                }
            }
        } else {
            // Other check types, and a null or empty rule list, skip the empty check and keep pass
            // true.
            allEmpty = false;
        }
        // If all rules and names are empty, return false
        if (allEmpty) {
            // Example: if every rule has neither a name nor a rule, the result is false even
            // though no rule is half filled.
            return false;
        }

        // Otherwise valid only if no rule has just one of name and rule set
        return pass;
    }
}
