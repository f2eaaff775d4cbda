package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 并行执行记录：执行中返回加载状态，结束后由检查项记录还原结果与得分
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
    void runningThenFinished() {
        long id = SchemaExeResultHelper.createSchemaResult(7L, 99L, "bill", "p1");
        assertTrue(SchemaExeResultHelper.isRunning(schema, 99L, "bill", "p1"));
        Pair<SchemaResult, Boolean> loading = SchemaExeResultHelper.build(last(), schema, 99L, "bill", "p1");
        assertFalse(loading.getValue());
        assertEquals(-2, loading.getKey().getScore());
        assertEquals("loading", loading.getKey().getAreaResults().get(0).getDecisionResults().get(0).getStatus());

        DynamicObject item = SchemaExeResultHelper.createItemResultObj(EntityMetadataCache.getDataEntityType("idi_itemexeresult"),
                id, "a1", "检查", decision);
        DecisionResult result = new DecisionResult();
        result.setStatus("alarming");
        result.setDeductPercent(new BigDecimal(50));
        SchemaExeResultHelper.updateItemResultObjStatus(item, "succeed", result, new BigDecimal(20));
        SaveServiceHelper.save(new DynamicObject[]{item});
        SchemaExeResultHelper.updateSchemaStatusItemExitFailed(id);

        assertFalse(SchemaExeResultHelper.isRunning(schema, 99L, "bill", "p1"));
        Pair<SchemaResult, Boolean> done = SchemaExeResultHelper.build(last(), schema, 99L, "bill", "p1");
        assertTrue(done.getValue());
        assertEquals(20, done.getKey().getScore());
        DecisionResult back = done.getKey().getAreaResults().get(0).getDecisionResults().get(0);
        assertEquals("alarming", back.getStatus());
        assertEquals("重复报销", back.getDecision().getName());

        SchemaExeResultHelper.deleteRecord("99", "bill", 7L);
        assertNull(last());
        assertTrue(DataStore.get().rows("idi_itemexeresult").isEmpty());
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
