/*
 * Packs invoice save requests into string maps and publishes them to the invoice queue in the
 * "data" region. A consumer reads the "type" key to choose single or batch handling. The two
 * single methods send bill id, bill type, raw text and a delete flag as strings. The batch method
 * serializes a list of BatchInvoiceParam to JSON under "dataStr" and always sets the delete flag
 * to true. publishMessage opens a fresh publisher for each message and closes it whether or not
 * the publish succeeds.
 */
package kd.data.idi.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.data.idi.util.IDIJSONUtils;

public class IDIMqMessagePublisher {
    /**
     * 单个发票
     *
     * @param billType   业务类型
     * @param billId     单据id
     * @param dataText   解析文本
     * @param needDelete 是否需要先删除
     */
    @Deprecated
    public static void sendSaveInvoiceAction(String billType, String billId, String dataText, boolean needDelete) {
        Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("billType", billType);
        paramMap.put("billId", billId);
        paramMap.put("dataStr", dataText);
        // The flag travels as the text "true" or "false", so the reader must parse it back rather
        // than cast it to Boolean.
        paramMap.put("needDelete", String.valueOf(needDelete));
        paramMap.put("type", "single");
        publishMessage("kd.data.idi.mq.invoice_queue", paramMap);
    }

    @Deprecated
    public static void sendSaveInvoiceAction(String billType, String billId, String dataText, String clientId, String secret, boolean needDelete) {
        Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("billType", billType);
        paramMap.put("billId", billId);
        paramMap.put("dataStr", dataText);
        paramMap.put("needDelete", String.valueOf(needDelete));
        paramMap.put("type", "single");
        paramMap.put("clientId", clientId);
        paramMap.put("secret", secret);
        publishMessage("kd.data.idi.mq.invoice_queue", paramMap);
    }

    /**
     * 单个或多个发票
     *
     * @param dataList List<BatchInvoiceParam>
     */
    public static void sendBatSaveInvoiceAction(List<BatchInvoiceParam> dataList) {
        Map<String, String> paramMap = new HashMap<>(3);
        // The whole list goes into one string value, so every bill in the batch is handled by a
        // single message and a single transaction on the consuming side.
        paramMap.put("dataStr", IDIJSONUtils.toJsonString(dataList));
        paramMap.put("type", "batch");
        // Batch messages always ask for the stored invoices of the listed bills to be deleted
        // before the new ones are saved.
        paramMap.put("needDelete", Boolean.TRUE.toString());
        publishMessage("kd.data.idi.mq.invoice_queue", paramMap);
    }

    /**
     * The body is passed through unchanged, so any object can be sent, but InvoiceConsumer accepts
     * only a Map and treats anything else as a failure.
     */
    public static void publishMessage(String queueName, Object messageBody) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("data", queueName);
        try {
            // The finally block closes the publisher even when publish throws, and the exception
            // still reaches the caller.
            pub.publish(messageBody);
        } finally {
            pub.close();
        }

    }

    /**
     * The argument order matches the constructor one for one, so the positions must stay aligned
     * if either signature changes.
     */
    public static BatchInvoiceParam createOf(String billId, String billType, String clientId, String secret, String bxdKey, List<String> invoiceDataStrList) {
        return new BatchInvoiceParam(billId, billType, clientId, secret, bxdKey, invoiceDataStrList);
    }

    /**
     * Holds one bill's entry in a batch message: the bill's identity, the credentials and bxdKey
     * to copy onto its invoices, and its raw invoice texts.
     */
    public static class BatchInvoiceParam {
        private String billId;
        private String billType;
        private String clientId;
        private String secret;
        private String bxdKey;
        /**
         * Each string is parsed on its own by the consumer and may yield several invoice records.
         */
        private List<String> invoiceDataStrList;

        public BatchInvoiceParam(String billId, String billType, String clientId, String secret, String bxdKey, List<String> invoiceDataStrList) {
            this.billId = billId;
            this.billType = billType;
            this.clientId = clientId;
            this.secret = secret;
            this.bxdKey = bxdKey;
            this.invoiceDataStrList = invoiceDataStrList;
        }

        public String getBillId() {
            return billId;
        }

        public void setBillId(String billId) {
            this.billId = billId;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public List<String> getInvoiceDataStrList() {
            return invoiceDataStrList;
        }

        public String getBxdKey() {
            return bxdKey;
        }

        public void setBxdKey(String bxdKey) {
            this.bxdKey = bxdKey;
        }

        public void setInvoiceDataStrList(List<String> invoiceDataStrList) {
            this.invoiceDataStrList = invoiceDataStrList;
        }
    }
}
