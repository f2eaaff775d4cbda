/*
 * Finds keywords locally with an Aho-Corasick trie built from the keyword list, after the text is
 * normalized and whitelisted terms are masked. Tries can be cached per model id in a static map
 * that all instances share; detect only reads from that map.
 */
package kd.data.idi.engine.ai.service;

import com.cronutils.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

public class PreciseKeywordDetectImpl implements IKeywordDetect {

    private static Map<String, Trie> modelMap = new ConcurrentHashMap<>();


    @Override
    public List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists) {
        if (StringUtils.isEmpty(text)) {
            return new ArrayList<>(1);
        }
        // Stripping whitespace first lets a whitelist entry like "foo bar", stored as "foobar",
        // also match text written as "Foo Bar".
        String normalizedText = trimIllegalChar(text);
        String secondText = handleWhiteList(normalizedText, whitelists);
        if (notNecessaryDetect(secondText)) {
            return new ArrayList<>(1);
        }
        // Checked only after the early returns, so empty or fully whitelisted text never needs
        // keywords; otherwise null or empty keywords throw.
        Preconditions.checkArgument(keywords != null && keywords.size() > 0, "keywords is Empty");
        Trie trie = createModel(modelId, keywords, false);
        // Every occurrence is emitted, so one keyword found twice appears twice in the result.
        Collection<Emit> emits = trie.parseText(secondText.toLowerCase());
        List<String> result = new ArrayList<>(emits.size());
        if (!emits.isEmpty()) {
            for (Emit emit : emits) {
                result.add(emit.getKeyword());
            }
        }

        return result;
    }

    /**
     * 转小写并去除空白字符
     */
    public static String trimIllegalChar(String text) {
        // For example, " Ab C\t" becomes "abc".
        String s1 = text.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "");
        StringBuilder sb = new StringBuilder(s1.length());
        char[] characters = s1.toCharArray();
        int len = characters.length;
        for (int i = 0; i < len; ++i) {
            sb.append(characters[i]);
        }
        return sb.toString();
    }

    public static Trie createModel(String modelId, List<String> keywords, boolean rebuild) {
        Trie trie;
        // With rebuild set, a new trie is always built and stored under modelId. Otherwise a
        // cached trie is used, and the keywords argument is then ignored; a cache miss builds a
        // trie for this call only, without storing it.
        if (rebuild) {
            trie = createModel(keywords);
            modelMap.put(modelId, trie);
        } else {
            trie = modelMap.get(modelId);
            if (trie == null) {
                trie = createModel(keywords);
            }
        }
        return trie;
    }

    private static Trie createModel(List<String> keywords) {
        Trie trie = new Trie();
        for (String keyword : keywords) {
            // Keywords are normalized the same way as the text, so "Ab C" is stored as "abc".
            String newKeyword = keyword.toLowerCase(Locale.ENGLISH).replaceAll(IKeywordDetect.regex, "");
            trie.addKeyword(newKeyword);
        }
        return trie;
    }
}
