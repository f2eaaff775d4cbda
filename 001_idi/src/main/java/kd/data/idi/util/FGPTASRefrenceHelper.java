/*
 * Builds, removes and queries rows of the idi_fgptastemplatrefrence entity, which link a schema's
 * decision items to attachment templates or to rule repositories. createRefrence walks every
 * area's decisions of the AI attachment match type. It collects rule repositories when the rule
 * base is enabled and templates otherwise, then resolves their numbers to ids with one batch
 * lookup per kind. It returns new, unsaved DynamicObjects and leaves saving to the caller.
 * deleteRefrence removes all rows of given schemas, and the two exists methods report per id
 * whether a row of the matching handletype points at it; both kinds share the
 * fgptasattachtemplateid column and are told apart only by handletype.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/**
 * fgptas模板引用
 */
public class FGPTASRefrenceHelper {

    /***
     * 构建引用关系
     * @param schemaId {Long} schemaId
     * @param schemaData {Schema} schemaData
     * @return 引用关系对象列表
     */
    public static List<DynamicObject> createRefrence(Long schemaId, Schema schemaData) {
        // Returns null rather than an empty list when there is no schema or no area, so callers
        // must check for null; an empty list instead means areas existed but nothing resolved to
        // an id.
        if (schemaData == null) {
            return null;
        }

        List<Area> areaList = schemaData.getArea();
        if (CollectionUtils.isEmpty(areaList)) {
            return null;
        }

        // Keyed by decision pk, so a later decision with the same pk replaces the earlier array
        // here, while templateList still keeps the templates of both.
        Map<String, StandardBaseDataConfig[]> itemToTemplateMap = new HashMap<>(10);
        List<StandardBaseDataConfig> templateList = new ArrayList<>(10);

        // 启用规则库的配置
        Map<String, List<StandardBaseDataConfig>> itemToRuleRepoMap = new HashMap<>(10);

        for (Area area : areaList) {
            List<Decision> decisionList = area.getDecision();
            if (CollectionUtils.isEmpty(decisionList)) {
                continue;
            }

            for (Decision decision : decisionList) {
                String matchType = decision.getMatchType();
                if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    AIAttachmentConfig aiAttachmentConfig = decision.getAiAttachmentConfig();
                    // With the rule base enabled, the continue below skips the decision's
                    // templates entirely, so one decision yields references of only one kind.
                    if (aiAttachmentConfig.isEnableRuleBase()) {
                        // 获取规则
                        List<RuleRepo> ruleRepoList = aiAttachmentConfig.getRuleRepoList();
                        if (CollectionUtils.isNotEmpty(ruleRepoList)) {
                            for (RuleRepo ruleRepo : ruleRepoList) {
                                // 缓存
                                StandardBaseDataConfig repoConfig = ruleRepo.getRuleRepo();
                                // A repeated decision pk appends to the same list instead of
                                // replacing it, unlike itemToTemplateMap.
                                itemToRuleRepoMap.computeIfAbsent(decision.getPk(), k -> new ArrayList<>(10)).add(repoConfig);
                            }
                        }

                        continue;
                    }
                    StandardBaseDataConfig[] templates = aiAttachmentConfig.getFgptasTemplate();
                    // A null or empty template array adds no entry, so that decision gets no
                    // template rows.
                    if (templates != null && templates.length > 0) {
                        itemToTemplateMap.put(decision.getPk(), templates);
                        templateList.addAll(Arrays.asList(templates));
                    }
                }
            }
        }

        List<DynamicObject> refList = new ArrayList<>(10);

        if (CollectionUtils.isNotEmpty(templateList)) {
            StandardBaseDataConfig[] templates = templateList.toArray(new StandardBaseDataConfig[0]);
            // One lookup serves all collected templates; the returned map is read by template
            // number to get the template id.
            Map<String, Object> templateNumberMap = StandardBaseDataConfig.loadBaseDataMap("fgptas_attachtemplate", templates);
            itemToTemplateMap.forEach((itemId, templateDatas) -> {
                for (StandardBaseDataConfig templateData : templateDatas) {
                    Object templateId = templateNumberMap.get(templateData.getNumber());
                    // Templates whose number has no entry in the lookup are dropped silently, so
                    // the result can hold fewer rows than templates configured.
                    if (templateId != null) {
                        DynamicObject refIbj = BusinessDataServiceHelper.newDynamicObject("idi_fgptastemplatrefrence");
                        refIbj.set("schemaid", schemaId);
                        refIbj.set("itemid", itemId);
                        refIbj.set("fgptasattachtemplateid", templateId);
                        refIbj.set("createdate", new Date());
                        refIbj.set("handletype", "fgptas_attachtemplate");
                        refList.add(refIbj);
                    }
                }
            });
        }

        // 规则库
        if (!itemToRuleRepoMap.isEmpty()) {
            // Flattens every item's repositories into one array for a single lookup; items A with
            // [r1, r2] and B with [r1] give the array [r1, r2, r1].
            StandardBaseDataConfig[] ruleRepos = itemToRuleRepoMap.values().stream().flatMap(List::stream).toArray(StandardBaseDataConfig[]::new);
            Map<String, Object> ruleRepoNumberMap = StandardBaseDataConfig.loadBaseDataMap("fgptas_rule_repo", ruleRepos);
            itemToRuleRepoMap.forEach((itemId, repoConfigs) -> {
                for (StandardBaseDataConfig repoConfig : repoConfigs) {
                    Object ruleRepoId = ruleRepoNumberMap.get(repoConfig.getNumber());
                    if (ruleRepoId != null) {
                        DynamicObject refIbj = BusinessDataServiceHelper.newDynamicObject("idi_fgptastemplatrefrence");
                        refIbj.set("schemaid", schemaId);
                        refIbj.set("itemid", itemId);
                        // The rule repository id goes into the same column as template ids, and
                        // only handletype tells the two kinds apart.
                        refIbj.set("fgptasattachtemplateid", ruleRepoId);
                        refIbj.set("createdate", new Date());
                        refIbj.set("handletype", "fgptas_rule_repo");
                        refList.add(refIbj);
                    }
                }
            });
        }

        return refList;
    }

    /**
     * 删除模板对应
     *
     * @param schemaIds {Collection<Long>} ids
     * @return 删除条数
     */
    public static int deleteRefrence(Collection<Long> schemaIds) {
        // Null or empty input returns 0 and runs no delete.
        if (CollectionUtils.isEmpty(schemaIds)) {
            return 0;
        }

        // Removes every reference of these schemas, of both handletypes, and returns the count
        // DeleteServiceHelper reports.
        return DeleteServiceHelper.delete(
                "idi_fgptastemplatrefrence",
                new QFilter[]{new QFilter("schemaid", "in", schemaIds)});
    }

    /**
     * 是否存在引用关系
     * @param templateId 模板id
     * @return 模板id与是否被引用的对应关系
     */
    public static Map<Long, Boolean> existsRefrence(Collection<Long> templateId) {
        // Every requested id starts as FALSE, so the map has an entry for each input id, even
        // unreferenced ones; null or empty input gives an empty map.
        Map<Long, Boolean> map = new HashMap<>(10);
        if (CollectionUtils.isNotEmpty(templateId)) {
            for (Long id : templateId) {
                map.put(id, Boolean.FALSE);
            }

            // Restricted to the template handletype, so a rule repository with the same id value
            // is not counted; distinct folds several references to one template into one row.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "existsRefrence",
                    "idi_fgptastemplatrefrence",
                    "fgptasattachtemplateid",
                    new QFilter[]{
                            new QFilter("fgptasattachtemplateid", "in", templateId),
                            new QFilter("handletype", "=", "fgptas_attachtemplate")
                    }, null
            ).distinct()) {
                for (Row row : dataSet) {
                    // The in filter keeps found ids within the requested ones, so this only flips
                    // existing entries to TRUE.
                    map.put(row.getLong("fgptasattachtemplateid"), Boolean.TRUE);
                }
            }
        }

        return map;
    }

    /**
     * 规则库是否存在引用关系
     * @param ruleRepoId 规则id
     * @return 规则库id与是否被引用的对应关系
     */
    public static Map<Long, Boolean> existsRuleRepoRefrence(Collection<Long> ruleRepoId) {
        // Mirrors existsRefrence but filters on handletype fgptas_rule_repo, so template ids
        // stored in the shared column are not counted here.
        Map<Long, Boolean> map = new HashMap<>(10);
        if (CollectionUtils.isNotEmpty(ruleRepoId)) {
            for (Long id : ruleRepoId) {
                map.put(id, Boolean.FALSE);
            }

            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "existsRuleRepoRefrence",
                    "idi_fgptastemplatrefrence",
                    "fgptasattachtemplateid",
                    new QFilter[]{
                            new QFilter("fgptasattachtemplateid", "in", ruleRepoId),
                            new QFilter("handletype", "=", "fgptas_rule_repo")
                    }, null
            ).distinct()) {
                for (Row row : dataSet) {
                    map.put(row.getLong("fgptasattachtemplateid"), Boolean.TRUE);
                }
            }
        }

        return map;
    }
}
