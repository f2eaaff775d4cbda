/*
 * Recognizes fields in attachments through an external service and looks up the fields of a
 * template. recognizer first splits attachments into supported types and rejects xls/xlsx files
 * over the size limit. It then reads stored recognition records to drop fields already found in
 * every attachment. Any remaining fields go to the external API, under a distributed lock when the
 * lock message asks for it. It then polls a shared cache until the value stored under the request
 * number changes, and parses and stores that data. Rejected files are added to the result as error
 * entries.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.LCAttachmentApiAbutmentImpl;
import kd.data.idi.api.external.impl.LCAttachmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.attachment.LcDataDetail;
import kd.data.idi.data.attachment.OriginAttachRecord;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.AttachmentResultRecordHelper;
import kd.data.idi.util.Pair;

public class LCAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    /**
     * Extensions accepted for recognition; HashSet.contains is an exact, case-sensitive match
     * against Attachment.getFileType, so an extension outside this list, or one whose letter case
     * differs, makes the file "unsupported".
     */
    private final static Set<String> supportedFileTypeSet = new HashSet<>();

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; only xls and xlsx files are compared with it, and a file
     * is rejected only when strictly larger.
     */
    private static final long fileSize = 2L * 1024 * 1024;

    static {
        supportedFileTypeSet.add("eml");
        supportedFileTypeSet.add("gif");
        supportedFileTypeSet.add("html");
        supportedFileTypeSet.add("htm");
        supportedFileTypeSet.add("jpg");
        supportedFileTypeSet.add("png");
        supportedFileTypeSet.add("jpeg");
        supportedFileTypeSet.add("msg");
        supportedFileTypeSet.add("ofd");
        supportedFileTypeSet.add("xls");
        supportedFileTypeSet.add("xlsx");
        supportedFileTypeSet.add("ppt");
        supportedFileTypeSet.add("pptx");
        supportedFileTypeSet.add("doc");
        supportedFileTypeSet.add("docx");
        supportedFileTypeSet.add("csv");
        supportedFileTypeSet.add("xlsm");
        supportedFileTypeSet.add("txt");
        supportedFileTypeSet.add("plain");
        supportedFileTypeSet.add("rar");
        supportedFileTypeSet.add("7z");
        supportedFileTypeSet.add("webp");
        supportedFileTypeSet.add("zip");
        supportedFileTypeSet.add("pdf");
    }

    /**
     * Never returns null or an empty list: a missing template id or a template with no fields
     * raises KDBizException instead.
     */
    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        Long templateId = fieldQueryParam.getLcTemplateId();
        if (templateId == null) {
            throw new KDBizException("lc template is null");
        }
        // 查询LC模板以及对应的字段信息
        List<AttachmentField> fieldList = AttachmentFieldHelper.queryLcTemplateAndField(templateId);
        if (CollectionUtils.isEmpty(fieldList)) {
            throw new KDBizException("lc field not setting");
        }
        return fieldList;
    }

    @SuppressWarnings("all")
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        // 基础档案
        // 模板id | 字段名
        Map<Long, Set<String>> lcTemplateFieldMap = param.getLcTemplateFieldMap();
        if (lcTemplateFieldMap == null || lcTemplateFieldMap.isEmpty()) {
            SchemaExecutorLogger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer : no lc template selected!");
            throw new KDBizException("no lc template selected");
        }
        // Serializing and parsing back gives an independent copy, so removing fields from
        // dealLcTemplateFieldMap leaves the caller's map untouched; the log before the external
        // call prints both to show what was dropped.
        String fieldMapJson = JSON.toJSONString(lcTemplateFieldMap);
        SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl before execute lcTemplateFieldMap : %s",
                fieldMapJson));
        // 复制一份待识别字段，已有识别记录的字段会从中移除
        Map<Long, Set<String>> dealLcTemplateFieldMap =
                JSON.parseObject(fieldMapJson, new TypeReference<Map<Long, Set<String>>>() {});
        // 基础档案
        // 模板id | template
        Map<Long, AITemplate> templateMap = AttachmentFieldHelper.queryLcTemplateById(lcTemplateFieldMap.keySet());
        SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl templateMap %s",
                JSON.toJSONString(templateMap)));

        // Map.get returns null when the parameter's template id is not among the selected
        // templates; the value is only passed on to LCAttachmentParam.
        AITemplate currTemplate = templateMap.get(param.getLcTemplateId());

        // 文件类型是否支持，不支持的过滤
        Map<String, List<Attachment>> attachmentTypeMap = param.getAttachmentList().stream().collect(
                Collectors.groupingBy(att -> supportedFileTypeSet.contains(att.getFileType()) ? "support" : "unsupported"));

        List<Attachment> supportList = attachmentTypeMap.getOrDefault("support", Collections.emptyList());
        // excel文件大小是否超2M
        Map<String, List<Attachment>> attachmentSizeMap = supportList.stream().collect(
                Collectors.groupingBy(
                        att -> ("xls".equals(att.getFileType()) || "xlsx".equals(att.getFileType())) && att.getSize() > fileSize ? "exceed" : "notExceed"));

        // Null when no supported file passes the size check; both the record lookup and the
        // external call are then skipped.
        List<Attachment> notExceedList = attachmentSizeMap.get("notExceed");

        List<AIRecognizerSuccessInfo> existRecognizerList = null;
        List<LcDataDetail> lcRecordList = null;
        if (notExceedList != null && !notExceedList.isEmpty()) {
            // 判断识别结果
            Map<Long, Map<String, Set<String>>> existFieldMap = new HashMap<>(4);
            // existFieldMap is filled by getLcRecord as an out-parameter: template id to
            // attachment id to the fields already recognized for that attachment.
            lcRecordList = AttachmentResultRecordHelper.getLcRecord(lcTemplateFieldMap, templateMap, notExceedList,
                    existFieldMap);
            if (lcRecordList != null && !lcRecordList.isEmpty() && !existFieldMap.isEmpty()) {
                SchemaExecutorLogger.info(String.format(
                        "LCAttachmentServiceImpl recognizer hit recognition result, lcRecordList : %s, existFiledMap : %s",
                        JSON.toJSONString(lcRecordList), JSON.toJSONString(existFieldMap)));
                // 筛选需要识别的字段
                for (Map.Entry<Long, Set<String>> entry : lcTemplateFieldMap.entrySet()) {
                    Long templateId = entry.getKey();
                    Set<String> templateFieldSet = entry.getValue();
                    // Map<String, Set<String>> 附件id : 字段集合
                    Map<String, Set<String>> templateAttachFieldMap = existFieldMap.get(templateId);
                    if (templateAttachFieldMap != null && !templateAttachFieldMap.isEmpty()) {
                        // A field is dropped only when every attachment listed for the template
                        // already has it. Example: a1 has {amount, date} and a2 has {amount};
                        // amount is removed, date stays to be recognized.
                        for (String field : templateFieldSet) {
                            boolean allAttachHasNeedFieldRecord = true;
                            for (Map.Entry<String, Set<String>> attachEntry : templateAttachFieldMap.entrySet()) {
                                Set<String> attachFieldSet = attachEntry.getValue();
                                if (attachFieldSet == null || attachFieldSet.isEmpty()
                                        || !attachFieldSet.contains(field)) {
                                    allAttachHasNeedFieldRecord = false;
                                    break;
                                }
                            }
                            if (allAttachHasNeedFieldRecord) {
                                Set<String> dealFieldSet = dealLcTemplateFieldMap.get(templateId);
                                dealFieldSet.remove(field);
                                // Templates with nothing left to recognize are removed so they
                                // produce no filter condition below.
                                if (dealFieldSet.isEmpty()) {
                                    dealLcTemplateFieldMap.remove(templateId);
                                }
                            }
                        }
                    }
                }
                // 过滤出成功识别的
                existRecognizerList = new ArrayList<>(lcRecordList.size());
                // A stored record is turned into a success entry only when its voucher code equals
                // the number of one of the selected templates; unmatched records are skipped.
                for (LcDataDetail lcDataDetail : lcRecordList) {
                    String templateNumber = lcDataDetail.getVoucherCode();
                    Optional<AITemplate> optional =
                            templateMap.values().stream().filter(p -> p.getNumber().equals(templateNumber)).findFirst();
                    if (optional.isPresent()) {
                        AIRecognizerSuccessInfo recognizerSuccessInfo =
                                AttachmentResultRecordHelper.convertLcDataDetailToRecognizer(lcDataDetail,
                                        optional.get());
                        existRecognizerList.add(recognizerSuccessInfo);
                    }
                }
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl existRecognizerList : %s",
                        JSON.toJSONString(existRecognizerList)));
            }
        }
        SchemaExecutorLogger.info(String.format(
                "LCAttachmentServiceImpl after execute lcTemplateFieldMap : %s, dealLcTemplateFieldMap : %s",
                JSON.toJSONString(param.getLcTemplateFieldMap()), JSON.toJSONString(dealLcTemplateFieldMap)));
        // key:template number, value field list
        Map<String, List<String>> zmcFilterConditionMap = new HashMap<>(3);
        // Builds the per-template field filter sent to the external service, keyed by template
        // number rather than id.
        dealLcTemplateFieldMap.forEach((templateId, fieldSet) -> {
            AITemplate template = templateMap.get(templateId);
            // 设置为非自定义模板
            template.setCustomTemplate(false);
            String templateNumber = template.getNumber();
            List<String> fieldList = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(fieldSet)) {
                // 要补充的字段可能为 A.a，先按"."拆分，再去重
                Set<String> repeatSet = new HashSet<>(fieldSet.size());
                for (String field : fieldSet) {
                    if (StringUtils.isNotEmpty(field)) {
                        // Dotted names are split and every part is kept: "A.a" and "A" both yield
                        // A, and the set removes the duplicate. The list order follows the
                        // HashSet, not the input.
                        if (field.contains(".")) {
                            String[] fields = field.split("\\.");
                            Collections.addAll(repeatSet, fields);
                        } else {
                            repeatSet.add(field);
                        }
                    }
                }
                fieldList.addAll(repeatSet);
            }
            if (!fieldList.isEmpty()) {
                zmcFilterConditionMap.put(templateNumber, fieldList);
            }
        });

        AIRecognizerResult result;
        // 仍有字段需要识别
        if (CollectionUtils.isNotEmpty(notExceedList) && !zmcFilterConditionMap.isEmpty()) {
            // 优先从入参取requestNo
            IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment =
                    new LCAttachmentApiAbutmentImpl();
            UrlParam urlParam = lcAttachmentApiAbutment.getUrlParam("lincai_sign", null);
            // 初始化requestNo 为锁信息中的traceId
            String requestNo = param.getLockMessage() == null ? null : param.getLockMessage().getValue();
            SchemaExecutorLogger.info(String.format(
                    "[DATA-IDI] SchemaParallelExecutor childThread traceId：%s!", requestNo));
            if (StringUtils.isEmpty(requestNo) || "null".equalsIgnoreCase(requestNo)) {
                // 入参未取到requestNo时，使用当前请求的traceId
                requestNo = RequestContext.get().getTraceId();
                SchemaExecutorLogger.info(String.format(
                        "[DATA-IDI] SchemaParallelExecutor childThread reset requestNo to RequestContext.get().getTraceId()：%s!",
                        requestNo));
            }

            // The same key and request number are used for the pre-call check in toLc and for
            // every poll below, so they must not change between those steps.
            String cacheKey = lcAttachmentApiAbutment.buildCacheKey(null);
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl cacheKey:" + cacheKey + "/r/n");
            Pair<Boolean, String> lockMessage = param.getLockMessage();
            LCAttachmentParam lcAttachmentParam = new LCAttachmentParam(param.getBillName(), param.getBillNo(),
                    zmcFilterConditionMap, notExceedList, currTemplate);
            lcAttachmentParam.setRequestNo(requestNo);
            // With the lock flag set, the request is sent only if the lock keyed by the lock
            // message value is acquired within 120,000 ms. When tryLock fails, nothing is sent
            // from here, yet the method still goes on to poll the same cache entry.
            // try-with-resources closes the lock after the call.
            if (lockMessage != null && lockMessage.getKey()) {
                try (DLock dLock = createDlock(lockMessage.getValue())) {
                    if (dLock.tryLock(2 * 60 * 1000L)) {
                        SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl parallel execute!");
                        toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
                    }
                }
            } else {
                SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl execute!");
                toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
            }
            // A cached value equal to requestNo is treated as still pending. Polling every 500 ms
            // up to 240,000 ms gives at most 480 reads. Any other value, including no value, ends
            // the loop at once.
            String data = CacheManager.get(cacheKey, requestNo);
            // 轮询获取识别结果，间隔毫秒数
            long interval = 500L;
            // 最大轮询时间毫秒数
            long limit = 4 * 60 * 1000L;
            long time = 0L;
            while (requestNo.equals(data) && time < limit) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    SchemaExecutorLogger.error(e);
                    // An interrupt during the wait aborts recognition with a KDBizException
                    // carrying an empty error code.
                    throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
                }
                time += interval;
                // 时间未耗尽则继续轮询读取缓存
                data = CacheManager.get(cacheKey, requestNo);
            }
            // Still equal after the time limit means no result arrived, so recognition fails
            // instead of parsing the placeholder.
            if (requestNo.equals(data)) {
                SchemaExecutorLogger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer time out（240s）! requestNo："
                        + requestNo);
                throw new KDBizException("lc recognizer time out");
            }
            // The raw cached data is parsed here and then saved as-is in the original attachment
            // record.
            result = lcAttachmentApiAbutment.parseResult(data, lcAttachmentParam);
            // Any failure while saving or merging records is logged and swallowed, so the parsed
            // result is still returned.
            try {
                OriginAttachRecord originAttachRecord =
                        new OriginAttachRecord(result.getRequestId(), lcAttachmentParam.getBillName(),
                                lcAttachmentParam.getBillNo(), AttachmentDataSourceEnum.LC.getDataSource(), data);
                AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                // template number - id
                Map<String, Long> templateNumberIdMap = new HashMap<>(templateMap.size());
                for (Map.Entry<Long, AITemplate> entry : templateMap.entrySet()) {
                    AITemplate template = entry.getValue();
                    templateNumberIdMap.put(template.getNumber(), template.getId());
                }
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl templateNumberIdMap %s",
                        JSON.toJSONString(templateNumberIdMap)));
                // File name to MD5 for the files actually sent; duplicate file names keep the last
                // MD5.
                Map<String, String> fileNameMd5Map = new HashMap<>(notExceedList.size());
                notExceedList.forEach(p -> fileNameMd5Map.put(p.getFileName(), p.getFileMD5()));
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl fileNameMd5Map %s",
                        JSON.toJSONString(fileNameMd5Map)));
                // 合并识别记录
                if (existRecognizerList != null && !existRecognizerList.isEmpty()) {
                    List<AIRecognizerSuccessInfo> detailDataList = result.getDetailDatas();

                    if (detailDataList != null && !detailDataList.isEmpty()) {
                        // When there are both stored and new details, the stored records are
                        // merged into the new detail list. The processing result is then updated
                        // from the raw data.
                        if (!lcRecordList.isEmpty()) {
                            SchemaExecutorLogger.info("LCAttachmentServiceImpl mergeRecognizerAndLcDetail");
                            AttachmentResultRecordHelper.mergeRecognizerAndLcDetail(detailDataList, lcRecordList);
                        }
                        SchemaExecutorLogger.info("LCAttachmentServiceImpl updateLcProcessResult");
                        AttachmentResultRecordHelper.updateLcProcessResult(templateNumberIdMap, fileNameMd5Map, data);
                    } else {
                        SchemaExecutorLogger.info("LCAttachmentServiceImpl addSuccessInfoList");
                        // When the service returned no details, the success entries rebuilt from
                        // stored records become the result, and nothing is written back.
                        result.addSuccessInfoList(existRecognizerList);
                    }
                } else {
                    SchemaExecutorLogger.info("LCAttachmentServiceImpl updateLcProcessResult, no exist record");
                    AttachmentResultRecordHelper.updateLcProcessResult(templateNumberIdMap, fileNameMd5Map, data);
                }
            } catch (Exception ex) {
                SchemaExecutorLogger.error("LCAttachmentServiceImpl recognizer save record error", ex);
            }
        } else {
            // Reached when no file could be sent or every requested field already had a stored
            // record; the result then holds only those stored entries, possibly none.
            result = new AIRecognizerResult();
            SchemaExecutorLogger.info("LCAttachmentServiceImpl all fields can be found from the record");
            if (existRecognizerList != null && !existRecognizerList.isEmpty()) {
                result.addSuccessInfoList(existRecognizerList);
            }
        }

        // Errors for rejected files are appended in both branches, so a result can hold successes
        // and errors together.
        List<Attachment> unsupportedList = attachmentTypeMap.get("unsupported");
        if (CollectionUtils.isNotEmpty(unsupportedList)) {
            // 识别失败，不支持文件类型：${filetype}
            String errorMesg = ResManager.loadKDString("识别失败，不支持文件类型：", "LCAttachmentServiceImpl_2", "data-idi-core", new Object[] {});
            for (Attachment attr : unsupportedList) {
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(attr.getFileName());
                errorInfo.setErrorCode("lc406");
                errorInfo.setDescription(errorMesg + attr.getFileType());
                result.addErrorInfo(errorInfo);
            }
        }
        List<Attachment> exceedList = attachmentSizeMap.get("exceed");
        if (CollectionUtils.isNotEmpty(exceedList)) {
            // excel文件大小超过2M
            String errorMesg = ResManager.loadKDString("excel文件大小超过2M", "LCAttachmentServiceImpl_3", "data-idi-core", new Object[] {});
            for (Attachment attr : exceedList) {
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(attr.getFileName());
                errorInfo.setErrorCode("lc407");
                errorInfo.setDescription(errorMesg);
                result.addErrorInfo(errorInfo);
            }
        }
        return result;
    }

    /**
     * Calls the external API only when the cache holds nothing for this key and request number. A
     * caller that finds any cached value, pending or final, sends nothing and relies on the
     * polling in recognizer.
     */
    private void toLc(String cacheKey, String requestNo, UrlParam urlParam, LCAttachmentParam lcAttachmentParam,
            IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment) {
        String data = CacheManager.get(cacheKey, requestNo);
        SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentServiceImpl toLc data:%s", data));
        if (StringUtils.isEmpty(data)) {
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction start!");
            lcAttachmentApiAbutment.apiAction(urlParam, lcAttachmentParam);
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction end!");
        }
    }

    /**
     * All callers passing the same trace id build the same key and therefore contend for one
     * distributed lock.
     */
    private DLock createDlock(String traceId) {
        String key = String.format("data/idi/lc/%s", traceId);
        return DLock.create(key);
    }
}
