/*
 * Describes one timeline node: an icon, a title, a list of descriptive text items and a growing
 * list of cards, each region with its own style map. All style adders route through the static put
 * helper, which LineCardRowModel in this package also uses.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 时间线节点展现模型
 */
public class TableLineNodeModel {

    private IconItemModel imgModel;
    private TextItemModel titleModel;
    /**
     * Set as a whole list and null until assigned, unlike lineCards, which starts empty and grows
     * through addLineCard.
     */
    private List<TextItemModel> titleDescrptModels;
    private List<LineCardModel> lineCards = new ArrayList<>();
    private Map<String, String> titleDescrptWrapperStyle;
    private Map<String, String> headerWrapperStyle;
    private Map<String, String> lineStatusStyle;
    private Map<String, String> lineCardWrapperStyle;

    public IconItemModel getImgModel() {
        return imgModel;
    }

    public void setImgModel(IconItemModel imgModel) {
        this.imgModel = imgModel;
    }

    public TextItemModel getTitleModel() {
        return titleModel;
    }

    public void setTitleModel(TextItemModel titleModel) {
        this.titleModel = titleModel;
    }

    public List<TextItemModel> getTitleDescrptModels() {
        return titleDescrptModels;
    }

    public void setTitleDescrptModels(List<TextItemModel> titleDescrptModels) {
        this.titleDescrptModels = titleDescrptModels;
    }

    public List<LineCardModel> getLineCards() {
        return lineCards;
    }

    public void addLineCard(LineCardModel lineCard) {
        lineCards.add(lineCard);
    }

    public Map<String, String> getTitleDescrptWrapperStyle() {
        return titleDescrptWrapperStyle;
    }

    public void addTitleDescrptWrapperStyle(String key, String val) {
        // The reassignment is required: on the first call the field is null and put returns a new
        // map, which would otherwise be lost.
        titleDescrptWrapperStyle = put(titleDescrptWrapperStyle, key, val);
    }

    public Map<String, String> getHeaderWrapperStyle() {
        return headerWrapperStyle;
    }

    public void addHeaderWrapperStyle(String key, String val) {
        headerWrapperStyle = put(headerWrapperStyle, key, val);
    }

    public Map<String, String> getLineStatusStyle() {
        return lineStatusStyle;
    }

    public void addLineStatusStyle(String key, String val) {
        lineStatusStyle = put(lineStatusStyle, key, val);
    }

    public Map<String, String> getLineCardWrapperStyle() {
        return lineCardWrapperStyle;
    }

    public void addLineCardWrapperStyle(String key, String val) {
        lineCardWrapperStyle = put(lineCardWrapperStyle, key, val);
    }

    /**
     * Returns the given map after adding the entry, or a new HashMap holding only that entry when
     * style is null. For example, put(null, "color", "red") yields {color=red}, and a second put
     * of "color" on that map replaces the value in the same map.
     */
    static Map<String, String> put(Map<String, String> style, String key, String val) {
        Map<String, String> map = style == null ? new HashMap<>() : style;
        map.put(key, val);
        return map;
    }
}
