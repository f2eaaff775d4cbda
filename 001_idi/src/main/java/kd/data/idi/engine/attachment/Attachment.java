/*
 * Describes one bill attachment: identifier, download URL, extension, name, size, storage path and
 * source panel, all fixed at construction. Only the MD5 can change. buildFileMD5 fills it on first
 * call, and getFileMD5 returns null until then.
 */
package kd.data.idi.engine.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 单据附件
 */
public class Attachment {
    private final String uid;
    private final String url;
    //文件类型（扩展名）
    private final String fileType;
    private final String fileName;
    private final long size;
    private final String filePath;
    //附件面板标识
    private final String attachmentPanelName;
    private String fileMD5;

    public Attachment(String uid, String url, String type, String name, Long size, String filePath, String panelKey) {
        this.uid = uid;
        this.url = url;
        this.fileType = type;
        this.fileName = name;
        // A missing size is stored as -1, so the primitive field can still mark it as unknown.
        this.size = size == null ? -1L : size;
        this.filePath = filePath;
        this.attachmentPanelName = panelKey;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAttachmentPanelName() {
        return attachmentPanelName;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    /**
     * 按文件内容计算MD5，文件取不到时按下载地址计算
     */
    public void buildFileMD5() {
        // Runs at most once per object; later calls keep the first digest even if the file
        // changes.
        if (fileMD5 != null) {
            return;
        }
        // Hashes the content as it streams from the URL; try-with-resources closes the stream
        // whether hashing succeeds or fails.
        try (InputStream in = new URL(url).openStream()) {
            fileMD5 = DigestUtils.md5Hex(in);
        } catch (IOException | RuntimeException e) {
            SchemaExecutorLogger.error("Attachment buildFileMD5 read file error, url:" + url, e);
            // Fallback digest of the URL text's UTF-8 bytes; String.valueOf turns a null URL into
            // "null", so a digest is always set.
            fileMD5 = DigestUtils.md5Hex(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
        }
    }
}
