// Stand-in of the Kingdee Cosmic platform: the IDI extension SDK interface a customer implements for a custom check item.
package kd.bos.ext.data.idi.sdk;

import java.util.Map;

public interface IExtDecisionPlugin {
    /**
     * Checks one bill and returns the check result as JSON.
     *
     * @param srcEntityNumber the bill's entity
     * @param billPk          the bill's primary key
     * @param decisionName    the name of the check item
     * @param paramMap        the parameters configured on the custom check-item type
     */
    String execute(String srcEntityNumber, Object billPk, String decisionName, Map<String, String> paramMap);
}
