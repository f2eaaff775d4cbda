package kd.data.idi.engine.ai.service;

import java.util.List;

/**
 * AI文本相似度
 */
public interface ISimilarService {

    static ISimilarService getInstance() {
        // Returns a new implementation on every call; the implementation has no fields.
        return new SimilarServiceImpl();
    }

    /**
     * 文本相似判断
     *
     * @param text       比较的文本
     * @param candidates 候选文本
     * @return 与text相似的候选文本序号
     */
    List<Integer> textSimilar(String text, List<String> candidates);
}
