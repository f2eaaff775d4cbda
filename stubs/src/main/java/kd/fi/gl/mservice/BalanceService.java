// Stand-in of the general ledger app (fi.gl): account balances summed from the balance rows (gl_balance) in the store.
package kd.fi.gl.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class BalanceService {
    /**
     * param (JSON): orgId, bookTypeId, currencyId (none or 0: every currency), periodId, accountAssgrp
     * {account id: [{flex field: value}]} (an empty list: any assist value), selector [fields], groupBy ["account"].
     *
     * @return JSON list, one map per account: "account" and the sum of each selected amount field
     */
    public String getBalance(String param) {
        JSONObject p = JSON.parseObject(param);
        long org = p.getLongValue("orgId");
        long book = p.getLongValue("bookTypeId");
        long currency = p.getLongValue("currencyId");
        long period = p.getLongValue("periodId");
        JSONObject assgrp = p.getJSONObject("accountAssgrp");
        List<String> selector = p.getJSONArray("selector").toJavaList(String.class);
        Map<Long, JSONObject> byAccount = new TreeMap<>();
        for (DynamicObject row : DataStore.get().rows("gl_balance")) {
            long account = row.getLong("account");
            JSONArray asst = assgrp == null ? null : assgrp.getJSONArray(String.valueOf(account));
            if (row.getLong("org") != org || row.getLong("booktype") != book || row.getLong("period") != period
                    || (currency != 0 && row.getLong("currency") != currency) || asst == null || !matches(row, asst)) {
                continue;
            }
            JSONObject sums = byAccount.computeIfAbsent(account, k -> new JSONObject(true));
            sums.put("account", account);
            for (String field : selector) {
                if (!"account".equals(field)) {
                    BigDecimal old = sums.getBigDecimal(field);
                    sums.put(field, (old == null ? BigDecimal.ZERO : old).add(row.getBigDecimal(field)));
                }
            }
        }
        return JSON.toJSONString(new ArrayList<>(byAccount.values()));
    }

    /** A row's assist dimension (asstype = flex field, asstvalue) is one of the wanted ones. */
    private static boolean matches(DynamicObject row, JSONArray wanted) {
        if (wanted.isEmpty()) {
            return true;
        }
        for (int i = 0; i < wanted.size(); i++) {
            Object value = wanted.getJSONObject(i).get(row.getString("asstype"));
            if (value != null && Objects.equals(String.valueOf(value), String.valueOf(row.getLong("asstvalue")))) {
                return true;
            }
        }
        return false;
    }
}
