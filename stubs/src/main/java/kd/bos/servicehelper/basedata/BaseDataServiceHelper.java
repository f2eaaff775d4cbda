// Stand-in of the Kingdee Cosmic platform: which base data an organisation may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Control strategies under which base data is shared with every organisation. */
    private static final String[] SHARED_STRATEGIES = {"5", "7"};

    /**
     * The filter of the rows of a base-data entity that the organisation may use: those it created and those shared
     * with everyone (control strategy "5" or "7").
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "in", SHARED_STRATEGIES));
    }
}
