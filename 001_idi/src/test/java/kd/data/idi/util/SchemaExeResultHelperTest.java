package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 并行执行记录：执行失败且没有检查项记录时，结果为异常
 */
class SchemaExeResultHelperTest {

    private Schema schema;
    private Decision decision;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        decision = new Decision();
        decision.setPk("d1");
        decision.setName("重复报销");
        decision.setMatchType("alarm");
        decision.setMark(40);
        decision.setEnabled(true);
        Area area = new Area();
        area.setPk("a1");
        area.setDecision(new ArrayList<>(List.of(decision)));
        schema = new Schema();
        schema.setId(7L);
        schema.setArea(new ArrayList<>(List.of(area)));
    }

    @Test
    void failedRunWithoutItemsIsAnException() {
        long id = SchemaExeResultHelper.createSchemaResult(7L, 99L, "bill", "p1");
        SchemaExeResultHelper.updateStatus(id, "failed");
        SchemaResult result = SchemaExeResultHelper.build(last(), schema, 99L, "bill", "p1").getKey();
        assertEquals("exception", result.getStatus());
        assertEquals(-1, result.getScore());
    }

    private DynamicObject last() {
        return SchemaExeResultHelper.queryLastSchemaResult(null, 99L, "bill", "p1");
    }
}
