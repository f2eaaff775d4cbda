// Stand-in of the Kingdee Cosmic platform: helpers for filters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    /** Both filters at once (either may be null). */
    public static QFilter combineFilter(QFilter filter1, QFilter filter2) {
        return QFilter.and(filter1, filter2);
    }

    /** The operators as the filter grid shows them. */
    public static List<CompareTypeDto> getCompareTypeDtos(List<CompareType> compareTypes) {
        List<CompareTypeDto> dtos = new ArrayList<>();
        for (CompareType c : compareTypes) {
            dtos.add(new CompareTypeDto(c.getId(), c.getName(), c.isNeedInput(), c.getClassName(), c.getGroupId(),
                    c.getInputCtlType(), c.isFieldCompare(), false, true, false));
        }
        return dtos;
    }
}
