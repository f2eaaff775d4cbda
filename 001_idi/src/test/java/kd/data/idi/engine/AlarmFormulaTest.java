package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 预警条件公式：括号优先，并且优先于或者，连续的并且条件一起查重
 */
class AlarmFormulaTest {

    /** 条件行字段名的每个字符是一张命中的单据；并且条件取交集 */
    private static class FakeAlarm extends AlarmExecutor {
        final List<String> queries = new ArrayList<>();

        @Override
        public Map<Object, Map<String, Set<Object>>> executeFilter(List<SimpleFilterRow> rows) {
            Set<Character> ids = null;
            StringBuilder query = new StringBuilder();
            for (SimpleFilterRow row : rows) {
                Set<Character> hit = new TreeSet<>();
                for (char c : row.getFieldName().toCharArray()) {
                    hit.add(c);
                }
                if (ids == null) {
                    ids = hit;
                } else {
                    ids.retainAll(hit);
                }
                query.append(row.getFieldName()).append(';');
            }
            queries.add(query.toString());
            Map<Object, Map<String, Set<Object>>> result = new HashMap<>();
            ids.forEach(id -> result.put(id, new HashMap<>()));
            return result;
        }
    }

    private static SimpleFilterRow row(String left, String hits, String right, String logic) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setLeftBracket(left);
        row.setFieldName(hits);
        row.setRightBracket(right);
        row.setLogic(logic);
        return row;
    }

    private static String calc(FakeAlarm alarm, SimpleFilterRow... rows) {
        return new TreeSet<>(AlarmFormula.createFormula(List.of(rows), alarm).calculate().keySet()).toString();
    }

    @Test
    void bracketsGroupBeforeAnd() {
        FakeAlarm alarm = new FakeAlarm();
        // 123 并且 (1 或者 3) -> 1,3
        assertEquals("[1, 3]", calc(alarm, row("", "123", "", "0"), row("(", "1", "", "1"), row("", "3", ")", "0")));
        // ((1 或者 2)) 并且 (2 或者 5) -> 2
        assertEquals("[2]", calc(alarm, row("((", "1", "", "1"), row("", "2", "))", "0"), row("(", "2", "", "1"), row("", "5", ")", "0")));
        // 12 并且 2 或者 3 -> 2,3，连续的并且一起查重
        alarm.queries.clear();
        assertEquals("[2, 3]", calc(alarm, row("(", "12", "", "0"), row("", "2", "", "1"), row("", "3", ")", "0")));
        assertEquals(List.of("12;2;", "3;"), alarm.queries);
    }
}
