/*
 * JUnit 5 tests run checks that call outside services against local HTTP servers started from
 * outside-data.json: invoice lookup, invoice cloud, AI text similarity, news and company
 * information, and parcel tracking. Before each test the data is reloaded and the servers are
 * started again, with parameter and token cache entries cleared. After all tests the servers stop.
 * Most tests build a single check item, run it on test_outbill through OutsideTestSupport.run, and
 * compare compact per-invoice or per-parcel summaries. Several tests first change server data,
 * config rows or parameters, and they depend on evicting the cache entries those changes affect.
 */
package kd.data.idi.engine;

import static kd.data.idi.engine.EngineTestSupport.a;
import static kd.data.idi.engine.EngineTestSupport.decision;
import static kd.data.idi.engine.EngineTestSupport.o;
import static kd.data.idi.engine.OutsideTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.outside.DaasServer;
import kd.bos.standin.outside.Kuaidi100Server;
import kd.bos.standin.outside.PiaoZoneServer;
import kd.data.idi.data.Courier;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.engine.courier.service.ICourierService;
import kd.data.idi.mq.IDIMqMessagePublisher;

/**
 * 访问外部系统的检查项：发票（票据中心替代服务器、发票云服务）、新闻与工商信息、物流，均在许可检查之后执行
 */
class OutsideDecisionsTest {

    @BeforeEach
    void serve() {
        // Also runs before the tests in the nested classes, because JUnit applies outer
        // @BeforeEach methods to @Nested tests.
        loadAndServe();
    }

    @AfterAll
    static void stop() {
        // Static because @AfterAll runs once for the class, without an instance, under the default
        // lifecycle.
        stopServers();
    }

    /** 每张发票的规则结果，如 "A001+ A002-" */
    private static Map<String, String> rules(DecisionResult result) {
        // A LinkedHashMap keeps the result's invoice order, so toString comparisons depend on that
        // order. For example, an invoice that passes A001 and fails A002 maps to "A001+ A002-",
        // and an invoice with no rule results maps to an empty string.
        Map<String, String> map = new LinkedHashMap<>();
        for (InvoiceImageResult invoice : result.getInvoiceImageResults()) {
            map.put(invoice.getInvoiceNo(), invoice.getRuleResults().stream()
                    .map(r -> r.getRuleNo() + (r.isPass() ? "+" : "-")).collect(Collectors.joining(" ")));
        }
        return map;
    }

    @Nested
    class PiaoZoneInvoices {
        /**
         * Turns on every built-in invoice check at once, plus one custom rule on
         * idi_vatinvoice_spe invoices. The expectations below show the custom rule's result as
         * C000.
         */
        private final JSONObject allRules = decision("发票检查", "invoice", 10, "invoiceConfig", o(
                "crossOneYear", true, "requestDateField", "bizdate", "fromDate", "2024-01-01", "certifiedOfInvoice", true,
                "duplicate", true, "checkInvoiceHeader", true, "buyerTaxCode", true, "companyFieldName", "org",
                "completedOfSalerInfo", true, "completedOfBuyerInfo", true, "completedOfStamp", true,
                "fullAmountOfAllInvoices", true, "amountFieldName", "amount", "continuousNumber", true, "numberRange", 1,
                "customList", a(o("invoiceType", "idi_vatinvoice_spe", "ruleList", a(o("name", "专票超额",
                        "showWords", "专票金额超过200", "pass", false, "decisionStatus", "alarming",
                        "condition", o("script", "idi_vatinvoice_spe_billObj.totalamount > 200")))))));

        /**
         * Configures only the cross-year check, which reports as A001. Tests use it where the call
         * counts matter more than the rule output.
         */
        private final JSONObject crossYear = decision("跨年", "invoice", 10, "invoiceConfig", o(
                "crossOneYear", true, "requestDateField", "bizdate", "fromDate", "2024-01-01", "companyFieldName", "org"));

        @Test
        void rulesA001ToA011AndACustomRuleOnTheFetchedInvoices() {
            // Bill 1 gets two invoices from the invoice server, keyed by invoice number.
            DecisionResult result = run(1, allRules);
            Map<String, String> expected = new LinkedHashMap<>();
            // 专票：重复（单据 O2 也用过）、销方开户行为空、与 00001002 连号、自定义规则命中
            expected.put("00001001", "A001+ A002+ A003- A004+ A005+ A006- A007+ A011- C000-");
            // 普票：2022 年开票、查验不通过、抬头与税号不符、连号
            expected.put("00001002", "A001- A002- A003+ A004- A005- A011-");
            assertEquals(expected, rules(result));
            assertEquals("IMG-1", result.getInvoiceImageResults().get(0).getImageNo());
            // 发票合计 400 少于报销金额 500
            InvoiceImageRuleResult fullAmount = result.getInvoiceImageRuleResults().stream()
                    .filter(r -> r != null && "A009".equals(r.getRuleNo())).findFirst().get();
            assertFalse(fullAmount.isPass());
            assertEquals(Arrays.asList("¥400.00", "¥500.00"), Arrays.asList(fullAmount.getFullAmounts()));
            // Each fetched invoice is saved as one idi_invoice row with billid "1".
            assertEquals(2, DataStore.get().rows("idi_invoice").stream().filter(r -> "1".equals(r.getString("billid"))).count());
            // 单据 O2 有识别失败的发票：A010 代替 A009，按错误码分组去重（未知码归入 -1）；A008 盖章检查尚未实现，不出结果
            DecisionResult failed = run(2, allRules);
            assertEquals("A001+ A002+ A003- A004- A005- A006- A007- A010- A011- C000-", failed.getInvoiceImageRuleResults().stream()
                    .filter(r -> r != null).map(r -> r.getRuleNo() + (r.isPass() ? "+" : "-")).collect(Collectors.joining(" ")));
            // The expected string is the invoice list under code "1" as printed by List.toString,
            // then a dash, then the single invoice under "-1".
            assertEquals("[00009001]-00009002", failed.getFailureInvoiceMap().get("1").stream().map(f -> f.getInvoiceNo())
                    .collect(Collectors.toList()) + "-" + failed.getFailureInvoiceMap().get("-1").get(0).getInvoiceNo());
        }

        @Test
        void theTokenIsCachedAndAnExpiredOneIsRenewedOnce() {
            // Two runs ask for a token once and query twice, because the token is cached. After
            // expireTokens, the third run's query is refused, a new token is fetched and the query
            // is retried. That gives 2 token calls and 2 + 2 = 4 queries.
            PiaoZoneServer server = server("piaozone");
            run(1, crossYear);
            run(1, crossYear);
            assertEquals(1, server.calls(PiaoZoneServer.TOKEN_PATH));
            assertEquals(2, server.calls(PiaoZoneServer.QUERY_PATH));

            server.expireTokens();
            DecisionResult result = run(1, crossYear);
            assertEquals(2, server.calls(PiaoZoneServer.TOKEN_PATH));
            assertEquals(4, server.calls(PiaoZoneServer.QUERY_PATH));
            assertEquals("{00001001=A001+, 00001002=A001-}", rules(result).toString());
        }

        @Test
        void continuousNumberSkipsUnsupportedInvoices() {
            // 单据 O3 的发票：两张连号专票与一张不在检测范围内、号码非数字的票
            ((PiaoZoneServer) server("piaozone")).load(JSON.parseObject("{'expenses': {'test_outbill_3': ["
                    + "{'invoiceType': '4', 'invoiceCode': '3100', 'invoiceNo': '00003001', 'invoiceDate': '2024-03-01', 'totalAmount': '30.00'},"
                    + "{'invoiceType': '4', 'invoiceCode': '3100', 'invoiceNo': '00003002', 'invoiceDate': '2024-03-01', 'totalAmount': '30.00'},"
                    + "{'invoiceType': '99', 'invoiceNo': 'ETC-01', 'invoiceDate': '2024-03-02', 'totalAmount': '20.00'}]}}"));
            DecisionResult result = run(3, decision("连号", "invoice", 10, "invoiceConfig", o(
                    "continuousNumber", true, "numberRange", 1, "companyFieldName", "org")));
            // 不支持检测的票不参与连号检查，其余两张互为连号
            assertEquals("{00003001=A011-, 00003002=A011-, ETC-01=}", rules(result).toString());
        }

        @Test
        void customRuleReadsTheDashedInvoiceDate() {
            // 测试数据中的专票元数据不含开票日期，此处补上
            DataStore.load("{\"$metadata\": [{\"number\": \"idi_vatinvoice_spe\", \"name\": \"增值税专用发票\", \"fields\": ["
                    + "{\"key\": \"totalamount\", \"type\": \"decimal\"}, {\"key\": \"invoicedate\", \"type\": \"date\"}]}]}");
            DecisionResult result = run(1, decision("开票日期", "invoice", 10, "invoiceConfig", o("companyFieldName", "org",
                    "customList", a(o("invoiceType", "idi_vatinvoice_spe", "ruleList", a(o("name", "近期开票",
                            "showWords", "30天内开票", "pass", false, "decisionStatus", "alarming",
                            "condition", o("script", "dateDiffUnit(idi_vatinvoice_spe_billObj.invoicedate, "
                                    + "test_outbill_billObj.bizdate) <= 30"))))))));
            // 开票日期 2024-03-01 距申请日期 2024-03-10 共 9 天
            assertEquals("{00001001=C000-, 00001002=}", rules(result).toString());
        }

        /** 报销单号取自分录字段：分录为空时仍按单据本身查询发票 */
        @Test
        void anEmptyEntryOfTheCustomParamStillQueriesTheBill() {
            // Defines test_outentrybill with an expenseentry entry but gives bill 5 no entry rows,
            // so the bxdkey path yields nothing.
            DataStore.load("{\"$metadata\": [{\"number\": \"test_outentrybill\", \"name\": \"分录报销单\", \"type\": \"bill\", "
                    + "\"fields\": [{\"key\": \"billno\", \"type\": \"text\"}, {\"key\": \"org\", \"type\": \"org\"}, "
                    + "{\"key\": \"bizdate\", \"type\": \"date\"}], "
                    + "\"entries\": [{\"key\": \"expenseentry\", \"fields\": [{\"key\": \"bxdkey\", \"type\": \"text\"}]}]}], "
                    + "\"test_outentrybill\": [{\"id\": 5, \"billno\": \"E5\", \"org\": 100000, \"bizdate\": \"2024-03-10\"}]}");
            ((PiaoZoneServer) server("piaozone")).load(JSON.parseObject("{'expenses': {'test_outentrybill_5': ["
                    + "{'invoiceType': '4', 'invoiceCode': '3100', 'invoiceNo': '00005001', 'invoiceDate': '2024-03-01', 'totalAmount': '30.00'}]}}"));
            JSONObject custom = decision("跨年", "invoice", 10, "invoiceConfig", o("crossOneYear", true, "requestDateField", "bizdate",
                    "fromDate", "2024-01-01", "companyFieldName", "org", "useCustomInvoiceParam", true,
                    "customInvoiceParam", o("bxdKey", "expenseentry.bxdkey")));
            // Calls the executor directly because run is fixed to test_outbill.
            DecisionResult result = new SchemaExecutor().execute(EngineTestSupport.schema(null, EngineTestSupport.area("A", null, custom)),
                    "test_outentrybill", 5L, null, null, true).getAreaResults().get(0).getDecisionResults().get(0);
            // The invoice is dated 2024-03-01 and the bizdate is 2024-03-10, the same year, so
            // A001 passes.
            assertEquals("{00005001=A001+}", rules(result).toString());
        }

        @Test
        void aWrongSecretGetsNoToken() {
            // Config row 601 holds the client secret used for the token request, so saving a wrong
            // value makes that request fail.
            DynamicObject config = BusinessDataServiceHelper.loadSingle(601L, "er_bd_kdinvoicecloudcfg");
            config.set("client_secret", "wrong");
            SaveServiceHelper.save(new DynamicObject[]{config});
            PiaoZoneServer server = server("piaozone");
            DecisionResult result = run(1, crossYear);
            // There is one token attempt and no query. The check stops with status none, and its
            // text joins the item name and the failure message with a colon.
            assertEquals(1, server.calls(PiaoZoneServer.TOKEN_PATH));
            assertEquals(0, server.calls(PiaoZoneServer.QUERY_PATH));
            assertEquals("none", result.getStatus());
            assertEquals("跨年:发票信息解析失败", result.getShowText());
        }
    }

    /** 发票消息中票据中心的回答为失败时，单据已保存的发票不被删除 */
    @Test
    void aFailedInvoiceMessageKeepsTheSavedInvoices() {
        // Bill 2 already has invoice 00001001 in idi_invoice, and the assertion expects that row
        // to remain after the error answer.
        IDIMqMessagePublisher.sendSaveInvoiceAction(BILL, "2", "{'errcode': '1003', 'description': 'access_token invalid'}",
                "pz-client", "pz-secret", true);
        assertEquals(Arrays.asList("00001001"), DataStore.get().rows("idi_invoice").stream()
                .filter(r -> "2".equals(r.getString("billid"))).map(r -> r.getString("invoiceno")).collect(Collectors.toList()));
    }

    /** 事由相似的重复单据：相似与否由 AI 服务判断 */
    @Test
    void alarmMarksABillWhoseReasonIsSimilar() {
        // Two filter rows, both with empty value lists: an org.id comparison and a SIMILAR
        // comparison on description.
        JSONObject similar = decision("相似事由", "alarm", 10, "alarm", o("filterCondition", o("filterRow", a(
                o("fieldName", "org.id", "compareType", "1", "logic", "0", "value", a()),
                o("fieldName", "description", "compareType", "SIMILAR", "logic", "0", "value", a()))),
                "failText", "疑似重复", "successText", "无重复"));
        assertEquals("疑似重复", run(3, similar).getShowText());
        assertEquals("无重复", run(2, similar).getShowText());
        // 回答不是 JSON 时给出本身的提示
        param("ai_host", ((DaasServer) server("daas")).url());
        assertTrue(run(3, similar).getShowText().startsWith("相似事由:文本相似判断失败"));
    }

    @Test
    void invoiceCloudFindsReuseAndSequenceFromItsInvoices() {
        // param evicts the cached switch, so invoice queries take the invoice cloud path on this
        // run.
        param("isUseInvoiceCloud", "true");
        DecisionResult result = run(1, decision("发票云", "invoice", 10, "invoiceConfig", o("certifiedOfInvoice", true,
                "duplicate", true, "continuousNumber", true, "serialNoField", "serialnos", "companyFieldName", "org")));
        assertEquals("{00002001=A002+ A003- A011-}", rules(result).toString());
        InvoiceImageResult invoice = result.getInvoiceImageResults().get(0);
        // 另一张报销单 O9 也关联了这张发票
        assertEquals(Arrays.asList("", "O9", "00002001", "SN1"), invoice.getDuplicatedList().get(0));
        // Checks only the first continuous-number group, whose second row must mention the
        // neighbouring invoice 00002002.
        assertTrue(invoice.getContinuousListMap().values().iterator().next().get(1).contains("00002002"));
    }

    @Nested
    class News {
        /**
         * Asks for news with newsCount 1 and for company information limited to the state and
         * legalPerson catalogs.
         */
        private final JSONObject news = decision("客户舆情", "news", 0, "news", o("filedName", "customer",
                "newsType", a(o("newsType", "news", "newsCount", "1"), o("newsType", "businfo")),
                "businessCatalogs", a("state", "legalPerson")));

        @Test
        void newsAndCompanyOnceTheDisclaimerIsAccepted() {
            NewsResult result = run(1, news).getNewsResult();
            assertEquals(Arrays.asList("星辰科技涉及诉讼"), result.getNewsList().stream().map(n -> n.getTitle()).collect(Collectors.toList()));
            assertEquals("存续", result.getCompanyList().get(0).getRegStatus());
            assertEquals("张三", result.getCompanyList().get(0).getLegalPersonName());
            assertNull(result.getCompanyList().get(0).getCreditCode());
        }

        @Test
        void nothingIsAskedWhileTheDisclaimerIsNotAccepted() {
            // Overwrites the disclaimer parameter row with false before the run.
            DataStore.load("{\"idi_param_config\": [{\"id\": 1330244124133102592, \"param_key\": \"disclaimer\", \"param_val\": \"false\"}]}");
            DecisionResult result = run(1, news);
            assertEquals("warnning", result.getStatus());
            assertNull(result.getNewsResult());
            // The empty request log shows that the check returned before making any outside call.
            assertTrue(((DaasServer) server("daas")).requests().isEmpty());
        }
    }

    @Nested
    class Logistics {
        @Test
        void storedParcelsAreReusedAndTheOthersQueried() {
            // The logistics item takes no configuration, and its parcels come from bill 1.
            DecisionResult result = run(1, decision("物流", "logistics_information", 0));
            Map<String, String> couriers = new LinkedHashMap<>();
            for (Courier c : result.getCourierDataResult().getCourierList()) {
                // A tracked parcel maps to its node count, and a failed one maps to its time
                // description, which carries the error text.
                couriers.put(c.getOrder(), c.isSuccess() ? c.getTableLine().size() + " nodes" : c.getTimeDesc());
            }
            // A HashMap is used because the courier order is not part of the assertion.
            Map<String, String> expected = new HashMap<>();
            expected.put("ZT300", "2 nodes");
            expected.put("SF100", "2 nodes");
            expected.put("YT200", "1 nodes");
            expected.put("YT404", "no route of yuantong YT404");
            assertEquals(expected, couriers);
            Kuaidi100Server server = server("kuaidi100");
            // Four parcels need only 3 queries because one is answered from stored rows. One token
            // serves all the queries. The 3 info rows and 1 error row are what is stored
            // afterwards.
            assertEquals(1, server.calls(Kuaidi100Server.TOKEN_PATH));
            assertEquals(3, server.calls(Kuaidi100Server.QUERY_PATH));
            assertEquals(3, DataStore.get().rows("idi_logistics_info").size());
            assertEquals(1, DataStore.get().rows("idi_logistics_errorinfo").size());
            // 库中原无集成 API，首次调用时由 resources/<编码>.dts 导入
            assertEquals("[data-idi-kuaidi100token, data-idi-kuaidi100]", DataStore.get().rows("isc_apic_script").stream()
                    .map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        }

        @Test
        void anExpiredTokenAnswered40018IsRenewed() {
            Kuaidi100Server server = server("kuaidi100");
            // A single parcel with no phone number. The first query caches a token, and
            // expireTokens invalidates it on the server. The second query is refused with 40018,
            // fetches a new token and retries, which gives 2 token calls and 3 queries.
            List<CourierParam> parcel = Arrays.asList(new CourierParam("YT200", "yuantong", "圆通", null));
            ICourierService.getInstance().query(parcel);
            server.expireTokens();
            DynamicObject info = ICourierService.getInstance().query(parcel).get(0);
            // query returns the saved idi_logistics_info object, whose entry rows hold the
            // tracking nodes.
            assertEquals("idi_logistics_info", info.getDataEntityType().getName());
            assertEquals("圆通运输中", info.getDynamicObjectCollection("dataentryentity").get(0).getString("context"));
            assertEquals(2, server.calls(Kuaidi100Server.TOKEN_PATH));
            assertEquals(3, server.calls(Kuaidi100Server.QUERY_PATH));
        }
    }

    /** executeSchemaCourier：服务在许可检查处拒绝；其后的执行只查询给定的物流单号 */
    @Test
    void schemaCourierQueriesTheGivenParcels() {
        DataStore.load("{\"idi_schema\": [{\"id\": 7001, \"number\": \"WL\", \"name\": \"物流方案\", \"enable\": \"1\"}]}");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, BILL);
        // Schema WL exists and is enabled, yet matching still stops at the license check, and the
        // first element carries status nolicense.
        assertEquals("nolicense", ((SchemaResult) new SchemaSearcher().match(bill, "WL")[0]).getStatus());

        Schema schema = EngineTestSupport.schema(null, EngineTestSupport.area("物流", null, decision("物流", "logistics_information", 0)));
        SchemaExecutor executor = new SchemaExecutor();
        // Passes false here, where run passes true. The context then gets explicit parcels, keyed
        // number_company, so executeSchema queries SF100 only and not the parcels on bill 1.
        SchemaContext context = executor.buildContext(schema, BILL, 1L, null, false);
        Map<String, CourierParam> parcels = new HashMap<>();
        parcels.put("SF100_shunfeng", new CourierParam("SF100", "shunfeng", "顺丰", "13912345678"));
        context.setCourierParam(parcels);
        String json = kd.data.idi.util.IDIJSONUtils.toJsonString(
                new IDISchemaResultPCDataConvert().convertObject(executor.executeSchema(schema, context), schema));
        // The converted PC output is checked as text: it must contain SF100 with its signed status
        // and must not contain YT200 from the bill.
        assertTrue(json.contains("SF100") && json.contains("顺丰已签收"), json);
        assertFalse(json.contains("YT200"), json);
        assertEquals(1, ((Kuaidi100Server) server("kuaidi100")).calls(Kuaidi100Server.QUERY_PATH));
    }
}
