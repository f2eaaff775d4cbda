// Stand-in of the Kingdee Cosmic platform: the design metadata of an image control, turned into client metadata.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.Style;

public class ImageAp {
    private String key;
    private Style style;

    public void setKey(String key) {
        this.key = key;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", key);
        m.put("key", key);
        m.put("type", "image");
        if (style != null) {
            m.put("s", style.toMap());
        }
        return m;
    }
}
