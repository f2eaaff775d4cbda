/*
 * Resolves general-ledger identifiers for a GeneralLedger setting, preferring a lookup by business
 * number and falling back to the id already held on the object. The id helpers query at most one
 * primary key by number and return the first hit, or else the supplied id. getAccountTable first
 * checks the per-context SchemaContext cache and stores any row it queries there.
 * achieveAccountIds builds account ids from the organization-to-account map, intersects them with
 * the configured account ids, and falls back to the single-account lookup in achieveAccountId when
 * the map yields no ids.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.SchemaContext;

/**
 * 支持多个核算组织和多个科目的助手类
 **/
public class MulAccountHelper {
    /**
     * 获取模版标识对应的模版id
     */
    public static Object queryTemplateId(Long templateId, String templateNumber) {
        // A non-empty number takes precedence over templateId; a null or empty number, or one
        // matching no template, returns templateId unchanged, which may itself be null.
        if (StringUtils.isNotEmpty(templateNumber)) {
            // With a limit of 1, only the first matching key is used if several templates share
            // the number.
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cvp_template_base",
                    new QFilter[]{new QFilter("number", "=", templateNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                return idList.get(0);
            }
        }
        return templateId;
    }

    /**
     * 获取多单据识别对应的id
     */
    public static Object queryRecognizerId(Long recognizerId, String recognizerNumber) {
        // Follows the same precedence as the template lookup: the number wins when it matches,
        // otherwise recognizerId is returned as given.
        if (StringUtils.isNotEmpty(recognizerNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cvp_cls_info",
                    new QFilter[]{new QFilter("number", "=", recognizerNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                return idList.get(0);
            }
        }
        return recognizerId;
    }

    /**
     * 获取核算组织和账簿类型对应的科目表信息
     *
     * @return accountTableId,accountTableNumber,periodTypeId
     */
    public static DynamicObject getAccountTable(Number orgId, Number bookTypeId) {
        SchemaContext schemaContext = SchemaContext.get();
        // A cached row for this (org, book type) pair skips the query; without a SchemaContext
        // nothing is cached and every call queries.
        if (schemaContext != null && schemaContext.getCurrentGLAccountTable(orgId, bookTypeId)
                != null) {
            return schemaContext.getCurrentGLAccountTable(orgId, bookTypeId);
        }

        // 缓存中没有则查询并记录到缓存
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        // The aliases make the returned row readable as accountTableId, accountTableNumber and
        // periodTypeId; if several books match, only the first row is used.
        DynamicObjectCollection collection = QueryServiceHelper.query("gl_accountbook",
                "accounttable.id accountTableId,accounttable.number accountTableNumber,periodtype.id periodTypeId",
                new QFilter[]{orgFilter, bookFilter}, null);
        // An empty result returns null and caches nothing, so the next call for the same pair
        // queries again.
        if (!collection.isEmpty()) {
            DynamicObject object = collection.get(0);
            if (schemaContext != null) {
                schemaContext.setCurrentGLAccountTable(orgId, bookTypeId, object);
            }
            return object;
        }
        return null;
    }

    /**
     * 获取核算账簿类型id
     */
    public static Long achieveBookTypeId(GeneralLedger generalLedger) {
        String bookTypeNumber = generalLedger.getBookTypeNumber();
        Long bookTypeId = generalLedger.getBookTypeId();
        // A non-empty book type number overrides the stored id when it matches a record; the cast
        // assumes the key is a Long.
        if (StringUtils.isNotEmpty(bookTypeNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype",
                    new QFilter[]{new QFilter("number", "=", bookTypeNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                bookTypeId = (Long) idList.get(0);
            }
        }
        return bookTypeId;
    }

    /**
     * 获取辅助核算类型的弹性域字段
     */
    public static String achieveAsstactTypeFlexField(GeneralLedger generalLedger) {
        String asstactTypeNumber = generalLedger.getAsstactTypeNumber();
        String asstactTypeFlexField = generalLedger.getAsstactTypeFlexField();
        // When no asstacttype row matches the number, the flex field already held on generalLedger
        // is returned.
        if (StringUtils.isNotEmpty(asstactTypeNumber)) {
            DynamicObject asstactTypeObj =
                    QueryServiceHelper.queryOne("bd_asstacttype", "flexfield", new QFilter[]{
                            new QFilter("number", "=", asstactTypeNumber)});
            if (asstactTypeObj != null) {
                asstactTypeFlexField = asstactTypeObj.getString("flexfield");
            }
        }
        return asstactTypeFlexField;
    }

    /**
     * 获取辅助核算类型id
     */
    public static Long achieveAsstactTypeId(GeneralLedger generalLedger) {
        String asstactTypeNumber = generalLedger.getAsstactTypeNumber();
        Long asstactTypeId = generalLedger.getAsstactTypeId();
        // Same precedence as achieveBookTypeId: a matching number replaces the stored auxiliary
        // type id.
        if (StringUtils.isNotEmpty(asstactTypeNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bd_asstacttype",
                    new QFilter[]{new QFilter("number", "=", asstactTypeNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                asstactTypeId = (Long) idList.get(0);
            }
        }
        return asstactTypeId;
    }

    /**
     * 根据多个核算组织和科目获取科目id，并取交集
     */
    public static List<Long> achieveAccountIds(GeneralLedger generalLedger) {
        Map<String, List<String>> orgToAccountMap = generalLedger.getOrgToAccountMap();
        // 用来基于核算组织列表优先计算
        List<Long> idList = new ArrayList<>(3);
        // 用来基于核算组织列表与科目列表取交集
        List<Long> retainIdList = new ArrayList<>(3);
        if (orgToAccountMap != null && !orgToAccountMap.isEmpty()) {
            // The union of account numbers across all orgs lets one query fetch every candidate;
            // each row is then checked against its own org.
            Set<String> accountViewNumbers = new HashSet<>(10);
            orgToAccountMap.forEach(
                    (orgNumber, accountNumberList) -> accountViewNumbers.addAll(accountNumberList));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("MulAccountHelper.achieveAccountIds",
                    "bd_accountview", "id,number,createorg.number", new QFilter[]{
                            new QFilter("number", "in", accountViewNumbers)}, null, -1)) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        String orgNumber = row.getString("createorg.number");
                        List<String> orgAccountNumbers = orgToAccountMap.get(orgNumber);
                        // Keeps a row only if its creating org is a map key and its number is
                        // listed for that org; with {A:[1001], B:[1002]}, an account 1001 created
                        // by B is dropped.
                        if (orgAccountNumbers != null && orgAccountNumbers.contains(row.getString("number"))) {
                            Long id = row.getLong("id");
                            idList.add(id);
                            // Both lists get the same ids so idList survives as a fallback if the
                            // intersection below removes everything.
                            retainIdList.add(id);
                        }
                    }
                }
            }
        }
        // 取科目id的交集
        List<Long> accountViewIds = generalLedger.getAccountViewIds();
        if (CollectionUtils.isNotEmpty(idList)) {
            if (CollectionUtils.isNotEmpty(accountViewIds)) {
                // With idList [10,11] and accountViewIds [11,12], the result is [11]; with
                // accountViewIds [12] the intersection is empty and [10,11] is returned instead.
                retainIdList.retainAll(accountViewIds);
            }
            return CollectionUtils.isEmpty(retainIdList) ? idList : retainIdList;
        } else {
            // When the map gives no ids, the configured ids are returned as they are; only when
            // those are also empty is the single-account lookup used, and the list can still come
            // back empty.
            if (CollectionUtils.isEmpty(accountViewIds)) {
                accountViewIds = new ArrayList<>(1);
                Long accountId = MulAccountHelper.achieveAccountId(generalLedger);
                if (accountId != null) {
                    accountViewIds.add(accountId);
                }
            }
            return accountViewIds;
        }
    }

    /**
     * 获取科目id
     */
    public static Long achieveAccountId(GeneralLedger generalLedger) {
        Long accountId = generalLedger.getAccountId();
        String accountNUmber = generalLedger.getAccountNumber();
        String accountTableNUmber = generalLedger.getAccountTableNumber();
        // Both the account number and the account table number are required, since the lookup
        // filters on both; otherwise the stored accountId is returned.
        if (StringUtils.isNotEmpty(accountNUmber) && StringUtils.isNotEmpty(accountTableNUmber)) {
            List<Object> accountIdList = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                    new QFilter[]{new QFilter("number", "=", accountNUmber),
                            new QFilter("accounttable.number", "=", accountTableNUmber)},
                    null, 1);
            if (CollectionUtils.isNotEmpty(accountIdList)) {
                accountId = (Long) accountIdList.get(0);
            }
        }
        return accountId;
    }
}
