// Stand-in of the integration cloud (isc.iscb): imports an API script resource ({"number", "name"} JSON) as an
// isc_apic_script row of the store.
package kd.isc.iscb.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceService {
    /** @param overwrite true: an existing script of the same number is replaced */
    public Boolean importResourceWithPattern(String resource, Boolean overwrite) {
        JSONObject res = JSON.parseObject(resource);
        String number = res == null ? null : res.getString("number");
        if (number == null || number.isEmpty()) {
            throw new KDBizException("isc resource without number");
        }
        DynamicObject script = BusinessDataServiceHelper.loadSingle("isc_apic_script", new QFilter[]{new QFilter("number", "=", number)});
        if (script != null && !Boolean.TRUE.equals(overwrite)) {
            return Boolean.FALSE;
        }
        if (script == null) {
            script = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        }
        script.set("number", number);
        script.set("name", res.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{script});
        return Boolean.TRUE;
    }
}
