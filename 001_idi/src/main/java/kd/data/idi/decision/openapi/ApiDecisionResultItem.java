/*
 * Plain bean that mirrors the JSON of one external check result. AbstractExtDecisionExecutor reads
 * status and showText from each item to choose the overall outcome, then stores the whole list on
 * the result.
 */
package kd.data.idi.decision.openapi;

import java.util.List;

import kd.data.idi.data.HoverContent;

/**
 * 外部检查（微服务接口、插件、AI审核）返回的一条检查结果
 */
public class ApiDecisionResultItem {

    /** 结果状态：green、alarming、warnning、none，AI审核另有 error、miss */
    private String status;
    /**
     * Becomes the overall display text when AbstractExtDecisionExecutor picks this item's status.
     */
    private String showText;
    private List<List<HoverContent>> hoverContents;
    /** 大模型参与状态 */
    private String llmParticipateStatus;
    /**
     * The getter and setter pass the array reference itself, so later changes by a caller show
     * through.
     */
    private String[] fileNames;
    /** 结果类型，ANCHOR 为点击触发前端事件 */
    private String type;
    private String eventName;
    /**
     * Kept as a raw string; the arguments are not parsed in this class.
     */
    private String eventArgs;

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

    public List<List<HoverContent>> getHoverContents() {
        return hoverContents;
    }

    public void setHoverContents(List<List<HoverContent>> hoverContents) {
        this.hoverContents = hoverContents;
    }

    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(String eventArgs) {
        this.eventArgs = eventArgs;
    }
}
