// Stand-in of the Kingdee Cosmic platform: the style of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (margin != null) {
            m.put("m", margin.toMap());
        }
        return m;
    }
}
