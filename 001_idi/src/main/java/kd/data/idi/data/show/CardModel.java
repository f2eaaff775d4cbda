/*
 * Mutable display-card model that gathers several kinds of content: rows, a bill flow, a carousel,
 * statistic and index data, plus title, name, button text and style. The add methods create their
 * list or map on first use, so these fields stay null until something is added. isEmpty then
 * reports whether any content part was filled.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * 综合展现卡片
 * 支持多种形态
 * 主描述 次描述 可选信息（如金额等）
 */
public class CardModel {

    private String id;
    /**
     * Card rows, read and written through getEntity and setEntity rather than accessors named
     * after the field.
     */
    private List<CardRowModel> rows;
    private String title;
    /**button title**/
    private String buttonTitle;
    /**button data**/
    private String buttonData;
    /**卡片样式**/
    private Map<String, Object> cardStyle;
    /**名称**/
    private String name;
    /**轮播**/
    private Carousel carousel;
    private BillFlowModel billFlowModel;
    /**统计类数据**/
    private List<StatisticModel> statisticModels;
    /**指标类数据**/
    private List<FasindexModel> fasindexModels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<CardRowModel> getEntity() {
        return rows;
    }

    public void setEntity(List<CardRowModel> entity) {
        this.rows = entity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Values go in as strings although the map is typed Object, so a map passed to setCardStyle
     * may carry other value types.
     */
    public void addCardStyle(String key, String val) {
        if (null == cardStyle) {
            cardStyle = new HashMap<>();
        }
        cardStyle.put(key, val);
    }

    public Map<String, Object> getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(Map<String, Object> cardStyle) {
        this.cardStyle = cardStyle;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getButtonData() {
        return buttonData;
    }

    public void setButtonData(String buttonData) {
        this.buttonData = buttonData;
    }

    public Carousel getCarousel() {
        return carousel;
    }

    public void setCarousel(Carousel carousel) {
        this.carousel = carousel;
    }

    public BillFlowModel getBillFlowModel() {
        return billFlowModel;
    }

    public void setBillFlowModel(BillFlowModel billFlowModel) {
        this.billFlowModel = billFlowModel;
    }

    public void addStatisticModel(StatisticModel statisticModel) {
        if (null == statisticModels) {
            // After setStatisticModels(null) the next add starts a new list here; a list given to
            // the setter is added to directly, so it must be modifiable.
            statisticModels = new ArrayList<>(2);
        }
        statisticModels.add(statisticModel);
    }

    public List<StatisticModel> getStatisticModels() {
        return statisticModels;
    }

    public void setStatisticModels(List<StatisticModel> statisticModels) {
        this.statisticModels = statisticModels;
    }

    public void addFasindexModel(FasindexModel fasindexModel) {
        if (null == fasindexModels) {
            fasindexModels = new ArrayList<>(2);
        }
        fasindexModels.add(fasindexModel);
    }

    public List<FasindexModel> getFasindexModels() {
        return fasindexModels;
    }

    public void setFasindexModels(List<FasindexModel> fasindexModels) {
        this.fasindexModels = fasindexModels;
    }

    /**
     * Only content counts here: rows, bill flow, index and statistic lists, and carousel. A card
     * with a title, name, button or style but none of those is still empty, and an empty list
     * counts the same as null.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(rows) && null == billFlowModel
                && CollectionUtils.isEmpty(fasindexModels) && CollectionUtils.isEmpty(statisticModels)
                && null == carousel;
    }
}
