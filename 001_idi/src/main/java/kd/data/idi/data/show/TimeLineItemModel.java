/*
 * Timeline item carrying content fixed at construction, a numeric id and a position flag. The
 * constructor sets only content and type.
 */
package kd.data.idi.data.show;

/**
 * 时间线展现item
 */
public class TimeLineItemModel extends ItemModel {

    private String content;
    /**
     * Defaults to 0, and flag to null, until the setters run.
     */
    private int id;
    private TimeLineFlag flag;

    public TimeLineItemModel(String content) {
        this.content = content;
        this.type = ItemTypeEnum.TIMELINE.getType();
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TimeLineFlag getFlag() {
        return flag;
    }

    public void setFlag(TimeLineFlag flag) {
        this.flag = flag;
    }
}
