/*
 * One node on a timeline: its own status, the status of the line to the next node, a title,
 * contents describing the title, and a list of cards. The two lists start empty so the add methods
 * work at once; the setters replace them, and the getters return the live lists.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间线上的一个节点
 */
public class TableLineNode {

    /**
     * No default; null until setStatus is called.
     */
    private NodeStatusEnum status;
    /**
     * 到下一节点的连线状态，最后一个节点为空
     */
    private NodeLineStatusEnum lineStatus;
    private String title;
    private List<HoverContent> titleDescrpt = new ArrayList<>();
    /**
     * Adding through getCardList has the same effect as addCard, since the getter hands out this
     * list itself.
     */
    private List<LineCard> cardList = new ArrayList<>();

    public NodeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NodeStatusEnum status) {
        this.status = status;
    }

    public NodeLineStatusEnum getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(NodeLineStatusEnum lineStatus) {
        this.lineStatus = lineStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HoverContent> getTitleDescrpt() {
        return titleDescrpt;
    }

    public void setTitleDescrpt(List<HoverContent> titleDescrpt) {
        this.titleDescrpt = titleDescrpt;
    }

    public void addTitleDescrpt(HoverContent content) {
        titleDescrpt.add(content);
    }

    public List<LineCard> getCardList() {
        return cardList;
    }

    public void setCardList(List<LineCard> cardList) {
        this.cardList = cardList;
    }

    public void addCard(LineCard card) {
        cardList.add(card);
    }
}
