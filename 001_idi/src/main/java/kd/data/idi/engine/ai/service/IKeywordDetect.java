/*
 * Picks a keyword detector from the "keywordprovider" system parameter and offers shared helpers
 * that mask whitelisted phrases and spot text with nothing left to check.
 */
package kd.data.idi.engine.ai.service;

import java.util.List;
import java.util.Locale;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.data.idi.util.SystemParamHelper;

/**
 * AI命中敏感词
 */
public interface IKeywordDetect {

    String regex = "\\s+";

    static IKeywordDetect getInstance() {
        String keyWordProvider = (String) SystemParamHelper.getParam("keywordprovider");
        KeyWordProviderEnum keyWordProviderEnum = KeyWordProviderEnum.convert(keyWordProvider);
        // Only the IDI provider gets the precise implementation; any other enum value falls back
        // to KeywordDetectImpl.
        return keyWordProviderEnum == KeyWordProviderEnum.IDI ? new PreciseKeywordDetectImpl() :
                new KeywordDetectImpl();
    }

    /**
     * 敏感词检测
     * @param text 检测文本
     * @return 命中的敏感词
     */
    List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists);

    /**
     * 处理文本的白名单
     */
    default String handleWhiteList(String text, List<String> whitelists) {
        if (StringUtils.isEmpty(text) || CollectionUtils.isEmpty(whitelists)) {
            return text;
        }
        // Whitespace is stripped from both text and whitelist, so "Foo Bar" with whitelist "foo"
        // becomes "@@@bar".
        String tempStr = text.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
        for (String whitelist : whitelists) {
            String newWhitelist = whitelist.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            // Replacements run in list order, so an earlier mask can split a later whitelist
            // match.
            tempStr = tempStr.replace(newWhitelist, "@@@");
        }
        return tempStr;
    }

    /**
     * 非必要检测：出现被替换字符串全是@
     */
    default boolean notNecessaryDetect(String text) {
        // True only for non-empty all-'@' text, e.g. "@@@@@@" from two adjacent whitelist hits.
        return text.matches("^@+$");
    }
}
