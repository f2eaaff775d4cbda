// Stand-in of the Kuaidi100 parcel tracking service: a replacement on 127.0.0.1 (not the real system) answering from its own data.
package kd.bos.standin.outside;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Form posts, each signed with sign = upper(md5(secret + sorted key+value pairs but sign + secret)):
 * /open/oauth/token (client_id, client_secret, timestamp, grant_type=client_credentials, mobile) -> {access_token, expires_in};
 * /v7/open/api/routeQuery (app_key, access_token, timestamp, data={"kuaidi_com","kuaidi_num"[,"mobile"]}) ->
 * {status "200", nu, com, state, ischeck, data: [{ftime, context, areaCode, areaName, status}] newest first}.
 * Failures answer {returnCode, message}: 40001 bad client or grant, 40002 bad sign, 40018 invalid or expired
 * access_token, 40004 receiver phone needed (shunfeng) or wrong, 404 no such parcel.
 * Data: {"port": 0, "clients": {"&lt;app key&gt;": "&lt;secret&gt;"}, "mobile": "&lt;account phone&gt;", "tokenSeconds": 7200,
 * "parcels": [{"com", "nu", "phone", "state", "ischeck", "data": [...]}]}.
 */
public class Kuaidi100Server extends OutsideServer {
    public static final String TOKEN_PATH = "/open/oauth/token";
    public static final String QUERY_PATH = "/v7/open/api/routeQuery";

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> parcels = new ConcurrentHashMap<>();
    /** token -> {app key, expiry time in ms} */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private int tokenSeconds = 7200;

    /** Starts the server of a run from its data and points the settings (API configuration "kuaidi100") at it. */
    public static Kuaidi100Server serve(JSONObject data) {
        Kuaidi100Server server = new Kuaidi100Server().load(data);
        server.start(data.getIntValue("port"));
        String[] client = OutsideServers.firstClient(data, "idi", "secret");
        OutsideServers.setApiConfig("kuaidi100", server.url(), client[0], client[1],
                "mobile", data.getString("mobile") == null ? "13800000000" : data.getString("mobile"));
        return server;
    }

    public Kuaidi100Server load(JSONObject data) {
        JSONObject c = data.getJSONObject("clients");
        if (c != null) {
            c.forEach((id, secret) -> clients.put(id, String.valueOf(secret)));
        }
        for (Object parcel : OutsideServers.list(data, "parcels")) {
            parcel((JSONObject) parcel);
        }
        if (data.containsKey("tokenSeconds")) {
            tokenSeconds = data.getIntValue("tokenSeconds");
        }
        return this;
    }

    public Kuaidi100Server parcel(JSONObject parcel) {
        parcels.put(parcel.getString("com") + "/" + parcel.getString("nu"), parcel);
        return this;
    }

    /** Every token issued so far expires now. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    protected Object handle(Request request) {
        Map<String, String> form = new TreeMap<>(parseForm(request.body()));
        if (TOKEN_PATH.equals(request.path())) {
            String secret = clients.get(String.valueOf(form.get("client_id")));
            if (secret == null || !secret.equals(form.get("client_secret"))
                    || !"client_credentials".equals(form.get("grant_type"))) {
                return error("40001", "invalid client or grant_type");
            }
            if (!signed(form, secret)) {
                return error("40002", "sign error");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new Object[]{form.get("client_id"), System.currentTimeMillis() + tokenSeconds * 1000L});
            return json("access_token", token, "expires_in", tokenSeconds);
        }
        if (QUERY_PATH.equals(request.path())) {
            String appKey = String.valueOf(form.get("app_key"));
            String secret = clients.get(appKey);
            if (secret == null) {
                return error("40001", "unknown app_key");
            }
            if (!signed(form, secret)) {
                return error("40002", "sign error");
            }
            Object[] token = tokens.get(String.valueOf(form.get("access_token")));
            if (token == null || !appKey.equals(token[0]) || (Long) token[1] < System.currentTimeMillis()) {
                return error("40018", "access_token invalid or expired");
            }
            JSONObject query = JSON.parseObject(form.get("data"));
            String com = query.getString("kuaidi_com");
            JSONObject parcel = parcels.get(com + "/" + query.getString("kuaidi_num"));
            if (parcel == null) {
                return error("404", "no route of " + com + " " + query.getString("kuaidi_num"));
            }
            String phone = parcel.getString("phone");
            if ("shunfeng".equals(com) && phone != null && !phone.equals(query.getString("mobile"))) {
                return error("40004", "receiver phone needed");
            }
            JSONArray nodes = parcel.getJSONArray("data") == null ? new JSONArray() : parcel.getJSONArray("data");
            JSONArray newestFirst = new JSONArray(nodes);
            newestFirst.sort((a, b) -> ((JSONObject) b).getString("ftime").compareTo(((JSONObject) a).getString("ftime")));
            return json("status", "200", "message", "ok", "nu", parcel.getString("nu"), "com", com,
                    "state", parcel.getString("state"), "ischeck", parcel.getString("ischeck"), "data", newestFirst);
        }
        return null;
    }

    private static boolean signed(Map<String, String> sortedForm, String secret) {
        StringBuilder text = new StringBuilder(secret);
        sortedForm.forEach((k, v) -> {
            if (!"sign".equals(k)) {
                text.append(k).append(v);
            }
        });
        text.append(secret);
        return md5Hex(text.toString()).toUpperCase(Locale.ENGLISH).equals(sortedForm.get("sign"));
    }

    private static JSONObject error(String code, String message) {
        return json("returnCode", code, "message", message);
    }
}
