// Stand-in of the visual recognition app (ai.cvp): templates (cvp_template_base) and recognizers (cvp_cls_info) from the
// store; "recognition" reads the text of the file ("field：value" lines, "table：v1,v2" rows); the licence is never granted.
package kd.ai.cvp.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OcrService {
    public Boolean checkCVPLicense() {
        return Boolean.FALSE;
    }

    /** {number, name, type, fields: [{name, fieldType} | {name: table, entry: [{name, fieldType}]}]}, null when absent. */
    public Map<String, Object> queryTemplate(Long templateId) {
        DynamicObject t = BusinessDataServiceHelper.loadSingle(templateId, "cvp_template_base");
        if (t == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("number", t.getString("number"));
        info.put("name", t.getString("name"));
        info.put("type", t.getString("type"));
        List<Map<String, Object>> fields = new ArrayList<>();
        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        for (DynamicObject f : t.getDynamicObjectCollection("fieldentry")) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("name", f.getString("fieldname"));
            field.put("fieldType", f.getString("fieldtype"));
            String table = f.getString("tablename");
            if (table.isEmpty()) {
                fields.add(field);
            } else {
                tables.computeIfAbsent(table, k -> {
                    List<Map<String, Object>> entry = new ArrayList<>();
                    fields.add(new LinkedHashMap<>(Map.of("name", k, "entry", entry)));
                    return entry;
                }).add(field);
            }
        }
        info.put("fields", fields);
        return info;
    }

    /** param: templateId or recognizerId, fileName, url, filePath -> JSON {errorCode ("0" = success), requestId, description, data}. */
    public String recognize(Map<String, Object> param) {
        JSONObject answer = new JSONObject(true);
        answer.put("requestId", UUID.randomUUID().toString());
        String text;
        try (InputStream in = new URL((String) param.get("url")).openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            answer.put("errorCode", "20011");
            answer.put("description", "文件无法读取：" + param.get("fileName"));
            return answer.toJSONString();
        }
        DynamicObject template = param.get("templateId") != null
                ? BusinessDataServiceHelper.loadSingle(param.get("templateId"), "cvp_template_base")
                : classify(param.get("recognizerId"), text);
        if (template == null) {
            answer.put("errorCode", "20012");
            answer.put("description", "未匹配到识别模板：" + param.get("fileName"));
            return answer.toJSONString();
        }
        JSONObject data = new JSONObject(true);
        if ("general_text".equals(template.getString("type"))) {
            data.put("combined_result", text);
        } else {
            data.put("templateId", String.valueOf(template.getPkValue()));
            data.put("templateNumber", template.getString("number"));
            data.put("result", readTable(template, text));
        }
        answer.put("errorCode", "0");
        answer.put("description", "success");
        answer.put("data", data);
        return answer.toJSONString();
    }

    /** The recognizer's template whose name appears in the text. */
    private static DynamicObject classify(Object recognizerId, String text) {
        DynamicObject recognizer = BusinessDataServiceHelper.loadSingle(recognizerId, "cvp_cls_info");
        for (DynamicObject row : recognizer == null ? new ArrayList<DynamicObject>() : recognizer.getDynamicObjectCollection("template_infos")) {
            DynamicObject template = row.getDynamicObject("included_template");
            if (template != null && text.contains(template.getString("name"))) {
                return BusinessDataServiceHelper.loadSingle(template.getPkValue(), "cvp_template_base");
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject readTable(DynamicObject template, String text) {
        JSONObject area = new JSONObject(true);
        JSONObject areaConfidence = new JSONObject(true);
        JSONObject tables = new JSONObject(true);
        JSONObject tableConfidence = new JSONObject(true);
        Map<String, List<String>> columns = new LinkedHashMap<>();
        List<String> heads = new ArrayList<>();
        for (DynamicObject f : template.getDynamicObjectCollection("fieldentry")) {
            String table = f.getString("tablename");
            if (table.isEmpty()) {
                heads.add(f.getString("fieldname"));
            } else {
                columns.computeIfAbsent(table, k -> new ArrayList<>()).add(f.getString("fieldname"));
            }
        }
        columns.forEach((table, titles) -> {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(new ArrayList<>(titles));
            tables.put(table, rows);
            tableConfidence.put(table, new ArrayList<>());
        });
        for (String line : text.split("\\r?\\n")) {
            String[] kv = line.split("[：:]", 2);
            if (kv.length < 2) {
                continue;
            }
            String key = kv[0].trim();
            String value = kv[1].trim();
            if (columns.containsKey(key)) {
                List<Object> row = new ArrayList<>();
                List<Object> confidence = new ArrayList<>();
                for (String cell : value.split("[,，]")) {
                    row.add(cell.trim());
                    confidence.add(1.0);
                }
                ((List<Object>) tables.get(key)).add(row);
                ((List<Object>) tableConfidence.get(key)).add(confidence);
            } else if (heads.contains(key) && !area.containsKey(key)) {
                area.put(key, value);
                areaConfidence.put(key, 1.0);
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("recognitionArea", area);
        result.put("table", tables);
        result.put("confidence", new JSONObject(Map.of("recognitionArea", areaConfidence, "table", tableConfidence)));
        return result;
    }
}
