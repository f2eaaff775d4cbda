package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 通用文字识别
 */
final class GeneralTextAttachmentType extends AttachmentTypeEnum {
    GeneralTextAttachmentType(String name, int ordinal, String type) {
        super(name, ordinal, type, null);
    }

    @Override
    public AIRecognizerResultBase parseAttachment(String data, AITemplate template, Attachment attachmentInfo) {
        if (StringUtils.isEmpty(data)) {
            throw new KDBizException("unspport parse. result is null on ai interface");
        }
        JSONObject jsonObject = JSONObject.parseObject(data);
        AIRecognizerResultBase ret;
        if ("0".equals(jsonObject.getString("errorCode"))) {
            Map<String, Object> dataDetailMap = new HashMap<>(2);
            JSONObject dataJson = jsonObject.getJSONObject("data");
            String allWord = dataJson.getString("combined_result");

            // 将识别内容作为描述字段，这里需要查询附件融合的通用文字字段，然后将识别内容塞入到该字段
            AIParam fieldQueryParam = new AIParam(CheckMethodEnum.PRESET, template.getId(), "", 0L, "",
                    0L, "", 0L, "idi_schema");

            List<AttachmentField> fieldList = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.PRESET).queryTemplateField(fieldQueryParam);
            if (CollectionUtils.isEmpty(fieldList)) {
                throw new KDBizException(ResManager.loadKDString("无通用文字字段", "AttachmentTypeEnum_0",
                        "data-idi-core", new Object[0]));
            }
            // 校验附件融合字段的数量，不允许大于1
            if (fieldList.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("通用文字字段存在多个，附件字段数据异常", "AttachmentTypeEnum_1",
                        "data-idi-core", new Object[0]));
            }
            AttachmentField af = fieldList.get(0);
            String fieldName = af.getName();
            dataDetailMap.put(fieldName, allWord);
            Map<String, Object> recognitionDataMap = new HashMap<>(2);
            recognitionDataMap.put(fieldName, 1);
            ret = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), template, recognitionDataMap, dataDetailMap);
        } else {
            ret = new AIRecognizerErrorInfo(attachmentInfo.getFileName(), template);
        }
        ret.setRequestId(jsonObject.getString("requestId"));
        ret.setErrorCode(jsonObject.getString("errorCode"));
        ret.setDescription(jsonObject.getString("description"));
        return ret;
    }
}
