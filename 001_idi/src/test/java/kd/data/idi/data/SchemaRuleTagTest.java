package kd.data.idi.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.data.idi.util.IDIJSONUtils;

/**
 * idi_schema.rule_tag 的解析（与 SchemaSearcher 相同：IDIJSONUtils.cast(ruleTag, Schema.class)）
 */
class SchemaRuleTagTest {

    private static final String RULE_TAG = """
            {"analysisMode": "0", "highLight": true,
             "startCondition": {"expression": "er_dailyreimbursebill_billObj.amount > 100",
                                "script": "er_dailyreimbursebill_billObj.amount > 100",
                                "exprTran": "金额 > 100", "description": {"zh_CN": "金额大于100"}},
             "grade": [
               {"condition": ">=80", "grade": 80, "showScript": "低风险", "showColor": "#40A03A", "billControl": "NOCONTROL"},
               {"condition": "<60", "grade": 60, "localeShowScript": {"zh_CN": "高风险"}, "showColor": "#FB2323", "billControl": "FORCE"}
             ],
             "area": [
               {"title": "关联检查", "pk": "a1",
                "startCondition": {"script": "er_dailyreimbursebill_billObj.billstatus == 'C'"},
                "decision": [
                  {"name": "上游单据检查", "matchType": "linkup_bill", "mark": 40, "enabled": true, "billControl": "CONFIREM", "pk": "d1",
                   "startCondition": {"script": "er_dailyreimbursebill_billObj.org.number == '100'"},
                   "linkUpBillConfig": {"checkType": "CheckBillContent", "relation": "SELF",
                       "matchCondition": {"filterCondition": {"filterRow": [
                           {"fieldName": "applier", "compareType": "41", "value": [{"value": "applier"}]}]}},
                       "deductionGradeConfigList": [{"seq": 1, "item": "NO_MATCH_RULE", "percent": 50, "pass": false},
                                                    {"seq": 2, "item": "STARTCONDITION_NOTMATCH", "percent": 0, "pass": true}]},
                   "rules": [{"name": "金额一致", "percent": 100, "rule": {"script": "a == b", "exprTran": "金额相等"}}],
                   "frontEndConfig": {"hoverFieldContents": [
                       {"billType": "srcbill", "propName": "billno", "displayName": "单号"},
                       {"billType": "er_tripreqbill", "propName": "reqamount"}]}},
                  {"name": "敏感词检测", "matchType": "keyword", "mark": 30,
                   "keywordConfig": {"items": [{"itemId": "k1", "propertyName": "description", "keywordLibraryIds": [11, 12]}]}}
                ]},
               {"title": "外部信息",
                "decision": [
                  {"name": "供应商新闻", "matchType": "news", "mark": 0, "enabled": false,
                   "news": {"filedName": "supplier", "businessCatalogs": ["state", "legalPerson"],
                            "newsType": [{"newsType": "news", "newsCount": "3"}, {"newsType": "businfo", "url": "http://127.0.0.1/c"}]}},
                  {"name": "单据流", "matchType": "billflow", "mark": 30,
                   "billFlowConfig": {"billTypeNumberOfDeadline": "er_tripreqbill", "dateFieldOfDeadline": "bizdate",
                                      "detailList": [{"billTypeNumber": "er_tripreqbill", "dateFieldName": "bizdate"}]}},
                  {"name": "重复报销", "matchType": "alarm", "mark": 0,
                   "alarm": {"filterCondition": {"filterRow": [{"fieldName": "amount", "compareType": "67", "logic": "0"}]}}}
                ]}
             ]}
            """;

    @Test
    void parsesRuleTagIntoSchemaAndBack() {
        Schema parsed = IDIJSONUtils.cast(RULE_TAG, Schema.class);
        // 方案保存到 rule_tag 时同样经 IDIJSONUtils 序列化，再读回应得到相同配置
        Schema schema = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(parsed), Schema.class);

        for (Schema s : Arrays.asList(parsed, schema)) {
            assertEquals(AnalysisMode.SCORE.getType(), s.getAnalysisMode());
            assertTrue(s.isHighLight());
            assertEquals("er_dailyreimbursebill_billObj.amount > 100", s.getStartCondition().getScript());
            assertEquals("金额大于100", s.getStartCondition().getDescription().getLocaleValue());

            List<GradeItem> grades = s.getGrade();
            assertEquals(2, grades.size());
            assertEquals(80f, grades.get(0).getGrade());
            assertEquals(BillControlTypeEnum.FORCE, grades.get(1).getBillControl());
            assertEquals("高风险", grades.get(1).getShowScript());
            assertTrue(s.gradeHasControl());

            Area area = s.getArea().get(0);
            assertEquals("关联检查", area.getTitle());
            assertEquals("er_dailyreimbursebill_billObj.billstatus == 'C'", area.getStartCondition().getScript());

            Decision linkUp = area.getDecision().get(0);
            assertEquals(MatchType.LINKUP_BILL, MatchType.convertFromMatchType(linkUp.getMatchType()));
            assertEquals(40, linkUp.getMark());
            assertEquals(BillControlTypeEnum.CONFIREM, linkUp.getBillControl());
            assertTrue(linkUp.hasControl());
            assertEquals("er_dailyreimbursebill_billObj.org.number == '100'", linkUp.getStartCondition().getScript());
            LinkUpBillConfig linkUpConfig = linkUp.getLinkUpBillConfig();
            assertEquals(Relation.SELF, linkUpConfig.getRelation());
            assertEquals(LinkUpBillConfig.CheckType.CheckBillContent, linkUpConfig.getCheckType());
            DeductionGradeConfig noMatchRule = linkUpConfig.getDeductionGradeConfigList().get(0);
            assertEquals(DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE, noMatchRule.getItem());
            assertEquals(50, noMatchRule.getPercent());
            assertFalse(noMatchRule.isPass());
            assertTrue(linkUpConfig.getDeductionGradeConfigList().get(1).isPass());
            assertEquals("a == b", linkUp.getRules().get(0).getRule().getScript());
            assertTrue(linkUp.dataIntegrity());

            // 悬浮框字段：源单字段与目标单字段分开抽取
            Set<String> srcFields = new HashSet<>();
            linkUp.getFrontEndConfig().extractProperties(srcFields, "er_dailyreimbursebill", true);
            assertEquals(Set.of("billno"), srcFields);
            Set<String> targetFields = new HashSet<>();
            linkUp.getFrontEndConfig().extractProperties(targetFields, "er_tripreqbill", false);
            assertEquals(Set.of("reqamount"), targetFields);

            KeywordConfigItem keywordItem = area.getDecision().get(1).getKeywordConfig().getItems().get(0);
            assertEquals("description", keywordItem.getPropertyName());
            assertEquals(Arrays.asList(11L, 12L), keywordItem.getKeywordLibraryIds());

            Decision news = s.getArea().get(1).getDecision().get(0);
            assertFalse(news.isEnabled());
            NewsConfig newsConfig = news.getNews();
            assertEquals("supplier", newsConfig.getFiledName());
            assertEquals(Arrays.asList("state", "legalPerson"), newsConfig.getBusinessCatalogs());
            assertEquals(NewsType.NEWS.getType(), newsConfig.getNewsType().get(0).getNewsType());
            assertEquals("3", newsConfig.getNewsType().get(0).getNewsCount());
            assertNull(newsConfig.getNewsType().get(0).getUrl());

            BillFlowConfig billFlow = s.getArea().get(1).getDecision().get(1).getBillFlowConfig();
            assertEquals("er_tripreqbill", billFlow.getBillTypeNumberOfDeadline());
            assertEquals("bizdate", billFlow.getDetailList().get(0).getDateFieldName());

            assertTrue(s.hasControl());
            // 执行方案前按分区、检查项的条件与配置抽取要加载的单据字段
            assertEquals(Set.of("id", "billstatus", "org.number", "applier", "billno", "description", "supplier", "amount"),
                    s.extractProperties("er_dailyreimbursebill"));
        }
    }

    @Test
    void hoverContentKeepsItsClickActionThroughStoredResult() {
        Map<String, Object> billData = new HashMap<>();
        billData.put(IDICoreConstant.HOVERCONTENT_BILLID, "1001");
        billData.put(IDICoreConstant.HOVERCONTENT_ENTITYNUMBER, "er_tripreqbill");
        DecisionFrontEndResult frontEnd = new DecisionFrontEndResult();
        frontEnd.addHoverContent(HoverContent.createTitle("单号"), HoverContent.createTitle("申请人"),
                HoverContent.createTitle("发票"));
        frontEnd.addHoverContent(HoverContent.createHref("TR-01", billData), HoverContent.createChat("张三", 7L),
                HoverContent.createViewInvoice("0001", "S1"));
        DecisionResult result = new DecisionResult();
        result.setFrontEndResult(frontEnd);

        // 检查结果以 JSON 保存，再读回转换给前端
        DecisionResult stored = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(result), DecisionResult.class);
        List<HoverContent> row = stored.getFrontEndResult().getHoverContent().get(1);

        HoverContent href = row.get(0);
        assertEquals(HoverContent.ContentType.HREF, href.getType());
        assertTrue(href.showBillFormAction());
        assertEquals("1001", href.getData().get(IDICoreConstant.HOVERCONTENT_BILLID));

        HoverContent chat = row.get(1);
        assertEquals(HoverContent.ContentType.CHAT, chat.getType());
        assertFalse(chat.showBillFormAction());
        assertEquals("7", chat.getData().get(IDICoreConstant.HOVERCONTENT_USERID));

        HoverContent invoice = row.get(2);
        assertEquals(HoverContent.ContentType.HREF, invoice.getType());
        assertFalse(invoice.showBillFormAction());
        assertEquals("S1", invoice.getData().get(IDICoreConstant.SERIALNO));

        assertFalse(stored.getFrontEndResult().getHoverContent().get(0).get(0).showBillFormAction());
    }
}
