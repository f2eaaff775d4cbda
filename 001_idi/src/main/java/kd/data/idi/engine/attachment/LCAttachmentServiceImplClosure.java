package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Set;

class LCAttachmentServiceImplClosure extends TypeReference<Map<Long, Set<String>>> {
    LCAttachmentServiceImplClosure(LCAttachmentServiceImpl outer) {
    }
}
