/*
 * Settings for a carousel shown on a card: the rows to cycle through, a displayed count, previous
 * and next controls with images and styles, an optional page number, and style maps for the
 * wrapper and paging parts. Each style map and the item list are built by their add methods and
 * stay null until first used. Flags and counts default to false and zero. Nothing in the class
 * links these values, so the caller must keep them consistent.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Carousel {

    /**轮播条数**/
    private int size;
    /**
     * Rows cycled by the carousel; setSize does not read this list, so size may differ from
     * items.size().
     */
    private List<CardRowModel> items;
    /**wrapper style**/
    private Map<String,Object> wrapperStyleMap;
    /**是否存在上一页**/
    private boolean hasPrevious;
    /**
     * Image for the previous control, kept beside the hasPrevious flag; setting one does not
     * change the other.
     */
    private String previousImage;
    /**previousStyle**/
    private Map<String,Object> previousStyleMap;
    /**是否存在下一页**/
    private boolean hasNext;
    /**
     * Counterpart of previousImage for the next control, likewise independent of hasNext.
     */
    private String nextImage;
    /**nextStyle**/
    private Map<String,Object> nextStyleMap;
    /**是否存在页码**/
    private boolean hasPage;
    /**页码**/
    private int page;
    /**页style**/
    private Map<String,Object> pageStyleMap;
    /**页wrapper styleMap**/
    private Map<String,Object> pageWrapperStyleMap;
    /**页码style**/
    private Map<String,Object> pageNumberStyleMap;
    /**
     * Decision id carried with the carousel; the class itself never reads it.
     */
    private String decisionId;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Appends to the held list, creating one on the first call; a list given to setItems is
     * appended to directly and must allow adds.
     */
    public void addItems(CardRowModel item) {
        if (null == items) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public List<CardRowModel> getItems() {
        return items;
    }

    public void setItems(List<CardRowModel> items) {
        this.items = items;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public String getPreviousImage() {
        return previousImage;
    }

    public void setPreviousImage(String previousImage) {
        this.previousImage = previousImage;
    }

    public void addPreviousStyle(String key, Object value) {
        if (null == previousStyleMap) {
            previousStyleMap = new HashMap<>();
        }
        previousStyleMap.put(key, value);
    }

    public Map<String, Object> getPreviousStyleMap() {
        return previousStyleMap;
    }

    public void setPreviousStyleMap(Map<String, Object> previousStyleMap) {
        this.previousStyleMap = previousStyleMap;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public String getNextImage() {
        return nextImage;
    }

    public void setNextImage(String nextImage) {
        this.nextImage = nextImage;
    }

    public void addNextStyle(String key, Object value) {
        if (null == nextStyleMap) {
            nextStyleMap = new HashMap<>();
        }
        nextStyleMap.put(key, value);
    }

    public Map<String, Object> getNextStyleMap() {
        return nextStyleMap;
    }

    public void setNextStyleMap(Map<String, Object> nextStyleMap) {
        this.nextStyleMap = nextStyleMap;
    }

    public boolean isHasPage() {
        return hasPage;
    }

    public void setHasPage(boolean hasPage) {
        this.hasPage = hasPage;
    }

    /**
     * Paging styles live in three maps, page, page wrapper and page number, and each add method
     * fills only its own map.
     */
    public void addPageStyle(String key, Object value) {
        if (null == pageStyleMap) {
            pageStyleMap = new HashMap<>();
        }
        pageStyleMap.put(key, value);
    }

    public Map<String, Object> getPageStyleMap() {
        return pageStyleMap;
    }

    public void setPageStyleMap(Map<String, Object> pageStyleMap) {
        this.pageStyleMap = pageStyleMap;
    }

    public void addPageWrapperStyle(String key, Object value) {
        if (null == pageWrapperStyleMap) {
            pageWrapperStyleMap = new HashMap<>();
        }
        pageWrapperStyleMap.put(key, value);
    }

    public Map<String, Object> getPageWrapperStyleMap() {
        return pageWrapperStyleMap;
    }

    public void setPageWrapperStyleMap(Map<String, Object> pageWrapperStyleMap) {
        this.pageWrapperStyleMap = pageWrapperStyleMap;
    }

    /**
     * A repeated key overwrites its earlier value, and the same holds for every style map in this
     * class.
     */
    public void addWrapperStyle(String key, Object value) {
        if (null == wrapperStyleMap) {
            wrapperStyleMap = new HashMap<>();
        }
        wrapperStyleMap.put(key, value);
    }

    public Map<String, Object> getWrapperStyleMap() {
        return wrapperStyleMap;
    }

    public void setWrapperStyleMap(Map<String, Object> wrapperStyleMap) {
        this.wrapperStyleMap = wrapperStyleMap;
    }

    /**
     * A plain int, so it reads zero until set and does not depend on hasPage.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void addPageNumberStyle(String key, Object value) {
        if (null == pageNumberStyleMap) {
            pageNumberStyleMap = new HashMap<>();
        }
        pageNumberStyleMap.put(key, value);
    }

    public Map<String, Object> getPageNumberStyleMap() {
        return pageNumberStyleMap;
    }

    public void setPageNumberStyleMap(Map<String, Object> pageNumberStyleMap) {
        this.pageNumberStyleMap = pageNumberStyleMap;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }
}
