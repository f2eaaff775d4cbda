/*
 * Runs decisions whose checks reach other services or outside servers: an NLP keyword service, the
 * general ledger, linked bills in this or another tenant, attachment recognition, the finance
 * assistant and extension checks. The tests assert status, show text, deductions, highlights and
 * the calls the servers received. Each test starts from the data that load() puts in place. A test
 * that starts an OutsideServer keeps it in server so stop() shuts it down, and most runs first
 * remove a parameter from the cache. Cases build a schema with one area and one decision, execute
 * it, and read the single decision result.
 */
package kd.data.idi.engine;

import static kd.data.idi.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.data.idi.model.AttachmentHighLight;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.ext.data.idi.model.LinkUpBillHighLight;
import kd.bos.ext.data.idi.sdk.IExtDecisionPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OpenApiHost;
import kd.bos.standin.outside.CosmicTenantServer;
import kd.bos.standin.outside.LinCaiAttachmentServer;
import kd.bos.standin.outside.NlpSensitiveWordServer;
import kd.bos.standin.outside.OutsideServer;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Schema;
import kd.data.idi.util.HighLightBuilder;

/**
 * 经由其他应用微服务或外部服务器的检查项（NLP 敏感词、总账余额、跨租户关联单据、令才/视觉识别/财务助手附件检查、
 * 扩展检查项），均在许可检查之后执行
 */
public class ConnectedDecisionsTest {

    /**
     * JUnit creates a new test instance for each test, so this is null for any test that starts no
     * OutsideServer, and stop() then does nothing; nested test classes set this same field of
     * their enclosing instance.
     */
    private OutsideServer server;

    @BeforeEach
    void load() {
        // Base data first, then the records of connected-data.json on top of it.
        loadData();
        DataStore.loadResource("connected-data.json");
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static void clearParam(String... keys) {
        for (String key : keys) {
            // Removes each key from the 'param' cache region, so the next run does not take that
            // parameter from the cache.
            CacheManager.del("param", key);
        }
    }

    /** 方案在某类单据上的检查结果（单检查项） */
    private static DecisionResult runOn(String entity, long billId, JSONObject decision) {
        // Builds a schema whose area "A" holds only the given decision, executes it for the given
        // entity and bill, and returns that one decision result; the nulls and true are passed to
        // execute as they are.
        Schema schema = schema(null, area("A", null, decision));
        return new SchemaExecutor().execute(schema, entity, billId, null, null, true)
                .getAreaResults().get(0).getDecisionResults().get(0);
    }

    @Test
    void keywordThroughTheNlpService() {
        // Sets and saves the keywordprovider application parameter to nlp before the NLP server
        // below is started and ai_host is removed from the cache.
        DynamicObject provider = BusinessDataServiceHelper.loadSingle("bos_appparameter", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", "keywordprovider")});
        provider.set("paramvalue", "nlp");
        SaveServiceHelper.save(new DynamicObject[]{provider});
        NlpSensitiveWordServer nlp = NlpSensitiveWordServer.serve(new JSONObject()).learn("k1", "差旅");
        server = nlp;
        clearParam("ai_host");

        DecisionResult hit = run(1, keyword(10));
        assertEquals("alarming", hit.getStatus());
        String hover = texts(hit.getFrontEndResult().getHoverContent().get(0)).toString();
        assertTrue(hover.contains("回扣") && hover.contains("差旅"), hover);
        // “红包”在白名单“红包封面”之内
        assertEquals("green", run(2, keyword(10)).getStatus());
        // Each of the two runs above makes exactly one request to the sensitive word endpoint.
        assertEquals(2, nlp.calls("/intelligent_finance/sensitiveword"));
        // 白名单与事由中的空格不影响白名单
        DynamicObject library = BusinessDataServiceHelper.loadSingle(21L, "idi_keyword_library");
        library.set("whitelist", "红包 封面");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(2L, BILL);
        bill.set("description", "红包 封面采购");
        SaveServiceHelper.save(new DynamicObject[]{library, bill});
        assertEquals("green", run(2, keyword(10)).getStatus());
    }

    @Test
    void generalLedgerShowsTheSupplierBalanceOfTheCurrentPeriod() {
        // The period runs from one day before now to two days after now, so the current moment
        // always falls inside it; 86400000 ms is one day.
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("id", 9L);
        period.set("beginDate", new Date(System.currentTimeMillis() - 86400000L));
        period.set("enddate", new Date(System.currentTimeMillis() + 2 * 86400000L));
        period.set("periodtype", 2L);
        SaveServiceHelper.save(new DynamicObject[]{period});
        JSONObject ledger = decision("供应商余额", "general_ledger", 0, "generalLedger", o("orgField", "orgid",
                "bookTypeId", 5L, "currencyId", 1L, "fieldNumber", "supplierid", "accountViewIds", a(1301001000000000001L, 1301001000000000002L),
                "asstactTypeFlexField", "f0001"));
        // Bill 41 of test_glbill gives a one-row table: the account name and the balance 1200.5.
        // The expected text is built with ExecutorHelper.currencyToString, so it follows that
        // formatter rather than a fixed string.
        List<List<Object>> table = runOn("test_glbill", 41, ledger).getStatisticsResult().getDataTable();
        assertEquals(1, table.size());
        assertEquals(Arrays.asList("应付账款", ExecutorHelper.currencyToString(new BigDecimal("1200.5"))), table.get(0));
    }

    @Nested
    class LinkUpBill {
        /**
         * Prefix that rule expressions use for the target bill's fields, next to OBJ for the
         * checked bill.
         */
        private final String src = SRC + "_billObj.";

        /**
         * Two rules: equal quantity totals on both bills, then a rule with no expression and
         * deduction 100, which the tests below show acting as the default. relation chooses which
         * linked bill is the target.
         */
        private JSONObject sameQty(String relation) {
            return decision("数量核对", "linkup_bill", 10, "matchBill", o("entityNumber", SRC, "billDisplayName", "上游测试单"),
                    "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", relation),
                    "rules", a(rule("数量一致", "sum_entry(" + OBJ + "entryentity.qty) == sum_entry(" + src + "entryentity.qty)", 0, true),
                            rule("数量不一致", null, 100, false)));
        }

        /**
         * Fails the test unless the decision produced exactly one linked-bill result.
         */
        private LinkUpBillResult only(DecisionResult result) {
            assertEquals(1, result.getLinkUpBillResults().size());
            return result.getLinkUpBillResults().get(0);
        }

        @Test
        void botpSourceAndLinkDownTarget() {
            // B1 由 S1 下推（数量合计均为5），又下推了 S2（数量合计6）
            assertTrue(only(run(1, sameQty("BOTP"))).isPass());
            // Under LINKDOWN the target is the downstream S2, whose total of 6 differs from B1's
            // 5, so the default rule's text is shown.
            LinkUpBillResult down = only(run(1, sameQty("LINKDOWN")));
            assertFalse(down.isPass());
            assertEquals("数量不一致", down.getShowText());
        }

        @Test
        void sourceBillOfAnotherTenant() {
            // Tenant t2 serves one SRC bill, id 501, with a single entry row of qty 4; it is
            // registered under tenant number T2, and botp_interface is removed from the cache
            // before the runs.
            CosmicTenantServer tenant = new CosmicTenantServer("t2", "a2", "s3cret", "integrator");
            tenant.bills(SRC, a(o("id", 501L, "billno", "T2-S1", "entryentity", a(o("item", "c", "qty", 4)))));
            tenant.start();
            server = tenant;
            tenant.register("T2", "integrator");
            clearParam("botp_interface");
            // B3 的源单在租户 t2
            assertTrue(only(run(3, sameQty("BOTP"))).isPass());
            // 令牌失效时重新取令牌；目标单指定为租户 t2 的单据
            tenant.expireTokens();
            // Same check, but the target is named explicitly as tenant T2's SRC bill, with its
            // tenant and account ids.
            JSONObject otherTenant = sameQty("BOTP");
            otherTenant.getJSONObject("linkUpBillConfig").put("mulTenantMatchBill", o("entityNumber", SRC,
                    "tenantNumber", "T2", "tenantId", "t2", "accountId", "a2"));
            assertTrue(only(run(3, otherTenant)).isPass());
            // Expected calls: the entity type API at least once, the data API three times over
            // both runs, and two logins, since the tokens were expired between the runs.
            assertTrue(tenant.calls("/kapi/v2/idi/getEntityMainTypeApi") > 0);
            assertEquals(3, tenant.calls("/kapi/v2/idi/getEntityDataApi"));
            assertEquals(2, tenant.calls("/api/login.do"));
        }

        @Test
        void noSourceBillGivesTargetMissing() {
            // B2 在本租户没有上游单，跨租户也没有：结果为目标单不存在
            assertEquals("数量核对：目标单上游测试单不存在", run(2, sameQty("BOTP")).getShowText());
        }

        @Test
        void headRuleShownWhenAllEntriesPassKeepsItsResult() {
            // 规则不涉及分录时不按分录分组：命中的结果保留，扣分随结果
            JSONObject same = rule("单号相符", OBJ + "srcno == " + src + "billno", 30, true);
            same.put("showAllEntryCheckTrue", true);
            DecisionResult result = run(1, decision("单号核对", "linkup_bill", 10, "matchBill", o("entityNumber", SRC),
                    "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "BOTP"),
                    "rules", a(same, rule("单号不符", null, 100, false))));
            assertEquals("单号相符", only(result).getShowText());
            // compareTo rather than equals, so 30 matches whatever scale the deduct percent
            // carries, such as 30.00.
            assertEquals(0, new BigDecimal(30).compareTo(result.getDeductPercent()));
        }

        @Test
        void customFunctionsReadAllRowsOfTheTargetBill() {
            // 启动条件只取 B1 的第1行（项目a）；函数取下游单 S2 的全部行（项目a、c），与本单不符
            for (String func : new String[]{"subset", "arrayDiff"}) {
                JSONObject d = decision("下游项目", "linkup_bill", 10, "matchBill", o("entityNumber", SRC),
                        "startCondition", cond(OBJ + "entryentity.qty < 3"),
                        "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "LINKDOWN"),
                        "rules", a(rule("项目相符", func + "(" + src + "entryentity.item, " + OBJ + "entryentity.item)", 0, true),
                                rule("项目不符", null, 100, false)));
                // The function name is the assertion message, so a failure shows which of the two
                // functions broke.
                assertEquals("项目不符", only(run(1, d)).getShowText(), func);
            }
        }

        @Test
        void highLightOfTheTargetBillKeepsItsFunctionFields() {
            // 页面执行时高亮：上游单 S1 的分录高亮带出函数 sum_entry 引用的数量字段
            Schema schema = schema(null, area("A", null, sameQty("BOTP")));
            // Highlighting is switched on in the schema, and execute gets page id page-1 and false
            // instead of the nulls and true that runOn passes.
            schema.setHighLight(true);
            DecisionResult result = new SchemaExecutor().execute(schema, BILL, 1L, null, "page-1", false)
                    .getAreaResults().get(0).getDecisionResults().get(0);
            // The second highlight entry belongs to the target bill; its first entry highlight
            // must list only qty, the field read by sum_entry.
            LinkUpBillHighLight target = (LinkUpBillHighLight) result.getHighLightList().get(1);
            assertEquals(SRC, target.getBillType());
            assertEquals(Set.of("qty"), target.getEntryHighLight()[0].getCustomFuncEntryFieldSet());
        }

        /** 有两个分录（entry、entryb：项目、数量）的单据 */
        private void loadTwoEntryBills() {
            // JSON for one entry definition with item and qty fields, left open after "key" so
            // each use appends its own entry name.
            String entry = "{\"fields\": [{\"key\": \"item\", \"type\": \"text\"}, {\"key\": \"qty\", \"type\": \"decimal\"}], \"key\": ";
            // Bill 1 pairs rows a, b and c with quantities 1/1, 2/2 and 5/6, so only row c
            // differs; bill 2 has one row a with 1 against 3.
            DataStore.load("{\"$metadata\": [{\"type\": \"bill\", \"number\": \"test_twobody\", \"fields\": [{\"key\": \"billno\", "
                    + "\"type\": \"text\"}], \"entries\": [" + entry + "\"entry\"}, " + entry + "\"entryb\"}]}],"
                    + "\"test_twobody\": [{\"id\": 1, \"billno\": \"E1\", \"entry\": [{\"item\": \"a\", \"qty\": 1}, {\"item\": \"b\", \"qty\": 2},"
                    + "{\"item\": \"c\", \"qty\": 5}], \"entryb\": [{\"item\": \"a\", \"qty\": 1}, {\"item\": \"b\", \"qty\": 2}, {\"item\": \"c\", \"qty\": 6}]},"
                    + "{\"id\": 2, \"billno\": \"E2\", \"entry\": [{\"item\": \"a\", \"qty\": 1}], \"entryb\": [{\"item\": \"a\", \"qty\": 3}]}]}");
        }

        @Test
        void crossEntryRuleRelatesRowsByItem() {
            // 跨分录规则：entry 与 entryb 按项目对应；“数量一致”全部行满足才显示，否则退回其各行扣分
            loadTwoEntryBills();
            String bill = "test_twobody_billObj.";
            JSONObject same = rule("数量一致", bill + "entry.qty == " + bill + "entryb.qty", 30, true);
            same.put("showAllCheckTrue", true);
            DecisionResult result = runOn("test_twobody", 1, decision("分录核对", "linkup_bill", 10,
                    "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "SELF", "crossEntryRule", o("filterCondition",
                            filter("entry.item", "41", "entryb.item"))),
                    "rules", a(same, rule("数量不同", bill + "entry.qty != " + bill + "entryb.qty", 60, true))));
            // Row c (5 against 6) makes 数量不同 the shown text; if the deduction differs from 20, the
            // actual value is printed as the failure message.
            assertEquals("数量不同", only(result).getShowText());
            assertEquals(0, new BigDecimal(20).compareTo(result.getDeductPercent()), result.getDeductPercent().toString());
        }

        @Test
        void entryRulesWithoutRowRelationFallBackToTheDefaultRule() {
            // 规则涉及两个分录但没有跨分录规则：逐行组合执行，未命中时取默认规则
            loadTwoEntryBills();
            String bill = "test_twobody_billObj.";
            // Bill 2's single pair (1 against 3) fails 数量一致, so the rule with no expression is
            // shown.
            DecisionResult result = runOn("test_twobody", 2, decision("分录核对", "linkup_bill", 10,
                    "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "SELF"),
                    "rules", a(rule("数量一致", bill + "entry.qty == " + bill + "entryb.qty", 0, true), rule("数量不一致", null, 100, false))));
            assertEquals("数量不一致", only(result).getShowText());
        }
    }

    @Nested
    class Attachments {
        /**
         * LC recognition result keyed by the file name invoice.pdf: buyer B1 and total 500.00,
         * each with a field type and a confidence.
         */
        private final JSONObject lcDocuments = o("invoice.pdf", o("voucherCode", "LC_INV", "detail", o(
                "buyer", o("value", "B1", "fieldType", "text", "confidence", 0.98),
                "total", o("value", "500.00", "fieldType", "amount", "confidence", 0.95))));

        private JSONObject lcCheck() {
            // The rule compares the recognised buyer, template field idi71_billObj.buyer, with the
            // checked bill's number; bill 1 is B1, so it passes.
            return decision("附件购买方", "attachment", 10, "attachmentConfig", o("checkType", "CHECKBILLCONTENT",
                    "checkMethod", "LC", "lcTemplateId", 71L, "ruleList", a(
                            rule("购买方为本单", "idi71_billObj.buyer == " + OBJ + "billno", 0, true),
                            rule("购买方不符", null, 100, false))));
        }

        @Test
        void lcRecognitionComesBackThroughTheCallback() {
            LinCaiAttachmentServer lc = LinCaiAttachmentServer.serve(o("merchants", o("m1", o("secret", "k1",
                    "projectCode", "p1", "fileSecret", "fs1")), "documents", lcDocuments));
            server = lc;
            clearParam("attachment_recognition");
            DecisionResult result = run(1, lcCheck());
            assertEquals("购买方为本单", result.getAttachmentResults().get(0).getShowText(), result.getShowText());
            assertTrue(result.getAttachmentResults().get(0).isPass());
            // Recognition comes back through one call to the notify endpoint; the last answer the
            // server received must report status true, and one original attachment record must be
            // stored.
            assertEquals(1, lc.calls("/api-jindie/ifs/audit/notify"));
            assertTrue(lc.callbackAnswers().get(lc.callbackAnswers().size() - 1).contains("\"status\":true"));
            assertEquals(1, DataStore.get().rows("idi_originattachrecord").size());
        }

        @Test
        void customTemplateReadByTheVisualRecognitionService(@TempDir Path files) throws Exception {
            // Writes a text file as idi/invoice.pdf in the temp dir and points the file root
            // system property at that dir, so custom template 101 reads buyer B1 from it.
            Files.createDirectories(files.resolve("idi"));
            Files.write(files.resolve("idi/invoice.pdf"), "发票\n购买方：B1\n金额：500".getBytes(StandardCharsets.UTF_8));
            System.setProperty("kd.standin.fileRoot", files.toString());
            // OpenApiHost is not stored in server, so stop() does not stop it.
            OpenApiHost.ensureStarted();
            clearParam("attachment_recognition");
            DecisionResult result = run(1, decision("附件购买方", "attachment", 10, "attachmentConfig", o("checkType",
                    "CHECKBILLCONTENT", "checkMethod", "CUSTOM", "customTemplateId", 101L, "ruleList", a(
                            rule("购买方为本单", "idi101_billObj.buyer101 == " + OBJ + "billno", 0, true),
                            rule("购买方不符", null, 100, false)))));
            assertEquals("购买方为本单", result.getAttachmentResults().get(0).getShowText(), result.getShowText());
        }

        @Test
        void highLightOfARuleOnEntryAndSubEntryFields() {
            // 规则同时引用分录字段与子分录字段：高亮的分录字段按字段顺序，子分录字段排在其后
            DataStore.load("{\"$metadata\": [{\"type\": \"bill\", \"number\": \"test_subbill\", \"fields\": [{\"key\": \"billno\", "
                    + "\"type\": \"text\"}], \"entries\": [{\"key\": \"entryentity\", \"fields\": [{\"key\": \"qty\", \"type\": \"decimal\"}], "
                    + "\"entries\": [{\"key\": \"subentryentity\", \"fields\": [{\"key\": \"note\", \"type\": \"text\"}]}]}]}]}");
            String bill = "test_subbill_billObj.";
            // Builds the attachment highlight directly with HighLightBuilder, for row list [0] and
            // the attachmentpanel key, without running a check.
            List<BaseHighLight> highLights = new HighLightBuilder().buildAttachmentHighLight(0, "idi101_billObj.buyer101 == "
                    + bill + "entryentity.subentryentity.note && " + bill + "entryentity.qty > 0", "test_subbill",
                    EntityMetadataCache.getDataEntityType("test_subbill"), List.of(0), null, new String[]{"attachmentpanel"});
            assertArrayEquals(new String[]{"qty", "subentryentity.note"},
                    ((AttachmentHighLight) highLights.get(0)).getEntryHighLight()[0].getEntryFields());
        }

        private DecisionResult runAi(long billId, JSONObject aiConfig) {
            // Base config for the finance assistant check is template FT_CONTRACT with id 81;
            // putAll then adds the keys of aiConfig, replacing any key of the same name.
            JSONObject config = o("checkType", "CHECKBILLCONTENT", "fgptasTemplate", a(o("id", 81L, "number", "FT_CONTRACT")));
            config.putAll(aiConfig);
            Schema schema = schema(null, area("A", null, decision("附件智审", "aiattachment", 10, "aiAttachmentConfig", config)));
            // Uses the ExecuteParam form of execute with its extra flags and returns the first
            // decision result of area A.
            return new SchemaExecutor().execute(new SchemaExecutor.ExecuteParam(schema, BILL, billId, null, null, true, true, false))
                    .getAreaResults().get(0).getDecisionResults().get(0);
        }

        @Test
        void ruleRepositoryOfTheFinanceAssistant() {
            // Rule repository RR1 with deduction 50: bill 1 breaks the 300 limit in the contract
            // and is alarming, while bill 3 stays green.
            JSONObject repo = o("enableRuleBase", true, "ruleRepoList", a(o("ruleRepo", o("id", 91L, "number", "RR1"),
                    "ruleRepoTip", o("zh_CN", "报销规则检查"), "percent", 50)));
            DecisionResult over = runAi(1, repo);
            assertEquals("alarming", over.getStatus());
            assertEquals("报销金额超过合同约定的300元", over.getShowText());
            assertEquals("green", runAi(3, repo).getStatus());
        }

        @Test
        void riskTipComparesBillAndAttachment() {
            // The risk tip compares the bill's amount field with FT_CONTRACT.total: bill 1
            // matches, while bill 3 differs and its text must contain 80.
            JSONObject tip = o("gptRiskTip", o("id", 95L, "number", "P1", "createOrg", o("id", 100L, "number", "O100")),
                    "gptRiskTipList", a(o("billPositionings", a("amount"), "gptRule", "金额一致", "gptTip", o("zh_CN", "金额核对"),
                            "percent", 100, "checkAttachmentField", a("FT_CONTRACT.total"))));
            assertEquals("green", runAi(1, tip).getStatus());
            DecisionResult differs = runAi(3, tip);
            assertEquals("alarming", differs.getStatus());
            assertTrue(differs.getShowText().contains("80"), differs.getShowText());
        }
    }

    @Test
    void extensionTypesByPluginAndByMicroService() {
        // Going by the decision names and the test name, the first decision runs through a plugin
        // and the second through a microservice. Bill 1's amount of 500 exceeds the limit of 300,
        // giving the text that checkAmountLimit builds.
        DecisionResult plugin = run(1, decision("插件检查", "61", 10));
        assertEquals("alarming", plugin.getStatus());
        assertEquals("金额500超过上限300", plugin.getShowText());
        assertEquals("green", run(3, decision("插件检查", "61", 10)).getStatus());
        // The microservice check is green for bill 3 and alarming for bill 2.
        DecisionResult service = run(3, decision("微服务检查", "62", 10));
        assertEquals("green", service.getStatus());
        assertEquals("alarming", run(2, decision("微服务检查", "62", 10)).getStatus());
    }

    /** 扩展检查项的实现：单据金额不超过参数 limit */
    public static String checkAmountLimit(String entityNumber, Object billPk, Map<String, String> params) {
        // Loads the bill by primary key and entity number; the bill needs an amount field and
        // params must hold limit, otherwise this throws.
        BigDecimal amount = BusinessDataServiceHelper.loadSingle(billPk, entityNumber).getBigDecimal("amount");
        BigDecimal limit = new BigDecimal(params.get("limit"));
        // Strictly greater: an amount equal to the limit is not over it.
        boolean over = amount.compareTo(limit) > 0;
        // Returns JSON with status and showText; stripTrailingZeros plus toPlainString prints
        // 500.00 as 500 rather than 5E+2, giving 金额500超过上限300.
        return o("status", over ? "alarming" : "green", "showText", over ? "金额" + amount.stripTrailingZeros().toPlainString()
                + "超过上限" + limit : "金额未超过上限").toJSONString();
    }

    public static class AmountLimitPlugin implements IExtDecisionPlugin {
        @Override
        public String execute(String srcEntityNumber, Object billPk, String decisionName, Map<String, String> paramMap) {
            // Plugin form of the same check; the decision name is not used.
            return checkAmountLimit(srcEntityNumber, billPk, paramMap);
        }
    }
}
