/*
 * Converts schema results into nested maps for JSON output, from an in-memory SchemaResult or from
 * a stored header record with its item records. Both paths give a map with "status" and
 * "arearesults". Each area carries "decisionresults" entries holding the decision name, its status
 * and "resultdescripts". Decisions whose match type passes MatchType.containsType are skipped
 * unless they convert to LINKUP_BILL. Linked-up bill decisions are described per linked bill,
 * others per API result item. Both go through buildPopover, which flattens hover rows into
 * title-and-values lists.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaResultJFDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> schemaResultMap = new HashMap();
        // Starts as "succeed" and becomes "failed" for the whole schema once any decision result
        // reports "none".
        String schemaStatus = "succeed";
        List<AreaResult> areaResultList = schemaResult.getAreaResults();
        List<Map<String, Object>> areaResultMapList = new ArrayList(areaResultList == null ? 0 : areaResultList.size());
        if (CollectionUtils.isNotEmpty(areaResultList)) {
            Iterator<AreaResult> areaIterator = areaResultList.iterator();

            while(areaIterator.hasNext()) {
                AreaResult areaResult = areaIterator.next();
                Map<String, Object> areaResultMap = new HashMap(4);
                Area area = areaResult.getArea();
                areaResultMap.put("area", area.getTitle());
                List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
                // An area with no decision results is dropped, and so is an area whose decisions
                // were all skipped (see the check after the loop), so no area appears with an
                // empty list.
                if (CollectionUtils.isEmpty(decisionResultList)) {
                    continue;
                }

                List<Map<String, Object>> list = new ArrayList(decisionResultList.size());
                Iterator<DecisionResult> decisionIterator = decisionResultList.iterator();

                while(decisionIterator.hasNext()) {
                    DecisionResult decisionResult = decisionIterator.next();
                    if (decisionResult == null) {
                        continue;
                    }

                    String decisionResultStatus = decisionResult.getStatus();
                    // This status check runs before the match-type skip, so even a decision left
                    // out of the output can mark the schema "failed". The decision's own status is
                    // reported as "failed" too.
                    if ("none".equals(decisionResultStatus)) {
                        schemaStatus = "failed";
                        decisionResultStatus = schemaStatus;
                    }

                    Decision decision = decisionResult.getDecision();
                    String matchType = decision.getMatchType();
                    MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
                    // Match types for which containsType is true are left out unless they convert
                    // to LINKUP_BILL; types for which it is false pass through and are described
                    // by their API result items.
                    if (matchTypeEnum != MatchType.LINKUP_BILL && MatchType.containsType(matchType)) {
                        continue;
                    }

                    Map<String, Object> itemResultMap = new HashMap();
                    itemResultMap.put("decision", decision.getName());
                    itemResultMap.put("status", decisionResultStatus);
                    List<Map<String, Object>> result = matchTypeEnum == MatchType.LINKUP_BILL ? buildLinkBillResult(decisionResult) : buildCustomResult(decisionResult);
                    itemResultMap.put("resultdescripts", result);
                    list.add(itemResultMap);
                }

                if (!list.isEmpty()) {
                    areaResultMap.put("decisionresults", list);
                    areaResultMapList.add(areaResultMap);
                }
            }
        }

        schemaResultMap.put("status", schemaStatus);
        schemaResultMap.put("arearesults", areaResultMapList);
        return schemaResultMap;
    }

    /**
     * The stored variant copies the header fields and passes schema_id through String.valueOf, so
     * a null id becomes "null". Items are grouped by their "area" string in first-seen order.
     * Unlike the in-memory path, it keeps an area even when all its decisions are skipped, takes
     * the status straight from the record, and derives none.
     */
    public Map<String, Object> convertObject(DynamicObject schemaResult, List<DynamicObject> itemResultList) {
        Map<String, Object> schemaResultMap = new HashMap();
        schemaResultMap.put("billid", schemaResult.getString("billid"));
        schemaResultMap.put("billtype", schemaResult.getString("billtype"));
        schemaResultMap.put("schemaid", String.valueOf(schemaResult.get("schema_id")));
        schemaResultMap.put("createdate", schemaResult.getDate("createdate"));
        schemaResultMap.put("status", schemaResult.getString("status"));
        Map<String, List<DynamicObject>> itemMap = new LinkedHashMap(10);
        Iterator<DynamicObject> itemIterator = itemResultList.iterator();

        while(itemIterator.hasNext()) {
            DynamicObject itemDynamicObject = itemIterator.next();
            String area = itemDynamicObject.getString("area");
            List<DynamicObject> list = itemMap.get(area);
            if (list == null) {
                list = new ArrayList(10);
                itemMap.put(area, list);
            }

            list.add(itemDynamicObject);
        }

        List<Map<String, Object>> areaResultList = new ArrayList(itemMap.size());
        Set<Map.Entry<String, List<DynamicObject>>> itemEntrySet = itemMap.entrySet();
        Iterator<Map.Entry<String, List<DynamicObject>>> entryIterator = itemEntrySet.iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> itemEntry = entryIterator.next();
            Map<String, Object> areaResult = new HashMap();
            String areaName = itemEntry.getKey();
            areaResult.put("area", areaName);
            List<DynamicObject> decisionResultList = itemEntry.getValue();
            List<Map<String, Object>> list = new ArrayList(decisionResultList.size());
            Iterator<DynamicObject> decisionIterator = decisionResultList.iterator();

            while(decisionIterator.hasNext()) {
                DynamicObject itemResult = decisionIterator.next();
                String matchType = itemResult.getString("matchtype");
                MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
                if (matchTypeEnum != MatchType.LINKUP_BILL && MatchType.containsType(matchType)) {
                    continue;
                }

                Map<String, Object> itemResultMap = new HashMap();
                itemResultMap.put("decision", itemResult.getString("item"));
                itemResultMap.put("status", itemResult.getString("status"));
                // result_tag holds a serialized DecisionResult; when it is empty, or the cast
                // returns null, the entry has no "resultdescripts" key at all.
                String decisionResultStr = itemResult.getString("result_tag");
                if (StringUtils.isNotEmpty(decisionResultStr)) {
                    DecisionResult decisionResult = IDIJSONUtils.cast(decisionResultStr, DecisionResult.class);
                    if (decisionResult != null) {
                        List<Map<String, Object>> result = matchTypeEnum == MatchType.LINKUP_BILL ? buildLinkBillResult(decisionResult) : buildCustomResult(decisionResult);
                        itemResultMap.put("resultdescripts", result);
                    }
                }

                list.add(itemResultMap);
            }

            areaResult.put("decisionresults", list);
            areaResultList.add(areaResult);
        }

        schemaResultMap.put("arearesults", areaResultList);
        return schemaResultMap;
    }

    /**
     * With linked-up bill results there is one entry per linked bill; otherwise there is a single
     * entry from the decision's own show text and front-end result. Any entry's popover may be
     * null.
     */
    private List<Map<String, Object>> buildLinkBillResult(DecisionResult decisionResult) {
        List<Map<String, Object>> result = new ArrayList(3);
        List<LinkUpBillResult> linkUpBillResultList = decisionResult.getLinkUpBillResults();
        if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
            Iterator<LinkUpBillResult> linkUpBillIterator = linkUpBillResultList.iterator();

            while(linkUpBillIterator.hasNext()) {
                LinkUpBillResult linkUpBillResult = linkUpBillIterator.next();
                Map<String, Object> resultMap = new HashMap();
                resultMap.put("showtext", linkUpBillResult.getShowText());
                resultMap.put("popover", buildPopover(linkUpBillResult.getFrontEndResult()));
                result.add(resultMap);
            }
        } else {
            Map<String, Object> resultMap = new HashMap();
            resultMap.put("showtext", decisionResult.getShowText());
            resultMap.put("popover", buildPopover(decisionResult.getFrontEndResult()));
            result.add(resultMap);
        }

        return result;
    }

    /**
     * Returns null when frontEndResult is null or has no hover rows; otherwise "contents" is a
     * list of maps, each with a title and a list of values.
     */
    private Map<String, Object> buildPopover(DecisionFrontEndResult frontEndResult) {
        if (frontEndResult != null) {
            Map<String, Object> popoverMap = new HashMap(3);
            List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
            if (hoverContent != null && !hoverContent.isEmpty()) {
                popoverMap.put("tableStyle", frontEndResult.isTableStyle());
                List<Map<String, Object>> dataList = new ArrayList(hoverContent.size());
                popoverMap.put("contents", dataList);
                List<String> valueList;
                Map<String, Object> popoverDataMap;
                List<HoverContent> rowData;
                int rowIndex;
                HoverContent hc;
                // In table style row 0 holds the column titles, and each later row's cells go to
                // the column with the same index. For example, rows [[A,B],[1,2],[3,4]] give A
                // with [1,3] and B with [2,4]. No data row may be longer than the title row, or
                // the title lookup throws IndexOutOfBoundsException.
                if (frontEndResult.isTableStyle()) {
                    List<HoverContent> titleList = hoverContent.get(0);
                    Map<String, List<String>> dataMap = new LinkedHashMap(titleList.size());
                    Iterator<HoverContent> titleIterator = titleList.iterator();

                    while(titleIterator.hasNext()) {
                        HoverContent content = titleIterator.next();
                        valueList = new ArrayList(hoverContent.size() - 1);
                        dataMap.put(content.getContent(), valueList);
                        popoverDataMap = new HashMap();
                        popoverDataMap.put("title", content.getContent());
                        popoverDataMap.put("values", valueList);
                        dataList.add(popoverDataMap);
                    }

                    for(rowIndex = 1; rowIndex < hoverContent.size(); ++rowIndex) {
                        rowData = hoverContent.get(rowIndex);

                        for(int columnIndex = 0; columnIndex < rowData.size(); ++columnIndex) {
                            String title = titleList.get(columnIndex).getContent();
                            List<String> columnDataList = dataMap.get(title);
                            columnDataList.add(rowData.get(columnIndex).getContent());
                        }
                    }
                } else {
                    // Outside table style each hover row becomes one entry. A TITLE cell sets its
                    // title, and a later TITLE overwrites an earlier one; every other cell adds a
                    // value, so a row [TITLE "Amount", "100"] gives title Amount with values
                    // [100].
                    for(rowIndex = 0; rowIndex < hoverContent.size(); ++rowIndex) {
                        rowData = hoverContent.get(rowIndex);
                        popoverDataMap = new HashMap();
                        valueList = new ArrayList(hoverContent.size() - 1);
                        popoverDataMap.put("values", valueList);
                        dataList.add(popoverDataMap);

                        for(int columnIndex = 0; columnIndex < rowData.size(); ++columnIndex) {
                            hc = rowData.get(columnIndex);
                            if (HoverContent.ContentType.TITLE == hc.getType()) {
                                popoverDataMap.put("title", hc.getContent());
                            } else {
                                valueList.add(rowData.get(columnIndex).getContent());
                            }
                        }
                    }
                }

                return popoverMap;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each API result item becomes an entry holding its show text and a popover forced into table
     * style, so the item's first hover row is read as the column titles. Missing or empty items
     * give an empty list.
     */
    private List<Map<String, Object>> buildCustomResult(DecisionResult decisionResult) {
        List<Map<String, Object>> result = new ArrayList(3);
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        if (apiDecisionResultItemList != null && !apiDecisionResultItemList.isEmpty()) {
            Iterator<ApiDecisionResultItem> apiItemIterator = apiDecisionResultItemList.iterator();

            while(apiItemIterator.hasNext()) {
                ApiDecisionResultItem apiDecisionResultItem = apiItemIterator.next();
                Map<String, Object> resultMap = new HashMap();
                resultMap.put("showtext", apiDecisionResultItem.getShowText());
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                decisionFrontEndResult.setHoverContent(apiDecisionResultItem.getHoverContents());
                decisionFrontEndResult.setTableStyle(true);
                resultMap.put("popover", buildPopover(decisionFrontEndResult));
                result.add(resultMap);
            }
        }

        return result;
    }
}
