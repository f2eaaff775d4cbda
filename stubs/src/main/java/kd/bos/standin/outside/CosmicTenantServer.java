// Stand-in of another tenant's Cosmic server: its app-token and login APIs and the open APIs of the inspection app
// that a cross-tenant check calls (the other tenant's bills and entity types), answered from that tenant's own data.
package kd.bos.standin.outside;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * POST /api/getAppToken.do {appId, appSecret, tenantid, accountId} -> {status, data: {app_token}} (secret, tenant and
 * account must be this server's); POST /api/login.do {user, usertype, apptoken, tenantid, accountId, language} ->
 * {status, data: {access_token}} (a known user and an app token it issued). Open APIs, header "accesstoken", answer a
 * CustomApiResult {status, errorCode, message, data}; a missing or unknown token gives errorCode "401":
 * /kapi/v2/idi/getEntityDataApi {selectors, entityNumber, matchBillIds} -> data = Base64 of the List of its bills;
 * /kapi/v2/idi/getEntityMainTypeApi {entityNumber} -> data = Base64 of the entity type.
 * Its bills are rows in the data-file format, typed by the same entity metadata as this server's.
 */
public class CosmicTenantServer extends OutsideServer {
    private final String tenantId;
    private final String accountId;
    private final String appSecret;
    private final List<String> users = new ArrayList<>();
    private final Map<String, List<DynamicObject>> bills = new LinkedHashMap<>();
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public CosmicTenantServer(String tenantId, String accountId, String appSecret, String... users) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.appSecret = appSecret;
        this.users.addAll(List.of(users));
    }

    /**
     * Starts the server of a run and points the settings at it: the ctsy_tenant row of the tenant, the app parameter
     * appsecret, param botp_interface = false. Data: {"port": 0, "number", "tenantid", "accountid", "appsecret",
     * "users": [..] (the first is the integration user), "bills": {"<entity>": [rows]}}.
     */
    public static CosmicTenantServer serve(JSONObject data) {
        List<String> users = data.getJSONArray("users").toJavaList(String.class);
        CosmicTenantServer server = new CosmicTenantServer(data.getString("tenantid"), data.getString("accountid"),
                data.getString("appsecret"), users.toArray(new String[0]));
        JSONObject bills = data.getJSONObject("bills");
        if (bills != null) {
            bills.forEach((entity, rows) -> server.bills(entity, (JSONArray) rows));
        }
        server.start(data.getIntValue("port"));
        server.register(data.getString("number"), users.get(0));
        return server;
    }

    /** Points the settings at this server: its ctsy_tenant row (number, integration user), appsecret, botp_interface. */
    public void register(String number, String user) {
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", "number",
                new QFilter[]{new QFilter("number", "=", number)});
        if (tenant == null) {
            tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
            tenant.set("number", number);
            tenant.set("name", number);
        }
        String url = url();
        tenant.set("tenantid", tenantId);
        tenant.set("accountid", accountId);
        tenant.set("serverip", url.substring(0, url.lastIndexOf(':')));
        tenant.set("serverport", url.substring(url.lastIndexOf(':') + 1));
        tenant.set("web_app", "");
        tenant.set("user", user);
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        DeleteServiceHelper.delete("bos_appparameter", new QFilter[]{new QFilter("appid", "=", "idi"), new QFilter("paramkey", "=", "appsecret")});
        DynamicObject secret = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        secret.set("appid", "idi");
        secret.set("paramkey", "appsecret");
        secret.set("paramvalue", appSecret);
        SaveServiceHelper.save(new DynamicObject[]{secret});
        OutsideServers.setParam("botp_interface", "false");
    }

    /** Bills of this tenant: rows as in a data file ({"id": .., "<field>": .., "<entry>": [rows]}). */
    public CosmicTenantServer bills(String entityNumber, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
            fill(bill, rows.getJSONObject(i));
            bills.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(bill);
        }
        return this;
    }

    /** Makes every access token issued so far invalid (as when they time out). */
    public void expireTokens() {
        accessTokens.clear();
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    protected Object handle(Request request) {
        JSONObject body = request.json();
        switch (request.path()) {
            case "/api/getAppToken.do":
                if (!appSecret.equals(body.getString("appSecret")) || !tenantId.equals(body.getString("tenantid"))
                        || !accountId.equals(body.getString("accountId"))) {
                    return json("status", false, "errorCode", "0401", "message", "应用密钥、租户或数据中心不正确");
                }
                return json("status", true, "data", json("app_token", issue(appTokens)));
            case "/api/login.do":
                if (!appTokens.contains(body.getString("apptoken")) || !users.contains(body.getString("user"))) {
                    return json("status", false, "errorCode", "0402", "message", "应用令牌无效或用户不存在");
                }
                return json("status", true, "data", json("access_token", issue(accessTokens)));
            case "/kapi/v2/idi/getEntityDataApi":
            case "/kapi/v2/idi/getEntityMainTypeApi":
                break;
            default:
                return request.path().startsWith("/kapi/") ? result(false, "404", "接口不存在：" + request.path(), null) : null;
        }
        // Access tokens here never lapse with time, unlike the real server's; only expireTokens()
        // removes them, so an expired-token path needs that call first.
        if (request.header("accesstoken") == null || !accessTokens.contains(request.header("accesstoken"))) {
            return result(false, "401", "令牌无效或已过期", null);
        }
        String entity = body.getString("entityNumber");
        if (request.path().endsWith("getEntityMainTypeApi")) {
            return result(true, null, null, SerializationUtils.serializeToBase64(EntityMetadataCache.getDataEntityType(entity)));
        }
        List<Long> ids = body.getJSONArray("matchBillIds").toJavaList(Long.class);
        ArrayList<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : bills.getOrDefault(entity, List.of())) {
            if (ids.contains(bill.getLong("id"))) {
                found.add(bill);
            }
        }
        return result(true, null, null, found.isEmpty() ? null : SerializationUtils.serializeToBase64(found));
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static JSONObject result(boolean status, String errorCode, String message, String data) {
        return json("status", status, "errorCode", errorCode, "message", message, "data", data);
    }
}
