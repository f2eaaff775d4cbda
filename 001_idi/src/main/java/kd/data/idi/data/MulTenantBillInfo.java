/*
 * Extends BillInfo with a tenant number, a tenant id and an account id, so a bill's entity type
 * can be resolved even when the bill belongs to another tenant. isCurrentTenant compares these
 * values with the request context. achieveBIllEntityType then either uses the inherited lookup or
 * loads the entity type across tenants.
 */
package kd.data.idi.data;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ExecutorHelper;

/**
 * 不同租户下的单据信息
 */
public class MulTenantBillInfo extends BillInfo {

    /**
     * 租户number
     */
    private String tenantNumber;
    /**
     * 租户id
     */
    private String tenantId;
    /**
     * 账户id
     */
    private String accountId;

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

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    /**
     * An empty tenantNumber always counts as the current tenant. Otherwise both tenantId and
     * accountId must equal the request context's values, and a null tenantId or accountId fails
     * the comparison.
     */
    public boolean isCurrentTenant(){
        RequestContext rc = RequestContext.get();
        return StringUtils.isEmpty(tenantNumber) // 不存在这项的值就是默认租户
                || (rc.getTenantId().equals(tenantId) && rc.getAccountId().equals(accountId));
    }

    @Override
    public MainEntityType achieveBIllEntityType() {
        // The inherited lookup is used only when the bill belongs to the current tenant.
        if(isCurrentTenant()){
            return super.achieveBIllEntityType();
        }
        // Looks up the tenant record in ctsy_tenant by its number through the cache, then passes
        // it with this bill's entity number and false to the cross-tenant loader.
        DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("ctsy_tenant",
                new QFilter[]{new QFilter("number", "=", this.getTenantNumber())});
        return ExecutorHelper
                .loadCrossTenantEntityType(tenant, this.getEntityNumber(), false);
    }
}
