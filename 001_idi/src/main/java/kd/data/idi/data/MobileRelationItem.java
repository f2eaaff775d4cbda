/*
 * Content and status are fixed by the constructor, since neither field has a setter.
 */
package kd.data.idi.data;

/**
 * 移动端卡片中的一项：内容与状态（agree 通过 / none 未通过）
 */
public class MobileRelationItem {

    private String content;
    private String status;

    public MobileRelationItem(String content, String status) {
        this.content = content;
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }
}
