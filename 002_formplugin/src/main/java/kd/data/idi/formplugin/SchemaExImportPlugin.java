/*
 * Adds scheme import and export to the scheme list, each behind its own permission item checked
 * through checkPermission. Import runs on a toolbar file upload: the first uploaded file is parsed
 * and saved by SchemaImportParser, the result is reported, and afterUpload refreshes the list.
 * Export runs in beforeDoOperation for schemaexport: the selected schemes are built into a UTF-8
 * file, stored in the temp-file cache, recorded in a shared distributed cache, and downloaded. A
 * failed export cancels the operation.
 */
package kd.data.idi.formplugin;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.idi.export.schema.SchemaExportBuilder;
import kd.data.idi.export.schema.SchemaImportParser;

/**
 * 决策方案导入，导出插件
 *
 */
public class SchemaExImportPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * One distributed cache is shared by all instances of the plugin. exportSysDynamicObjectFile
     * writes a check entry into it for every exported file.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    private static final Log logger = LogFactory.getLog(SchemaExImportPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册文件上传事件
        Toolbar toolbar = this.getControl("toolbarap");
        // Without this registration the toolbar's uploads would not reach upload and afterUpload.
        toolbar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // 上传事件，校验导入权限后解析并保存文件内容
        if (!checkPermission("3N/DXHVZMCPJ")) {
            evt.setCancel(true);
            // 没有导入权限，显示提示并退出
            getView().showTipNotification(ResManager.loadKDString("没有“决策方案”的“导入数据”权限，请联系管理员。", "SchemaExImportPlugin_0", "data-idi-core"));
            return;
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded address is parsed, and any further files in the event are
        // ignored.
        String url = (String) urls[0];
        OperationResult save = SchemaImportParser.create(url).executeSave();
        if (save.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("导入数据成功。", "SchemaExImportPlugin_1", "data-idi-core"));
        } else {
            // On failure, the full operation result is shown instead of a single message.
            getView().showOperationResult(save);
        }

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // 上传后刷新列表
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("schemaexport".equals(operate.getOperateKey())) {
            if (!checkPermission("3N/DZ+1EYTQB")) {
                // 没有导出权限，显示提示并退出
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("没有“决策方案”的“导出数据”权限，请联系管理员。", "SchemaExImportPlugin_2", "data-idi-core"));
                return;
            }
            // Any failure while building, storing or downloading is logged and its message shown,
            // and the operation is cancelled. On success the operation goes on.
            try {
                Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
                String url = exportSysDynamicObjectFile(primaryKeyValues);
                this.getView().download(url);
            } catch (Exception ex) {
                logger.info("schema export error", ex);
                getView().showTipNotification(ex.getMessage());
                args.setCancel(true);
            }
        }
    }

    private Boolean checkPermission(String perItemId) {
        // 校验当前用户在决策方案上的权限项
        long currUserId = RequestContext.get().getCurrUserId();
        // The app id of the current form is turned into the app's primary key, and the permission
        // is checked against that key on idi_schema.
        String appId = getView().getFormShowParameter().getAppId();
        String appPk = AppMetadataCache.getAppInfo(appId).getId();
        return PermissionServiceHelper.checkPermission(currUserId, appPk, "idi_schema", perItemId);
    }

    /**
     * 导出决策方案<p></p>
     * 【导出】按钮权限三维控制对应的权限项id：3N/DZ+1EYTQB
     *
     * @param primaryKeyValues 要导出的方案主键
     * @return 导出文件的下载地址
     */
    public String exportSysDynamicObjectFile(Object[] primaryKeyValues) {
        SchemaExportBuilder exportBuilder = new SchemaExportBuilder(primaryKeyValues);
        // The file is stored with a timeout value of 60, and the full download address is
        // returned.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(exportBuilder.getExportFileName(), exportBuilder.build().getBytes(StandardCharsets.UTF_8), 60);
        // The id query parameter of the address identifies the temp file and becomes the cache key
        // suffix. Example: an address ending in ?id=abc gives the key "TempFileCheckId:abc".
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntityMap = new HashMap<>(3);// 导出id -- 动态对象（id、类型） 关联关系，用于权限合法性校验
        refEntityMap.put("appId", "idi");
        refEntityMap.put("entityNum", "idi_schema");
        refEntityMap.put("permissionItemId", "3N/DZ+1EYTQB");
        // The app, entity and export permission item are serialized to JSON and kept for 7200
        // under that key, much longer than the file itself.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
        return url;
    }
}
