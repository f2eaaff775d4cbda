/*
 * Extends the attachment check settings with an array of standard base-data configs, a flag and a
 * list for rule-repository checks, a list of GPT risk tips and a single CreateOrgBaseDataConfig.
 * All of this is mutable state read and written through getters and setters. Property extraction
 * is inherited unchanged, so none of the added fields contribute variable names.
 */
package kd.data.idi.data.attachment;

import java.util.List;
import java.util.Set;

import kd.data.idi.data.basedata.CreateOrgBaseDataConfig;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

public class AIAttachmentConfig extends AttachmentConfig {

    /**
     * 零售商收货/结算单提单号设置
     */
    private StandardBaseDataConfig[] fgptasTemplate;

    /**
     * 是否根据规则库检查
     */
    private boolean enableRuleBase;

    /**
     * 规则库
     */
    private List<RuleRepo> ruleRepoList;

    /**
     * 检查到风险走GPT得建议
     */
    private List<GptRiskTip> gptRiskTipList;

    /**
     * This single CreateOrgBaseDataConfig is kept apart from gptRiskTipList, and nothing in this
     * class links the two.
     */
    private CreateOrgBaseDataConfig gptRiskTip;

    public AIAttachmentConfig() {
        super();
    }

    public StandardBaseDataConfig[] getFgptasTemplate() {
        return fgptasTemplate;
    }

    public void setFgptasTemplate(StandardBaseDataConfig[] fgptasTemplate) {
        this.fgptasTemplate = fgptasTemplate;
    }

    public boolean isEnableRuleBase() {
        return enableRuleBase;
    }

    public void setEnableRuleBase(boolean enableRuleBase) {
        this.enableRuleBase = enableRuleBase;
    }

    public List<RuleRepo> getRuleRepoList() {
        return ruleRepoList;
    }

    public void setRuleRepoList(List<RuleRepo> ruleRepoList) {
        this.ruleRepoList = ruleRepoList;
    }

    public List<GptRiskTip> getGptRiskTipList() {
        return gptRiskTipList;
    }

    public void setGptRiskTipList(List<GptRiskTip> gptRiskTipList) {
        this.gptRiskTipList = gptRiskTipList;
    }

    public CreateOrgBaseDataConfig getGptRiskTip() {
        return gptRiskTip;
    }

    public void setGptRiskTip(CreateOrgBaseDataConfig gptRiskTip) {
        this.gptRiskTip = gptRiskTip;
    }

    /**
     * Delegates straight to the parent, so fgptasTemplate, rule-repository and GPT tip settings
     * add nothing to varSet here.
     */
    @Override
    public void extractProperties(Set<String> varSet, String billType) {
        super.extractProperties(varSet, billType);
    }


}
