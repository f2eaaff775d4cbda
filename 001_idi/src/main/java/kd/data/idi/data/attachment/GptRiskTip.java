/*
 * Holds one GPT risk-tip setting: an id, a multi-language tip, bill positionings, a rule string
 * whose variables are wrapped in #{}, a percent that starts at 0, and attachment fields to check.
 * It is a plain mutable bean with no logic.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;

public class GptRiskTip {
    /**
     * gpt标识
     */
    private String id;

    /**
     * 检查到空值时给用户的提示
     */
    private LocaleString gptTip;

    /**
     * 执行范围，进行定位：明细 或者 档头（标准基础数据）
     */
    private String[] billPositionings;

    /**
     * 取值规则，使用#{} 包裹变量，不依赖于识别模板，仅支持档案字段
     */
    private String gptRule;

    /**
     * 置信度
     */
    private int percent = 0;

    /**
     * Array of attachment field names with no default, so it is null until its setter is called.
     */
    private String[] checkAttachmentField;

    public GptRiskTip() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getGptTip() {
        return gptTip;
    }

    public void setGptTip(LocaleString gptTip) {
        this.gptTip = gptTip;
    }

    public String[] getBillPositionings() {
        return billPositionings;
    }

    /**
     * Arrays are stored and returned by reference, so later changes a caller makes to the array
     * are visible through this object.
     */
    public void setBillPositionings(String[] billPositionings) {
        this.billPositionings = billPositionings;
    }

    public String getGptRule() {
        return gptRule;
    }

    public void setGptRule(String gptRule) {
        this.gptRule = gptRule;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String[] getCheckAttachmentField() {
        return checkAttachmentField;
    }

    public void setCheckAttachmentField(String[] checkAttachmentField) {
        this.checkAttachmentField = checkAttachmentField;
    }
}
