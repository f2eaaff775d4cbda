// Stand-in of the Kingdee Cosmic platform: the image (scan) system; gives the viewing url of an image number.
package kd.bos.servicehelper.image;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ImageServiceHelper {
    private ImageServiceHelper() {
    }

    public static String viewPhoto(String imageNumber, String userId, String userName) {
        return "/image/viewPhoto?imageNumber=" + URLEncoder.encode(imageNumber, StandardCharsets.UTF_8)
                + "&userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8);
    }
}
