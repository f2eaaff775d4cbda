// Stand-in of the Kingdee Cosmic platform: the attachments of a bill's attachment panels, kept in the store as rows of
// "bos_attachment" (billtype, interid, attachmentpanel, uid, attachmentname, extname, attachmentsize, filepath, createtime).
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final String SELECT = "uid,attachmentpanel,attachmentname,extname,attachmentsize,filepath,createtime";

    /** Panel key to the JSON list of that panel's attachments, for every panel of the bill that holds attachments. */
    public static Map<String, String> getAttachmentsForApi(String formId, String pkId) {
        Map<String, List<Map<String, Object>>> panels = new LinkedHashMap<>();
        for (DynamicObject row : rows(formId, pkId, null)) {
            panels.computeIfAbsent(row.getString("attachmentpanel"), k -> new ArrayList<>()).add(toMap(row));
        }
        Map<String, String> result = new LinkedHashMap<>();
        panels.forEach((panel, list) -> result.put(panel, JSON.toJSONString(list)));
        return result;
    }

    /**
     * The attachments of one panel: uid, name, type (extension), size, url (the file service's download URL with the
     * file path), createdate.
     */
    public static List<Map<String, Object>> getAttachments(String formId, String pkId, String attachKey, boolean decrypt) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : rows(formId, pkId, attachKey)) {
            result.add(toMap(row));
        }
        return result;
    }

    private static List<DynamicObject> rows(String formId, String pkId, String panel) {
        QFilter filter = new QFilter("billtype", "=", formId).and("interid", "=", pkId);
        if (panel != null) {
            filter.and("attachmentpanel", "=", panel);
        }
        return QueryServiceHelper.query("bos_attachment", SELECT, new QFilter[]{filter}, "createtime,uid");
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", row.getString("uid"));
        map.put("name", row.getString("attachmentname"));
        map.put("type", row.getString("extname"));
        map.put("size", row.getLong("attachmentsize"));
        String path = row.getString("filepath");
        path = path.startsWith("/") ? path.substring(1) : path;
        map.put("url", UrlService.getDomainContextUrl() + "/attachment/download.do?path=/"
                + URLEncoder.encode(path, StandardCharsets.UTF_8));
        map.put("createdate", row.getDate("createtime"));
        return map;
    }
}
