/*
 * Checks IDIDisclaimerUtil against a DataStore emptied before each test. With nothing stored the
 * disclaimer counts as accepted, and isNewsAndEnabled looks schemas up by id and reads the news
 * items of their rules.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;

class IDIDisclaimerUtilTest {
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
        // 11 is skipped because its enable value is "1", and 12 has its news item off, so the
        // answer is false. 13 has enable "0" and an enabled news item, so the next call gives
        // true.
        assertFalse(IDIDisclaimerUtil.isNewsAndEnabled(new Object[] {11L, 12L}));
        assertTrue(IDIDisclaimerUtil.isNewsAndEnabled(new Object[] {12L, 13L}));
    }

    private static String quote(String s) {
        // Escapes the inner quotes so a rule's JSON nests as a string value of rule_tag.
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }
}
