/*
 * Holds one row of an alarm hover setting: a property name with its display text, a row display
 * name with an optional LocaleString, and an optional entity number. The getters choose what text
 * to return. getPropDisplayName asks TranFormulaHelper for a caption only after an entity number
 * has been set through its setter, since the constructor does not take one. The display-name
 * getters prefer the LocaleString over the plain string.
 */
package kd.data.idi.data.statistics;

import java.util.Arrays;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.TranFormulaHelper;

public class AlarmHoverSettingRow {
    private String propName;
    private String propDisplayName;
    private String displayName;
    private LocaleString localDisplayName;
    /**
     * Set only through setEntityNumber; while it is null or empty, getPropDisplayName returns the
     * stored propDisplayName unchanged.
     */
    private String entityNumber;

    public AlarmHoverSettingRow(String propName, String propDisplayName, String displayName, LocaleString localDisplayName) {
        this.propName = propName;
        this.propDisplayName = propDisplayName;
        this.displayName = displayName;
        this.localDisplayName = localDisplayName;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    /**
     * 有实体编码时取字段的本地化标题，取不到时返回原显示名
     */
    public String getPropDisplayName() {
        //仅在有entityNumber时处理
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                // An empty or null caption from the lookup falls back to the stored
                // propDisplayName.
                String localFieldCaption = TranFormulaHelper.getLocalFieldCaption(entityNumber, propName, null);
                return StringUtils.isEmpty(localFieldCaption) ? propDisplayName : localFieldCaption;
            } catch (Exception ignore) {
                // Any exception from the lookup is logged with its stack trace and swallowed, and
                // the method falls through to the stored propDisplayName, so a lookup failure
                // never reaches the caller.
                SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
            }
        }
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public String getDisplayName() {
        // A present LocaleString wins over displayName, even if displayName was changed later
        // through setDisplayName.
        if(localDisplayName == null) {
            return displayName;
        }else {
            return localDisplayName.toString();
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public LocaleString getLocalDisplayName() {
        if(localDisplayName == null) {
            // With no LocaleString, each call builds a new one holding displayName, or "" when it
            // is null, under zh_CN, so the result is never null; it is not stored back into the
            // field.
            return new LocaleString(Lang.zh_CN.toString(), displayName == null ? "" : displayName);
        }else {
            return localDisplayName;
        }
    }

    public void setLocalDisplayName(LocaleString localDisplayName) {
        this.localDisplayName = localDisplayName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
