/*
 * Holds the fields that success and failure results of attachment recognition have in common: the
 * service's request id, error code and description, and a flag for whether AI took part. It is
 * Serializable so a whole result can be serialized; subclasses add the per-attachment data.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;

/**
 * 附件识别结果的公共部分
 */
public abstract class AIRecognizerResultBase implements Serializable {
    private static final long serialVersionUID = 3104472953461788810L;
    //请求id
    private String requestId;
    //错误码
    private String errorCode;
    //描述
    private String description;
    //是否有AI参与
    private boolean aiParticipation;

    /**
     * Leaves every field null or false; AttachmentTypeEnum fills request id, error code and
     * description through the setters after parsing.
     */
    protected AIRecognizerResultBase() {
    }

    /**
     * Sets the three request fields at once; aiParticipation keeps its default false.
     */
    protected AIRecognizerResultBase(String requestId, String errorCode, String description) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }
}
