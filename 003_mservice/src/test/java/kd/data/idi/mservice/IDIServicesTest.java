/*
 * Tests the idi micro-services as they are called by name through invokeBizService, against an
 * in-memory DataStore. Before each test the store is reloaded from service-data.json and two
 * schemas are saved for test_svcbill: 901 for amounts over 1000, with the OVER_5000 areas, and 902
 * for amounts of 1000 or less, with no areas. Licensed services answer nolicense, so the
 * SchemaService tests assert that answer and then run the same steps directly, SchemaExecutor plus
 * a PC or operation converter. ParallelRun starts SchemaParallelExecutor and polls
 * IDISchemaParallelService until the run ends. OtherServices covers reference queries, the invoice
 * upgrade, the MQ batch save and message acking.
 */
package kd.data.idi.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.mq.IDIMqMessagePublisher;
import kd.data.idi.mq.InvoiceConsumer;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 各微服务经 invokeBizService 按名调用；许可检查之后的执行按服务的调用方式进行
 */
class IDIServicesTest {

    private static final String BILL = "test_svcbill";
    /**
     * Prefix through which the start and rule scripts read bill fields, e.g.
     * test_svcbill_billObj.amount > 5000.
     */
    private static final String OBJ = BILL + "_billObj.";
    /** 一个强控检查项：金额超过5000 不通过，全扣；未执行的AI附件审核与未启动子模板（仅小额单据）的检查项计满分，已启动子模板下禁用的检查项不计分 */
    private static final String OVER_5000 = "[{'pk':'a1','title':'金额','decision':[{'pk':'d3','name':'附件','mark':10,"
            + "'matchType':'aiattachment'},{'pk':'d1','name':'超额','mark':40,"
            + "'matchType':'linkup_bill','billControl':'FORCE','linkUpBillConfig':{'checkType':'CheckBillContent','relation':'SELF'},"
            + "'rules':[{'name':'金额超过5000','rule':{'script':'" + OBJ + "amount > 5000'},'deductionGradePercent':100,"
            + "'pass':false,'decisionStatus':'alarming'}]}]},{'pk':'a2','title':'小额','startCondition':{'script':'"
            + OBJ + "amount <= 1000'},'decision':[{'pk':'d2','name':'小额','mark':30,'matchType':'linkup_bill'}]},"
            + "{'pk':'a3','title':'停用','decision':[{'pk':'d4','name':'停用','mark':20,'matchType':'linkup_bill','enabled':false}]}]";

    /**
     * Schema 901 as parsed from its own rule, kept so tests can execute it without a schema
     * lookup.
     */
    private Schema big;

    @BeforeEach
    void load() {
        // Resetting first keeps rows saved by an earlier test, such as the tests that overwrite
        // schema 901, out of the next test.
        DataStore.reset();
        DataStore.loadResource("service-data.json");
        big = saveSchema(901L, "SV-BIG", "大额检查", OBJ + "amount > 1000", OVER_5000);
        saveSchema(902L, "SV-SMALL", "小额检查", OBJ + "amount <= 1000", "[]");
    }

    private static Schema saveSchema(long id, String number, String name, String startScript, String areas) {
        // Parsing and re-serializing turns the single-quoted literal into standard JSON. The same
        // string is stored in rule_tag and cast to the returned Schema, so both agree. Saving an
        // existing id again replaces that schema.
        String rule = JSON.parseObject("{'analysisMode':'0','startCondition':{'script':'" + startScript + "'},'area':" + areas
                + "}").toJSONString();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("sourceentitynumber", BILL);
        // A fixed time, so querySchemaBasicInfo can be asserted as 1700000000000L.
        row.set("modifytime", new Date(1700000000000L));
        row.set("rule_tag", rule);
        SaveServiceHelper.save(new DynamicObject[]{row});
        Schema schema = IDIJSONUtils.cast(rule, Schema.class);
        schema.setId(id);
        schema.setNumber(number);
        schema.setName(name);
        return schema;
    }

    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("data", "idi", service, method, args);
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    /**
     * Takes either a JSON string (parsed) or any object (converted with JSON.toJSON), so one
     * JSONPath helper reads service strings, maps and results alike.
     */
    private static Object at(Object json, String path) {
        return JSONPath.eval(json instanceof String ? JSON.parse((String) json) : JSON.toJSON(json), path);
    }

    @Nested
    class SchemaService {

        @Test
        void findMatchSchemaGivesTheSchemaWhoseStartConditionHolds() {
            // Bill 1 has an amount over 1000, so only SV-BIG matches. Each match is reported by
            // number and name only.
            assertEquals(JSON.parse("[{'number':'SV-BIG','name':'大额检查'}]"),
                    JSON.parse((String) call("IDISchemaService", "findMatchSchema", bill(1))));
            // The overload taking a bill id and an entity number; bill 2 is small, so SV-SMALL
            // matches.
            assertEquals("SV-SMALL", at(call("IDISchemaService", "findMatchSchema", 2L, BILL), "$[0].number"));
        }

        @Test
        void executeSchemaIsRefusedAndBehindTheLicenceAuditsTheBill() {
            String refused = (String) call("IDISchemaService", "executeSchema", bill(1));
            // Even the refused answer carries the display flags.
            assertEquals(JSON.parse("{'status':'nolicense','isPC':true,'isExpend':true,'isHighLight':false}"), JSON.parse(refused));

            // 与 executeSchemaByPageId 相同：执行已匹配的方案，PC 转换
            SchemaResult result = new SchemaExecutor().execute(big, BILL, 1L, bill(1), null, false);
            Map<String, Object> pc = new IDISchemaResultPCDataConvert().convertObject(result, big);
            assertEquals("success", at(pc, "$.status"));
            // Bill 1 scores 40: d3 gets its full 10 because the AI audit did not run, and d1 loses
            // all 40 because the amount is over 5000. a2 is not started for a large bill, so d2
            // counts its full 30. d4 is disabled and adds nothing.
            assertEquals("40分", at(pc, "$.headerList[0].mainDesc[0].content"));
            assertEquals("金额超过5000", at(pc, "$.cardModelList[0].entity[0].mainDesc[1].content"));

            // 示例数据：DEMO-01 的事由敏感词（本地词库检测），含“好处费”的单据告警，无敏感词的单据通过且得方案满分
            DataStore.reset();
            // Resolved against the working directory, so the test must run from the module folder.
            DataStore.loadFile("../stubs/examples/demo.json");
            assertEquals("alarming", demoKeyword(demoRun(2002L)).getStatus());
            SchemaResult clean = demoRun(2001L);
            assertEquals("green", demoKeyword(clean).getStatus());
            // For the clean bill the score equals the sum of every decision's mark in every area,
            // i.e. nothing was deducted.
            assertEquals(clean.getAreaResults().stream().flatMap(area -> area.getArea().getDecision().stream())
                    .mapToInt(Decision::getMark).sum(), clean.getScore());
        }

        private SchemaResult demoRun(long billId) {
            DynamicObject demoBill = BusinessDataServiceHelper.loadSingle(billId, "demo_expensebill");
            // Asserts that the first matched schema is DEMO-01 before running it, so a change in
            // the demo data fails here rather than in the status checks.
            Schema demo = new SchemaSearcher().matchAll(demoBill).get(0);
            assertEquals("DEMO-01", demo.getNumber());
            return new SchemaExecutor().execute(demo, "demo_expensebill", billId, demoBill, null, false);
        }

        private DecisionResult demoKeyword(SchemaResult result) {
            return result.getAreaResults().get(0).getDecisionResults().get(0);
        }

        @Test
        void billControlOfAnUnsavedBillIsStoppedByTheForceItem() {
            DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject(BILL);
            unsaved.set("amount", 9000);
            // The unsaved bill has no stored copy, and billControl still stops at the licence.
            assertEquals("{\"status\":\"nolicense\"}", call("IDISchemaService", "billControl", unsaved));

            // 与 billControl 相同：方案有控制时按单据数据构建上下文执行，转为操作控制结果
            SchemaExecutor executor = new SchemaExecutor();
            // The context is built from the bill object itself, because an unsaved bill cannot be
            // loaded by id.
            SchemaContext context = executor.buildContext(big, BILL, unsaved);
            Map<String, Object> op = new IDISchemaResultOpDataConvert().convertObject(executor.executeSchema(big, context), big);
            // 9000 breaks the FORCE item d1, giving controlStatus 2. Its content line joins the
            // decision name and the rule name with a full-width colon.
            assertEquals("2", op.get("controlStatus"));
            assertEquals("存在以下检查项不通过", op.get("title"));
            assertEquals(Arrays.asList("超额：金额超过5000"), op.get("content"));
        }

        @Test
        void querySchemaBasicInfoOfPresentAndMissingSchema() {
            ServiceResult<?> found = (ServiceResult<?>) call("IDISchemaService", "querySchemaBasicInfo", 901L);
            assertTrue(found.isSuccess());
            // modifytime comes back as epoch milliseconds rather than a Date.
            assertEquals(Map.of("number", "SV-BIG", "name", "大额检查", "sourceentitynumber", BILL, "modifytime", 1700000000000L),
                    found.getData());

            ServiceResult<?> missing = (ServiceResult<?>) call("IDISchemaService", "querySchemaBasicInfo", 999L);
            assertFalse(missing.isSuccess());
            assertEquals("单据ID不存在。", missing.getMessage());
        }
    }

    @Nested
    class ParallelRun {

        /** 与并行服务相同：启动并行执行，再按页面轮询结果直到结束 */
        private Object runAndPoll() throws InterruptedException {
            // Right after the start the result carries score -2, not a final score; the real
            // outcome comes only from polling.
            SchemaResult started = new SchemaParallelExecutor().execute(big, BILL, 1L, "page1", false);
            assertEquals(-2, started.getScore());
            return poll();
        }

        private Object poll() throws InterruptedException {
            Object polled = null;
            // Polls at most 100 times, 50 ms apart (about 5 s), until $.end is true. The last
            // answer is returned even when the run has not ended, so the callers' assertions fail
            // then.
            for (int i = 0; i < 100 && (polled == null || !Boolean.TRUE.equals(at(polled, "$.end"))); i++) {
                Thread.sleep(50);
                polled = call("IDISchemaParallelService", "querySchemaResult", bill(1), "page1");
            }
            return polled;
        }

        @Test
        void querySchemaResultPollsUntilTheRunEnds() throws InterruptedException {
            Object polled = runAndPoll();
            assertEquals(true, at(polled, "$.parallel"));
            assertEquals(true, at(polled, "$.end"));
            assertEquals("40分", at(polled, "$.headerList[0].mainDesc[0].content"));
            assertEquals("金额超过5000", at(polled, "$.cardModelList[0].entity[0].mainDesc[1].content"));
            // 单据改为小额后再轮询同一次执行：小额子模板按执行时未启动计分，分数不变
            DynamicObject edited = bill(1);
            // Changing the stored amount after the run does not change the polled score, because
            // polling reads the recorded run.
            edited.set("amount", 500);
            SaveServiceHelper.save(new DynamicObject[]{edited});
            assertEquals("40分", at(call("IDISchemaParallelService", "querySchemaResult", bill(1), "page1"),
                    "$.headerList[0].mainDesc[0].content"));
        }

        @Test
        void pollScoresAttachmentAuditLikeTheSchemaExecutor() throws InterruptedException {
            // 需要AI附件审核的执行：启用的附件审核已执行，禁用的不计分，超额扣一半，轮询与方案执行器同为 20 分
            Schema audit = saveSchema(901L, "SV-BIG", "大额检查", OBJ + "amount > 1000", "[{'pk':'a1','title':'附件','decision':["
                    + "{'pk':'d5','name':'合同','mark':10,'matchType':'aiattachment'},"
                    + "{'pk':'d6','name':'停用','mark':40,'matchType':'aiattachment','enabled':false},"
                    + "{'pk':'d7','name':'超额','mark':40,'matchType':'linkup_bill','linkUpBillConfig':{'checkType':'CheckBillContent',"
                    + "'relation':'SELF'},'rules':[{'name':'金额超过5000','rule':{'script':'" + OBJ + "amount > 5000'},"
                    + "'deductionGradePercent':50,'pass':false,'decisionStatus':'alarming'}]}]}]");
            // The seventh argument turns the AI attachment audit on. The asserted 20 is d5 0 after
            // its audit ran, plus d6 0 because it is disabled, plus d7 40 minus 20 at 50%
            // deduction.
            SchemaExecutor.ExecuteParam param = new SchemaExecutor.ExecuteParam(audit, BILL, 1L, null, "page1", false, true, false);
            assertEquals(20, new SchemaExecutor().execute(param).getScore());
            // Runs again under page1, so poll() reads this run and not an earlier one.
            new SchemaParallelExecutor().execute(param);
            assertEquals("20分", at(poll(), "$.headerList[0].mainDesc[0].content"));
            // 不需要附件审核的执行：附件审核都未执行，与方案执行器相同都计满分
            param = new SchemaExecutor.ExecuteParam(audit, BILL, 1L, null, "page1", false, false, false);
            // Without the audit, 70 = d5 10 + d6 40 (neither ran, so both count in full) + d7 20.
            assertEquals(70, new SchemaExecutor().execute(param).getScore());
            new SchemaParallelExecutor().execute(param);
            assertEquals("70分", at(poll(), "$.headerList[0].mainDesc[0].content"));
        }

        @Test
        void panelPollAfterAnItemWasRemovedFromTheSchema() throws InterruptedException {
            runAndPoll();
            // 执行后方案删去了“超额”检查项：其执行记录已无对应检查项，带附件审核统计的轮询照常转换
            saveSchema(901L, "SV-BIG", "大额检查", OBJ + "amount > 1000", "[{'pk':'a1','title':'金额','decision':[]}]");
            // The overload taking a bill id, an entity, a page and an options map. The card still
            // shows d1's rule although d1 is gone from the schema.
            Object polled = call("IDISchemaParallelService", "querySchemaResult", 1L, BILL, "page1", Map.of("needAiAttachment", true));
            assertEquals("金额超过5000", at(polled, "$.cardModelList[0].entity[0].mainDesc[1].content"));
        }

        @Test
        void failedRunWithoutItemsIsAnException() {
            // 检查项类型不支持：并行执行失败且没有检查项记录，轮询结果为异常，不计满分
            Schema broken = saveSchema(901L, "SV-BIG", "大额检查", OBJ + "amount > 1000",
                    "[{'pk':'a1','title':'金额','decision':[{'pk':'d1','name':'未知','mark':100,'matchType':'nosuch'}]}]");
            // The unknown matchType nosuch makes the parallel run end in exception status with no
            // item records.
            assertEquals("exception", new SchemaParallelExecutor().execute(broken, BILL, 1L, "page1", false).getStatus());
            Object polled = call("IDISchemaParallelService", "querySchemaResult", bill(1), "page1");
            assertEquals(true, at(polled, "$.end"));
            assertEquals("exception", at(polled, "$.status"));
            assertEquals("数据加载异常，请联系管理员", at(polled, "$.headerList[0].mainDesc[0].content"));
        }

        @Test
        void schemaResultQueryServiceReadsTheStoredRun() throws InterruptedException {
            runAndPoll();
            // The bill id is passed as the string "1".
            Object stored = call("IDISchemaResultQueryService", "querySchemaResultByBill", "1", BILL);
            assertEquals("succeed", at(stored, "$[0].status"));
            assertEquals("金额", at(stored, "$[0].arearesults[0].area"));
            assertEquals("超额", at(stored, "$[0].arearesults[0].decisionresults[0].decision"));
            assertEquals("金额超过5000", at(stored, "$[0].arearesults[0].decisionresults[0].resultdescripts[0].showtext"));
            Map<?, ?> byPage = (Map<?, ?>) call("IDISchemaResultQueryService", "querySchemaResultByPkAndPageId", "1", "page1", BILL);
            // schemaid comes back as a string. A page id with no run gives an empty map rather
            // than null.
            assertEquals("901", byPage.get("schemaid"));
            assertTrue(((Map<?, ?>) call("IDISchemaResultQueryService", "querySchemaResultByPkAndPageId", "1", "other", BILL))
                    .isEmpty());
        }
    }

    @Nested
    class OtherServices {

        @Test
        void refrenceQueryTellsWhichTemplatesAndRuleRepositoriesAreUsed() {
            List<Long> ids = Arrays.asList(31L, 32L);
            // Template 31 is in use and 32 is not; for rule repositories it is the other way
            // round, as the loaded data has them.
            assertEquals(Map.of(31L, true, 32L, false), call("IDIRefrenceQueryService", "queryFgptasTemplate", ids));
            assertEquals(Map.of(31L, false, 32L, true), call("IDIRefrenceQueryService", "queryFgptasRuleRepo", ids));
        }

        @Test
        void upgradeFillsTheIndexOfTrainAndPlaneInvoices() {
            UpgradeResult result = (UpgradeResult) call("IDISchemaUpgradeInvoiceService", "beforeExecuteSqlWithResult",
                    "", "", "", "");
            assertTrue(result.isSuccess());
            assertEquals("total of data 2", result.getLog());
            // The index joins key=value pairs with "|". Invoice 53 gets only a train number and
            // invoice 54 stays empty.
            assertEquals("printingSequenceNo=P001|trainNum=G1|invoiceDate=2024-03-01", index(51));
            assertEquals("electronicTicketNum=E1|customerIdentityNum=ID9|printNum=N3", index(52));
            assertEquals("trainNum=D2", index(53));
            assertEquals("", index(54));
        }

        private String index(long invoiceId) {
            return BusinessDataServiceHelper.loadSingle(invoiceId, "idi_invoice").getString("indexfield");
        }

        @Test
        void batchMessageSavesTheInvoicesOfTheBill() {
            String response = "{'errcode':'0000','data':{'invoice':[{'invoiceType':'9','invoiceNo':'88','trainNum':'G7',"
                    + "'checkStatus':'2'}]}}";
            // The stored invoice's imagenumber IMG-1 appears nowhere in the message.
            IDIMqMessagePublisher.sendBatSaveInvoiceAction(Arrays.asList(
                    IDIMqMessagePublisher.createOf("1", BILL, "cid", "sec", "bxd", Arrays.asList(response))));
            // Filtering a copy leaves the store's own row list untouched.
            List<DynamicObject> saved = new ArrayList<>(DataStore.get().rows("idi_invoice"));
            saved.removeIf(invoice -> !"1".equals(invoice.getString("billid")));
            assertEquals(1, saved.size());
            DynamicObject invoice = saved.get(0);
            assertEquals("88|IMG-1|cid|bxd|" + BILL + "|trainNum=G7", String.join("|", invoice.getString("invoiceno"),
                    invoice.getString("imagenumber"), invoice.getString("clientid"), invoice.getString("bxdkey"),
                    invoice.getString("billtype"), invoice.getString("indexfield")));
        }

        @Test
        void badMessageIsDeniedThenDiscardedOnResend() {
            // A one-element array, so the anonymous acker can record which outcome was chosen.
            String[] settled = new String[1];
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String id) {
                    settled[0] = "ack";
                }

                @Override
                public void deny(String id) {
                    settled[0] = "deny";
                }

                @Override
                public void discard(String id) {
                    settled[0] = "discard";
                }
            };
            InvoiceConsumer consumer = new InvoiceConsumer();
            // The same unreadable payload is denied when the third argument is false and discarded
            // when it is true, the resend in the test's name.
            consumer.onMessage("not a map", "m1", false, acker);
            assertEquals("deny", settled[0]);
            consumer.onMessage("not a map", "m1", true, acker);
            assertEquals("discard", settled[0]);
        }
    }
}
