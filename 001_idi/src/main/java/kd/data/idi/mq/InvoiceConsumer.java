/*
 * Consumes invoice queue messages, parses the raw invoice text into records and saves them in one
 * transaction, optionally deleting the bill's earlier idi_invoice rows first. onMessage accepts
 * only a Map body and dispatches on its "type" key to the single or batch handler. Each handler
 * acknowledges the message only after its transaction block finishes without an exception. Any
 * exception thrown along the way reaches onMessage, which discards the message if it is a
 * redelivery and denies it otherwise.
 */
package kd.data.idi.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.mq.IDIMqMessagePublisher.BatchInvoiceParam;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

public class InvoiceConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            SchemaExecutorLogger.info("invoice message received: " + messageId);
            // Publishers send a HashMap of strings; any other body type is rejected through the
            // shared failure path below.
            if (!(body instanceof Map)) {
                throw new KDBizException("unsupport param type:" + body.getClass().getName());
            }
            Map<?, ?> dataMap = (Map<?, ?>) body;
            String type = (String) dataMap.get("type");
            // Switching on a null type throws NullPointerException, which ends in the same catch
            // block as an unknown type.
            switch (type) {
                case "single":
                    doSingleInvoice(dataMap, messageId, messageAcker);
                    break;
                case "batch":
                    doBatchInvoice(dataMap, messageId, messageAcker);
                    break;
                default:
                    throw new KDBizException("unsupport type" + type);
            }
        } catch (Throwable e) {
            if (resend) {
                messageAcker.discard(messageId);
            } else {
                messageAcker.deny(messageId);
            }
        }
    }

    private void doBatchInvoice(Map<?, ?> dataMap, String messageId, MessageAcker messageAcker) {
        String dataStr = (String) dataMap.get("dataStr");
        // The flag arrives as text, and a missing value parses to false.
        boolean needDelete = Boolean.parseBoolean((String) dataMap.get("needDelete"));
        if (StringUtils.isNotEmpty(dataStr)) {
            List<BatchInvoiceParam> invoiceDataList = IDIJSONUtils.jsonCastToList(dataStr, IDIMqMessagePublisher.BatchInvoiceParam.class);
            // A batch that decodes to no entries is acknowledged at once, and nothing is written.
            if (CollectionUtils.isEmpty(invoiceDataList)) {
                messageAcker.ack(messageId);
                return;
            }
            List<DynamicObject> allInvoiceObjList = new ArrayList<>(10);
            for (BatchInvoiceParam batchInvoiceParam : invoiceDataList) {
                String billId = batchInvoiceParam.getBillId();
                List<String> dataStrList = batchInvoiceParam.getInvoiceDataStrList();
                String clientId = batchInvoiceParam.getClientId();
                String secret = batchInvoiceParam.getSecret();
                String billType = batchInvoiceParam.getBillType();
                String bxdKey = batchInvoiceParam.getBxdKey();
                // Entries without invoice texts add no records, but their bill ids still take part
                // in the delete below.
                if (CollectionUtils.isEmpty(dataStrList)) {
                    continue;
                }
                for (String invoiceDataStr : dataStrList) {
                    List<DynamicObject> invoiceObjList = InvoiceParser.parseInvoiceResult(invoiceDataStr, billId);
                    if (CollectionUtils.isEmpty(invoiceObjList)) {
                        continue;
                    }
                    // Credentials are copied only when all four values are non-empty; otherwise
                    // the parsed records keep the values the parser gave them.
                    if (StringUtils.isNotEmpty(clientId) && StringUtils.isNotEmpty(secret) && StringUtils.isNotEmpty(billType)
                            && StringUtils.isNotEmpty(bxdKey)) {
                        for (DynamicObject invoiceDynamicObject : invoiceObjList) {
                            invoiceDynamicObject.set("clientid", clientId);
                            invoiceDynamicObject.set("secret", secret);
                            invoiceDynamicObject.set("bxdkey", bxdKey);
                            invoiceDynamicObject.set("billtype", billType);
                        }
                    }
                    allInvoiceObjList.addAll(invoiceObjList);
                }
            }
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (needDelete) {
                        // Ids come from every entry, including those skipped above. Example:
                        // entries for bills A and B where only A has texts delete the stored rows
                        // of both A and B, then save only A's new records.
                        Object[] ids = invoiceDataList.stream().map(BatchInvoiceParam::getBillId).toArray();
                        DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter("billid", "in", ids)});
                    }
                    // Runs even when no records were parsed, in the same transaction as the
                    // delete.
                    SaveServiceHelper.save((allInvoiceObjList.toArray(new DynamicObject[0])));
                } catch (RuntimeException e) {
                    // Rollback is marked before rethrowing so the delete is undone if the save
                    // fails. The rethrow also skips the ack and lets onMessage deny or discard the
                    // message.
                    txHandle.markRollback();
                    throw e;
                }
            }
            messageAcker.ack(messageId);
        }

    }

    /**
     * Unlike the batch path, credentials are copied onto every parsed record even when null or
     * empty, and bxdkey is never set.
     */
    private void doSingleInvoice(Map<?, ?> dataMap, String messageId, MessageAcker messageAcker) {
        String billId = (String) dataMap.get("billId");
        String dataStr = (String) dataMap.get("dataStr");
        String clientId = (String) dataMap.get("clientId");
        String secret = (String) dataMap.get("secret");
        String billType = (String) dataMap.get("billType");
        boolean needDelete = Boolean.parseBoolean((String) dataMap.get("needDelete"));
        List<DynamicObject> invoiceDataList = InvoiceParser.parseInvoiceResult(dataStr, billId);
        for (DynamicObject invoiceDynamicObject : invoiceDataList) {
            invoiceDynamicObject.set("clientid", clientId);
            invoiceDynamicObject.set("secret", secret);
            invoiceDynamicObject.set("billtype", billType);
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                if (needDelete) {
                    // Deletes by equality on the single bill id, in the same transaction as the
                    // save, so a failed save leaves the old invoices in place.
                    DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter("billid", "=", billId)});
                }
                SaveServiceHelper.save(invoiceDataList.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction block completes without an exception.
        messageAcker.ack(messageId);
    }
}
