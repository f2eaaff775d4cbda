package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;

class IDIDisclaimerUtilTest {
    private static final long ID_DISCLAIMER = 1330244124133102592L;
    private static final String NEWS_RULE = "{\"area\":[{\"decision\":[{\"matchType\":\"alarm\",\"enabled\":true},"
            + "{\"matchType\":\"news\",\"enabled\":true}]}]}";
    private static final String NEWS_OFF_RULE = "{\"area\":[{\"decision\":[{\"matchType\":\"news\",\"enabled\":false},"
            + "{\"matchType\":\"keyword\",\"enabled\":true}]}]}";

    @BeforeEach
    void cleanStore() {
        DataStore.reset();
    }

    @Test
    void noConfigMeansAccepted() {
        assertTrue(IDIDisclaimerUtil.disclaimerStatus());
    }

    @Test
    void schemasLookedUpByIdSkipEnabledOnes() {
        DataStore.load("{\"idi_schema\": [{\"id\": 11, \"number\": \"s1\", \"enable\": \"1\", \"rule_tag\": " + quote(NEWS_RULE) + "},"
                + "{\"id\": 12, \"number\": \"s2\", \"enable\": \"0\", \"rule_tag\": " + quote(NEWS_OFF_RULE) + "},"
                + "{\"id\": 13, \"number\": \"s3\", \"enable\": \"0\", \"rule_tag\": " + quote(NEWS_RULE) + "}]}");
        assertFalse(IDIDisclaimerUtil.isNewsAndEnabled(new Object[] {11L, 12L}));
        assertTrue(IDIDisclaimerUtil.isNewsAndEnabled(new Object[] {12L, 13L}));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }

    @Test
    void acceptDisclaimerLogsAndSetsParam() {
        DataStore.load("{\"idi_param_config\": [{\"id\": " + ID_DISCLAIMER + ", \"param_key\": \"data_disclaimer\","
                + " \"param_desc\": \"免责声明内容\", \"param_val\": \"false\"}]}");
        IDIDisclaimerUtil.acceptDisclaimer();

        DynamicObject log = QueryServiceHelper.queryOne("idi_accept_log", "number,acceptor,accepttype,content", null);
        assertEquals("data_disclaimer", log.getString("number"));
        assertEquals(1L, log.getLong("acceptor"));
        assertEquals("1", log.getString("accepttype"));
        assertEquals("免责声明内容", log.getString("content"));
        assertTrue(IDIDisclaimerUtil.disclaimerStatus());
    }
}
