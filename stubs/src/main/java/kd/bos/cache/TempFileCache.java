// Stand-in of the Kingdee Cosmic platform: temporary files kept in memory and reached by a download URL with their id.
package kd.bos.cache;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TempFileCache {
    private final Map<String, Object[]> files = new HashMap<>();

    /** Keeps the bytes for timeoutSeconds and returns the URL that downloads them. */
    public synchronized String saveAsFullUrl(String fileName, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, new Object[]{fileName, data, System.currentTimeMillis() + timeoutSeconds * 1000L});
        return "tempfile/download.do?configKey=tempfile&id=" + id + "&name="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    /** The file name and bytes saved under the id, or null when unknown or timed out. */
    public synchronized Object[] getFile(String id) {
        Object[] file = files.get(id);
        if (file == null || (Long) file[2] <= System.currentTimeMillis()) {
            files.remove(id);
            return null;
        }
        return new Object[]{file[0], file[1]};
    }
}
