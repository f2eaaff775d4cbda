// Stand-in of the DAAS business-registry and news services: a replacement on 127.0.0.1 (not the real system) answering from its own data.
package kd.bos.standin.outside;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * POST /company, JSON {keyWord, catalog: [Company field names], client_company_id, client_company_name}, with the
 * gateway headers x-acgw-appid, x-acgw-timestamp, x-acgw-nonce and x-acgw-sign = base64(HmacSHA256(secret, timestamp + nonce))
 * -> {status "200", data: [companies whose companyName contains keyWord, catalog fields only]}; a bad app id, sign,
 * stale timestamp (over 5 minutes) or reused nonce answers HTTP 401 {status "401", message}.
 * POST /news, JSON {keyWord, cls.label, sa, client_company_id, client_company_name} -> {status "200", data: [news whose
 * keyword is keyWord or whose title contains it, newest first]}; no keyWord or client_company_id: {status "400", message}.
 * Data: {"port": 0, "clients": {"&lt;app id&gt;": "&lt;secret&gt;"}, "companies": [{companyName, regStatus, legalPersonName,
 * regCapital, establishDate, creditCode, regAddress, businessScope}], "news": [{title, keyword, news_url, news_source,
 * news_type, publish_time, insert_time}]}.
 */
public class DaasServer extends OutsideServer {
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final JSONArray companies = new JSONArray();
    private final JSONArray news = new JSONArray();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** Starts the server of a run and points the settings at it: API configuration "daas_company", params news_url, businfo_url. */
    public static DaasServer serve(JSONObject data) {
        DaasServer server = new DaasServer().load(data);
        server.start(data.getIntValue("port"));
        String[] client = OutsideServers.firstClient(data, "idi", "secret");
        OutsideServers.setApiConfig("daas_company", server.url() + "/company", client[0], client[1]);
        OutsideServers.setParam("news_url", server.url() + "/news");
        OutsideServers.setParam("businfo_url", server.url() + "/company");
        return server;
    }

    public DaasServer load(JSONObject data) {
        JSONObject c = data.getJSONObject("clients");
        if (c != null) {
            c.forEach((id, secret) -> clients.put(id, String.valueOf(secret)));
        }
        companies.addAll(OutsideServers.list(data, "companies"));
        news.addAll(OutsideServers.list(data, "news"));
        return this;
    }

    @Override
    protected Object handle(Request request) {
        if ("/company".equals(request.path())) {
            String refused = checkGateway(request);
            if (refused != null) {
                return new Reply(401, "application/json; charset=UTF-8",
                        json("status", "401", "message", refused).toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            JSONObject query = request.json();
            String keyWord = query.getString("keyWord");
            if (keyWord == null || keyWord.isEmpty()) {
                return json("status", "400", "message", "keyWord is required");
            }
            JSONArray catalog = query.getJSONArray("catalog");
            JSONArray found = new JSONArray();
            for (Object item : companies) {
                JSONObject company = (JSONObject) item;
                if (company.getString("companyName") != null && company.getString("companyName").contains(keyWord)) {
                    JSONObject row = new JSONObject(true);
                    company.forEach((k, v) -> {
                        if (catalog == null || catalog.contains(k)) {
                            row.put(k, v);
                        }
                    });
                    found.add(row);
                }
            }
            return json("status", "200", "data", found);
        }
        if ("/news".equals(request.path())) {
            JSONObject query = request.json();
            String keyWord = query.getString("keyWord");
            if (keyWord == null || keyWord.isEmpty() || query.getString("client_company_id") == null) {
                return json("status", "400", "message", "keyWord and client_company_id are required");
            }
            JSONArray found = new JSONArray();
            for (Object item : news) {
                JSONObject one = (JSONObject) item;
                String title = one.getString("title");
                if (keyWord.equals(one.getString("keyword")) || title != null && title.contains(keyWord)) {
                    found.add(one);
                }
            }
            found.sort((a, b) -> String.valueOf(((JSONObject) b).getString("publish_time"))
                    .compareTo(String.valueOf(((JSONObject) a).getString("publish_time"))));
            return json("status", "200", "data", found);
        }
        return null;
    }

    /** Null when the gateway headers are right, else why not. */
    private String checkGateway(Request request) {
        String secret = clients.get(String.valueOf(request.header("x-acgw-appid")));
        if (secret == null) {
            return "unknown app id";
        }
        String timestamp = request.header("x-acgw-timestamp");
        String nonce = request.header("x-acgw-nonce");
        if (timestamp == null || nonce == null || !timestamp.matches("\\d+")
                || Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 300000L) {
            return "stale or missing timestamp";
        }
        if (!hmacSha256Base64(secret, timestamp + nonce).equals(request.header("x-acgw-sign"))) {
            return "sign error";
        }
        if (!nonces.add(nonce)) {
            return "nonce used";
        }
        return null;
    }
}
