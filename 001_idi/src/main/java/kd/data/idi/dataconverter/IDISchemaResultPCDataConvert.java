/*
 * Turns an executed schema result into the map the PC page renders. The map holds a header row
 * with the score and grade message, plus one card per area holding rows, popovers, timelines,
 * carousels, bill flows, statistics tables and index tables. convertObject builds the header with
 * createHeader, then calls createCard for each area result. createCard sends every decision result
 * to a builder chosen by the kind of data it carries, and createTotalRow then adds summary rows.
 * convertObject sets the isHighLight field from the schema before any card is built, and both
 * createCardRow overloads read it later, so calls on one instance share that state. The optional
 * status filter and AI filter decide which rows survive; when a status filter is present, news,
 * timeline, courier, bill-flow, statistics and index results are dropped entirely.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Company;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.NumericalUnitEnum;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.show.BillFlowModel;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.Carousel;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.LineCardModel;
import kd.data.idi.data.show.LineCardRowModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.StatisticModel;
import kd.data.idi.data.show.TableLineNodeModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.data.show.TimeLineFlag;
import kd.data.idi.data.show.TimeLineItemModel;
import kd.data.idi.data.show.URLItemModel;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 推送PC前台数据转换器
 */
public class IDISchemaResultPCDataConvert extends IDISchemaResultDataConvert {

    /**
     * Keys under which convertObject stores the header rows, the card list, the raw result status
     * and the PC marker in the returned map.
     */
    protected static final String HEADER_LIST = "headerList";
    protected static final String CARD_MODEL_LIST = "cardModelList";
    protected static final String STATUS = "status";
    protected static final String IS_PC = "isPC";

    /**
     * Grade conditions, compared ignoring case in createHeader: a "morethan" item matches when the
     * score reaches its grade, and an "other" item is the fallback.
     */
    protected static final String GRADE_MORETHAN = "morethan";
    protected static final String GRADE_OTHER = "other";
    /**
     * Substrings searched for in row icon names by createTotalRow to count passed and exceptional
     * rows.
     */
    protected static final String ICON_AGREE = "agree";
    protected static final String ICON_EXCEPTION = "exception";
    /**
     * Map key whose value is read from ParamFactory, with a default of true.
     */
    protected static final String ISEXPEND = "isExpend";

    /**
     * Map key for the highlight flag. The field below carries the current schema's flag from
     * convertObject to the row builders, and keeps its last value across calls on the same
     * instance.
     */
    protected static final String ISHIGHLIGHT = "isHighLight";
    private boolean isHighLight = false;

    /**
     * Map key for the schema id, stored as a string.
     */
    protected static final String SCHMEAID = "schemaId";

    /**
     * When non-null, answers whether a row with a given status is kept. Its presence alone also
     * makes createCard skip news, timeline, courier, bill-flow, statistics and index results.
     */
    private Function<String, Boolean> statusFilterResult;

    /**
     * When true, only results marked as AI participated are kept. API items and invoice rule rows
     * are skipped altogether under this flag.
     */
    private boolean filterAI = false;

    /**
     * Both filters stay fixed for the life of the instance.
     */
    public IDISchemaResultPCDataConvert(Function<String, Boolean> filterResult, boolean filterAI) {
        this.statusFilterResult = filterResult;
        this.filterAI = filterAI;
    }

    /**
     * Leaves both filters off, so every status is shown and no AI filtering happens.
     */
    public IDISchemaResultPCDataConvert() {

    }

    /**
     * STATUS, IS_PC, ISEXPEND and ISHIGHLIGHT are filled first, so even a null schema yields a
     * usable map. A "success" status gets the graded header and the cards; any other status gets
     * only an error header text. An exception thrown while building is logged, then replaces the
     * header with the generic error text and the cards with a single placeholder card.
     */
    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STATUS, result.getStatus());
        resultMap.put(IS_PC, Boolean.TRUE);
        resultMap.put(ISEXPEND, ParamFactory.getBoolean(ISEXPEND, true));
        resultMap.put(ISHIGHLIGHT, Boolean.FALSE);
        if (schema == null) {
            return resultMap;
        }
        SchemaExecutorLogger.info(" schema is " + schema.getNumber() + " highLight flag is" + schema.isHighLight());
        resultMap.put(SCHMEAID, String.valueOf(schema.getId()));
        try {
            // The comparison ignores case, so "SUCCESS" also counts as success.
            if ("success".equalsIgnoreCase(result.getStatus())) {
                List<CardRowModel> cardRowModelList = createHeader(schema, result);
                resultMap.put(HEADER_LIST, cardRowModelList);
                // Must be assigned before createCard runs, because createCardRow reads it to stamp
                // highLightKey into hover cell data; createHeader does not read it.
                this.isHighLight = schema.isHighLight();
                if (result.getAreaResults() != null && !result.getAreaResults().isEmpty()) {
                    List<CardModel> cardModelList = new ArrayList<>(result.getAreaResults().size());
                    resultMap.put(CARD_MODEL_LIST, cardModelList);

                    // The index starts at 1 and advances for every area, skipped ones included, so
                    // the top border colour follows area position: first area green, second blue,
                    // third green again.
                    int index = 1;
                    for (AreaResult areaResult : result.getAreaResults()) {
                        CardModel cm = createCard(index++, areaResult);
                        // createCard returns null when an area has no decision results, and cards
                        // without content are dropped as well.
                        if (cm == null || cm.isEmpty()) {
                            continue;
                        }
                        cardModelList.add(cm);
                    }
                }
                // Written only at the end of the block, so a failure earlier leaves the false
                // value put at the start.
                resultMap.put(ISHIGHLIGHT, isHighLight);
            } else {
                // The inherited getErrorSchemaText receives the localized fallback text and the
                // raw status to build the header text.
                String text = getErrorSchemaText(
                        ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core"), result.getStatus());
                List<CardRowModel> cardRowModelList = createErrorHead(text);
                resultMap.put(HEADER_LIST, cardRowModelList);
            }
        } catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            resultMap.put(HEADER_LIST, createErrorHead(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core")));
            resultMap.put(CARD_MODEL_LIST, createErrorCard());
        }
        return resultMap;
    }

    /**
     * Single-row header holding only grey 14px text; used for non-success statuses and for
     * exceptions.
     */
    private List<CardRowModel> createErrorHead(String warnText) {
        List<CardRowModel> list = new ArrayList<>();
        CardRowModel row = new CardRowModel();
        List<ItemModel> mainDesc = new ArrayList<>();
        ItemModel rowItemModel1 = new TextItemModel(warnText);
        rowItemModel1.addItemStyle("font-size", "14px");
        rowItemModel1.addItemStyle("color", "#666666");
        mainDesc.add(rowItemModel1);
        row.setMainDesc(mainDesc);
        row.addRowStyle("padding", "0px");
        list.add(row);
        return list;
    }

    /**
     * Placeholder card: one centred row with a 120px "nodata" image inside a 300px borderless
     * card, returned as a one-element list.
     */
    private List<CardModel> createErrorCard() {
        CardModel cardModel = new CardModel();
        List<CardModel> list = new ArrayList<>();
        list.add(cardModel);
        List<CardRowModel> rowList = new ArrayList<>();

        CardRowModel firstRow = new CardRowModel();
        List<ItemModel> items = new ArrayList<>();
        IconItemModel icon = new IconItemModel("nodata.png");
        icon.addItemStyle("width", "120px");
        icon.addImageStyle("width", "120px");
        icon.addImageStyle("height", "120px");
        items.add(icon);
        firstRow.setMainDesc(items);
        firstRow.addMainStyle("justify-content", "center");
        rowList.add(firstRow);

        cardModel.setEntity(rowList);
        cardModel.addCardStyle("height", "300px");
        cardModel.addCardStyle("border", "none");
        return list;
    }

    /**
     * The first "morethan" item whose grade is at or below the score wins and ends the scan, so
     * list order matters. Otherwise the first "other" item is used, and failing that a grey item
     * with the default text. Example: items [morethan 90, morethan 60, other] and score 75: 75 <
     * 90 fails, 75 >= 60 matches, so the 60 item's colour and script are shown. With score 50 the
     * "other" item applies.
     */
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult result) {
        List<GradeItem> gradeList = schema.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        if (gradeList != null) {
            for (GradeItem item : gradeList) {
                if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {
                    if (result.getScore() >= item.getGrade()) {
                        matchItem = item;
                        break;
                    }
                } else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition()) && defaultMatchItem == null) {
                    defaultMatchItem = item;
                }
            }
        }
        if (matchItem == null) {
            matchItem = defaultMatchItem;
        }
        if (matchItem == null) {
            matchItem = new GradeItem();
            matchItem.setShowColor("#333333");
            matchItem.setShowScript(defaultHeadertxt());
        }
        List<CardRowModel> list = new ArrayList<>();
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> mainList = new ArrayList<>();
        // A score of -1 keeps this default text with no score badge. Any score below -1 switches
        // to a loading message, and 0 and above show the badge and the grade script.
        String showText = ResManager.loadKDString("请查阅以下洞察内容", "IDISchemaResultPCDataConvert_9", "data-idi-core");
        if (result.getScore() >= 0) {
            ItemModel rowItemModel1 = new TextItemModel(String.format(ResManager.loadKDString("%d分", "IDISchemaResultPCDataConvert_16", "data-idi-core"), result.getScore()));
            mainList.add(rowItemModel1);
            rowItemModel1.addItemStyle("color", getColor(matchItem.getShowColor()));
            rowItemModel1.addItemStyle("font-size", "14px");
            rowItemModel1.addItemStyle("margin-right", "6px");
            // Badge width grows with digit count: 100 gets 39px, any other score above 9 gets
            // 31px, and 0 to 9 get 23px. For example, score 7 gets 23px and score 42 gets 31px.
            if (result.getScore() == 100) {
                rowItemModel1.addItemStyle("min-width", "39px");
            } else if (result.getScore() > 9) {
                rowItemModel1.addItemStyle("min-width", "31px");
            } else {
                rowItemModel1.addItemStyle("min-width", "23px");
            }
            showText = matchItem.getShowScript();
        } else if (result.getScore() < -1) {
            showText = ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core");
        }
        ItemModel rowItemModel2 = new TextItemModel(showText);
        rowItemModel2.addItemStyle("color", "#333333");
        rowItemModel2.addItemStyle("font-size", "14px");
        // Normal white-space lets the grade script wrap inside the 192px maximum width set below.
        cardRowModel.addMainStyle("white-space", "normal");
        rowItemModel2.addItemStyle("white-space", "normal");
        mainList.add(rowItemModel2);
        cardRowModel.setMainDesc(mainList);
        cardRowModel.addMainStyle("max-width", "192px");
        cardRowModel.addRowStyle("padding", "0px");
        list.add(cardRowModel);
        return list;
    }

    /**
     * Overridable grade script used when no grade item matches; it is the same text the header
     * shows when there is no score.
     */
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("请查阅以下洞察内容", "IDISchemaResultPCDataConvert_9", "data-idi-core");
    }

    /**
     * Each decision result goes to the first branch whose data kind is present, tested in a fixed
     * order: news, table data, invoice rules, link-up bills, courier, bill flow, statistics, index
     * data, attachments, a match type outside the built-in set, then plain rows. Rows collected in
     * statisticsList are the ones createTotalRow counts; news and timeline rows are added to the
     * card but not counted. Returns null when the area has no decision results.
     */
    protected CardModel createCard(int i, AreaResult areaResult) {
        Area area = areaResult.getArea();
        List<DecisionResult> decisionResults = areaResult.getDecisionResults();
        if (CollectionUtils.isEmpty(decisionResults)) {
            return null;
        }
        CardModel cardModel = new CardModel();
        cardModel.setId(area.getPk());
        cardModel.setTitle(area.getTitle());
        String borderTopColor;
        // Odd positions get green, even positions blue.
        if (i % 2 == 0) {
            borderTopColor = "#A9BEFF";
        } else {
            borderTopColor = "#32AA70";
        }
        cardModel.addCardStyle("border-top-color", borderTopColor);
        cardModel.addCardStyle("border-top-width", "2px");
        SchemaExecutorLogger.info(String.format("createCard areaResult : %s", IDIJSONUtils.toJsonString(decisionResults)));
        List<CardRowModel> statisticsList = new ArrayList<>();
        List<CardRowModel> cardRowModelList = new ArrayList<>();
        for (DecisionResult result : decisionResults) {
            if (result == null) {
                continue;
            }
            Decision decision = result.getDecision();
            // Both values stay null for a result without a decision and are passed on as null.
            String decisionId = decision == null ? null : decision.getPk();
            String matchType = decision == null ? null : decision.getMatchType();
            if (result.getNewsResult() != null) {
                // The status filter is never asked about these results; the mere presence of a
                // filter drops them.
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                // Each news or timeline result overwrites the card name, so the last one processed
                // decides it.
                cardModel.setName("news");
                List<CardRowModel> resultRowList = createNewsData(result.getNewsResult(), result.getDecision().getNews(), decisionId);
                cardRowModelList.addAll(resultRowList);
            } else if (result.getTableDataResult() != null) {
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                cardModel.setName("timeline");
                cardRowModelList.addAll(createTableData(result.getTableDataResult(), decisionId));
            } else if (result.getInvoiceImageRuleResults() != null && !result.getInvoiceImageRuleResults().isEmpty()) {
                // The button data is the JSON of all invoice image results of this decision, while
                // the rows come from the rule results. Invoice rows are counted in the summary.
                cardModel.setButtonTitle(ResManager.loadKDString("查看票据影像", "IDISchemaResultPCDataConvert_17", "data-idi-core"));
                cardModel.setButtonData(IDIJSONUtils.toJsonString(result.getInvoiceImageResults()));
                List<CardRowModel> rowModelList = createInvoiceCard(result, area.getPk(), decisionId);
                cardRowModelList.addAll(rowModelList);
                statisticsList.addAll(rowModelList);
            } else if (result.getLinkUpBillResults() != null && !result.getLinkUpBillResults().isEmpty()) {
                // Link-up results go through the per-row status and AI filters inside the helper.
                createCardRowByLinkupBillResult(result.getLinkUpBillResults(), cardRowModelList, statisticsList, null,
                        area.getPk(), decisionId, matchType);
            } else if (result.getCourierDataResult() != null) {
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                // A card holds one carousel and one bill flow, so a later result of the same kind
                // replaces the earlier one, whereas statistics and index models are appended.
                Carousel carousel = createCarousel(result.getCourierDataResult(), decisionId);
                cardModel.setCarousel(carousel);
            } else if (result.getBillFlowResult() != null) {
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                BillFlowModel billFlow = createBillFlow(result.getBillFlowResult(), result, decisionId);
                cardModel.setBillFlowModel(billFlow);
            } else if (result.getStatisticsResult() != null) {
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                StatisticModel statisticModel = createStatistic(result.getStatisticsResult(), result);
                cardModel.addStatisticModel(statisticModel);
            } else if (result.getFasindexResult() != null) {
                if (statusFilterResult != null) { // 存在状态过滤器 跳过所有的泳道类型
                    continue;
                }
                FasindexModel fasindexModel = createFasindex(result.getFasindexResult(), result, decisionId);
                cardModel.addFasindexModel(fasindexModel);
            } else if (result.getAttachmentResults() != null && !result.getAttachmentResults().isEmpty()) {
                // Attachment results reuse the link-up row builder; the decision pk comes straight
                // from result.getDecision() here.
                Set<LinkUpBillResult> notShow = new HashSet<>(3);
                createCardRowByLinkupBillResult(result.getAttachmentResults(), cardRowModelList, statisticsList, notShow,
                        area.getPk(), result.getDecision().getPk(), matchType);
            } else if (result.getDecision() != null && !MatchType.containsType(result.getDecision().getMatchType())) {
                //通用数据提供服务
                List<CardRowModel> list = createCardRowsOfMServiceApiResult(result.getApiDecisionResultItems(), result.getDecision(), decisionId);
                // Rows built from the API items take precedence. Only when none survive is a
                // single row built from the result itself, with a null area pk, under the same
                // status and AI checks as the default branch.
                if (CollectionUtils.isNotEmpty(list)) {
                    cardRowModelList.addAll(list);
                    statisticsList.addAll(list);
                    continue;
                }
                if ((statusFilterResult == null || statusFilterResult.apply(result.getStatus())) && (!filterAI || result.isAiParticipation())) {
                    CardRowModel resultRow = createCardRow(result, null, decisionId, matchType);
                    cardRowModelList.add(resultRow);
                    statisticsList.add(resultRow);
                }
            } else if (statusFilterResult != null && !statusFilterResult.apply(result.getStatus()) || filterAI && !result.isAiParticipation()) {
            } else {
                // Reached only when neither filter rejects the result: a status filter must accept
                // the status, and with filterAI set the result must be AI participated. The empty
                // branch above is where rejected results end.
                CardRowModel resultRow = createCardRow(result, area.getPk(), decisionId, matchType);
                cardRowModelList.add(resultRow);
                statisticsList.add(resultRow);
            }
        }
        // Summary rows are inserted into cardRowModelList only. statisticsList is only read for
        // counting, apart from resizing exception icons, so the summaries are never counted
        // themselves.
        createTotalRow(cardRowModelList, statisticsList);
        cardModel.setEntity(cardRowModelList);
        return cardModel;
    }

    /**
     * Turns the items returned for a match type outside the built-in set into rows; a null or
     * empty list yields an empty list. The extension info for the match type is looked up once
     * and, when present, sets every row's detail display type. Each item is wrapped in a temporary
     * DecisionResult carrying the decision, status, text and hover table, then built by
     * createCardRow with no match type.
     */
    private List<CardRowModel> createCardRowsOfMServiceApiResult(List<ApiDecisionResultItem> results, Decision decision, String decisionId) {
        List<CardRowModel> cardRowModelList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(results)) {
            return cardRowModelList;
        }
        CardRowModel resultRow;

        DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();
        ExtDecisionInfo extDecisionInfo = decisionTypeExtInfoService.queryByMatchType(decision.getMatchType());
        for (ApiDecisionResultItem item : results) {
            DecisionResult tmpResult = new DecisionResult();
            tmpResult.setDecision(decision);
            tmpResult.setStatus(item.getStatus());
            // The status filter rejects items by status, and filterAI being true drops every item,
            // so none of them reach createCardRow.
            if ((statusFilterResult != null && !statusFilterResult.apply(item.getStatus())) || filterAI) { // 存在状态过滤器 过滤掉不需要展示的状态
                continue;
            }
            tmpResult.setShowText(item.getShowText());
            if (CollectionUtils.isNotEmpty(item.getHoverContents())) {
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                decisionFrontEndResult.setHoverContent(item.getHoverContents());
                tmpResult.setFrontEndResult(decisionFrontEndResult);
            }
            resultRow = createCardRow(tmpResult, null, decisionId, null);
            if (extDecisionInfo != null) {
                resultRow.setDetailDisplayType(extDecisionInfo.getDetailDisplayType());
            }
            // Only "ANCHOR" items carry an event name and arguments onto their row.
            if ("ANCHOR".equals(item.getType())) {
                resultRow.setEventName(item.getEventName());
                resultRow.setEventArgs(item.getEventArgs());
            }
            cardRowModelList.add(resultRow);
        }
        return cardRowModelList;
    }

    /**
     * Adds one row per result, in input order, to both the card rows and the summary rows. Entries
     * found in notShow are skipped, and a null notShow disables that check. A result is also
     * dropped when the status filter rejects its status, or when filterAI is on and the result has
     * no AI participation.
     */
    private void createCardRowByLinkupBillResult(List<LinkUpBillResult> linkUpBillResultList,
                                                 List<CardRowModel> cardRowModelList,
                                                 List<CardRowModel> statisticsList,
                                                 Set<LinkUpBillResult> notShow,
                                                 String areaPk, String decisionPk, String matchType) {
        for (LinkUpBillResult billResult : linkUpBillResultList) {
            if (notShow != null && notShow.contains(billResult)) {
                continue;
            }
            String status = billResult.getStatus();
            if ((statusFilterResult != null && !statusFilterResult.apply(status))
                    || (filterAI && !billResult.isAiParticipation())) {// 存在状态过滤器 过滤掉不需要展示的状态
                continue;
            }
            CardRowModel resultRow = createCardRow(billResult, areaPk, decisionPk);
            cardRowModelList.add(resultRow);
            statisticsList.add(resultRow);
        }
    }

    /**
     * Builds the index table. Value types C_03 and C_01 are shown as percentages; the others use
     * the configured unit, or the NULL unit when none is configured. Rows with a value come first
     * in input order, followed by rows with a null value, whose value text stays null. A value
     * whose text is not a valid number makes the BigDecimal constructor throw, and convertObject
     * then shows its error card.
     */
    private FasindexModel createFasindex(FasindexResult fasindexResult, DecisionResult result, String decisionId) {
        FasindexModel fasindexModel = new FasindexModel();
        fasindexModel.setTitle(fasindexResult.getTitle());
        fasindexModel.setDecisionId(decisionId);
        List<FasindexResult.FasindexCardDataResult> fasindexCardDataResultList = fasindexResult.getCardData();
        List<FasindexTableDataModel> fasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());
        FasindexConfig fc = result.getDecision().getFasindexConfig();
        int precision = fc.getPrecision();
        // Caps the precision at 10: a configured 12 becomes 10, while 4 stays 4.
        precision = precision >= 10 ? 10 : precision;
        NumericalUnitEnum numericalUnitEnum = fc.getNumericalUnit();
        List<FasindexTableDataModel> nullFasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());
        for (FasindexResult.FasindexCardDataResult cardDataResult : fasindexCardDataResultList) {
            FasindexTableDataModel fasindexTableDataModel = new FasindexTableDataModel();
            String valueTypeAlias = cardDataResult.getValueType().getAlias();
            // C_03、C_01 类型按百分比显示，其余按配置的数值单位
            NumericalUnitEnum processEnum = (cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_03
                    || cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_01) ?
                    NumericalUnitEnum.PERCENTAGE :
                    (numericalUnitEnum == null ? NumericalUnitEnum.NULL : numericalUnitEnum);
            Object value = cardDataResult.getValue();
            String valueTxt = null;
            if (value != null) {
                BigDecimal castValue = new BigDecimal(String.valueOf(value));
                Object processValue;
                // Zero skips unit scaling and prints as "0" followed by the unit name.
                if (BigDecimal.ZERO.compareTo(castValue) == 0) {
                    processValue = BigDecimal.ZERO;
                } else {
                    processValue = processEnum.calUnitScale(castValue, precision);
                }
                valueTxt = processValue + processEnum.getName();
                fasindexTableDataModelList.add(fasindexTableDataModel);
            } else {
                nullFasindexTableDataModelList.add(fasindexTableDataModel);
            }
            fasindexTableDataModel.setValue(valueTxt);
            fasindexTableDataModel.setValueType(valueTypeAlias);
            List<FasindexResult.FasindexRow> pairList = cardDataResult.getDimension();
            // Each dimension becomes a key/value pair through String.valueOf, so null fields
            // appear as the text "null".
            List<DimensionModel> dimensionModelList = new ArrayList<>(pairList.size());
            for (FasindexResult.FasindexRow row : pairList) {
                DimensionModel dm = new DimensionModel();
                dm.setKey(String.valueOf(row.displayDimension));
                dm.setValue(String.valueOf(row.value));
                dimensionModelList.add(dm);
            }
            fasindexTableDataModel.setDimension(dimensionModelList);
        }
        fasindexTableDataModelList.addAll(nullFasindexTableDataModelList);
        fasindexModel.setTableData(fasindexTableDataModelList);
        return fasindexModel;
    }

    /**
     * Builds a statistics model titled with the decision name. A null or empty data table returns
     * the model with only its title. In normal mode the titles and rows pass through unchanged,
     * and the table flag is the inverse of isNotTable. In head mode the first column is a row
     * header: with several rows it is dropped, and with a single row each value is paired with its
     * title.
     */
    private StatisticModel createStatistic(StatisticsResult statisticsResult, DecisionResult result) {
        StatisticModel sm = new StatisticModel();
        sm.setTitle(result.getDecision().getName());
        if (!statisticsResult.isHeadMode()) {
            // 常规表格按照 header 来处理
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table == null || table.isEmpty()) {
                return sm;
            }
            sm.setTable(!statisticsResult.isNotTable());
            sm.setHeadList(statisticsResult.getTitleList());
            sm.setTableData(statisticsResult.getDataTable());
        } else {
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table == null || table.isEmpty()) {
                return sm;
            }
            if (table.size() > 1) {
                sm.setTable(true);
                List<String> oldTitleList = statisticsResult.getTitleList();
                // subList returns views backed by the original lists, so no copies are made.
                // Example: titles [Org, Q1, Q2] and rows [[A,1,2],[B,3,4]] give header [Q1, Q2]
                // and rows [[1,2],[3,4]].
                List<String> titleList = oldTitleList.subList(1, oldTitleList.size());
                List<List<Object>> tableDataList = new ArrayList<>(table.size());
                for (int i = 0; i < table.size(); i++) {
                    List<Object> rowDataList = table.get(i);
                    tableDataList.add(rowDataList.subList(1, rowDataList.size()));
                }
                sm.setHeadList(titleList);
                sm.setTableData(tableDataList);
            } else {
                // 只有一行数据时按 标题-值 成对展示
                List<Object> rowDataList = table.get(0);
                List<String> oldTitleList = statisticsResult.getTitleList();
                List<List<Object>> tableDataList = new ArrayList<>(rowDataList.size());
                sm.setTable(false);
                sm.setTableData(tableDataList);
                // When there are more titles than values, the first title is skipped as the
                // row-header label. Example: titles [Org, Q1, Q2] with row [5, 7] give pairs
                // (Q1,5) and (Q2,7); titles [Q1, Q2] with the same row give the same pairs
                // directly.
                boolean notLast = oldTitleList.size() > rowDataList.size();
                for (int i = 0; i < rowDataList.size(); i++) {
                    List<Object> newRowDataList = new ArrayList<>(2);
                    newRowDataList.add(notLast ? oldTitleList.get(i + 1) : oldTitleList.get(i));
                    newRowDataList.add(rowDataList.get(i));
                    tableDataList.add(newRowDataList);
                }
            }
        }
        return sm;
    }

    /**
     * A title row is added only when the decision name is non-empty, and node models in the
     * non-popover layout only when the node list is non-empty, so either may stay unset.
     */
    private BillFlowModel createBillFlow(BillFlowResult billFlowResult, DecisionResult result, String decisionId) {
        BillFlowModel billFlowModel = new BillFlowModel();
        billFlowModel.setDecisionId(decisionId);
        String title = result.getDecision().getName();
        if (!StringUtils.isEmpty(title)) {
            CardRowModel titleRow = new CardRowModel();
            List<ItemModel> itemList = new ArrayList<>();
            TextItemModel titleModel = new TextItemModel(result.getDecision().getName());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            itemList.add(titleModel);
            titleRow.setMainDesc(itemList);
            titleRow.addMainStyle("width", "80%");
            titleRow.addMainStyle("margin-bottom", "4px");
            titleRow.setDecisionId(decisionId);
            billFlowModel.setTitle(titleRow);
        }
        List<TableLineNode> list = billFlowResult.getNodeList();
        if (list != null && !list.isEmpty()) {
            List<TableLineNodeModel> modelList = createTableLine(list, false);
            billFlowModel.setTableLineNodeList(modelList);
        }
        return billFlowModel;
    }

    /**
     * Each row in the statistics list has a status icon as its first main item, put there by every
     * row builder in this class. Icon names containing "agree" count as passed; names containing
     * "exception" count as failed, and those icons shrink to 16px. A summary row is added only
     * when its count is above 1. Both summaries are inserted at index 0, success last, so the
     * order becomes success summary, error summary, then the rows. Example: 3 passed and 2 failed
     * rows yield both summaries, while 1 and 1 yield none.
     */
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {
        int successCount = 0;
        int errorCount = 0;
        for (CardRowModel cardRowModel : statisticCardRowModelList) {
            List<ItemModel> itemList = cardRowModel.getMainDesc();
            ItemModel item = itemList.get(0);
            String iconName = ((IconItemModel) item).getIconName();
            if (iconName.contains(ICON_AGREE)) {
                successCount++;
            } else if (iconName.contains(ICON_EXCEPTION)) {
                IconItemModel iconItemModel = (IconItemModel) item;
                iconItemModel.addImageStyle("width", "16px");
                iconItemModel.addImageStyle("height", "16px");
                errorCount++;
            }
        }
        if (errorCount > 1) {
            // The summary result has no decision, and setting its show text keeps createCardRow
            // from falling back to the decision name. The statuses "none" and "green" here only
            // pick the icon through getIcon.
            DecisionResult errorResult = new DecisionResult();
            errorResult.setShowText(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultPCDataConvert_5", "data-idi-core"), errorCount));
            errorResult.setStatus("none");
            CardRowModel errorCardRow = createCardRow(errorResult, null, null, null);
            errorCardRow.addRowStyle("background", " #fff");
            List<ItemModel> itemList = errorCardRow.getMainDesc();
            ItemModel item = itemList.get(0);
            IconItemModel iconItemModel = (IconItemModel) item;
            iconItemModel.addImageStyle("width", "16px");
            iconItemModel.addImageStyle("height", "16px");
            cardRowModelList.add(0, errorCardRow);
        }
        if (successCount > 1) {
            DecisionResult successResult = new DecisionResult();
            successResult.setShowText(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultPCDataConvert_4", "data-idi-core"), successCount));
            successResult.setStatus("green");
            CardRowModel successCardRow = createCardRow(successResult, null, null, null);
            successCardRow.addRowStyle("background", " #fff");
            cardRowModelList.add(0, successCardRow);
        }

    }

    /**
     * Builds the news rows. A row is added for the first company only, and its popover lists, for
     * each configured business catalog, the catalog caption and the value of the matching company
     * field. Then each news item gets a row with its title link, followed by source, separator and
     * publish time. Without news items, a single placeholder row is added instead, after the
     * company row if there is one.
     */
    private List<CardRowModel> createNewsData(NewsResult newsResult, NewsConfig newsConfig, String decisionId) {
        List<CardRowModel> rtn = new ArrayList<>();
        List<Company> companyList = newsResult.getCompanyList();
        if (companyList != null && !companyList.isEmpty()) {
            // A null first entry skips the company row entirely.
            Company company = companyList.get(0);
            if (company != null) {
                CardRowModel cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> itemList = new ArrayList<>();
                ItemModel textItemModel = new TextItemModel(company.getCompanyName());
                textItemModel.addItemStyle("color", "#4570D3");
                itemList.add(textItemModel);
                // 悬浮框
                DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
                List<String> newsCatalogs = newsConfig.getBusinessCatalogs();
                if (newsCatalogs != null && !newsCatalogs.isEmpty()) {
                    for (String catalogs : newsCatalogs) {
                        BusinessCatalogs businessCatalogs = BusinessCatalogs.convertFromKeyWord(catalogs);
                        String value = null;
                        Object val;
                        try {
                            // With forceAccess true the field is read even when it is private. An
                            // IllegalAccessException is logged and leaves the value null, so the
                            // catalog still gets a row with an empty value.
                            val = FieldUtils.readDeclaredField(company, BusinessCatalogs.newsCatalogChange(catalogs), true);
                            if (val != null) {
                                value = (String) val;
                            }
                        } catch (IllegalAccessException ex) {
                            SchemaExecutorLogger.error(catalogs, ex);
                        }
                        frontEndResult.addHoverContent(HoverContent.createText(businessCatalogs.getCaption()), HoverContent.createText(value));
                    }
                }
                PopoverModel popover = createCardPopover(frontEndResult);
                textItemModel.addItemStyle("cursor", "pointer");
                textItemModel.addItemStyle("color", "#5582F3");
                textItemModel.setPopover(popover);
                cardRowModel.setMainDesc(itemList);
                cardRowModel.addMainStyle("width", "80%");
                rtn.add(cardRowModel);
            }
        }
        List<News> newsList = newsResult.getNewsList();
        if (newsList != null && !newsList.isEmpty()) {
            for (News news : newsList) {
                CardRowModel cardRowModel = new CardRowModel();
                ItemModel main = new URLItemModel(news.getTitle(), news.getNewsUrl());
                main.addItemStyle("color", "#666");
                main.addItemStyle("font-size", "12px");
                List<ItemModel> mainList = new ArrayList<>();
                mainList.add(main);
                List<ItemModel> secondList = new ArrayList<>(3);
                for (String s : new String[]{news.getNewsSource(), " · ", news.getPublishTime()}) {
                    ItemModel rowItemModel = new TextItemModel(s);
                    secondList.add(rowItemModel);
                }
                cardRowModel.addRowStyle("flex-direction", "column");
                cardRowModel.addRowStyle("align-items", "flex-start");
                cardRowModel.setMainDesc(mainList);
                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("color", "#A4A8AB");
                cardRowModel.addSecondStyle("font-size", "10px");
                cardRowModel.addSecondStyle("line-height", "16px");
                cardRowModel.addSecondStyle("margin-top", "4px");
                rtn.add(cardRowModel);
            }
        } else {
            String noNewsMesg = ResManager.loadKDString("未检索到新闻", "IDISchemaResultPCDataConvert_22", "data-idi-core");
            CardRowModel noNewCardRowModel = new CardRowModel();
            List<ItemModel> mainList = new ArrayList<>();
            IconItemModel iconItemModel = new IconItemModel("none.png");
            mainList.add(iconItemModel);
            mainList.add(new TextItemModel(noNewsMesg));
            noNewCardRowModel.setMainDesc(mainList);
            List<ItemModel> secondList = new ArrayList<>();
            // The empty second list makes cardRowStyle give the main part 91% width with no second
            // column.
            cardRowStyle(noNewCardRowModel, null, secondList);
            rtn.add(noNewCardRowModel);
        }
        return rtn;
    }


    /**
     * Builds a timeline: a title row, then one row for each data row i. That row uses cells 0 and
     * 1 of the data row and the popover at the same index, so the popover list must be at least as
     * long as the data list. Cell 0 becomes the timeline text; cell 1 becomes a link when its type
     * is HREF or CHAT, and plain text otherwise.
     */
    private List<CardRowModel> createTableData(TableDataResult tableDataResult, String decisionId) {
        List<CardRowModel> rtn = new ArrayList<>(10);
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> itemList = new ArrayList<>();
        itemList.add(new TextItemModel(tableDataResult.getTitle()));
        cardRowModel.setMainDesc(itemList);
        cardRowModel.addMainStyle("width", "50%");
        cardRowModel.setDecisionId(decisionId);
        rtn.add(cardRowModel);
        List<List<HoverContent>> tableList = tableDataResult.getData();
        if (tableList != null && !tableList.isEmpty()) {
            int len = tableList.size();
            for (int i = 0; i < len; i++) {
                List<HoverContent> row = tableDataResult.getData().get(i);
                HoverContent popover = tableDataResult.getPopover().get(i);
                cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> itemList1 = new ArrayList<>();
                TimeLineItemModel timeLineModel = new TimeLineItemModel(row.get(0).getContent());
                timeLineModel.setId(i);
                // The first row is flagged First and the last row Lastest. A single-row timeline
                // gets only First, because the checks are exclusive.
                if (i == 0) {
                    timeLineModel.setFlag(TimeLineFlag.First);
                } else if (i == (len - 1)) {
                    timeLineModel.setFlag(TimeLineFlag.Lastest);
                }
                itemList1.add(timeLineModel);
                IconItemModel iconModel = new IconItemModel("remark_hover.png");
                // The remark icon is hidden by default; it gets a pointer cursor and a popover
                // only when the popover has content. The map is an anonymous double-brace HashMap
                // subclass.
                iconModel.setItemStyle(new HashMap<String, String>() {
                    {
                        put("visibility", "hidden");
                        put("margin-left", "20px");
                    }
                });
                itemList1.add(iconModel);
                if (popover != null && StringUtils.isNotEmpty(popover.getContent())) {
                    iconModel.addItemStyle("cursor", "pointer");
                    iconModel.setPopover(createCardPopover(popover));
                }
                this.tableDataIconStyleChange(iconModel);
                cardRowModel.setMainDesc(itemList1);
                cardRowModel.addMainStyle("width", "60%");
                List<ItemModel> itemList2 = new ArrayList<>();
                HoverContent rightHoverContent = row.get(1);
                itemList2.add(HoverContent.ContentType.HREF == rightHoverContent.getType()
                        || HoverContent.ContentType.CHAT == rightHoverContent.getType() ?
                        new HrefItemModel(rightHoverContent.getContent(), rightHoverContent.getData()) :
                        new TextItemModel(rightHoverContent.getContent()));
                cardRowModel.setSecondDesc(itemList2);
                cardRowModel.addSecondStyle("width", "36%");
                cardRowModel.addSecondStyle("justify-content", "flex-end");
                rtn.add(cardRowModel);
            }
        }
        return rtn;
    }

    /**
     * Does nothing here; subclasses may override it to restyle the timeline remark icon before the
     * row is finished.
     */
    protected void tableDataIconStyleChange(IconItemModel iconModel) {
    }

    /**
     * Builds one row per invoice rule result. Each row has a status icon and the rule text, and,
     * when there are data rows, a table popover behind an attachment icon.
     */
    private List<CardRowModel> createInvoiceCard(DecisionResult decisionResult, String areaPk, String decisionId) {
        List<CardRowModel> rtn = new ArrayList<>(decisionResult.getInvoiceImageRuleResults().size());
        List<InvoiceImageResult> invoiceResultList = decisionResult.getInvoiceImageResults();
        // First groups, per rule number, the invoices that failed that rule. An invoice failing
        // two rules lands in both lists, and passed rules add nothing.
        Map<String, List<InvoiceImageResult>> invoiceResultMap = new HashMap<>();
        for (InvoiceImageResult invoiceResult : invoiceResultList) {
            List<InvoiceImageRuleResult> ruleResults = invoiceResult.getRuleResults();
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                if (ruleResult.isPass()) {
                    continue;
                }
                String ruleNo = ruleResult.getRuleNo();
                List<InvoiceImageResult> list = invoiceResultMap.computeIfAbsent(ruleNo, (k) -> new ArrayList<>());
                list.add(invoiceResult);
            }
        }
        // When an enabled image config numbered "FPY" exists, image page columns are left out of
        // every table below and the A003/A011 column widths are not applied.
        boolean notShowImagePage = QueryServiceHelper.exists("bas_imageconfig", new QFilter[]
                {new QFilter("number", "=", "FPY"), new QFilter("enable", "=", "A")});
        // Holds the row of an A011 rule whose continuous map had a negative key, so its popover
        // can be built after the loop. A later such rule overwrites both variables.
        CardRowModel continuousCardRowModel = null;
        Map<Long, List<String>> invoiceCloudContinuousListMap = null;
        for (InvoiceImageRuleResult ruleResult : decisionResult.getInvoiceImageRuleResults()) {
            if (ruleResult == null) {
                continue;
            }
            CardRowModel cardRowModel = new CardRowModel();
            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            List<ItemModel> mainList = new ArrayList<>();
            IconItemModel iconItemModel = new IconItemModel("block.png");
            mainList.add(iconItemModel);
            String showText = ruleResult.getText();
            String status = ruleResult.getStatus();
            // Filtering is per rule row, and with filterAI on every rule row is skipped.
            if (statusFilterResult != null && !statusFilterResult.apply(status) || filterAI) {// 存在状态过滤器 过滤掉不需要展示的状态
                continue;
            }
            if (!StringUtils.isEmpty(status)) {
                iconItemModel.setIconName(getIcon(status));
            }
            mainList.add(new TextItemModel(showText));
            cardRowModel.setMainDesc(mainList);
            cardRowModel.addMainStyle("width", "91%");
            cardRowModel.setDecisionId(decisionId);
            cardRowModel.setRuleNo(ruleResult.getRuleNo());

            List<List<HoverContent>> hoverContent = new ArrayList<>();
            // A009 gets no title row, so its popover appears only if failure or amount rows are
            // added further down.
            if (!"A009".equalsIgnoreCase(ruleResult.getRuleNo())) {
                List<HoverContent> title = new ArrayList<>();
                if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
                    if (!notShowImagePage) {
                        title.add(HoverContent.createTitle(
                                ResManager.loadKDString("本单页码", "IDISchemaResultPCDataConvert_14", "data-idi-core")));
                        title.add(HoverContent.createTitle(
                                ResManager.loadKDString("重复发票的影像页码", "IDISchemaResultPCDataConvert_12", "data-idi-core")));
                    }
                    title.add(HoverContent.createTitle(
                            ResManager.loadKDString("重复发票的影像编号", "IDISchemaResultPCDataConvert_13", "data-idi-core")));
                } else {
                    if (!notShowImagePage) {
                        title.add(HoverContent.createTitle(
                                ResManager.loadKDString("影像页码", "IDISchemaResultPCDataConvert_6", "data-idi-core")));
                    }
                    title.add(HoverContent.createTitle(
                            ResManager.loadKDString("影像编号", "IDISchemaResultPCDataConvert_8", "data-idi-core")));
                }
                title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core")));
                hoverContent.add(title);
                List<InvoiceImageResult> list = invoiceResultMap.get(ruleResult.getRuleNo());
                if (list != null && !list.isEmpty()) {
                    Map<Long, List<String>> continuousListMap = new HashMap<>(8);
                    for (InvoiceImageResult invoiceResult : list) {
                        // A003 rows come from each invoice's duplicate list. With page columns
                        // hidden, the first element of each entry is skipped to match the missing
                        // page column.
                        if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
                            List<List<String>> duplicatedList = invoiceResult.getDuplicatedList();
                            if (duplicatedList != null) {
                                for (List<String> rowList : duplicatedList) {
                                    if (rowList != null) {
                                        List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());
                                        if (!notShowImagePage) {
                                            rowHoverContentList.add(HoverContent.createText(invoiceResult.getImagePage()));
                                        }
                                        // With four or more elements, the last two become one
                                        // view-invoice cell holding the number and the serial.
                                        // Example: entry [p3, IMG07, INV55, SER9] with pages shown
                                        // gives the cells own page, p3, IMG07 and view(INV55,
                                        // SER9).
                                        boolean lastNoProcess = rowList.size() >= 4;
                                        for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
                                            String s = rowList.get(index);
                                            if (lastNoProcess && index == rowList.size() - 2) {
                                                rowHoverContentList.add(HoverContent.createViewInvoice(s, rowList.get(index + 1)));
                                                index = index + 1;
                                            } else {
                                                rowHoverContentList.add(HoverContent.createText(s));
                                            }
                                        }
                                        hoverContent.add(rowHoverContentList);
                                    }
                                }
                            }
                        } else if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                            // 连号单独处理
                            continuousListMap.putAll(invoiceResult.getContinuousListMap());
                        } else {
                            // Other rules get the page (when shown), the image number and the
                            // invoice number; the last is a view link when a serial number exists.
                            List<HoverContent> row = new ArrayList<>();
                            if (!notShowImagePage) {
                                row.add(HoverContent.createText(invoiceResult.getImagePage()));
                            }
                            row.add(HoverContent.createText(invoiceResult.getImageNo()));
                            row.add(StringUtils.isEmpty(invoiceResult.getSerialNo()) ?
                                    HoverContent.createText(invoiceResult.getInvoiceNo()) :
                                    HoverContent.createViewInvoice(invoiceResult.getInvoiceNo(), invoiceResult.getSerialNo()));
                            hoverContent.add(row);
                        }
                    }
                    // Negative keys mark entries handled after the loop in a separate two-column
                    // popover. Without any negative key, the rows are shown here, sorted ascending
                    // by their third element read as a decimal.
                    if (!continuousListMap.isEmpty()) {
                        Optional<Long> invocieCloudcontinuousId =
                                continuousListMap.keySet().stream().filter(k -> k < 0).findAny();
                        if (!invocieCloudcontinuousId.isPresent()) {
                            List<List<String>> continuousList = new ArrayList<>(continuousListMap.values());
                            continuousList.sort((v1, v2)
                                    -> {
                                return Math.toIntExact(new BigDecimal(v1.get(2)).compareTo(new BigDecimal(v2.get(2))));
                            });
                            for (List<String> rowList : continuousList) {
                                if (rowList != null) {
                                    List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());
                                    // With more than three elements, reaching the second-to-last
                                    // element emits a view-invoice cell, or plain text when the
                                    // serial is empty, and stops, so the serial never becomes its
                                    // own cell. Example: [p1, IMG02, 1002, SER1] gives p1, IMG02
                                    // and view(1002, SER1).
                                    boolean linkInvoice = rowList.size() > 3;
                                    for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
                                        String s = rowList.get(index);
                                        if (linkInvoice && index == rowList.size() - 2) {
                                            String serno = rowList.get(index + 1);
                                            rowHoverContentList.add(StringUtils.isEmpty(serno) ?
                                                    HoverContent.createText(s) : HoverContent.createViewInvoice(s, serno));
                                            break;
                                        }
                                        rowHoverContentList.add(HoverContent.createText(s));
                                    }
                                    hoverContent.add(rowHoverContentList);
                                }
                            }
                        } else {
                            continuousCardRowModel = cardRowModel;
                            invoiceCloudContinuousListMap = continuousListMap;
                        }
                    }
                }
                // Table style is set for every rule except A009, even when only the title row
                // exists.
                frontEndResult.setTableStyle(true);
            }
            // For A010 with status "none", a non-empty failure map replaces the whole table with
            // rows of failure reason, image number and invoice number.
            if ("none".equalsIgnoreCase(status)
                    && "A010".equalsIgnoreCase(ruleResult.getRuleNo())) {
                Map<String, List<InvoiceFailureEntity>> invoiceFailureMap = decisionResult.getFailureInvoiceMap();
                if (invoiceFailureMap != null && !invoiceFailureMap.isEmpty()) {
                    hoverContent = addFailureInvoiceHoverContent(hoverContent, invoiceFailureMap);
                    frontEndResult.setTableStyle(true);
                }
            }
            // Adds two label/value rows: element 0 is the invoice total and element 1 the source
            // amount, so the array must hold at least two entries. Table style is switched off for
            // this key/value layout, overriding the earlier setting.
            if (ruleResult.getFullAmounts() != null) {
                String[] amounts = ruleResult.getFullAmounts();
                int invoiceAmount = 0;
                int billAmount = 1;
                List<HoverContent> invoiceRow = new ArrayList<>();
                invoiceRow.add(HoverContent.createText(
                        ResManager.loadKDString("发票总金额", "IDISchemaResultPCDataConvert_10", "data-idi-core")));
                invoiceRow.add(HoverContent.createText(amounts[invoiceAmount]));
                hoverContent.add(invoiceRow);
                List<HoverContent> billRow = new ArrayList<>();
                billRow.add(HoverContent.createText(
                        ResManager.loadKDString("源单金额", "IDISchemaResultPCDataConvert_11", "data-idi-core")));
                billRow.add(HoverContent.createText(amounts[billAmount]));
                hoverContent.add(billRow);
                frontEndResult.setTableStyle(false);
            }
            // More than one entry means at least one row beyond the title, so a title alone never
            // produces a popover.
            if (hoverContent.size() > 1) {
                frontEndResult.setHoverContent(hoverContent);
                PopoverModel popover = createCardPopover(frontEndResult);
                // Fixes the column widths for A003 and A011 tables when page columns are shown:
                // the first column is 60px, and for A011 the next two are 200px and 100px.
                if (("A003".equalsIgnoreCase(ruleResult.getRuleNo())
                        || "A011".equalsIgnoreCase(ruleResult.getRuleNo())) && !notShowImagePage) {
                    List<PopoverRowModel> rowList = popover.getPopoverItemList();
                    if (rowList != null && !rowList.isEmpty()) {
                        for (PopoverRowModel row : rowList) {
                            List<ItemModel> itemList = row.getPopoverRow();
                            if (itemList != null && !itemList.isEmpty()) {
                                itemList.get(0).addItemStyle("width", "60px");
                                if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                                    itemList.get(1).addItemStyle("width", "200px");
                                    itemList.get(2).addItemStyle("width", "100px");
                                }
                            }
                        }
                    }
                }
                List<ItemModel> secondList = new ArrayList<>();
                IconItemModel iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);

                cardRowModel.setSecondDesc(secondList);
                this.invoiceRowStyle(iconModel, cardRowModel);
            }
            // Rules whose number starts with "C00" get a highlight key of area pk, decision pk and
            // rule number joined by "_".
            if (ruleResult.getRuleNo().startsWith("C00")) {
                cardRowModel.setHighLightAttr(areaPk + "_" + decisionResult.getDecision().getPk() + "_" + ruleResult.getRuleNo());
            }
            rtn.add(cardRowModel);
        }
        // Builds the deferred popover for negative continuous keys: a title row with invoice
        // number and continuous info, then one text row per negative key with a non-empty list. It
        // replaces the popover of the row's existing second-column item, or goes on a new
        // attachment icon when there is none. Every popover row with more than one item, the title
        // row included, gets a 300px second column.
        if (continuousCardRowModel != null && invoiceCloudContinuousListMap != null && !invoiceCloudContinuousListMap.isEmpty()) {
            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            frontEndResult.setTableStyle(true);
            List<HoverContent> title = new ArrayList<>();
            title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core")));
            title.add(HoverContent.createTitle(ResManager.loadKDString("连号信息", "IDISchemaResultPCDataConvert_23", "data-idi-core")));
            List<List<HoverContent>> contentList = new ArrayList<>(2);
            contentList.add(title);
            invoiceCloudContinuousListMap.forEach((invoiceId, msg) -> {
                if (invoiceId < 0 && CollectionUtils.isNotEmpty(msg)) {
                    List<HoverContent> hoverContentList = new ArrayList<>(5);
                    for (String s : msg) {
                        hoverContentList.add(HoverContent.createText(s));
                    }
                    contentList.add(hoverContentList);
                }
            });
            frontEndResult.setHoverContent(contentList);
            PopoverModel popover = createCardPopover(frontEndResult);
            List<ItemModel> secondList = continuousCardRowModel.getSecondDesc();
            if (CollectionUtils.isEmpty(secondList)) {
                secondList = new ArrayList<>(2);
                IconItemModel iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
                continuousCardRowModel.setSecondDesc(secondList);
                this.invoiceRowStyle(iconModel, continuousCardRowModel);
            } else {
                secondList.get(0).setPopover(popover);
            }
            List<PopoverRowModel> rowModelList = popover.getPopoverItemList();
            for (PopoverRowModel popoverRowModel : rowModelList) {
                List<ItemModel> itemList = popoverRowModel.getPopoverRow();
                if (itemList.size() > 1) {
                    ItemModel itemModel = itemList.get(1);
                    Map<String, String> styleMap = itemModel.getItemStyle();
                    if (styleMap == null) {
                        styleMap = new HashMap<>(2);
                        itemModel.setItemStyle(styleMap);
                    }
                    styleMap.put("width", "300px");
                }
            }
        }
        return rtn;
    }


    /**
     * Replaces the icon's style map with one holding a 20px left margin before adding the pointer
     * cursor, then splits the row 78%/22% with the icon aligned right.
     */
    protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {
        iconModel.setItemStyle(new HashMap<String, String>() {
            {
                put("margin-left", "20px");
            }
        });
        iconModel.addItemStyle("cursor", "pointer");
        cardRowModel.addSecondStyle("width", "22%");
        cardRowModel.addSecondStyle("justify-content", "flex-end");
        cardRowModel.addMainStyle("width", "78%");
    }

    /**
     * Builds a standard row: the status icon, the show text (falling back to the decision name
     * when empty), and a second column. The second column holds an AI icon and/or either the hover
     * text or an attachment icon that opens the popover.
     */
    protected CardRowModel createCardRow(DecisionResult decisionResult, String areaPk, String decisionId, String matchType) {
        Decision decision = decisionResult.getDecision();
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionId);
        List<ItemModel> mainList = new ArrayList<>();
        IconItemModel iconItemModel = createCardRowIcon(decisionResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }
        String showText = decisionResult.getShowText();
        if (StringUtils.isEmpty(showText)) {
            showText = decision.getName();
        }
        mainList.add(new TextItemModel(showText));
        cardRowModel.setMainDesc(mainList);
        // KEYWORD decisions get the highlight key "areaPk_decisionPk". ATTACHMENT decisions that
        // check existence with status "green" get "areaPk_decisionPk_2147483647", using
        // Integer.MAX_VALUE. With a null area pk, the concatenated key starts with the text
        // "null".
        if (decision != null) {
            if (MatchType.KEYWORD.getType().equals(decision.getMatchType())) {
                cardRowModel.setHighLightAttr(areaPk + "_" + decision.getPk());
            } else if (MatchType.ATTACHMENT.getType().equals(decision.getMatchType())
                    && decision.getAttachmentConfig().getCheckType() == CheckAttachmentTypeEnum.CHECKEXISTS
                    && decisionResult.getStatus().equals("green")) {
                cardRowModel.setHighLightAttr(areaPk + "_" + decision.getPk() + "_" + Integer.MAX_VALUE);
            }
        }
        // AI 参与时展示 AI 图标
        List<ItemModel> secondList = new ArrayList<>();
        if (decisionResult.isAiParticipation()) {
            IconItemModel aiIconModel = new IconItemModel();
            // Status "5" selects the sai icon and the extraction-and-review title; any other value
            // selects the qai icon and the extraction-only title.
            String image = "5".equals(decisionResult.getLlmParticipateStatus()) ? "sai.svg" : "qai.svg";
            aiIconModel.setIconName(image);
            String title = "5".equals(decisionResult.getLlmParticipateStatus())
                    ? ResManager.loadKDString("AI参与附件内容提取与审核分析。",
                    "IDISchemaResultPCDataConvert_24", "data-idi-core")
                    : ResManager.loadKDString("AI参与附件内容提取",
                    "IDISchemaResultPCDataConvert_25", "data-idi-core");
            aiIconModel.setTitle(title);
            secondList.add(aiIconModel);
        }
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
        if (frontEndResult != null) {
            Map<String, Object> customParamMap = frontEndResult.getCustomParamMap();
            // For AIATTACHMENT rows, a non-empty custom parameter map is removed from the
            // front-end result before the popover is created, and its "setDetailDisplayType"
            // string becomes the detail display type. The removal changes the result object
            // itself, and a non-numeric string throws NumberFormatException.
            if ((customParamMap != null && !customParamMap.isEmpty())
                    && MatchType.AIATTACHMENT.getType().equals(matchType)) {
                frontEndResult.setCustomParamMap(null);
                cardRowModel.setDetailDisplayType(Integer.valueOf((String)customParamMap.get("setDetailDisplayType")));
            }
            // Runs before the popover is created from the same front-end result, so the highlight
            // key is already in the hover cell data. It does nothing when no highlight attribute
            // was set above.
            if (isHighLight) {
                increaseHighLightMesg(cardRowModel, frontEndResult);
            }
            PopoverModel popover = createCardPopover(frontEndResult, decision != null ? decision.getMatchType() : null);
            // Non-empty hover text becomes blue clickable text that opens the popover when one
            // exists. Otherwise an attachment icon carries the popover, and only in that case is
            // iconModel non-null, so cardRowStyle adds its pointer cursor.
            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);
                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
            }
        }
        this.cardRowStyle(cardRowModel, iconModel, secondList);
        // General ledger rows override the widths set by cardRowStyle with an even 50/50 split.
        if (decision != null && MatchType.GENERALLEDGER.getType().equals(decision.getMatchType())) {
            cardRowModel.addMainStyle("width", "50%");
            cardRowModel.addSecondStyle("width", "50%");
        }
        // A single item here is the AI icon alone; its style map is replaced by a 24px right
        // margin.
        if (decisionResult.isAiParticipation() && secondList.size() == 1) {
            IconItemModel aiIconModel = (IconItemModel) secondList.get(0);
            Map<String, String> itemStyle = new HashMap<>(10);
            itemStyle.put("margin-right", "24px");
            aiIconModel.setItemStyle(itemStyle);
        }
        return cardRowModel;
    }

    /**
     * Copies the row's highlight attribute under "highLightKey" into the data map of every hover
     * cell whose showBillFormAction is true. Rows without a highlight attribute, empty hover rows
     * and null cells are skipped.
     */
    private void increaseHighLightMesg(CardRowModel cardRowModel, DecisionFrontEndResult frontEndResult) {
        String highLightAttr = cardRowModel.getHighLightAttr();
        if (StringUtils.isEmpty(highLightAttr)) {
            return;
        }
        List<List<HoverContent>> contentList = frontEndResult.getHoverContent();
        if (CollectionUtils.isNotEmpty(contentList)) {
            for (List<HoverContent> hoverContents : contentList) {
                if (CollectionUtils.isEmpty(hoverContents)) {
                    continue;
                }
                for (HoverContent hoverContent : hoverContents) {
                    if (hoverContent == null || !hoverContent.showBillFormAction()) {
                        continue;
                    }
                    hoverContent.getData().put("highLightKey", highLightAttr);
                }
            }
        }
    }

    /**
     * Starts from block.png and swaps in the inherited getIcon mapping when a status is present.
     * The resulting name is what createTotalRow later matches against "agree" and "exception".
     */
    protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = decisionResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }

    /**
     * With no second-column items the main part takes 91%; otherwise the main part takes 78% and a
     * right-aligned 22% second column holds the items.
     */
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> secondList) {
        if (iconModel != null) {
            iconModel.addItemStyle("cursor", "pointer");
        }
        if (CollectionUtils.isEmpty(secondList)) {
            cardRowModel.addMainStyle("width", "91%");
        } else {
            cardRowModel.addMainStyle("width", "78%");
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("width", "22%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
        }
    }

    /**
     * Works like the decision row builder, with three differences: the rule number is the match
     * rule as text, the AI icon is always the qai variant, and the popover is built without a
     * match type.
     */
    private CardRowModel createCardRow(LinkUpBillResult linkUpBillResult, String areaPk, String decisionPk) {
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionPk);
        cardRowModel.setRuleNo(String.valueOf(linkUpBillResult.getMatchRule()));
        List<ItemModel> mainList = new ArrayList<>();
        IconItemModel iconItemModel = createCardRowIcon(linkUpBillResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }
        String showText = linkUpBillResult.getShowText();
        mainList.add(new TextItemModel(showText));
        cardRowModel.setMainDesc(mainList);
        // A match rule of 0 or more adds the key "areaPk_decisionPk_rule", so rule 2 gives a key
        // ending in "_2"; -1 or below adds no highlight.
        if (linkUpBillResult.getMatchRule() > -1) {
            cardRowModel.setHighLightAttr(areaPk + "_" + decisionPk + "_" + linkUpBillResult.getMatchRule());
        }
        List<ItemModel> secondList = new ArrayList<>();
        if (linkUpBillResult.isAiParticipation()) {
            IconItemModel aiIconModel = new IconItemModel();
            aiIconModel.setIconName("qai.svg");
            String title = ResManager.loadKDString("AI参与附件内容提取",
                    "IDISchemaResultPCDataConvert_25", "data-idi-core");
            aiIconModel.setTitle(title);
            secondList.add(aiIconModel);
        }
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = linkUpBillResult.getFrontEndResult();
        if (frontEndResult != null) {
            if (isHighLight) {
                increaseHighLightMesg(cardRowModel, frontEndResult);
            }
            PopoverModel popover = createCardPopover(frontEndResult);
            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);
                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
            }
        }
        this.cardRowStyle(cardRowModel, iconModel, secondList);
        if (linkUpBillResult.isAiParticipation() && secondList.size() == 1) {
            IconItemModel aiIconModel = (IconItemModel) secondList.get(0);
            Map<String, String> itemStyle = new HashMap<>(10);
            itemStyle.put("margin-right", "24px");
            aiIconModel.setItemStyle(itemStyle);
        }
        return cardRowModel;
    }

    /**
     * Same rule as the decision overload: block.png unless a status maps to another icon.
     */
    protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = linkUpBillResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }


    /**
     * Builds a courier carousel with 5 rows per page. A title row comes first, with the total
     * description when present. Each courier then gets a row with company and order number, and
     * the time below. Order numbers are blue on success and grey otherwise, and carry a timeline
     * popover when the courier has nodes. Paging controls are configured only when the courier
     * list is non-empty.
     */
    private Carousel createCarousel(CourierDataResult courierDataResult, String decisionId) {
        List<Courier> courierList = courierDataResult.getCourierList();
        List<CardRowModel> rtn = new ArrayList<>(2);
        Carousel carousel = new Carousel();
        carousel.setItems(rtn);
        carousel.setDecisionId(decisionId);

        int size = 5;
        carousel.setSize(size);
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionId);
        List<ItemModel> itemList = new ArrayList<>();

        TextItemModel titleModel = new TextItemModel(courierDataResult.getTitle());
        titleModel.addItemStyle("color", "#333333");
        itemList.add(titleModel);

        if (!StringUtils.isEmpty(courierDataResult.getTotalDesc())) {
            TextItemModel descModel = new TextItemModel();
            descModel.addItemStyle("font-size", "10px");
            descModel.addItemStyle("color", "#98A1A8");
            descModel.addItemStyle("margin-left", "4px");
            descModel.setContent(courierDataResult.getTotalDesc());
            itemList.add(descModel);
        }

        cardRowModel.setMainDesc(itemList);

        cardRowModel.addMainStyle("width", "80%");
        rtn.add(cardRowModel);
        if (courierList != null && !courierList.isEmpty()) {
            int total = courierList.size();
            for (Courier courier : courierList) {
                cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> mainList = new ArrayList<>(2);
                ItemModel company = new TextItemModel(courier.getCompany());
                company.addItemStyle("color", "#333333");
                company.addItemStyle("font-size", "12px");
                mainList.add(company);
                ItemModel order = new TextItemModel(courier.getOrder());
                if (courier.isSuccess()) {
                    order.addItemStyle("color", "#5582F3");
                } else {
                    order.addItemStyle("color", "#666666");
                }
                order.addItemStyle("cursor", "default");
                order.addItemStyle("font-size", "12px");
                order.addItemStyle("margin-left", "6px");
                // isPopover true gives the left column 90% width. createTableLine returns null for
                // a missing or empty node list, hence the null check.
                List<TableLineNodeModel> orderTableLine = createTableLine(courier.getTableLine(), true);
                if (orderTableLine != null) {
                    PopoverModel pm = new PopoverModel();
                    pm.setTableLineNodeList(orderTableLine);
                    order.setPopover(pm);
                }
                mainList.add(order);
                cardRowModel.setMainDesc(mainList);
                cardRowModel.addMainStyle("flex-direction", "row");
                cardRowModel.addMainStyle("align-items", "flex-start");
                List<ItemModel> secondList = new ArrayList<>(1);
                ItemModel time = new TextItemModel(courier.getTimeDesc());
                time.addItemStyle("color", "#98A1A8");
                time.addItemStyle("font-size", "12px");
                secondList.add(time);
                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("margin-top", "4px");
                cardRowModel.addRowStyle("flex-direction", "column");
                cardRowModel.addRowStyle("align-items", "flex-start");
                cardRowModel.addRowStyle("padding-bottom", "8px");
                rtn.add(cardRowModel);
            }
            // Ceiling division: 12 couriers at 5 per page give 12 % 5 = 2, so 12 / 5 + 1 = 3
            // pages, while 10 give exactly 2. The list is non-empty here, so the count is at least
            // 1 and isMore is true throughout this branch.
            int pageCount = total % size != 0 ? total / size + 1 : total / size;
            boolean isMore = pageCount > 0;
            carousel.setPage(pageCount);
            carousel.setHasNext(isMore);
            carousel.addNextStyle("width", "18px");
            carousel.addNextStyle("height", "40px");
            carousel.addNextStyle("background-color", "#F6F7F9");
            carousel.addNextStyle("cursor", "pointer");
            carousel.setHasPage(isMore);
            carousel.setHasPrevious(isMore);
            carousel.addPreviousStyle("width", "18px");
            carousel.addPreviousStyle("height", "40px");
            carousel.addPreviousStyle("background-color", "#F6F7F9");
            carousel.addPreviousStyle("cursor", "pointer");
            carousel.addPageWrapperStyle("height", "280px");
            carousel.addPageWrapperStyle("width", "100%");
            carousel.addPageWrapperStyle("background-color", "#ffffff");
            carousel.addPageWrapperStyle("overflow", "hidden");
            carousel.addPageNumberStyle("text-align", "center");
        }
        return carousel;
    }

    /**
     * Returns null rather than an empty list for null or empty input. Each node gets a status
     * icon, a title, optional descriptions, a coloured connector line and its cards.
     */
    private List<TableLineNodeModel> createTableLine(List<TableLineNode> tableLineNodes, boolean isPopover) {
        if (tableLineNodes == null || tableLineNodes.isEmpty()) {
            return null;
        }
        List<TableLineNodeModel> list = new ArrayList<>(tableLineNodes.size());
        for (TableLineNode node : tableLineNodes) {
            TableLineNodeModel nodeModel = new TableLineNodeModel();
            NodeStatusEnum nodeStatus = node.getStatus();
            IconItemModel imgModel = new IconItemModel(this.getTableNodeIcon(nodeStatus));
            nodeModel.setImgModel(imgModel);
            imgModel.addItemStyle("width", "18px");
            TextItemModel titleModel = new TextItemModel(node.getTitle());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            nodeModel.setTitleModel(titleModel);
            List<HoverContent> titleDescriptList = node.getTitleDescrpt();
            if (titleDescriptList != null && !titleDescriptList.isEmpty()) {
                List<TextItemModel> titleDescrptModels = new ArrayList<>(titleDescriptList.size());
                nodeModel.setTitleDescrptModels(titleDescrptModels);
                for (HoverContent hc : titleDescriptList) {
                    TextItemModel titleDescModel = new TextItemModel(hc.getContent());
                    titleDescModel.addItemStyle("color", "#98A1A8");
                    Map<String, Object> colorMap = hc.getData();
                    // A "color" entry in the cell data overrides the default grey description
                    // colour.
                    Object color = colorMap != null && !colorMap.isEmpty() ? colorMap.get("color") : null;
                    if (color != null) {
                        titleDescModel.addItemStyle("color", String.valueOf(color));
                    }
                    titleDescrptModels.add(titleDescModel);
                }
                nodeModel.addTitleDescrptWrapperStyle("display", "flex");
                nodeModel.addTitleDescrptWrapperStyle("flex-grow", "1");
                nodeModel.addTitleDescrptWrapperStyle("justify-content", "flex-end");
            }
            nodeModel.addHeaderWrapperStyle("display", "flex");
            // The connector gets a background colour only when a line status is set; a status
            // without a mapping yields a null colour.
            if (node.getLineStatus() != null) {
                nodeModel.addLineStatusStyle("background", getTableLineColor(node.getLineStatus()));
            }
            nodeModel.addLineStatusStyle("width", "1px");
            nodeModel.addLineStatusStyle("height", "100%");
            nodeModel.addLineStatusStyle("margin-left", "7px");
            nodeModel.addLineStatusStyle("min-height", "12px");
            nodeModel.addLineCardWrapperStyle("background", "#F8F9FB");
            nodeModel.addLineCardWrapperStyle("margin-left", "6px");
            nodeModel.addLineCardWrapperStyle("margin-top", "4px");
            nodeModel.addLineCardWrapperStyle("margin-bottom", "12px");
            nodeModel.addLineCardWrapperStyle("width", "100%");
            List<LineCard> lineCards = node.getCardList();
            if (lineCards != null && !lineCards.isEmpty()) {
                for (int i = 0; i < lineCards.size(); i++) {
                    LineCard lc = lineCards.get(i);
                    List<HoverContent> titles = lc.getLeftText();
                    List<List<HoverContent>> valueOrDescList = lc.getRightText();
                    // Cards without left texts are skipped entirely. Right texts are paired with
                    // left texts by index, so a missing or short right list leaves that row's
                    // right side empty.
                    if (titles != null && !titles.isEmpty()) {
                        LineCardModel lcm = new LineCardModel();
                        lcm.addLineCardStyle("backeground", "#F8F9FB");
                        lcm.addLineCardStyle("padding-top", "4px");
                        lcm.addLineCardStyle("padding-bottom", "4px");
                        lcm.addLineCardStyle("padding-left", "6px");
                        // From the card at index 2 onward, a 1px solid top border is added.
                        if (i > 1) {
                            lcm.addLineCardStyle("border-top-color", "#E6E8EE");
                            lcm.addLineCardStyle("border-top-width", "1px");
                            lcm.addLineCardStyle("border-top-style", "solid");
                        }
                        for (int j = 0; j < titles.size(); j++) {
                            HoverContent rowHoverContent = titles.get(j);
                            List<HoverContent> valueOrDescs =
                                    valueOrDescList != null && valueOrDescList.size() > j ? valueOrDescList.get(j) : null;
                            LineCardRowModel rowModel = new LineCardRowModel();
                            TextItemModel rowTitleModel = new TextItemModel(rowHoverContent.getContent());
                            rowTitleModel.addItemStyle("color", "#666666");
                            rowTitleModel.addItemStyle("font-size", "12px");
                            rowTitleModel.addItemStyle("text-overflow", "inherit");
                            rowTitleModel.addItemStyle("white-space", "inherit");
                            rowModel.addRowStyle("padding-bottom", "4px");
                            rowModel.addLeftStyle("width", isPopover ? "90%" : "40%");
                            rowModel.addLeftStyle("text-align", "left");
                            rowModel.setLeftModel(rowTitleModel);
                            if (valueOrDescs != null && !valueOrDescs.isEmpty()) {
                                for (HoverContent hc : valueOrDescs) {
                                    if (HoverContent.ContentType.HREF == hc.getType()
                                            || HoverContent.ContentType.CHAT == hc.getType()) {
                                        rowModel.addRightModels(new HrefItemModel(hc.getContent(), hc.getData()));
                                    } else {
                                        TextItemModel rowValueOrDescModel = new TextItemModel(hc.getContent());
                                        rowValueOrDescModel.addItemStyle("color", "#333333");
                                        rowValueOrDescModel.addItemStyle("font-size", "12px");
                                        Map<String, Object> colorMap = hc.getData();
                                        Object color = colorMap != null && !colorMap.isEmpty() ? colorMap.get("color") : null;
                                        if (color != null) {
                                            rowValueOrDescModel.addItemStyle("color", String.valueOf(color));
                                        }
                                        rowModel.addRightModels(rowValueOrDescModel);
                                    }
                                }
                            }
                            rowModel.addRightStyle("width", "60%");
                            rowModel.addRightStyle("text-align", "right");
                            rowModel.addRightStyle("display", "flex");
                            rowModel.addRightStyle("justify-content", "flex-end");
                            rowModel.addRightStyle("flex-grow", "1");
                            rowModel.addRowStyle("display", "flex");
                            rowModel.addRowStyle("flex-direction", "row");
                            lcm.addlineRows(rowModel);
                        }
                        nodeModel.addLineCard(lcm);
                    }

                }
            }
            list.add(nodeModel);
        }
        return list;
    }

    /**
     * Builds a fresh table, which the caller uses in place of its current one. It starts with a
     * title row (failure reason, image number, invoice number). One row follows per failure
     * entity, grouped by error code in the map's iteration order, each repeating that code's error
     * message from InvoiceCloudCodeType.
     */
    public List<List<HoverContent>> addFailureInvoiceHoverContent(List<List<HoverContent>> hoverContent,
                                                                  Map<String, List<InvoiceFailureEntity>> invoiceFailureMap) {
        List<HoverContent> title = new ArrayList<>();
        List<List<HoverContent>> newHoverContent = new ArrayList<>();
        title.add(HoverContent.createTitle(
                ResManager.loadKDString("失败原因", "IDISchemaResultPCDataConvert_15", "data-idi-core")));
        title.add(HoverContent.createTitle(
                ResManager.loadKDString("影像编号", "IDISchemaResultPCDataConvert_8", "data-idi-core")));
        title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core")));
        newHoverContent.add(title);
        for (Map.Entry<String, List<InvoiceFailureEntity>> invoiceFailureEntry : invoiceFailureMap.entrySet()) {
            String errorCode = invoiceFailureEntry.getKey();
            List<InvoiceFailureEntity> invoiceFailureEntityList = invoiceFailureEntry.getValue();
            String errorMessage = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorMessage();
            for (int i = 0; i < invoiceFailureEntityList.size(); i++) {
                List<HoverContent> rowHoverContentList = new ArrayList<>(invoiceFailureEntityList.size());
                rowHoverContentList.add(HoverContent.createText(errorMessage));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getImageNumber()));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getInvoiceNo()));
                newHoverContent.add(rowHoverContentList);
            }
        }
        return newHoverContent;
    }

    /**
     * Maps a node status to its icon file; any other constant gives null.
     */
    private String getTableNodeIcon(NodeStatusEnum nodeStatus) {
        switch (nodeStatus) {
            case PAST:
                return "agree_13_13.png";
            case NOW:
                return "running.png";
            case FUTURE:
                return "end.png";
            default:
                return null;
        }
    }

    /**
     * COMPLETE lines are green and PLAN lines grey; any other status gives null.
     */
    private String getTableLineColor(NodeLineStatusEnum nodeLineStatus) {
        switch (nodeLineStatus) {
            case COMPLETE:
                return "#26B175";
            case PLAN:
                return "#CCCCCC";
            default:
                return null;
        }

    }

}
