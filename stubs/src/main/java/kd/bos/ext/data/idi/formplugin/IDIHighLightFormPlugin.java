// Stand-in of the Kingdee Cosmic platform: the idi extension's base of the audit-result float layer (bill highlighting).
package kd.bos.ext.data.idi.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IDIHighLightFormPlugin extends AbstractFormPlugin {
    /** Whether the layer runs the parallel audit service: custom parameter "isParallel". */
    public boolean isParallel() {
        Object p = getView().getFormShowParameter().getCustomParam("isParallel");
        return p != null && Boolean.parseBoolean(p.toString());
    }

    public boolean isFloat() {
        return true;
    }

    public boolean hasChild() {
        return false;
    }

    /**
     * Highlights (or, for "canelHighLight", clears) fields of the bill page the layer belongs to (custom parameter
     * "pageId"): a client action of the layer's page, addressed to the bill page.
     */
    public void highLightCustomEvent(CustomEventArgs e) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("pageId", getView().getFormShowParameter().getCustomParam("pageId"));
        param.put("method", e.getEventName());
        param.put("args", e.getEventArgs());
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("a", "highLight");
        action.put("p", param);
        getView().getActionResult().add(action);
    }
}
