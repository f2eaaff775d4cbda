/*
 * Base class with helpers that turn decision front-end results into PC hover popover models. They
 * map color names to hex codes and status types to icon files, and build a one-cell card from a
 * single HoverContent. They also build a multi-row popover from a DecisionFrontEndResult, and pick
 * localized error texts for schema status codes. The multi-row builder has two paths. When the
 * first extra argument names the alarm match type, it builds a header row, data rows and a footer
 * link to the duplicate bills. Otherwise each hover row becomes a flex row, aligned cell by cell
 * according to its position.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 将SchemaResult列表数据转换成pc的悬停浮层或者json格式的数据
 */

public abstract class IDISchemaResultDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

    protected static final String COLOR_GREEN = "green";
    protected static final String COLOR_YELLOW = "yellow";
    protected static final String COLOR_RES = "red";

    /**
     * The names green, yellow and red map to fixed hex codes; any other value, such as an already
     * given "#123456" or null, is returned as is.
     */
    String getColor(String color) {
        if (COLOR_GREEN.equals(color)) {
            return "#32AA70";
        } else if (COLOR_YELLOW.equals(color)) {
            return "#FFAA56";
        } else if (COLOR_RES.equals(color)) {
            return "#FF0000";
        } else {
            return color;
        }
    }

    /**
     * Both alarm variants share fail.png, and unknown types fall back to the same icon as
     * "normal"; a null type throws NullPointerException, because a switch on a String dereferences
     * it.
     */
    String getIcon(String type) {
        switch (type) {
            case "normal":
                return "agree_13_13.png";
            case "warnning":
                return "remind_28_28.png";
            case "nocontrolbillcontrolalarming":
            case "alarming":
                return "fail.png";
            case "none":
                return "exception.png";
            case "loading":
                return "none.png";
            default:
                return "agree_13_13.png";
        }
    }

    PopoverModel createCardPopover(HoverContent s) {
        PopoverModel popoverModel = new PopoverModel();
        // HREF and CHAT contents become clickable HrefItemModel cells that carry the content's
        // data map; every other type becomes plain text.
        ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() && HoverContent.ContentType.CHAT != s.getType() ? new TextItemModel(s.getContent()) : new HrefItemModel(s.getContent(), s.getData());
        itemModel.addItemStyle("color", "#768893");
        itemModel.addItemStyle("width", "100%");

        PopoverRowModel rowModel = new PopoverRowModel();
        rowModel.addItem(itemModel);
        popoverModel.addRowItem(rowModel);
        return popoverModel;
    }

    /**
     * Only args[0] is read, as a match type, and args may be empty. Returns null when the
     * front-end result has no hover rows.
     */
    PopoverModel createCardPopover(DecisionFrontEndResult frontEndResult, String... args) {
        List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
        if (hoverContent != null && !hoverContent.isEmpty()) {
            PopoverModel popoverModel = new PopoverModel();
            String matchType = null;
            if(args != null && args.length > 0) {
                matchType = args[0];
            }

            //告警弹出背离列表 开始
            if(MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                return alarmCountMsgHrefContents(popoverModel, frontEndResult);
            }

            PopoverRowModel lastPopoverRowModel = null;
            int rowIndex = 0;

            int i;
            for(Iterator<List<HoverContent>> rowIterator = hoverContent.iterator(); rowIterator.hasNext(); ++rowIndex) {
                List<HoverContent> row = rowIterator.next();
                PopoverRowModel rowModel = new PopoverRowModel();
                // In table style the first row is the header and gets a grey background; all other
                // rows, and every row outside table style, are white.
                rowModel.addPopoverRowStyle("background-color", frontEndResult.isTableStyle() && rowIndex == 0 ? "#F3F3F3" : "#ffffff");
                rowModel.addPopoverRowStyle("display", "flex");
                i = 0;

                for(Iterator<HoverContent> itemIterator = row.iterator(); itemIterator.hasNext(); ++i) {
                    HoverContent s = itemIterator.next();
                    ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() && HoverContent.ContentType.CHAT != s.getType() ? new TextItemModel(s.getContent()) : new HrefItemModel(s.getContent(), s.getData());
                    // Only table-style TITLE cells get the header look: darker text with word
                    // wrapping, plus a 1px left border from the second column on to separate the
                    // columns. All other cells use near-black text.
                    if (!frontEndResult.isTableStyle() || HoverContent.ContentType.TITLE != s.getType()) {
                        itemModel.addItemStyle("color", "#1D1D1D");
                    } else {
                        itemModel.addItemStyle("color", "#333333");
                        itemModel.addItemStyle("word-break", "break-word");
                        if (i > 0) {
                            itemModel.addItemStyle("border-left-color", "#cccccc");
                            itemModel.addItemStyle("border-left-style", "solid");
                            itemModel.addItemStyle("border-left-width", "1px");
                        }
                    }

                    itemModel.addItemStyle("flex-grow", "1");
                    itemModel.addItemStyle("width", "138px");
                    // Alignment follows position: the first cell is left, the last is right and
                    // the middle cells are centered. A one-cell row is caught by the first check
                    // and is left-aligned; a two-cell row is left, then right.
                    String align = "";
                    if (i == 0) {
                        align = "left";
                    } else if (i == row.size() - 1) {
                        align = "right";
                    } else {
                        align = "center";
                    }

                    itemModel.addItemStyle("text-align", align);
                    rowModel.addItem(itemModel);
                }

                popoverModel.addRowItem(rowModel);
                lastPopoverRowModel = rowModel;
            }

            if (lastPopoverRowModel == null) {
                return null;
            } else {
                return popoverModel;
            }
        } else {
            return null;
        }
    }

    /**
     * 告警弹出背离列表
     */
    private PopoverModel alarmCountMsgHrefContents(PopoverModel popoverModel, DecisionFrontEndResult frontEndResult) {
        List<String> headTitleList = frontEndResult.getHeadTitleList();
        List<List<HoverContent>> hoverContentList = frontEndResult.getHoverContent();
        Map<String, Object> customParamMap = frontEndResult.getCustomParamMap();
        List sameBillIds = (List)customParamMap.get("sameBillIds");
        String entityNumber = (String)customParamMap.get("entityNumber");

        // 标题行设置
        popoverModel.addRowItem(createHeadRowModel(headTitleList));

        // 数据行设置
        for (List<HoverContent> hoverContents : hoverContentList) {
            popoverModel.addRowItem(createDataRowModel(hoverContents));
        }

        // 底部行设置
        popoverModel.addRowItem(createBottomRowModel(entityNumber, sameBillIds));
        return popoverModel;
    }

    /**
     * Header cells are a fixed 138px wide, do not grow and are left-aligned; each cell after the
     * first gets a 30px left margin. This is the same geometry as createDataRowModel, so columns
     * line up.
     */
    private PopoverRowModel createHeadRowModel(List<String> headTitleList) {
        PopoverRowModel headRowModel = new PopoverRowModel();
        headRowModel.addPopoverRowStyle("background-color", "#e5e5e5");
        headRowModel.addPopoverRowStyle("display", "flex");

        int index = 0;
        for (String h : headTitleList) {
            ItemModel itemModel = new TextItemModel(h);
            itemModel.addItemStyle("text-align", "left");
            itemModel.addItemStyle("flex-grow", "0");
            itemModel.addItemStyle("width", "138px");
            itemModel.addItemStyle("word-break", "break-word");
            if (index > 0) {
                itemModel.addItemStyle("margin-left", "30px");
            }
            headRowModel.addItem(itemModel);
            index ++;
        }
        return headRowModel;
    }

    /**
     * Uses the header's column geometry; HREF and CHAT cells become links carrying their data map,
     * other types plain text.
     */
    private PopoverRowModel createDataRowModel(List<HoverContent> hoverContents) {
        PopoverRowModel currentRowModel = new PopoverRowModel();
        currentRowModel.addPopoverRowStyle("background-color", "#ffffff");
        currentRowModel.addPopoverRowStyle("display", "flex");
        int index = 0;
        for (HoverContent hoverContent : hoverContents) {
            String content = hoverContent.getContent();
            Map<String, Object> data = hoverContent.getData();
            ItemModel currentItemModel = (HoverContent.ContentType.HREF != hoverContent.getType()) && (HoverContent.ContentType.CHAT != hoverContent.getType()) ? new TextItemModel(content) : new HrefItemModel(content, data);
            currentItemModel.addItemStyle("color", "#1D1D1D");
            currentItemModel.addItemStyle("text-align", "left");
            currentItemModel.addItemStyle("flex-grow", "0");
            currentItemModel.addItemStyle("width", "138px");
            if (index > 0) {
                currentItemModel.addItemStyle("margin-left", "30px");
            }
            currentRowModel.addItem(currentItemModel);
            index++;
        }
        return currentRowModel;
    }

    private PopoverRowModel createBottomRowModel(String entityNumber, List sameBillIds) {
        // The footer link's data asks the front end for a bill list: action "showBillList", the
        // entity number and the duplicate bill ids serialized as one JSON string.
        Map<String, Object> bottomData = new HashMap(3);
        bottomData.put("entityNumber", entityNumber);
        bottomData.put("action", "showBillList");
        bottomData.put("billId", IDIJSONUtils.toJsonString(sameBillIds));

        String bottomContent;
        // More than three ids adds a leading ellipsis to the count text; the count is always the
        // full list size, so 5 ids show 5 and 3 ids show 3 without the ellipsis.
        if (sameBillIds.size() > 3) {
            bottomContent = String.format(ResManager.loadKDString("...共%d张重复单据", "IDISchemaResultPCDataConvert_20", "data-idi-core", new Object[0]), sameBillIds.size());
        } else {
            bottomContent = String.format(ResManager.loadKDString("共%d张重复单据", "IDISchemaResultPCDataConvert_19", "data-idi-core", new Object[0]), sameBillIds.size());
        }

        ItemModel bottomItemModel = new HrefItemModel(bottomContent, bottomData);
        bottomItemModel.addItemStyle("color", "#1D1D1D");
        bottomItemModel.addItemStyle("text-align", "left");
        bottomItemModel.addItemStyle("min-width", "80px");

        PopoverRowModel bottomPopoverRowModel = new PopoverRowModel();
        bottomPopoverRowModel.addItem(bottomItemModel);
        bottomPopoverRowModel.addPopoverRowStyle("background-color", "#ffffff");
        bottomPopoverRowModel.addPopoverRowStyle("display", "flex");
        return bottomPopoverRowModel;
    }

    /**
     * Unknown status codes keep defaultText; a null status throws NullPointerException from the
     * String switch.
     */
    String getErrorSchemaText(String defaultText, String status) {
        String text = defaultText;
        switch (status) {
            case "empty":
                text = ResManager.loadKDString("未配置方案或被删除，请检查方案", "IDISchemaResultPCDataConvert_1", "data-idi-core");
                break;
            case "disable":
                text = ResManager.loadKDString("方案被禁用，请检查方案", "IDISchemaResultPCDataConvert_2", "data-idi-core");
                break;
            case "nostart":
                text = ResManager.loadKDString("当前单据不满足启动条件，请检查方案", "IDISchemaResultPCDataConvert_3", "data-idi-core");
                break;
            case "nolicense":
                text = ResManager.loadKDString("没有“PRO_IDI”分组许可，请联系管理员。", "IDISchemaResultPCDataConvert_21", "data-idi-core");
        }
        return text;
    }
}
