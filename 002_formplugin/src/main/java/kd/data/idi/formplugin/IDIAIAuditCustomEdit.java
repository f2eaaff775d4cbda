/*
 * When a new record is created, sets "number" to a fresh Uuid16 value, and sets createOrg from the
 * "useorgId" custom parameter when that parameter is non-empty; a non-numeric value makes
 * Long.parseLong throw.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.util.StringUtils;

public class IDIAIAuditCustomEdit extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 编码
        getModel().setValue("number", Uuid16.create().toString());
        // 使用组织
        String useOrgID = (String) getView().getFormShowParameter().getCustomParam("useorgId");
        if(!StringUtils.isEmpty(useOrgID)) {
            long createOrgId = Long.parseLong(useOrgID);
            getModel().setValue("createOrg", createOrgId);
        }
    }
}
