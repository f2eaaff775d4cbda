/*
 * Pairs a standard base-data config with a multi-language tip and a percent that starts at 0; it
 * is a plain mutable bean with no logic.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

public class RuleRepo {


    /**
     * 检查到空值时给用户的提示
     */
    private LocaleString ruleRepoTip;

    /**
     * The base-data config this entry wraps; null until setRuleRepo is called.
     */
    private StandardBaseDataConfig ruleRepo;

    /**
     * 置信度
     */
    private int percent = 0;

    public RuleRepo() {
    }

    public LocaleString getRuleRepoTip() {
        return ruleRepoTip;
    }

    public void setRuleRepoTip(LocaleString ruleRepoTip) {
        this.ruleRepoTip = ruleRepoTip;
    }

    public StandardBaseDataConfig getRuleRepo() {
        return ruleRepo;
    }

    public void setRuleRepo(StandardBaseDataConfig ruleRepo) {
        this.ruleRepo = ruleRepo;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
