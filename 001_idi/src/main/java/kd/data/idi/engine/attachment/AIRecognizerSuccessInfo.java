/*
 * Holds the outcome of one successful recognition of an attachment: the file name, the template
 * matched, the recognized field values keyed by name and the raw data returned by the recognizer.
 * It extends the shared result base, whose request id, error code and description are filled only
 * through the seven-argument constructor. Every field is mutable through setters.
 */
package kd.data.idi.engine.attachment;

import java.util.Map;

public class AIRecognizerSuccessInfo extends AIRecognizerResultBase {
    /**
     * Fixes the serialization version id, so serialized instances keep reading back after
     * compatible changes to this class.
     */
    private static final long serialVersionUID = -9179077560057229047L;
    //附件名称
    private String fileName;
    //模板
    private AITemplate template;
    //识别字段数据
    private Map<String, Object> recognitionDataMap;
    //机器识别原始数据
    private Map<String, Object> dataDetailMap;

    public AIRecognizerSuccessInfo() {
    }

    /**
     * Calls no base constructor with arguments, so requestId, errorCode and description keep
     * whatever defaults the base class gives them.
     */
    public AIRecognizerSuccessInfo(
            String fileName,
            AITemplate template,
            Map<String, Object> recognitionDataMap,
            Map<String, Object> dataDetailMap) {
        this.fileName = fileName;
        this.template = template;
        this.recognitionDataMap = recognitionDataMap;
        this.dataDetailMap = dataDetailMap;
    }

    /**
     * Passes requestId, errorCode and description to the base class before setting this class's
     * own four fields.
     */
    public AIRecognizerSuccessInfo(
            String requestId,
            String errorCode,
            String description,
            String fileName,
            AITemplate template,
            Map<String, Object> recognitionDataMap,
            Map<String, Object> dataDetailMap) {
        super(requestId, errorCode, description);
        this.fileName = fileName;
        this.template = template;
        this.recognitionDataMap = recognitionDataMap;
        this.dataDetailMap = dataDetailMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Object> getDataDetailMap() {
        return dataDetailMap;
    }

    public void setDataDetailMap(Map<String, Object> dataDetailMap) {
        this.dataDetailMap = dataDetailMap;
    }

    public Map<String, Object> getRecognitionDataMap() {
        return recognitionDataMap;
    }

    public void setRecognitionDataMap(Map<String, Object> recognitionDataMap) {
        this.recognitionDataMap = recognitionDataMap;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }


    /**
     * Prints only this class's four fields, not the base-class request id, error code or
     * description; the two maps print their whole contents.
     */
    @Override
    public String toString() {
        return "AIRecognizerSuccessInfo{" +
                "fileName='" + fileName + '\'' +
                ", template=" + template +
                ", recognitionDataMap=" + recognitionDataMap +
                ", dataDetailMap=" + dataDetailMap +
                '}';
    }
}
