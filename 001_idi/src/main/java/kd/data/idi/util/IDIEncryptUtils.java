/*
 * Hashes text with MD5 over its UTF-8 bytes through Commons Codec and returns lowercase hex.
 */
package kd.data.idi.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加密工具
 */
public class IDIEncryptUtils {

    /**
     * UTF-8编码后的MD5，32位小写十六进制；入参为null时返回null
     */
    public static String getMD5(String text) {
        return text == null ? null : DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
