/*
 * Reads the saved execution results of a bill. Each schema-result row is loaded with only the
 * listed fields, and its item-result rows are then loaded and passed with it to the JF converter.
 * One method returns all of a bill's results, newest first. The other returns only the newest
 * result for a page, with each value flattened to a string.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 查询单据已保存的方案执行结果（idi_schemaexeresult / idi_itemexeresult）
 */
public class IDISchemaResultQueryServiceImpl implements IDISchemaResultQueryService {
    /**
     * Only these fields are loaded. The converter must not read other fields of these rows.
     */
    private static final String SCHEMA_FIELDS = "id,billid,billtype,schema,createdate,status";
    private static final String ITEM_FIELDS = "id,area,item,matchtype,status,result_tag";

    @Override
    public List<Map<String, Object>> querySchemaResultByBill(String billId, String entityNumber) {
        // Orders by createdate descending, so the newest result comes first in the list.
        DynamicObject[] schemaResults = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_SCHEMA, SCHEMA_FIELDS,
                buildFilters(billId, entityNumber, null), "createdate desc");
        List<Map<String, Object>> result = new ArrayList<>(schemaResults.length);
        for (DynamicObject schemaResult : schemaResults) {
            result.add(convert(schemaResult));
        }
        return result;
    }

    @Override
    public Map<String, String> querySchemaResultByPkAndPageId(String pk, String pageId, String entityNumber) {
        DynamicObject[] schemaResults = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_SCHEMA, SCHEMA_FIELDS,
                buildFilters(pk, entityNumber, pageId), "createdate desc", 1);
        Map<String, String> result = new HashMap<>(8);
        if (schemaResults.length > 0) {
            for (Map.Entry<String, Object> entry : convert(schemaResults[0]).entrySet()) {
                Object value = entry.getValue();
                // null and String values are kept as they are, and any other value becomes JSON
                // text. For example, a list of item maps is stored as its JSON array string.
                result.put(entry.getKey(), value == null || value instanceof String ? (String) value : IDIJSONUtils.toJsonString(value));
            }
        }
        return result;
    }

    private QFilter[] buildFilters(String billId, String entityNumber, String pageId) {
        List<QFilter> filters = new ArrayList<>(3);
        // billid is always filtered. An empty entityNumber or pageId drops that condition, so the
        // query then matches any bill type or page.
        filters.add(new QFilter("billid", QCP.equals, billId));
        if (StringUtils.isNotEmpty(entityNumber)) {
            filters.add(new QFilter("billtype", QCP.equals, entityNumber));
        }
        if (StringUtils.isNotEmpty(pageId)) {
            filters.add(new QFilter("pageid", QCP.equals, pageId));
        }
        return filters.toArray(new QFilter[0]);
    }

    private Map<String, Object> convert(DynamicObject schemaResult) {
        // Item results are found by the parent row's primary key and ordered by id.
        DynamicObject[] itemResults = BusinessDataServiceHelper.load(IDICoreConstant.RESULT_ITEM, ITEM_FIELDS,
                new QFilter[]{new QFilter("schemaresult", QCP.equals, schemaResult.getPkValue())}, "id");
        return new IDISchemaResultJFDataConvert().convertObject(schemaResult, Arrays.asList(itemResults));
    }
}
