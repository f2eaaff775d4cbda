/*
 * Describes one bill in a bill-flow configuration: its bill type, a date field, the fields to
 * display with their captions, and whether distance in days is calculated, which is true unless
 * set otherwise. The caption getters resolve names for the current language and fall back to the
 * stored plain names; exceptions from those lookups are caught, logged through
 * SchemaExecutorLogger, and the plain values returned.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.TranFormulaHelper;

/**
 * 单据流程配置明细
 */
public class BillFlowConfigDetail {
    
    private String billTypeNumber;
    
    private String billTypeNumberEntityName;
    
    private String dateFieldName;
    
    private String dateFieldEntityName;
    
    private List<String> displayFieldList;
    
    private List<String> displayFieldNameList;
    
    private List<LocaleString> localDisplayFieldNameList;
    
    private boolean isCalculateDistanceDays = true;

    public String getBillTypeNumber() {
        return billTypeNumber;
    }

    public void setBillTypeNumber(String billTypeNumber) {
        this.billTypeNumber = billTypeNumber;
    }

    public String getDateFieldName() {
        return dateFieldName;
    }

    public void setDateFieldName(String dateFieldName) {
        this.dateFieldName = dateFieldName;
    }

    public List<String> getDisplayFieldList() {
        return displayFieldList;
    }

    public void setDisplayFieldList(List<String> displayFieldList) {
        this.displayFieldList = displayFieldList;
    }

    public boolean isCalculateDistanceDays() {
        return isCalculateDistanceDays;
    }

    public void setCalculateDistanceDays(boolean calculateDistanceDays) {
        isCalculateDistanceDays = calculateDistanceDays;
    }

    public String getBillTypeNumberEntityName() {
        return billTypeNumberEntityName;
    }

    public void setBillTypeNumberEntityName(String billTypeNumberEntityName) {
        this.billTypeNumberEntityName = billTypeNumberEntityName;
    }

    public String getDateFieldEntityName() {
        // 获取字段名称
        String localFieldCaption = null;
        try {
            Map<String, Object> params = new HashMap<>(10);
            // 表示获取流程字段的名称
            params.put("isbillflow", true);
            params.put("onlyheadfield", "true");
            localFieldCaption = TranFormulaHelper.getLocalFieldCaption(billTypeNumber, dateFieldName, params);
        } catch (Exception ignore) {
            SchemaExecutorLogger.info("IDI multi-language exception" +  Arrays.toString(ignore.getStackTrace()));
        }
        
        // A null or empty localized caption, including one left null by a caught exception, falls
        // back to dateFieldEntityName.
        return StringUtils.isEmpty(localFieldCaption) ? dateFieldEntityName : localFieldCaption;
    }

    public void setDateFieldEntityName(String dateFieldEntityName) {
        this.dateFieldEntityName = dateFieldEntityName;
    }

    public List<String> getDisplayFieldNameList() {
        if (localDisplayFieldNameList == null) {
            return displayFieldNameList;
        } else {
            try {
                List<String> resultList = new ArrayList<>(10);
                // A null plain list is treated as empty, and that replacement is written back to
                // the field.
                displayFieldNameList = displayFieldNameList == null ? Collections.emptyList() : displayFieldNameList;
                // Output length follows the plain list: for plain [A, B, C] and localized [x, ""],
                // the result is [x, B, C], since index 1 is empty and index 2 lies past the
                // localized list.
                for (int i = 0; i < displayFieldNameList.size(); i++) {
                    if (localDisplayFieldNameList.size() > i && StringUtils.isNotEmpty(localDisplayFieldNameList.get(i).toString())) {
                        resultList.add(localDisplayFieldNameList.get(i).toString());
                    } else {
                        resultList.add(displayFieldNameList.get(i));
                    }
                }
                return resultList;
            } catch (Exception e) {
                SchemaExecutorLogger.info("IDI multi-language exception" +  Arrays.toString(e.getStackTrace()));
                return displayFieldNameList;
            }
        }
    }

    public void setDisplayFieldNameList(List<String> displayFieldNameList) {
        this.displayFieldNameList = displayFieldNameList;
    }

    public List<LocaleString> getLocalDisplayFieldNameList() {
        // With no localized list, each plain name is wrapped as a zh_CN value in a new list; a
        // null plain list yields an empty list.
        if (localDisplayFieldNameList == null) {
            return displayFieldNameList == null ? new ArrayList<>(0)
                    : displayFieldNameList.stream()
                    .map(x -> new LocaleString(Lang.zh_CN.toString(), x)).collect(Collectors.toList());
        } else {
            return localDisplayFieldNameList;
        }
    }

    public void setLocalDisplayFieldNameList(List<LocaleString> localDisplayFieldNameList) {
        // The first call stores the given list itself; later calls only merge values into the
        // entries already stored.
        if (this.localDisplayFieldNameList == null) {
            this.localDisplayFieldNameList = localDisplayFieldNameList;
        } else {
            // For each non-null incoming entry, its getLocaleValue result is written under
            // Lang.get() into the stored entry at the same index; the loop runs over the stored
            // list's size, so the incoming list must be at least that long.
            for (int i = 0; i < this.localDisplayFieldNameList.size(); i++) {
                if (localDisplayFieldNameList.get(i) == null) {
                } else {
                    this.localDisplayFieldNameList.get(i).put(Lang.get().toString(), localDisplayFieldNameList.get(i).getLocaleValue());
                }
            }
        }
    }
}
