/*
 * Builds one event-tracking record for each schema call and writes it to the log as a single JSON
 * line. instance gathers the scene, the bill type and whether a schema matched, and adds the
 * schema's identity only when there is one. It also adds the tenant and user when a request
 * context exists and stamps the time. print can be called any number of times on the same record.
 */
package kd.data.idi.log;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案调用埋点：记录哪个场景、哪个方案、哪类单据被检查
 */
public class IDIEventTrackingLog {

    private static final Log LOG = LogFactory.getLog(IDIEventTrackingLog.class);

    /**
     * LinkedHashMap iterates in insertion order, so the fields keep the order in which instance
     * adds them.
     */
    private final Map<String, Object> event = new LinkedHashMap<>(8);

    private IDIEventTrackingLog() {
    }

    /**
     * @param schema   匹配到的方案，未匹配时为空
     * @param type     调用场景
     * @param billType 单据类型
     */
    public static IDIEventTrackingLog instance(Schema schema, EventTrackingTypeEnum type, String billType) {
        IDIEventTrackingLog log = new IDIEventTrackingLog();
        // type must not be null, since name() would throw a NullPointerException.
        log.event.put("type", type.name());
        log.event.put("billType", billType);
        log.event.put("matched", schema != null);
        if (schema != null) {
            log.event.put("schemaId", schema.getId());
            log.event.put("schemaNumber", schema.getNumber());
        }
        RequestContext rc = RequestContext.get();
        // With no request context, tenantId and userId are left out of the record instead of being
        // written as null.
        if (rc != null) {
            log.event.put("tenantId", rc.getTenantId());
            log.event.put("userId", rc.getCurrUserId());
        }
        // The time is taken when instance runs, in epoch milliseconds, not when print is called.
        log.event.put("time", System.currentTimeMillis());
        return log;
    }

    public void print() {
        LOG.info("[DATA-IDI] event tracking: " + IDIJSONUtils.toJsonString(event));
    }
}
