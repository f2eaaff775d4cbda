/*
 * Loads extension check-type records through BusinessDataServiceHelper with one fixed field list
 * and wraps each one as an ExtDecisionInfo.
 */
package kd.data.idi.decision.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.decision.model.ExtDecisionInfo;

/**
 * 扩展检查项类型查询：扩展检查项的类型值为扩展检查项类型（idi_decision_extinfo）的ID
 */
public class DecisionTypeExtInfoService {

    /**
     * Lists each property the ExtDecisionInfo constructor reads; a property added there must be
     * added here too.
     */
    private static final String FIELDS = "id,number,name,enable,ext_type,cloud_id,app_id,service_name,"
            + "method_name,plugin_class,detaildisplaytype,methodparams_tag,srcentitynum,srcentitynums";

    public ExtDecisionInfo queryByMatchType(String matchType) {
        long id;
        try {
            // A null or non-numeric match type returns null without a query. For example, "12a"
            // gives null, while "12" loads the record with id 12.
            id = Long.parseLong(matchType);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load(IDIEntityConstants.EN_IDI_DECISION_EXTINFO, FIELDS,
                new QFilter[]{new QFilter("id", "=", id)});
        return infos.length == 0 ? null : new ExtDecisionInfo(infos[0]);
    }

    /**
     * @return 适用于源单的已启用扩展检查项类型
     */
    public List<ExtDecisionInfo> findAvailableExtInfo(String srcEntityNumber) {
        DynamicObject[] infos = BusinessDataServiceHelper.load(IDIEntityConstants.EN_IDI_DECISION_EXTINFO, FIELDS,
                new QFilter[]{new QFilter("enable", "=", "1")});
        List<ExtDecisionInfo> result = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            ExtDecisionInfo extInfo = new ExtDecisionInfo(info);
            // Filtering by source entity happens in memory after every enabled record is loaded,
            // because srcEntityNums is built in the constructor from two fields.
            if (extInfo.getSrcEntityNums().contains(srcEntityNumber)) {
                result.add(extInfo);
            }
        }
        return result;
    }
}
