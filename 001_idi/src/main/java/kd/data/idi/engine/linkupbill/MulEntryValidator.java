/*
 * Collects the entries that a rule script reads through and sorts them by name. A name the main
 * entity type resolves directly counts as an entry, and any other name counts as a sub-entry. Once
 * all addEntry calls are done, validate passes only when each set holds at most one distinct name.
 * The getters then return that single name, or null.
 */
package kd.data.idi.engine.linkupbill;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * 校验规则脚本涉及的分录：单据只能涉及一个分录及其下的一个子分录
 */
public class MulEntryValidator {

    private final MainEntityType mainType;
    private final Set<String> entryNames = new LinkedHashSet<>(2);
    private final Set<String> subEntryNames = new LinkedHashSet<>(2);

    public MulEntryValidator(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * 登记脚本取值路径上的分录，单据头下的为分录，其余为子分录
     */
    public void addEntry(DynamicProperty property) {
        String name = property.getName();
        if (mainType.getProperty(name) != null) {
            entryNames.add(name);
        } else {
            subEntryNames.add(name);
        }
    }

    public boolean validate() {
        return entryNames.size() <= 1 && subEntryNames.size() <= 1;
    }

    public String getEntryName() {
        return entryNames.isEmpty() ? null : entryNames.iterator().next();
    }

    public boolean hasSubEntry() {
        return !subEntryNames.isEmpty();
    }

    public String getSubEntryName() {
        return subEntryNames.isEmpty() ? null : subEntryNames.iterator().next();
    }
}
