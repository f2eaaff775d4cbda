// Stand-in of the Kingdee Cosmic platform: stream helpers of the integration cloud.
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NetUtil {
    /** Reads the whole stream as UTF-8 text. */
    public static String readText(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
