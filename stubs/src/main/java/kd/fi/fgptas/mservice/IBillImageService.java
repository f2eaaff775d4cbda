// Stand-in of the AI finance assistant app (fi.fgptas): the images of a bill, from the image rows (fgptas_billimage) in the store.
package kd.fi.fgptas.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IBillImageService {
    /** {success, billImageDetail: {imageDetailList: [{fileId, downloadUrl, fileName}]}} or {success: false, msg}. */
    public Map<String, Object> getBillImageDetail(Object billId) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fgptas_billimage", "fileid,filename,downloadurl",
                new QFilter[]{new QFilter("billid", "=", billId)}, "id")) {
            Map<String, Object> image = new HashMap<>();
            image.put("fileId", row.getString("fileid"));
            image.put("fileName", row.getString("filename"));
            image.put("downloadUrl", row.getString("downloadurl"));
            images.add(image);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", !images.isEmpty());
        if (images.isEmpty()) {
            result.put("msg", "单据没有影像：" + billId);
        } else {
            result.put("billImageDetail", Map.of("imageDetailList", images));
        }
        return result;
    }
}
