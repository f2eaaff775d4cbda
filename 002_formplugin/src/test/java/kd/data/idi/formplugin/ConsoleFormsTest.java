package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.standin.ConsoleHost;
import kd.bos.standin.DataStore;

/** The console host's form commands: the licence refusal, a child form as the current page, data returned on close. */
class ConsoleFormsTest {
    @Test
    void formCommandsDriveThePagesThroughThePlugins() {
        DataStore.reset();
        DataStore.loadResource("forms-data.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ConsoleHost host = new ConsoleHost(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        for (String line : new String[]{"list idi_schema", "open idi_alarm_config {\"entitynumber\":\"test_bx\"}", "click btnok",
                "set filtergridap {\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"1\",\"value\":[{\"value\":\"9\"}]}]}",
                "op newentry", "click propdisplayname", "select entryentity 0", "click btnok", "click btnok", "show"}) {
            host.execute(line);
        }
        String[] out = bytes.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals("refused: 当前环境没有许可分组“PRO_IDI”的许可，请联系管理员。", out[0]);
        assertEquals("error: “条件配置”不能为空。", out[2]);
        assertEquals("opened [2] idi_fieldlist 字段列表 from [1] idi_alarm_config 事件重复", out[3]);
        assertEquals("closed [2] idi_fieldlist 字段列表, returned: [[\"billno\",\"单据编号\"]]", out[4]);
        assertEquals("current page [1] idi_alarm_config 事件重复", out[5]);
        assertTrue(out[6].startsWith("closed [1] idi_alarm_config 事件重复, returned: {\"checkVote\":false,"), out[6]);
        assertEquals("error: no page is open: open <form id> or list <entity>", out[7]);
    }

    @Test
    void pickTakesBaseDataThroughTheLookupAndDisabledButtonsRefuse() {
        DataStore.reset();
        DataStore.loadResource("forms-data.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ConsoleHost host = new ConsoleHost(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        for (String line : new String[]{"open idi_keyword_config {\"entitynumber\":\"test_bx\"}", "op newentry",
                "set field#0 description", "pick keyword#0 501", "click btnok", "open idi_param_config 1330244124133102592",
                "set param_key other"}) {
            host.execute(line);
        }
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("\"keywordLibraryIds\":[501],\"propertyName\":\"description\""), out);
        assertTrue(out.endsWith("error: param_key is disabled\n"), out);
    }
}
