/*
 * Open-API parameter model for querying bill decision items, carrying the fields to select, the
 * entity number and the ids of the bills that matched.
 */
package kd.data.idi.decision.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description : 单据决策项查询参数
 */
@ApiModel
public class BillDecisionQueryParamApi {

    @ApiParam(value = "查询字段",required = true,example = "[\"billno\",\"org\"]")
    private Set<String> selectors = new HashSet<>();

    @ApiParam(value = "基础资料编码",required = true,example = "\"er_tripreqbill\"")
    private String entityNumber;

    @ApiParam(value = "满足条件的单据Id",required = true,example = "[1834835794779529216L]")
    private Set<Long> matchBillIds;

    public BillDecisionQueryParamApi(Set<String> selectors, String entityNumber, Set<Long> matchBillIds){
        this.selectors = selectors;
        this.entityNumber = entityNumber;
        this.matchBillIds = matchBillIds;
    }

    public BillDecisionQueryParamApi(){
    }

    public Set<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(Set<String> selectors) {
        this.selectors = selectors;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getMatchBillIds() {
        return matchBillIds;
    }

    public void setMatchBillIds(Set<Long> matchBillIds) {
        this.matchBillIds = matchBillIds;
    }
}
