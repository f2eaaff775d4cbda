/*
 * Holds the bill field names from which client id, secret and reimbursement key are read, and
 * inspects them in two ways. extractProperties adds the non-empty names to a field set, and
 * achieveEntry finds the entry that the first dotted name points to.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;

/**
 * 自定义发票查询参数：保存取 clientId、secret、报销单 key 的单据字段（可以是同一分录的字段）
 */
public class CustomInvoiceParam {

    private String clientId;
    private String secret;
    private String bxdKey;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public void extractProperties(Set<String> varSet) {
        // The three names are checked in a fixed order; null or empty names are skipped, and a
        // name used twice is added once because the target is a Set.
        for (String field : new String[]{clientId, secret, bxdKey}) {
            if (StringUtils.isNotEmpty(field)) {
                varSet.add(field);
            }
        }
    }

    /**
     * 参数字段所在的分录，都是表头字段时返回空串
     */
    public String achieveEntry(MainEntityType mainType) {
        for (String field : new String[]{clientId, secret, bxdKey}) {
            // A name like "entry.field" is split at its first dot. For example
            // "expenseentry.amount" yields "expenseentry", which is returned only if the main type
            // maps that key to an EntryType; otherwise the next name is tried.
            if (StringUtils.isNotEmpty(field) && field.contains(".")) {
                String entryName = field.substring(0, field.indexOf('.'));
                EntityType entityType = mainType.getAllEntities().get(entryName);
                if (entityType instanceof EntryType) {
                    return entryName;
                }
            }
        }
        // Also reached when the dotted names point to entities that are not entries.
        return "";
    }
}
