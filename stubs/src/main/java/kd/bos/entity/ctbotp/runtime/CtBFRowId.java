// Stand-in of the Kingdee Cosmic platform: identifies a bill of some tenant in a cross-tenant bill link.
package kd.bos.entity.ctbotp.runtime;

import java.io.Serializable;

public class CtBFRowId implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tenantId;
    private final String accountId;
    private final String mainEntityKey;
    private final Long billId;

    public CtBFRowId(String tenantId, String accountId, String mainEntityKey, Long billId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainEntityKey = mainEntityKey;
        this.billId = billId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public Long getBillId() {
        return billId;
    }
}
