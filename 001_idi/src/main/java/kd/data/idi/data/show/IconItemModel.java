/*
 * Item that shows an icon, with an icon name, an optional title and an image style map built on
 * the first addImageStyle. Both constructors set the inherited type field to the icon type from
 * ItemTypeEnum, so the item reads as an icon item from construction.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * 图标展现item
 */
public class IconItemModel extends ItemModel {

    private String iconName;
    private Map<String, String> imageStyle;
    private String title;

    public IconItemModel(String iconName) {
        this.iconName = iconName;
        this.type = ItemTypeEnum.ICON.getType();
    }

    public IconItemModel() {
        this.type = ItemTypeEnum.ICON.getType();
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * A repeated key replaces its value; getImageStyle stays null until the first call here or a
     * setter call.
     */
    public void addImageStyle(String key, String val) {
        if (null == imageStyle) {
            imageStyle = new HashMap<>();
        }
        imageStyle.put(key, val);
    }

    public Map<String, String> getImageStyle() {
        return imageStyle;
    }

    public void setImageStyle(Map<String, String> imageStyle) {
        this.imageStyle = imageStyle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
