/*
 * Describes one statistics setup: the target bill type and its filter condition, the grouping
 * fields and whether they sit on the header or an entry, display and rename names, a list of
 * processing steps each with a MethodType, and a custom count. The two enums map stored string
 * codes to constants, and their convert methods return null for a null or unknown code. Each
 * rename or display name exists in a plain form and a LocaleString form. The plain getters prefer
 * the localized value, and the Local getters wrap a plain string as a zh_CN LocaleString, so
 * either form can be read whichever one was stored. extractProperties adds the fields this setup
 * needs to a caller's set.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;

/**
 * 统计的配置
 */
public class StatisticsConfig {
    public static final String LASTTIME = "lastTime";

    public static final String LASTTHREETIMES = "lastThreeTimes";

    public static final String LASTCUSTOMTIMES = "lastCustomTimes";

    /**
     * Each constant's code is the same as its name, for example "ENTRY".
     */
    public enum DimFieldType{
        HEADER("HEADER"), ENTRY("ENTRY");
        private String type;

        DimFieldType(String type){
            this.type=type;
        }

        public String getType() {
            return type;
        }

        /**
         * The match is exact and case-sensitive: "ENTRY" gives ENTRY, while "entry" or null gives
         * null.
         */
        public static DimFieldType convert(String type){
            if(type!=null){
                for(DimFieldType e:DimFieldType.values()){
                    if(type.equals(e.getType())){
                        return e;
                    }
                }
            }
            return null;
        }
    }

    //目标单据的标识
    private String targetBillType;
    //目标单据的查询条件
    private IDICondition condition;
    //目标单据字段，可以是表头的，也可以是分录的
    private DimFieldType dimFieldType;

    //分组字段
    private String dimPropName;


    /**
     * Holds several grouping fields, while dimPropName holds a single one. getDimPropNameList
     * decides which of the two applies.
     */
    private List<String> dimPropNames;

    private List<String> renameDimPropNames;
    //区分多语言字段
    private List<LocaleString> localRenameDimPropNames;
    //展示维度字段，列表中可识别的名称
    private String showField;
    //展示维度字段，列表中可识别的名称,修改后的名称
    private String renameShowField;

    /**
     * When set, this takes precedence over renameShowField in both show-field getters.
     */
    private LocaleString localRenameShowField;

    private List<DataProcessConfig> processConfigList;
    //自定义次数
    private int customTimes;

    /**
     * Each constant pairs a stored code, equal to its name, with a description resolved through
     * IDIEnumLoadKDStringBridge. getDesc() resolves the text again on every call rather than
     * caching it.
     */
    public enum MethodType{
        MIN("MIN", new IDIEnumLoadKDStringBridge("最小值","StatisticsConfig_0", "data-idi-core")),
        MAX("MAX", new IDIEnumLoadKDStringBridge("最大值","StatisticsConfig_1","data-idi-core")),
        AVG("AVG", new IDIEnumLoadKDStringBridge("平均值","StatisticsConfig_2","data-idi-core")),
        SUM("SUM", new IDIEnumLoadKDStringBridge("汇总","StatisticsConfig_3","data-idi-core")),
        COUNT("COUNT", new IDIEnumLoadKDStringBridge("计数","StatisticsConfig_4","data-idi-core")),
        RANK("RANK", new IDIEnumLoadKDStringBridge("排名","StatisticsConfig_5","data-idi-core")),
        LAST("LAST", new IDIEnumLoadKDStringBridge("最近一次","StatisticsConfig_6","data-idi-core")),
        DISPLAY("DISPLAY", new IDIEnumLoadKDStringBridge("仅展示","StatisticsConfig_7","data-idi-core"));

        private String type;
        private IDIEnumLoadKDStringBridge desc;

        MethodType(String type, IDIEnumLoadKDStringBridge desc){
            this.type=type;
            this.desc=desc;
        }

        public String getType() {
            return type;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Exact, case-sensitive match on the code. Null or an unknown code gives null.
         */
        public static MethodType convert(String type){
            if(type!=null){
                for(MethodType e:MethodType.values()){
                    if(type.equals(e.getType())){
                        return e;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the localized description of the constant whose code matches, or null for a null
         * or unknown code.
         */
        public static String getDesc(String type){
            if(type==null){
                return null;
            }
            for(MethodType e:MethodType.values()){
                if(type.equals(e.getType())){
                    return e.getDesc();
                }
            }
            return null;
        }
    }


    /**
     * One processing step: the method applied to propName, plus the label shown for the result and
     * a further property name for the "last time" value.
     */
    public static class DataProcessConfig{
        private MethodType method;
        private String propName;

        private String displayName;

        private LocaleString localDisplayName;

        private String lastTimePropName;

        public MethodType getMethod() {
            return method;
        }

        public void setMethod(MethodType method) {
            this.method = method;
        }

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        /**
         * When a localized name is set, its toString() is returned and the plain displayName is
         * ignored.
         */
        public String getDisplayName() {
            if (localDisplayName == null) {
                return displayName;
            }else {
                return localDisplayName.toString();
            }
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * When nothing localized is set, a new zh_CN LocaleString is built from displayName, with
         * empty text if displayName is null. The object is not stored, so changes to it are lost.
         */
        public LocaleString getLocalDisplayName() {
            if (localDisplayName == null) {
                return displayName == null ? new LocaleString(Lang.zh_CN.toString(), "") : new LocaleString(Lang.zh_CN.toString(), displayName);
            } else {
                return localDisplayName;
            }
        }

        public void setLocalDisplayName(LocaleString localDisplayName) {
            this.localDisplayName = localDisplayName;
        }

        public String getLastTimePropName() {
            return lastTimePropName;
        }

        public void setLastTimePropName(String lastTimePropName) {
            this.lastTimePropName = lastTimePropName;
        }
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public DimFieldType getDimFieldType() {
        return dimFieldType;
    }

    public void setDimFieldType(DimFieldType dimFieldType) {
        this.dimFieldType = dimFieldType;
    }

    public String getDimPropName() {
        return dimPropName;
    }

    public void setDimPropName(String dimPropName) {
        this.dimPropName = dimPropName;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }

    /**
     * The localized value wins when present, otherwise the plain renameShowField is returned,
     * which may be null.
     */
    public String getRenameShowField() {
        if (localRenameShowField == null) {
            return renameShowField;
        }else{
            return localRenameShowField.toString();
        }
    }

    public void setRenameShowField(String renameShowField) {
        this.renameShowField = renameShowField;
    }

    /**
     * Unlike getLocalDisplayName, this wraps renameShowField as zh_CN even when it is null. Each
     * call builds a new object that is never stored.
     */
    public LocaleString getLocalRenameShowField() {
        if (localRenameShowField == null) {
            return new LocaleString(Lang.zh_CN.toString(), renameShowField);
        }else{
            return localRenameShowField;
        }
    }

    public void setLocalRenameShowField(LocaleString localRenameShowField) {
        this.localRenameShowField = localRenameShowField;
    }

    /**
     * Never returns null. When no list is set, it returns a new empty list, and anything added to
     * that list is not kept.
     */
    public List<String> getDimPropNames() {
        return dimPropNames== null ? new ArrayList<>(1):this.dimPropNames;
    }

    /**
     * Falls back to the single field only when the list is null or empty. For example, a null list
     * with dimPropName "org" gives ["org"], and ["a","b"] gives ["a","b"] whatever dimPropName
     * holds. Otherwise it returns the stored list itself, or a new empty list when none is set.
     */
    public List<String> getDimPropNameList() {
        if ((dimPropNames == null || dimPropNames.isEmpty()) && StringUtils.isNotEmpty(dimPropName)) {
            List<String> result = new ArrayList<>(1);
            result.add(dimPropName);
            return result;
        } else {
            return dimPropNames == null ? new ArrayList<>(1) : dimPropNames;
        }
    }

    /**
     * 用于比对时的拼接字符串
     */
    public String getDimPropNameSting(String dimPropName) {
        if(dimPropNames==null){
            if(StringUtils.isEmpty(dimPropName)){
                return null;
            }
            // String.join over a single element returns that element, so "org" gives ",org,".
            return "," + String.join(",", dimPropName) + ",";
        }else if(dimPropNames.isEmpty() && StringUtils.isNotEmpty(dimPropName)) {
            // This changes the stored list. From then on, getDimPropNames and getDimPropNameList
            // see the argument as a grouping field.
            dimPropNames.add(dimPropName);
            return dimPropNames.isEmpty() ? null : "," + String.join(",", dimPropNames) + ",";
        } else {
            return dimPropNames.isEmpty() ? null : "," + String.join(",", dimPropNames) + ",";
        }
    }

    /**
     * The localized list is turned into a new list of toString() values on each call. Otherwise
     * the plain list is returned, which may be null.
     */
    public List<String> getRenameDimPropNames() {
        if (localRenameDimPropNames == null) {
            return renameDimPropNames;
        } else {
            List<String> result = localRenameDimPropNames.stream().map(LocaleString::toString).collect(Collectors.toList());
            return result;
        }
    }

    public void setRenameDimPropNames(List<String> renameDimPropNames) {
        this.renameDimPropNames = renameDimPropNames;
    }

    /**
     * Never returns null. Plain names are wrapped one by one as zh_CN LocaleStrings in a new list
     * that is not stored.
     */
    public List<LocaleString> getLocalRenameDimPropNames() {
        if (localRenameDimPropNames == null) {
           if (renameDimPropNames == null) {
               return new ArrayList<>(0);
           } else {
               List<LocaleString> result = renameDimPropNames.stream().map(x -> new LocaleString(Lang.zh_CN.toString(), x)).collect(Collectors.toList());
               return result;
           }
        } else {
            return localRenameDimPropNames;
        }
    }

    public void setLocalRenameDimPropNames(List<LocaleString> localRenameDimPropNames) {
        this.localRenameDimPropNames = localRenameDimPropNames;
    }

    public void setDimPropNames(List<String> dimPropNames) {
        this.dimPropNames = dimPropNames;
    }

    public List<DataProcessConfig> getProcessConfigList() {
        return processConfigList;
    }

    public void setProcessConfigList(List<DataProcessConfig> processConfigList) {
        this.processConfigList = processConfigList;
    }

    /**
     * Adds into the caller's set without clearing it. It covers the filter fields that
     * IDICondition.extractFieldEqualProperties picks from the condition, the property of each RANK
     * step, and the grouping fields when they are on an entry.
     */
    public void extractProperties(Set<String> varSet,String billType){
        if(this.getCondition()!=null) {
            IDICondition.extractFieldEqualProperties(varSet, this.getCondition().getFilterCondition());
        }
        if(processConfigList!=null&&!processConfigList.isEmpty()){
            for(DataProcessConfig dataProcessConfig:processConfigList){
                // Only RANK steps add their property. The other methods add nothing here.
                if(MethodType.RANK==dataProcessConfig.getMethod()){
                    varSet.add(dataProcessConfig.getPropName());
                }
            }
        }
        // Grouping fields on the header add nothing. For ENTRY, the names come through
        // getDimPropNameList, so a lone dimPropName still counts.
        if(DimFieldType.ENTRY==this.getDimFieldType()){
            varSet.addAll(this.getDimPropNameList());
        }
    }

    public int getCustomTimes() {
        return customTimes;
    }

    public void setCustomTimes(int customTimes) {
        this.customTimes = customTimes;
    }
}
