/*
 * Models one hover-box cell and builds its click payload. Static factories set the content type
 * and, when a click does something, put an action name and its arguments into the data map.
 * showBillFormAction later reads that map back to tell whether a click opens a bill. The map is
 * created lazily, so text and title cells keep it null.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 悬浮框中的一个单元格：文本、标题、单据超链接、人员聊天或发票查看
 */
public class HoverContent {

    private static final String ACTION_SHOW_BILL = "showBillForm";
    private static final String ACTION_CHAT = "chatYZJ";
    private static final String ACTION_SHOW_INVOICE = "showInvoiceForm";

    private ContentType type;

    private String content;

    /**
     * 前端点击时回传的数据，action 为前端事件名
     */
    private Map<String, Object> data;

    /**
     * Leaves type, content and data null so they can be filled through setters.
     */
    public HoverContent() {
    }

    private HoverContent(ContentType type, String content) {
        this.type = type;
        this.content = content;
    }

    public static HoverContent createText(String content) {
        return new HoverContent(ContentType.TEXT, content);
    }

    public static HoverContent createTitle(String content) {
        return new HoverContent(ContentType.TITLE, content);
    }

    /**
     * 人员字段：点击唤起聊天
     *
     * @param userRef 人员 id 或人员数据
     */
    public static HoverContent createChat(String content, Object userRef) {
        HoverContent hc = new HoverContent(ContentType.CHAT, content);
        // A DynamicObject contributes its primary key and anything else is used as the id itself.
        // The id is then stored as text, e.g. a Long 100 becomes "100", and null stays null.
        Object userId = userRef instanceof DynamicObject ? ((DynamicObject) userRef).getPkValue() : userRef;
        hc.putData(IDICoreConstant.HOVERCONTENT_ACTION, ACTION_CHAT);
        hc.putData(IDICoreConstant.HOVERCONTENT_USERID, userId == null ? null : String.valueOf(userId));
        return hc;
    }

    /**
     * 单据超链接，data 中含 billId、entityNumber
     */
    public static HoverContent createHref(String content, Map<String, Object> data) {
        HoverContent hc = new HoverContent(ContentType.HREF, content);
        // The given map is used directly, not copied, so the caller's map gains the action key.
        // putIfAbsent keeps an action the caller already set, so only maps without one default to
        // opening a bill.
        hc.data = data == null ? new HashMap<>(4) : data;
        hc.data.putIfAbsent(IDICoreConstant.HOVERCONTENT_ACTION, ACTION_SHOW_BILL);
        return hc;
    }

    public static HoverContent createHref(String content, DynamicObject bill) {
        // Takes the bill's primary key and its entity type name as bill id and entity number.
        return createHref(content, bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static HoverContent createHref(String content, Object billId, String entityNumber) {
        Map<String, Object> data = new HashMap<>(4);
        // The id is stored as text, so a null billId becomes the string "null".
        data.put(IDICoreConstant.HOVERCONTENT_BILLID, String.valueOf(billId));
        data.put(IDICoreConstant.HOVERCONTENT_ENTITYNUMBER, entityNumber);
        return createHref(content, data);
    }

    /**
     * 发票号码：点击查看发票
     */
    public static HoverContent createViewInvoice(String content, String serialNo) {
        // Shares the HREF type with bill links but carries the invoice action, so
        // showBillFormAction returns false for it.
        HoverContent hc = new HoverContent(ContentType.HREF, content);
        hc.putData(IDICoreConstant.HOVERCONTENT_ACTION, ACTION_SHOW_INVOICE);
        hc.putData(IDICoreConstant.SERIALNO, serialNo);
        return hc;
    }

    /**
     * 点击是否打开单据
     */
    public boolean showBillFormAction() {
        // All three checks are needed: an invoice link is also HREF but carries another action,
        // and a null data map means there is no action at all.
        return type == ContentType.HREF && data != null
                && ACTION_SHOW_BILL.equals(data.get(IDICoreConstant.HOVERCONTENT_ACTION));
    }

    /**
     * Public entry point that accepts only string values; the private putData accepts any object.
     */
    public void addData(String key, String value) {
        putData(key, value);
    }

    private void putData(String key, Object value) {
        if (data == null) {
            data = new HashMap<>(4);
        }
        data.put(key, value);
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public enum ContentType {
        TEXT,
        TITLE,
        HREF,
        CHAT
    }
}
