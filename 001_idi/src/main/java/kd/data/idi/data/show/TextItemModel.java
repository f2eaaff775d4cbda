/*
 * Text item whose content can be given at construction or set later. Both constructors set the
 * text type; the no-argument one leaves content null.
 */
package kd.data.idi.data.show;

/**
 * 文本展现item
 */
public class TextItemModel extends ItemModel {

    private String content;

    public TextItemModel(String content) {
        this.content = content;
        this.type = ItemTypeEnum.TEXT.getType();
    }

    public TextItemModel() {
        this.type = ItemTypeEnum.TEXT.getType();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
