package kd.data.idi.util;

import com.alibaba.fastjson.TypeReference;

import java.util.List;

import kd.data.idi.data.attachment.LcField;

class AttachmentResultRecordHelperClosure2 extends TypeReference<List<LcField>> {
}
