// Stand-in of the Kingdee Cosmic platform: the margins of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private String top;

    public void setTop(String top) {
        this.top = top;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (top != null) {
            m.put("t", top);
        }
        return m;
    }
}
