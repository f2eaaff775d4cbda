/*
 * Shared setup for the outside-service tests. loadAndServe reloads the engine data plus
 * outside-data.json, starts the servers described under its $outside key, and clears cached
 * parameters and tokens, while stopServers stops the servers. param sets a server-side parameter
 * and evicts its cache entry, so the next read sees the new value. run works like
 * EngineTestSupport.run but on test_outbill.
 */
package kd.data.idi.engine;

import static kd.data.idi.engine.EngineTestSupport.area;
import static kd.data.idi.engine.EngineTestSupport.schema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.DataStore;
import kd.bos.standin.outside.OutsideServers;
import kd.data.idi.data.DecisionResult;

/**
 * 外部系统检查项测试的公共部分：测试数据（outside-data.json）、按其 "$outside" 启动的替代服务器，
 * 以及指向这些服务器的参数。
 */
final class OutsideTestSupport {

    static final String BILL = "test_outbill";
    /**
     * These are the names passed to OutsideServers.stop, the same ones that server() looks up.
     */
    static final String[] SERVERS = {"piaozone", "kuaidi100", "daas", "nlp"};
    /** 参数缓存中可能留有上一个测试的值 */
    private static final String[] PARAMS = {"FPY_URL", "news_url", "businfo_url", "isUseInvoiceCloud", "timeout", "proxy", "ai_host"};

    private OutsideTestSupport() {
    }

    /** 重新装入数据并启动替代服务器（端口 0），参数指向它们 */
    static void loadAndServe() {
        EngineTestSupport.loadData();
        DataStore.loadResource("outside-data.json");
        // The same resource is read twice: once as data rows, and once raw to get the $outside
        // section.
        try (InputStream in = OutsideTestSupport.class.getClassLoader().getResourceAsStream("outside-data.json")) {
            OutsideServers.startAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("$outside"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : PARAMS) {
            // Dropping the cached parameters makes the next read see the values for the servers
            // started here.
            CacheManager.del("param", key);
        }
        // Clearing these entries makes each test start without a cached invoice or courier token,
        // which the tests' token call counts rely on.
        CacheManager.del("token", "invoice_cloud_token_pz-client");
        CacheManager.del("token", "kuaidi");
    }

    /** 停止服务器，并清除留在缓存中的参数 */
    static void stopServers() {
        for (String name : SERVERS) {
            OutsideServers.stop(name);
        }
        for (String key : PARAMS) {
            CacheManager.del("param", key);
        }
    }

    static <T extends kd.bos.standin.outside.OutsideServer> T server(String name) {
        // The generic return type lets a caller assign the result to a concrete server type, and a
        // wrong type fails with ClassCastException at that assignment.
        return OutsideServers.running(name);
    }

    static void param(String key, String value) {
        OutsideServers.setParam(key, value);
        // Evicting the entry after setting the parameter makes the next read load the new value.
        CacheManager.del("param", key);
    }

    /** 只含一个检查项的方案在测试单上的检查结果（与服务在许可检查之后相同的执行方式） */
    static DecisionResult run(long billId, JSONObject decision) {
        return new SchemaExecutor().execute(schema(null, area("A", null, decision)), BILL, billId, null, null, true)
                .getAreaResults().get(0).getDecisionResults().get(0);
    }
}
