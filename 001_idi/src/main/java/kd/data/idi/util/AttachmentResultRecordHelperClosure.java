package kd.data.idi.util;

import com.alibaba.fastjson.TypeReference;

import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;

class AttachmentResultRecordHelperClosure extends TypeReference<AIRecognizerSuccessInfo> {
}
