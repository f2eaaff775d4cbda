/*
 * Reads an uploaded schema export file from the temp file cache, rebuilds the schemas through
 * SchemaExImport and saves them. Import is all or nothing: each schema number that already exists
 * adds an error, and if any error is found nothing is saved. Otherwise all schemas are saved
 * together and their keys are reported as successes. readFile rejects files that are missing, are
 * not JSON or lack the idi_schema entity marker.
 */
package kd.data.idi.export.schema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 解析导入的检查方案文件（SchemaExportBuilder 导出的文件）并保存
 */
public class SchemaImportParser {

    private final String url;

    /**
     * Instances come only from create.
     */
    private SchemaImportParser(String url) {
        this.url = url;
    }

    /**
     * @param url 上传文件的临时文件地址
     */
    public static SchemaImportParser create(String url) {
        return new SchemaImportParser(url);
    }

    /**
     * 解析并保存导入的方案；编码已存在的方案不导入，整个文件不保存
     *
     * @return 保存结果
     */
    public OperationResult executeSave() {
        JSONObject file = readFile();
        Map<String, Map<Object, DynamicObject>> dynaMaps = new HashMap<>(1);
        SchemaExImport exImport = new SchemaExImport(dynaMaps, null, true);
        // The Base64 data under the idi_schema key is parsed into dynaMaps; the next lines take
        // the schemas from there under the same key.
        exImport.parseImport(file.getString(exImport.getKey()));
        OperationResult result = new OperationResult();
        List<DynamicObject> schemas = new ArrayList<>(dynaMaps.get(exImport.getKey()).values());
        for (DynamicObject schema : schemas) {
            String number = schema.getString("number");
            // Every clash is recorded, so the result lists all existing numbers, not just the
            // first.
            if (QueryServiceHelper.exists(exImport.getEntityName(), new QFilter[]{new QFilter("number", "=", number)})) {
                result.addError(String.format(ResManager.loadKDString("编码为%s的检查方案已存在。", "SchemaImportParser_1", "data-idi-formplugin"), number));
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        // Reached only when no number exists yet.
        SaveServiceHelper.save(schemas.toArray(new DynamicObject[0]));
        schemas.forEach(schema -> result.getSuccessPkIds().add(schema.getPkValue()));
        // Set only after the save call has returned.
        exImport.setImportSuccess(true);
        return result;
    }

    private JSONObject readFile() {
        // The url's id parameter is the cache key; element 1 of the cached entry holds the file
        // bytes, read as UTF-8.
        Object[] tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache().getFile(UrlUtil.getParam(url, "id"));
        JSONObject file = null;
        if (tempFile != null) {
            try {
                file = JSON.parseObject(new String((byte[]) tempFile[1], StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Malformed JSON is handled like a missing file, by the error below.
                file = null;
            }
        }
        if (file == null || !SchemaExImport.KEY.equals(file.getString(SchemaExportBuilder.KEY_ENTITY))) {
            throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "SchemaImportParser_0", "data-idi-formplugin"));
        }
        return file;
    }
}
