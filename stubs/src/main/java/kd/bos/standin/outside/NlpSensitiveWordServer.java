// Stand-in of the AI platform's NLP services: POST /intelligent_finance/sensitiveword finds which of the given keywords
// (and of the words its models have learnt) occur in the text; POST /intelligent_finance/textsimilar finds which
// candidate texts are similar to the text.
package kd.bos.standin.outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Request JSON: modelId, rebuildModel, text, keywords [..], tenantId, accountId, userId, traceId.
 * Answer: {"code": 0, "result": [hit keywords]} or {"code": non-zero, "err": reason} for a bad request.
 * textsimilar: text, candidates [..] and the caller ids; answer {"code": 0, "result": [indexes of the similar candidates]},
 * similar meaning a Levenshtein distance of at most a fifth of the longer text.
 * The comparisons ignore case and blanks, as a tokenizing model would.
 */
public class NlpSensitiveWordServer extends OutsideServer {
    /** Words a model has learnt besides the keywords sent: model id -> words. */
    private final Map<String, List<String>> models = new HashMap<>();

    /** Starts the server of a run and points the settings at it: param ai_host. Data: {"port": 0, "models": {"<model id>": [words]}}. */
    public static NlpSensitiveWordServer serve(JSONObject data) {
        NlpSensitiveWordServer server = new NlpSensitiveWordServer();
        JSONObject learnt = data.getJSONObject("models");
        if (learnt != null) {
            learnt.forEach((model, words) -> server.learn(model, ((JSONArray) words).toArray(new String[0])));
        }
        server.start(data.getIntValue("port"));
        OutsideServers.setParam("ai_host", server.url());
        return server;
    }

    public NlpSensitiveWordServer learn(String modelId, String... words) {
        models.computeIfAbsent(modelId, k -> new ArrayList<>()).addAll(List.of(words));
        return this;
    }

    @Override
    protected Object handle(Request request) {
        boolean similar = "/intelligent_finance/textsimilar".equals(request.path());
        if (!similar && !"/intelligent_finance/sensitiveword".equals(request.path())) {
            return null;
        }
        JSONObject body = request.json();
        String text = body.getString("text");
        JSONArray keywords = body.getJSONArray(similar ? "candidates" : "keywords");
        if (isEmpty(body.getString("tenantId")) || isEmpty(body.getString("accountId"))) {
            return json("code", 401, "err", "unknown caller: tenantId and accountId are required");
        }
        if (text == null || keywords == null) {
            return json("code", 400, "err", similar ? "text and candidates are required" : "text and keywords are required");
        }
        String plain = normalize(text);
        if (similar) {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < keywords.size(); i++) {
                String candidate = normalize(keywords.getString(i));
                if (StringUtils.getLevenshteinDistance(plain, candidate) * 5 <= Math.max(plain.length(), candidate.length())) {
                    indexes.add(i);
                }
            }
            return json("code", 0, "result", indexes);
        }
        List<String> words = new ArrayList<>(keywords.toJavaList(String.class));
        words.addAll(models.getOrDefault(body.getString("modelId"), List.of()));
        List<String> hits = new ArrayList<>();
        for (String word : words) {
            if (!normalize(word).isEmpty() && plain.contains(normalize(word)) && !hits.contains(word)) {
                hits.add(word);
            }
        }
        return json("code", 0, "result", hits);
    }

    private static String normalize(String s) {
        return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(Locale.ENGLISH);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
