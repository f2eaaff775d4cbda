// Stand-in of the LinCai (令才) attachment audit service: POST /api-jindie/ifs/audit/notify takes a batch of a bill's
// attachments, checks the merchant's signature and each file's signature, then posts the recognition of the files
// it knows (its own data) to the batch's callback url.
package kd.bos.standin.outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.OpenApiHost;
import kd.bos.standin.StandinHttp;

/**
 * Request: {requestHead: {merchantCode, projectCode, requestNo, timestamp,
 * sign = MD5(merchantCode + projectCode + requestNo + timestamp + secret) upper case},
 * requestBody: {billNo, billName, callbackUrl, zmcFilterCondition {template number: [fields]},
 * attachments: [{fileKey, fileSourceKey, fileType, fileUrl, fileSign = MD5(fileUrl + fileSecret) upper case}]}}.
 * Answers: a bad signature {"success": false, "message"}; a refused batch {"errorCode": "4xx", "errorMsg"};
 * an accepted one {"errorCode": "200", "errorMsg", "requestNo"}. The callback (JSON POST to callbackUrl):
 * {result: "PASS"|"FAIL", requestNo, failReason, data: {invoices: [DOC], others: [DOC]}},
 * DOC {fileSourceKey, voucherCode, detail: {field: {value, fieldType, confidence}}} with the fields asked for.
 * The callback is retried while the receiver refuses it (it may not be waiting yet).
 */
public class LinCaiAttachmentServer extends OutsideServer {
    private static final class Merchant {
        final String secret;
        final String projectCode;
        final String fileSecret;

        Merchant(String secret, String projectCode, String fileSecret) {
            this.secret = secret;
            this.projectCode = projectCode;
            this.fileSecret = fileSecret;
        }
    }

    private final Map<String, Merchant> merchants = new HashMap<>();
    /** file name -> {voucherCode, invoice (boolean), detail}. */
    private final Map<String, JSONObject> documents = new HashMap<>();
    private final List<String> callbackAnswers = new ArrayList<>();
    private static final long CALLBACK_DELAY_MILLIS = 200;

    /**
     * Starts the server of a run, and the platform's open API gateway that takes its callbacks; points the settings at
     * it: API configuration "lincai_sign" (first merchant; params projectCode, fileSecret).
     * Data: {"port": 0, "merchants": {"<code>": {"secret", "projectCode", "fileSecret"}},
     * "documents": {"<file name>": {"voucherCode", "invoice", "detail": {field: {value, fieldType, confidence}}}}}.
     */
    public static LinCaiAttachmentServer serve(JSONObject data) {
        LinCaiAttachmentServer server = new LinCaiAttachmentServer();
        JSONObject merchants = data.getJSONObject("merchants");
        if (merchants == null || merchants.isEmpty()) {
            throw new IllegalArgumentException("lincai: no merchants");
        }
        merchants.forEach((code, m) -> server.merchant(code, ((JSONObject) m).getString("secret"),
                ((JSONObject) m).getString("projectCode"), ((JSONObject) m).getString("fileSecret")));
        JSONObject docs = data.getJSONObject("documents");
        if (docs != null) {
            docs.forEach((name, d) -> server.document(name, ((JSONObject) d).getString("voucherCode"),
                    ((JSONObject) d).getBooleanValue("invoice"), ((JSONObject) d).getJSONObject("detail")));
        }
        server.start(data.getIntValue("port"));
        OpenApiHost.ensureStarted();
        String code = merchants.keySet().iterator().next();
        JSONObject m = merchants.getJSONObject(code);
        OutsideServers.setApiConfig("lincai_sign", server.url(), code, m.getString("secret"),
                "projectCode", m.getString("projectCode"), "fileSecret", m.getString("fileSecret"));
        return server;
    }

    public LinCaiAttachmentServer merchant(String code, String secret, String projectCode, String fileSecret) {
        merchants.put(code, new Merchant(secret, projectCode, fileSecret));
        return this;
    }

    /** A file this service can read: its template (voucher code), whether it is an invoice, its fields. */
    public LinCaiAttachmentServer document(String fileName, String voucherCode, boolean invoice, JSONObject detail) {
        documents.put(fileName, json("voucherCode", voucherCode, "invoice", invoice, "detail", detail));
        return this;
    }

    /** Answers of the callback receiver, one per delivery attempt. */
    public List<String> callbackAnswers() {
        synchronized (callbackAnswers) {
            return new ArrayList<>(callbackAnswers);
        }
    }

    @Override
    protected Object handle(Request request) {
        if (!"/api-jindie/ifs/audit/notify".equals(request.path())) {
            return null;
        }
        JSONObject head = request.json().getJSONObject("requestHead");
        JSONObject body = request.json().getJSONObject("requestBody");
        Merchant merchant = head == null ? null : merchants.get(head.getString("merchantCode"));
        if (merchant == null || !md5(head.getString("merchantCode") + head.getString("projectCode")
                + head.getString("requestNo") + head.getString("timestamp") + merchant.secret).equals(head.getString("sign"))) {
            return json("success", false, "message", "签名校验失败");
        }
        if (!merchant.projectCode.equals(head.getString("projectCode"))) {
            return json("errorCode", "403", "errorMsg", "项目编码不存在：" + head.getString("projectCode"));
        }
        JSONArray attachments = body == null ? null : body.getJSONArray("attachments");
        if (attachments == null || attachments.isEmpty() || body.getString("callbackUrl") == null
                || body.getJSONObject("zmcFilterCondition") == null) {
            return json("errorCode", "400", "errorMsg", "缺少附件、回调地址或识别字段");
        }
        for (int i = 0; i < attachments.size(); i++) {
            JSONObject file = attachments.getJSONObject(i);
            if (!md5(file.getString("fileUrl") + merchant.fileSecret).equals(file.getString("fileSign"))) {
                return json("errorCode", "401", "errorMsg", "附件签名校验失败：" + file.getString("fileSourceKey"));
            }
        }
        JSONObject result = recognize(head.getString("requestNo"), attachments, body.getJSONObject("zmcFilterCondition"));
        Thread callback = new Thread(() -> deliver(body.getString("callbackUrl"), result.toJSONString()), "lincai-callback");
        callback.setDaemon(true);
        callback.start();
        return json("errorCode", "200", "errorMsg", "已受理", "requestNo", head.getString("requestNo"));
    }

    private JSONObject recognize(String requestNo, JSONArray attachments, JSONObject fieldsByTemplate) {
        JSONArray invoices = new JSONArray();
        JSONArray others = new JSONArray();
        List<String> unknown = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            String fileName = attachments.getJSONObject(i).getString("fileSourceKey");
            JSONObject doc = documents.get(fileName);
            if (doc == null) {
                unknown.add(fileName);
                continue;
            }
            String voucherCode = doc.getString("voucherCode");
            JSONArray wanted = fieldsByTemplate.getJSONArray(voucherCode);
            JSONObject detail = new JSONObject(true);
            doc.getJSONObject("detail").forEach((field, value) -> {
                if (wanted == null || wanted.contains(field)) {
                    detail.put(field, value);
                }
            });
            (doc.getBooleanValue("invoice") ? invoices : others).add(json("fileSourceKey", fileName,
                    "voucherCode", voucherCode, "detail", detail));
        }
        return json("result", unknown.isEmpty() ? "PASS" : "FAIL", "requestNo", requestNo,
                "failReason", unknown.isEmpty() ? null : "无法识别的附件：" + String.join("，", unknown),
                "data", json("invoices", invoices, "others", others));
    }

    private void deliver(String callbackUrl, String result) {
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                Thread.sleep(CALLBACK_DELAY_MILLIS);
                String answer = StandinHttp.send("POST", callbackUrl, Map.of("Content-Type", "application/json"), result,
                        "UTF-8", 5000, null);
                synchronized (callbackAnswers) {
                    callbackAnswers.add(answer);
                }
                if (answer.contains("\"status\":true")) {
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                synchronized (callbackAnswers) {
                    callbackAnswers.add("error: " + e.getMessage());
                }
            }
        }
    }

    private static String md5(String text) {
        return md5Hex(text).toUpperCase(Locale.ENGLISH);
    }
}
