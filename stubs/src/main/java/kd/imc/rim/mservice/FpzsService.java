// Stand-in of the invoice cloud app (imc.rim): invoice verification of a bill, worked out from the rim_invoice rows in the store.
package kd.imc.rim.mservice;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FpzsService {
    /**
     * param: {billType, billId, resource, orgId, serialNos}. Answer {errcode "0000", data: [{serialNo, errorLevel,
     * verifyResult: [{configType "sequence_no", msg}]}]} for each known serial number: an invoice whose number is next to
     * (one more or one less than) that of another invoice with the same invoice code and seller is in sequence
     * (errorLevel "2"); otherwise errorLevel "0" and no verify result.
     */
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        JSONArray data = new JSONArray();
        Object serialNos = param.get("serialNos");
        for (Object serialNo : serialNos instanceof Collection ? (Collection<?>) serialNos : java.util.List.of()) {
            DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "invoicecode,invoiceno,salertaxno",
                    new QFilter[]{new QFilter("serialno", "=", String.valueOf(serialNo))});
            if (invoice == null) {
                continue;
            }
            JSONArray verify = new JSONArray();
            String no = invoice.getString("invoiceno");
            if (no.matches("\\d+")) {
                BigInteger number = new BigInteger(no);
                for (DynamicObject other : QueryServiceHelper.query("rim_invoice", "invoiceno", new QFilter[]{
                        new QFilter("invoicecode", "=", invoice.getString("invoicecode")),
                        new QFilter("salertaxno", "=", invoice.getString("salertaxno"))})) {
                    String otherNo = other.getString("invoiceno");
                    if (otherNo.length() == no.length() && otherNo.matches("\\d+")
                            && new BigInteger(otherNo).subtract(number).abs().equals(BigInteger.ONE)) {
                        JSONObject result = new JSONObject(true);
                        result.put("configType", "sequence_no");
                        result.put("msg", "与发票" + otherNo + "连号");
                        verify.add(result);
                    }
                }
            }
            JSONObject item = new JSONObject(true);
            item.put("serialNo", String.valueOf(serialNo));
            item.put("errorLevel", verify.isEmpty() ? "0" : "2");
            item.put("verifyResult", verify);
            data.add(item);
        }
        JSONObject result = new JSONObject(true);
        result.put("errcode", "0000");
        result.put("description", "success");
        result.put("data", data);
        return result;
    }
}
