// Stand-in of the Kingdee Cosmic platform: the system parameters of applications, kept in the store as rows of
// "bos_appparameter" (appid, orgid (0: every organisation), paramkey, paramvalue, valuetype string|integer|boolean).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** The parameter's value (String, Integer or Boolean by its value type), the organisation's own first; null when not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        long org = param.getOrgId() == null ? 0L : param.getOrgId();
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("paramkey", "=", key)
                .and("orgid", "in", new Object[]{org, 0L});
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "orgid,paramvalue,valuetype",
                new QFilter[]{filter})) {
            if (found == null || row.getLong("orgid") == org) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        String value = found.getString("paramvalue");
        switch (found.getString("valuetype")) {
            case "integer":
                return Integer.valueOf(value.trim());
            case "boolean":
                return Boolean.valueOf(value.trim());
            default:
                return value;
        }
    }
}
