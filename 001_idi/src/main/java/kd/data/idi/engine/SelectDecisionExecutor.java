/*
 * Decides whether a bill satisfies a start condition by running the condition's script over the
 * bill, either once or once per row of one entry collection. checkStartCondition is the entry
 * point. With singleEntry set, it first resolves the entry through processStartEntry.
 * scriptMatchData then wraps the condition in a loop and an if, runs it with the bill in the
 * context, and reports whether any row matched. StartConditionParam carries the inputs in and the
 * results out: the resolved entry name and the list of matched row indexes are written into it, so
 * callers read them from the same object after the call.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;

public class SelectDecisionExecutor {

    /**
     * 检查启动条件是否满足
     */
    public boolean checkStartCondition(StartConditionParam param) {
        // A null parameter counts as not satisfied rather than as an error.
        if (param == null) {
            return false;
        }
        //如果支持单分录匹配，先验证单分录公式适用性
        if (param.singleEntry) {
            // Its return value is not used here, and scriptMatchData resolves the entry again
            // itself, so both paths throw the same exception when the script touches more than one
            // entry.
            processStartEntry(param);
        }
        return scriptMatchData(param);
    }

    /**
     * 使用script进行匹配
     */
    protected boolean scriptMatchData(StartConditionParam param) {
        //1.获取启动条件分录
        String startConditionEntry = null;
        List<Integer> matchStartConditionEntryIndexList = param.getMatchEntryIndexList() == null ? null : param.getMatchEntryIndexList();
        // The match list is created on demand and stored back on param so the indexes the script
        // adds are visible to the caller through the same object.
        if (matchStartConditionEntryIndexList == null) {
            matchStartConditionEntryIndexList = new ArrayList<>(5);
            param.setMatchEntryIndexList(matchStartConditionEntryIndexList);
        }
        IDICondition startCondition = param.getCondition();
        MainEntityType srcEntityType = param.getBillType();
        String billEntityNumber = srcEntityType.getName();
        DynamicObject billObj = param.getBillObj();
        Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(),
                new String[] {billEntityNumber});
        // The script may reference at most one entry collection of the bill; with two or more
        // there is no single row count to loop over, so the condition is rejected.
        if (propSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        }
        if (propSet.size() == 1) {
            startConditionEntry = propSet.iterator().next();
            param.setStartEntry(startConditionEntry);
        }
        //2.注入上下文数据
        String script = startCondition.getScript();
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(billEntityNumber + "_billObj", billObj);
        // Loop bound is the row count of the referenced entry, or 1 when the condition uses only
        // header fields, so the script still runs once; an entry with 3 rows gives rowSize 3 and i
        // runs 0 to 2.
        int sourceEntrySize = StringUtils.isEmpty(startConditionEntry) ?
                1 : billObj.getDynamicObjectCollection(startConditionEntry).size();
        ctx.put("rowSize", sourceEntrySize);
        // The script engine gets the same list object, so the add calls inside the script fill
        // param's list directly.
        ctx.put("__matchEntryIndexList__", matchStartConditionEntryIndexList);
        //3.脚本整体包一个循环
        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = scriptLocaleFieldHandler.processLocaleField(script,
                new String[] {billEntityNumber}, billObj);
        // Entry property references are rewritten with the name i, the loop variable declared by
        // the wrapper built below.
        String entryScript = ScriptUtils.supportEntryPropertyStringIndex(srcEntityType,
                localeScript, "i");
        String ifStem = "if(%s){\n  __matchEntryIndexList__.add(i);\n}";
        String ifScript = String.format(ifStem, entryScript);
        String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
        // Resulting shape is for(var i=0; i<rowSize; i++){ if(cond){
        // __matchEntryIndexList__.add(i); } }, so each row index whose condition holds is
        // appended; if rows 0 and 2 of 3 match, the list becomes [0, 2].
        String forScript = String.format(forStem, ifScript);
        ScriptFormIdHandler.runScript(billEntityNumber, null, ctx, forScript);
        // Computed before the clear below so a header-only condition still reports its result.
        boolean matchData = !matchStartConditionEntryIndexList.isEmpty();
        //4.如果没有启动分录，则重置匹配的分录
        if (StringUtils.isEmpty(startConditionEntry)) {
            // Without an entry, the only index is the 0 from the single pass, which names no real
            // row, so it is removed and the caller sees an empty list.
            matchStartConditionEntryIndexList.clear();
        }
        return matchData;
    }

    /**
     * 处理启动条件涉及分录，提取关联分录，放入参数中。
     * @param param 参数
     * @return 分录
     */
    protected String processStartEntry(StartConditionParam param) {
        MainEntityType srcEntityType = param.getBillType();
        IDICondition startCondition = param.getCondition();
        //解析公式，获取分录属性
        String billEntityNumber = srcEntityType.getName();
        // Same single-entry rule as in scriptMatchData; returns the entry name, or an empty string
        // when the script uses only header fields, and in that case startEntry on param is left
        // unchanged.
        Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(),
                new String[] {billEntityNumber});
        if (propSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        }
        if (propSet.size() == 1) {
            String startConditionEntry = propSet.iterator()
                    .next();
            param.setStartEntry(startConditionEntry);
            return startConditionEntry;
        }
        return "";
    }

    /**
     * Input and output holder for one check: billObj, billType, condition and singleEntry are
     * read, while startEntry and matchEntryIndexList are filled in by the executor.
     */
    public static class StartConditionParam {
        private DynamicObject billObj;
        private MainEntityType billType;
        private IDICondition condition;
        private String startEntry;
        private List<Integer> matchEntryIndexList;
        private boolean singleEntry;

        public StartConditionParam(DynamicObject billObj, MainEntityType billType,
                                   IDICondition condition, boolean singleEntry) {
            this.billObj = billObj;
            this.billType = billType;
            this.condition = condition;
            this.singleEntry = singleEntry;
        }

        public DynamicObject getBillObj() {
            return billObj;
        }

        public void setBillObj(
                DynamicObject billObj) {
            this.billObj = billObj;
        }

        public MainEntityType getBillType() {
            return billType;
        }

        public void setBillType(
                MainEntityType billType) {
            this.billType = billType;
        }

        public IDICondition getCondition() {
            return condition;
        }

        public void setCondition(IDICondition condition) {
            this.condition = condition;
        }

        public String getStartEntry() {
            return startEntry;
        }

        public void setStartEntry(String startEntry) {
            this.startEntry = startEntry;
        }

        public List<Integer> getMatchEntryIndexList() {
            return matchEntryIndexList;
        }

        public void setMatchEntryIndexList(List<Integer> matchEntryIndexList) {
            this.matchEntryIndexList = matchEntryIndexList;
        }

        public boolean isSingleEntry() {
            return singleEntry;
        }

        public void setSingleEntry(boolean singleEntry) {
            this.singleEntry = singleEntry;
        }
    }

}
