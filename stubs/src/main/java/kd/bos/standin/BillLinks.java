// Stand-in of the Kingdee Cosmic platform: the bill links (which bill was pushed from which) kept in the store as
// rows of "botp_billtracker" (source and target: entity, bill id, tenant and account; an empty tenant is the local one).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BillLinks {
    /** A bill: tenant, account, entity, id. */
    public static final class Bill {
        public final String tenantId;
        public final String accountId;
        public final String entity;
        public final Long billId;

        Bill(String tenantId, String accountId, String entity, Long billId) {
            RequestContext rc = RequestContext.get();
            this.tenantId = tenantId == null || tenantId.isEmpty() ? rc.getTenantCode() : tenantId;
            this.accountId = accountId == null || accountId.isEmpty() ? rc.getAccountId() : accountId;
            this.entity = entity;
            this.billId = billId;
        }

        public boolean isLocal() {
            RequestContext rc = RequestContext.get();
            return tenantId.equals(rc.getTenantCode()) && accountId.equals(rc.getAccountId());
        }

        public boolean same(Bill o) {
            return tenantId.equals(o.tenantId) && accountId.equals(o.accountId) && entity.equals(o.entity)
                    && billId.equals(o.billId);
        }
    }

    private final List<Bill[]> links = new ArrayList<>();

    private BillLinks() {
    }

    /** All links now in the store, each {source, target}. */
    public static BillLinks load() {
        BillLinks result = new BillLinks();
        for (DynamicObject row : QueryServiceHelper.query("botp_billtracker",
                "sbilltype,sbillid,stenantid,saccountid,tbilltype,tbillid,ttenantid,taccountid", new QFilter[0])) {
            result.links.add(new Bill[]{
                    new Bill(row.getString("stenantid"), row.getString("saccountid"), row.getString("sbilltype"), row.getLong("sbillid")),
                    new Bill(row.getString("ttenantid"), row.getString("taccountid"), row.getString("tbilltype"), row.getLong("tbillid"))});
        }
        return result;
    }

    public static Bill bill(String tenantId, String accountId, String entity, Long billId) {
        return new Bill(tenantId, accountId, entity, billId);
    }

    /** The bills directly linked to the given one: its sources when upward, else its targets. */
    public List<Bill> linked(Bill bill, boolean upward) {
        List<Bill> result = new ArrayList<>();
        for (Bill[] link : links) {
            if ((upward ? link[1] : link[0]).same(bill)) {
                result.add(upward ? link[0] : link[1]);
            }
        }
        return result;
    }
}
