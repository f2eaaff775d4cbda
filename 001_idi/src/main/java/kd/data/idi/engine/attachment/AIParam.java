/*
 * Carries the settings for one attachment check as a mutable bean: the check method, the id and
 * number of the image-check template, the custom template and the recognizer, the fused template
 * id, the entity number and an array of base-data template configs. Two constructors are offered:
 * a no-arg one, and a full one that fills every field except the config array. The check method is
 * the same enum that AttachmentServiceFactory switches on to pick a service implementation.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

public class AIParam{
    /**
     * Decides which service implementation handles the check when passed to
     * AttachmentServiceFactory; null here would make its switch throw.
     */
    private CheckMethodEnum checkMethod;
    /**
     * 图像校验模板id
     */
    private Long validTemplateId;
    /**
     * 图像校验模板编码
     */
    private String validTemplateNumber;
    /**
     * 自定义模板id
     */
    private Long customTemplateId;

    /**
     * 自定义模板编码
     */
    private String customTemplateNumber;

    /**
     * 识别器id
     */
    private Long recognizerId;

    /**
     * 识别器编码
     */
    private String recognizerNumber;

    /**
     * 融合模板id
     */
    private Long lcTemplateId;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * Leaves every field null, so callers must fill the values they need through setters.
     */
    public AIParam() {
    }

    /**
     * Ids and numbers alternate as Long then String, so swapping two ids (for example
     * customTemplateId and recognizerId) still compiles but misroutes values.
     */
    public AIParam(
            CheckMethodEnum checkMethod,
            Long validTemplateId,
            String validTemplateNumber,
            Long customTemplateId,
            String customTemplateNumber,
            Long recognizerId,
            String recognizerNumber,
            Long lcTemplateId,
            String entityNumber) {
        this.checkMethod = checkMethod;
        this.validTemplateId = validTemplateId;
        this.validTemplateNumber = validTemplateNumber;
        this.customTemplateId = customTemplateId;
        this.customTemplateNumber = customTemplateNumber;
        this.recognizerId = recognizerId;
        this.recognizerNumber = recognizerNumber;
        this.lcTemplateId = lcTemplateId;
        this.entityNumber = entityNumber;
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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    /**
     * Not set by either constructor, so it stays null until setFgptasTemplates is called.
     */
    private StandardBaseDataConfig[] fgptasTemplates;

    public StandardBaseDataConfig[] getFgptasTemplates() {
        return fgptasTemplates;
    }

    /**
     * Stores the caller's array reference, so later changes to that array are seen through the
     * getter.
     */
    public void setFgptasTemplates(StandardBaseDataConfig[] fgptasTemplates) {
        this.fgptasTemplates = fgptasTemplates;
    }
}
