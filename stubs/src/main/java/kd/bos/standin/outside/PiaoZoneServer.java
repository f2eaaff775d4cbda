// Stand-in of the PiaoZone invoice service: a replacement on 127.0.0.1 (not the real system) answering from its own data.
package kd.bos.standin.outside;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * POST /base/oauth/token {client_id, sign = md5(client_id + client_secret + timestamp), timestamp}
 * -> {errcode "0000", access_token, expires_in}; POST /m4/bill/expense/message/query/expenseId/thirdparty?access_token=
 * {expenseId} -> {errcode "0000", data: {invoice: [the expense's invoices]}}. Failures answer another errcode
 * (1001 unknown client, 1002 bad sign, 1003 invalid or expired token, 1004 no expenseId) and a description.
 * Data: {"port": 0, "clients": {"&lt;client id&gt;": "&lt;secret&gt;"}, "tokenSeconds": 129600,
 * "expenses": {"&lt;expense id&gt;": [{"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "checkStatus", ...}]}}.
 */
public class PiaoZoneServer extends OutsideServer {
    public static final String TOKEN_PATH = "/base/oauth/token";
    public static final String QUERY_PATH = "/m4/bill/expense/message/query/expenseId/thirdparty";

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> expenses = new ConcurrentHashMap<>();
    /** token -> expiry time in ms */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private int tokenSeconds = 129600;

    /** Starts the server of a run from its data and points the settings (FPY_URL) at it. */
    public static PiaoZoneServer serve(JSONObject data) {
        PiaoZoneServer server = new PiaoZoneServer().load(data);
        server.start(data.getIntValue("port"));
        OutsideServers.setParam("FPY_URL", server.url());
        return server;
    }

    public PiaoZoneServer load(JSONObject data) {
        JSONObject c = data.getJSONObject("clients");
        if (c != null) {
            c.forEach((id, secret) -> clients.put(id, String.valueOf(secret)));
        }
        JSONObject e = data.getJSONObject("expenses");
        if (e != null) {
            e.keySet().forEach(id -> expenses.put(id, e.getJSONArray(id)));
        }
        if (data.containsKey("tokenSeconds")) {
            tokenSeconds = data.getIntValue("tokenSeconds");
        }
        return this;
    }

    /** Every token issued so far expires now. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    protected Object handle(Request request) {
        if (TOKEN_PATH.equals(request.path())) {
            return token(request.json());
        }
        if (QUERY_PATH.equals(request.path())) {
            Long expires = tokens.get(String.valueOf(request.param("access_token")));
            if (expires == null || expires < System.currentTimeMillis()) {
                return error("1003", "access_token invalid or expired");
            }
            String expenseId = request.json().getString("expenseId");
            if (expenseId == null || expenseId.isEmpty()) {
                return error("1004", "expenseId is required");
            }
            JSONArray invoices = expenses.getOrDefault(expenseId, new JSONArray());
            return json("errcode", "0000", "description", "success", "data", json("invoice", invoices));
        }
        return null;
    }

    private JSONObject token(JSONObject body) {
        String clientId = body.getString("client_id");
        String secret = clientId == null ? null : clients.get(clientId);
        if (secret == null) {
            return error("1001", "unknown client_id");
        }
        String expected = md5Hex(clientId + secret + body.getString("timestamp"));
        if (!expected.equalsIgnoreCase(body.getString("sign"))) {
            return error("1002", "sign error");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        return json("errcode", "0000", "description", "success", "access_token", token, "expires_in", tokenSeconds);
    }

    private static JSONObject error(String code, String description) {
        return json("errcode", code, "description", description);
    }
}
