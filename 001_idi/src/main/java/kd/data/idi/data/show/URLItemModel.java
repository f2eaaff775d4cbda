/*
 * Pairs a title with a URL string, both fixed by the constructor since there are no setters; its
 * type is url.
 */
package kd.data.idi.data.show;

/**
 * 外部网址展现item
 */
public class URLItemModel extends ItemModel {

    private String title;
    private String url;

    public URLItemModel(String title, String url) {
        this.title = title;
        this.url = url;
        this.type = ItemTypeEnum.URL.getType();
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
