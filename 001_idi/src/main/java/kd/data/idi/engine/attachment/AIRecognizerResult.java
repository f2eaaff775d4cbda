/*
 * Collects the outcome of one recognition call in two lists, succeeded attachments and failed
 * ones, plus the shared request fields of the base class. Both lists are created with the object
 * and returned directly by the getters, so callers can fill them through the add methods or the
 * getters.
 */
package kd.data.idi.engine.attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次识别的结果：识别成功和识别失败的附件
 */
public class AIRecognizerResult extends AIRecognizerResultBase {
    private static final long serialVersionUID = -2675870467226001247L;
    /**
     * Both lists are final with initial capacity 4, so a result is never without them.
     */
    private final List<AIRecognizerSuccessInfo> detailDatas = new ArrayList<>(4);
    private final List<AIRecognizerErrorInfo> errorInfos = new ArrayList<>(4);

    public List<AIRecognizerSuccessInfo> getDetailDatas() {
        return detailDatas;
    }

    public List<AIRecognizerErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public void addSuccessInfo(AIRecognizerSuccessInfo successInfo) {
        detailDatas.add(successInfo);
    }

    /**
     * Appends every element in order; a null list makes ArrayList.addAll throw
     * NullPointerException.
     */
    public void addSuccessInfoList(List<AIRecognizerSuccessInfo> successInfoList) {
        detailDatas.addAll(successInfoList);
    }

    public void addErrorInfo(AIRecognizerErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }
}
