/*
 * Describes one exception prompt: its order, the exception case it covers, the prompt text in
 * plain and multi-language form, whether to show it as a popup, and a percent value. It is a
 * mutable bean whose only logic is choosing which prompt text to show.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;

public class ExceptionTip {

    /**
     * 提示的排序
     */
    private int seq;

    /**
     * 异常状况
     */
    private ExceptionTipEnum exceptionTipItem;

    /**
     * 提示内容
     */
    private String tipWords;

    /**
     * 是否弹窗提示
     */
    private Boolean isShowErrorTips;

    /**
     * 置信度
     */
    private int percent;

    /**
     * 提示内容（支持多语言）
     */
    private LocaleString mulTipWords;

    public ExceptionTip() {
        super();
    }

    /**
     * Stores every argument as given; percent and seq are plain ints with no range check, so any
     * value, negative included, is kept.
     */
    public ExceptionTip(int seq, ExceptionTipEnum exceptionTipItem, String tipWords, Boolean isShowErrorTips, int percent,
        LocaleString mulTipWords) {
        this.seq = seq;
        this.exceptionTipItem = exceptionTipItem;
        this.tipWords = tipWords;
        this.isShowErrorTips = isShowErrorTips;
        this.percent = percent;
        this.mulTipWords = mulTipWords;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public ExceptionTipEnum getExceptionTipItem() {
        return exceptionTipItem;
    }

    public void setExceptionTipItem(ExceptionTipEnum exceptionTipItem) {
        this.exceptionTipItem = exceptionTipItem;
    }

    public String getTipWords() {
        return tipWords;
    }

    public void setTipWords(String tipWords) {
        this.tipWords = tipWords;
    }

    /**
     * The getter and setter drop the "is" prefix of the field name; the value is a boxed Boolean
     * and may be null, so unboxing it without a check throws NullPointerException.
     */
    public Boolean getShowErrorTips() {
        return isShowErrorTips;
    }

    public void setShowErrorTips(Boolean showErrorTips) {
        isShowErrorTips = showErrorTips;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public LocaleString getMulTipWords() {
        return mulTipWords;
    }

    public void setMulTipWords(LocaleString mulTipWords) {
        this.mulTipWords = mulTipWords;
    }

    /**
     * mulTipWords wins whenever it is non-null; otherwise the plain tipWords is returned, which
     * may itself be null.
     */
    public String achieveTipWords() {
        return this.mulTipWords != null ? this.mulTipWords.getLocaleValue() : tipWords;
    }
}
