/*
 * Open-API parameter model for entity data queries. Filters are held as serialized QFilter
 * strings, so the object travels as plain data. addQFilter turns a QFilter into a string and adds
 * it, and achieveFilter turns the stored strings back into QFilter objects. The two are meant to
 * be used as a round trip.
 */
package kd.data.idi.decision.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @Description : 实体数据查询参数
 */
@ApiModel
public class EntityDataQueryParamApi {

    @ApiParam(value = "查询字段",required = true,example = "\"billno,org\"")
    private String selectors;

    @ApiParam(value = "基础资料编码",required = true,example = "\"er_tripreqbill\"")
    private String entityNumber;

    @ApiParam(value = "过滤条件",required = true,example = "\"number <> \"1001\" \"")
    private List<String> filterList = new ArrayList<>(4);

    @ApiParam(value = "排序表达式",required = true,example = "\"number或number desc\"")
    private String orderByExpress;

    @ApiParam(value = "数据开始序列号",required = true,example = "数字0-9")
    private int start;

    @ApiParam(value = "分页大小",required = true,example = "-1为全部数据 orderByExpress、start不生效，大于0的数字")
    private int limit;

    public EntityDataQueryParamApi(String selectors, String entityNumber,
                                   List<String> filterList, String orderByExpress, int start, int limit){
        this.selectors = selectors;
        this.entityNumber = entityNumber;
        this.filterList = filterList;
        this.orderByExpress = orderByExpress;
        this.start = start;
        this.limit = limit;
    }

    public String getSelectors() {
        return selectors;
    }

    public void setSelectors(String selectors) {
        this.selectors = selectors;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<String> filterList) {
        this.filterList = filterList;
    }

    public String getOrderByExpress() {
        return orderByExpress;
    }

    public void setOrderByExpress(String orderByExpress) {
        this.orderByExpress = orderByExpress;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }


    /**
     * A null filter is ignored. If the constructor or setter left the list null, a new list is
     * created first so the add cannot fail.
     */
    public void addQFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        if (filterList == null) {
            filterList = new ArrayList<>(4);
        }
        this.filterList.add(filter.toSerializedString());
    }

    /**
     * Returns null, not an empty list, when filterList is null. Entries that StringUtils reports
     * as empty are skipped, and every other entry is parsed with QFilter.fromSerializedString.
     */
    public List<QFilter> achieveFilter() {
        List<QFilter> qfilterList = new ArrayList<>(10);
        if (filterList == null){
            return null;
        }
        for (String filterStr : filterList) {
            if(StringUtils.isEmpty(filterStr)){
                continue;
            }
            qfilterList.add(QFilter.fromSerializedString(filterStr));
        }
        return qfilterList;
    }
}
