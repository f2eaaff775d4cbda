// Stand-in of the Kingdee Cosmic platform: the compare operators offered for each kind of field.
// Kinds: "1" text, "2" check box, "3" drop-down list, "4" number (and time of day), "5" date, "6" base data,
// "7" organisation, "8" user, "9" item class.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static kd.bos.entity.filter.CompareTypeEnum.*;

public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final Map<String, List<CompareTypeEnum>> kinds = new HashMap<>();

    private FilterMetadata() {
        kinds.put("1", List.of(EQUAL, NOTEQUAL, LIKE, NOTLIKE, IN, NOTIN, ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL));
        kinds.put("2", List.of(CHECKBOXEQUAL, CHECKBOXNOTEQUAL));
        kinds.put("3", List.of(CHECKBOXEQUAL, CHECKBOXNOTEQUAL, CHECKBOXIN, NOTIN, ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL));
        kinds.put("4", List.of(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS, LESSOREQUAL, BETWEEN, IN, NOTIN, ISNULL,
                ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL));
        List<CompareTypeEnum> dates = new ArrayList<>(List.of(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS, LESSOREQUAL,
                BETWEEN));
        dates.addAll(EnumSet.range(TODAY, MORETHANOREQUALTODAY));
        dates.addAll(List.of(ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL));
        kinds.put("5", dates);
        kinds.put("6", List.of(EQUAL, NOTEQUAL, IN, NOTIN, ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL));
        kinds.put("7", List.of(ORGEQUAL, ORGNOTEQUAL, ORGIN, ORGNOTIN, EQUAL, NOTEQUAL, IN, NOTIN, ISNULL, ISNOTNULL,
                FIELDEQUAL, FIELDNOTEQUAL));
        kinds.put("8", List.of(CURRENTUSER, NOTCURRENTUSER, EQUAL, NOTEQUAL, IN, NOTIN, ISNULL, ISNOTNULL, FIELDEQUAL,
                FIELDNOTEQUAL));
        kinds.put("9", List.copyOf(EnumSet.range(ITEMCLASSEQUALS, ITEMCLASSISNOTNULL)));
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** A new list of the operators of a kind of field (empty for an unknown kind). */
    public List<CompareType> getCompareTypes(String kind) {
        List<CompareType> list = new ArrayList<>();
        for (CompareTypeEnum e : kinds.getOrDefault(kind, List.of())) {
            list.add(new CompareType(e));
        }
        return list;
    }
}
