/*
 * Holds a target tenant and account together with the ids of the bills matched there.
 */
package kd.data.idi.decision.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 跨租户关联单据：目标租户、账套及关联到的单据
 */
public class CrossTenantInfo {

    private String tenantId;
    private String accountId;
    /**
     * Insertion-ordered and without duplicates: adding the same id twice keeps one entry at its
     * first position. The getter returns this live set.
     */
    private final Set<Long> matchBillIds = new LinkedHashSet<>(8);

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Set<Long> getMatchBillIds() {
        return matchBillIds;
    }

    public void addMatchBillIds(Long billId) {
        matchBillIds.add(billId);
    }
}
