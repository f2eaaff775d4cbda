// Stand-in of the invoice cloud app (imc.rim): the collected invoices of a reimbursement, from its rim_invoice rows in the store.
package kd.imc.rim.mservice;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InputService {
    /** Field keys of rim_invoice that the invoice JSON names in camel case; other fields keep their key. */
    static final Map<String, String> JSON_NAMES = Map.ofEntries(Map.entry("serialno", "serialNo"),
            Map.entry("invoicetype", "invoiceType"), Map.entry("invoicecode", "invoiceCode"), Map.entry("invoiceno", "invoiceNo"),
            Map.entry("invoicedate", "invoiceDate"), Map.entry("buyername", "buyerName"), Map.entry("buyertaxno", "buyerTaxNo"),
            Map.entry("buyeraddressphone", "buyerAddressPhone"), Map.entry("buyeraccount", "buyerAccount"),
            Map.entry("salername", "salerName"), Map.entry("salertaxno", "salerTaxNo"),
            Map.entry("saleraddressphone", "salerAddressPhone"), Map.entry("saleraccount", "salerAccount"),
            Map.entry("totalamount", "totalAmount"), Map.entry("checkstatus", "checkStatus"));

    /**
     * {errcode "0000", data: [invoice {serialNo, invoiceType, ..., expenseInfo: [{expenseNum, expenseId, status}] of every
     * reimbursement the invoice is linked to}]} for the invoices linked to that reimbursement.
     */
    public JSONObject queryInvoiceByExpenseId(String expenseId) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id",
                new QFilter[]{new QFilter("expenseentry.expenseid", "=", expenseId)}, "id");
        JSONArray data = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject json = toJson(invoice);
            JSONArray expenses = new JSONArray();
            for (DynamicObject link : invoice.getDynamicObjectCollection("expenseentry")) {
                JSONObject expense = new JSONObject(true);
                expense.put("expenseNum", link.getString("expensenum"));
                expense.put("expenseId", link.getString("expenseid"));
                expense.put("status", link.getString("status"));
                expenses.add(expense);
            }
            json.put("expenseInfo", expenses);
            data.add(json);
        }
        JSONObject result = new JSONObject(true);
        result.put("errcode", "0000");
        result.put("description", "success");
        result.put("data", data);
        return result;
    }

    /** The header fields of an invoice as text, by their JSON names. */
    static JSONObject toJson(DynamicObject invoice) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : invoice.getDynamicObjectType().getProperties()) {
            String key = p.getName();
            Object value = invoice.get(key);
            if ("id".equals(key) || value == null || value instanceof Iterable) {
                continue;
            }
            json.put(JSON_NAMES.getOrDefault(key, key),
                    value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
        }
        return json;
    }
}
