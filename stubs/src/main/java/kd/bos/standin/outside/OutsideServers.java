// Stand-in of outside systems: starts the replacement servers of a run and points the app's settings at them.
package kd.bos.standin.outside;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A data file may hold the outside systems' own data under "$outside": {"&lt;server name&gt;": {...}, ...}.
 * {@link #startAll(JSONObject)} starts the server of every name present (see {@link #SERVERS}) on 127.0.0.1 and writes
 * its address into the settings rows (idi_param_config, idi_api_config) that the app's client code reads.
 */
public final class OutsideServers {
    /** Server name in "$outside" -> starts the server from its data section and writes its settings. */
    public static final Map<String, Function<JSONObject, OutsideServer>> SERVERS = new LinkedHashMap<>();
    private static final Map<String, OutsideServer> RUNNING = new LinkedHashMap<>();

    static {
        SERVERS.put("piaozone", PiaoZoneServer::serve);
        SERVERS.put("kuaidi100", Kuaidi100Server::serve);
        SERVERS.put("daas", DaasServer::serve);
        SERVERS.put("nlp", NlpSensitiveWordServer::serve);
        SERVERS.put("lincai", LinCaiAttachmentServer::serve);
        SERVERS.put("cosmic", CosmicTenantServer::serve);
    }

    private OutsideServers() {
    }

    /** Starts the named servers (a server already running is stopped first); returns name -> url. */
    public static synchronized Map<String, String> startAll(JSONObject outside) {
        Map<String, String> urls = new LinkedHashMap<>();
        for (String name : outside.keySet()) {
            Function<JSONObject, OutsideServer> starter = SERVERS.get(name);
            if (starter == null) {
                throw new KDBizException("no replacement server named " + name + "; known: " + SERVERS.keySet());
            }
            stop(name);
            JSONObject data = outside.getJSONObject(name);
            OutsideServer server = starter.apply(data == null ? new JSONObject() : data);
            RUNNING.put(name, server);
            urls.put(name, server.url());
        }
        return urls;
    }

    /** The running server of that name, or null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends OutsideServer> T running(String name) {
        return (T) RUNNING.get(name);
    }

    public static synchronized void stop(String name) {
        OutsideServer old = RUNNING.remove(name);
        if (old != null) {
            old.stop();
        }
    }

    /** Sets the app parameter (idi_param_config row of that param_key, added when missing). */
    public static void setParam(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("idi_param_config", "param_key,param_val",
                new QFilter[]{new QFilter("param_key", "=", key)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
            row.set("param_key", key);
        }
        row.set("param_val", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Sets the enabled API configuration (idi_api_config) of that number; params are name, value pairs. */
    public static void setApiConfig(String number, String url, String clientId, String secret, String... params) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("idi_api_config", "number",
                new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("idi_api_config");
            row.set("number", number);
            row.set("name", number);
        }
        row.set("url", url);
        row.set("clientid", clientId);
        row.set("clientsecret", secret);
        row.set("httpmethod", "POST");
        row.set("enable", "1");
        DynamicObjectCollection entries = row.getDynamicObjectCollection("paramentryentity");
        entries.clear();
        for (int i = 0; i + 1 < params.length; i += 2) {
            DynamicObject entry = entries.addNew();
            entry.set("paramname", params[i]);
            entry.set("paramtype", params[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The first client of a data section: {"clients": {"&lt;id&gt;": "&lt;secret&gt;", ...}}. */
    static String[] firstClient(JSONObject data, String defaultId, String defaultSecret) {
        JSONObject clients = data.getJSONObject("clients");
        if (clients == null || clients.isEmpty()) {
            return new String[]{defaultId, defaultSecret};
        }
        String id = clients.keySet().iterator().next();
        return new String[]{id, clients.getString(id)};
    }

    static List<Object> list(JSONObject data, String key) {
        return data.getJSONArray(key) == null ? List.of() : data.getJSONArray(key);
    }
}
