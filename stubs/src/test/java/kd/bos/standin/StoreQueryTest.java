package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StoreQueryTest {
    private static final String DATA = "{\"$metadata\": ["
            + "{\"number\": \"t_org\", \"type\": \"basedata\", \"fields\": [{\"key\": \"number\"}, {\"key\": \"name\", \"type\": \"multilang\"}]},"
            + "{\"number\": \"t_bill\", \"type\": \"bill\", \"table\": \"t_tbill\", \"fields\": [{\"key\": \"billno\"},"
            + " {\"key\": \"org\", \"type\": \"basedata\", \"ref\": \"t_org\"}, {\"key\": \"orgs\", \"type\": \"mulbasedata\", \"ref\": \"t_org\"}],"
            + " \"entries\": [{\"key\": \"entryentity\", \"fields\": [{\"key\": \"amount\", \"type\": \"amount\"}],"
            + " \"entries\": [{\"key\": \"subentry\", \"fields\": [{\"key\": \"qty\", \"type\": \"integer\"}]}]}]}],"
            + "\"t_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"组织一\"}, {\"id\": 200, \"number\": \"O2\", \"name\": \"组织二\"}],"
            + "\"t_bill\": [{\"id\": 1, \"billno\": \"B1\", \"org\": 100, \"orgs\": [100, 200],"
            + " \"entryentity\": [{\"amount\": 3.5, \"subentry\": [{\"qty\": 2}, {\"qty\": 5}]}, {\"amount\": 1}]},"
            + " {\"id\": 2, \"billno\": \"B2\", \"org\": 200}]}";

    @BeforeEach
    void load() {
        DataStore.reset();
        DataStore.load(DATA);
    }

    private static int count(String select, QFilter... filters) {
        return QueryServiceHelper.query("t_bill", select, filters).size();
    }

    @Test
    void entryPathsGiveOneRowPerEntryRowAsLeftJoin() {
        assertEquals(3, count("billno,entryentity.amount"));
        assertEquals(4, count("subentry.qty"));
        assertEquals(1, count("id", new QFilter("amount", ">", 2)));
        assertEquals(1, count("id", new QFilter("subentry.qty", "=", 5)));
    }

    @Test
    void baseDataPathsAliasesAndOrder() {
        List<DynamicObject> rows = QueryServiceHelper.query("t_bill", "billno, org.name as oname, org", null, "billno desc");
        assertEquals("组织二", rows.get(0).getString("oname"));
        assertEquals(200L, rows.get(0).getLong("org"));
        assertEquals(1, count("id", new QFilter("org", "=", 100L)));
        assertEquals(1, count("id", new QFilter("orgs.number", "=", "O2")));
    }

    @Test
    void nestsFoldLeftToRight() {
        QFilter f = new QFilter("billno", "=", "B1").or(new QFilter("billno", "like", "B%")).and(new QFilter("org.number", "=", "O2"));
        assertEquals(1, count("id", f));
        assertEquals(1, count("id", new QFilter("id", "not in", new Object[] {1L})));
    }

    @Test
    void savedObjectsGetIdsAndLoadBack() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "t_bill");
        bill.getDynamicObjectCollection("entryentity").addNew().set("amount", "7");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject again = BusinessDataServiceHelper.loadSingle(1L, "t_bill");
        assertEquals(3, again.getDynamicObjectCollection("entryentity").size());
        assertEquals("O1", again.getDynamicObject("org").getString("number"));
    }

    @Test
    void sqlRunsOverTheStore() {
        DB.executeBatch(DBRoute.of("x"), "update t_tbill set fbillno = ? where fid = ?", Arrays.asList(new Object[][] {{"C1", 1L}}));
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("x"), "select fid from t_tbill where fbillno in ('C1', 'C2') and (fid = 1 or fid = 2)")) {
            for (Row row : ds) {
                ids.add(row.get("fid"));
            }
        }
        assertEquals(Arrays.asList(1L), ids);
    }
}
