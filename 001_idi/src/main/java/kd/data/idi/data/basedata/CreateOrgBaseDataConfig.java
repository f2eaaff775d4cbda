/*
 * Resolves configured base-data records, each keyed by its own number plus a creating-organization
 * number, into database primary keys. Each instance holds an id and number of its own, plus a
 * nested StandardBaseDataConfig for the organization. loadBaseData reads both numbers from every
 * config and queries the entity once, then uses the database id per record where one exists and
 * the configured id otherwise.
 */
package kd.data.idi.data.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 有创建组织的基础数据配置
 * 编码|创建组织全局唯一
 */
public class CreateOrgBaseDataConfig extends StandardBaseDataConfig {

    /**
     * Organization part of the key; loadBaseData reads its number, so it must be set before that
     * call or getNumber fails on null.
     */
    private StandardBaseDataConfig createOrg;

    public CreateOrgBaseDataConfig() {
    }

    public CreateOrgBaseDataConfig(Object id, String number, Object orgId, String orgNumber) {
        super(id, number);
        createOrg = new StandardBaseDataConfig(orgId, orgNumber);
    }

    public StandardBaseDataConfig getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(StandardBaseDataConfig createOrg) {
        this.createOrg = createOrg;
    }

    public static Object[] loadBaseData(String entityNumber, CreateOrgBaseDataConfig[] createOrgBaseDataConfigs) {
        if (null == createOrgBaseDataConfigs || createOrgBaseDataConfigs.length <= 0) {
            return null;
        }
        List<String> numberList = new ArrayList<>(createOrgBaseDataConfigs.length);
        List<String> orgNumberList = new ArrayList<>(createOrgBaseDataConfigs.length);
        Map<String, Object> numberToIdMap = new HashMap<>(10);
        String dataNumber;
        String orgNumber;
        for (CreateOrgBaseDataConfig createOrgBaseDataConfig : createOrgBaseDataConfigs) {
            dataNumber = createOrgBaseDataConfig.getNumber();
            orgNumber = createOrgBaseDataConfig.getCreateOrg().getNumber();
            numberList.add(dataNumber);
            orgNumberList.add(orgNumber);
            // The key joins data number and org number with an underscore, so configs sharing both
            // numbers collapse to one entry and the later id wins.
            numberToIdMap.put(dataNumber + "_" + orgNumber, createOrgBaseDataConfig.getId());
        }
        List<Object> pkList = new ArrayList<>(createOrgBaseDataConfigs.length);
        // The two IN filters are independent, so rows that pair a number from one config with an
        // org from another also come back; the key check below drops them.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CreateOrgBaseDataConfig.loadBaseData", entityNumber, "id,number,createorg.number",
                new QFilter[]{new QFilter("number", "in", numberList), new QFilter("createorg.number", "in", orgNumberList)}, null, -1)) {
            for (Row row : dataSet) {
                dataNumber = row.getString("number");
                orgNumber = row.getString("createorg.number");
                String key = dataNumber + "_" + orgNumber;
                // Removing rather than reading lets each key yield one id even if rows repeat.
                // Example: configs A/O1 id 5 and B/O2 id 6 with rows A/O1 id 100 and A/O2 id 101
                // give [100, 6], since A_O2 is no key and B_O2 is left to fall back.
                if (null != numberToIdMap.remove(key)) {
                    pkList.add(row.get("id"));
                }
            }
            // 数据库中不存在的使用配置的ID
            pkList.addAll(numberToIdMap.values());
        }
        return pkList.isEmpty() ? null : pkList.toArray(new Object[0]);
    }
}
