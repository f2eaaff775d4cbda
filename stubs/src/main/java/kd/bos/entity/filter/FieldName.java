// Stand-in of the Kingdee Cosmic platform: a field path of an entity with its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FieldName {
    private final String fullName;
    private final LocaleString fieldCaption;

    public FieldName(String fullName, LocaleString fieldCaption) {
        this.fullName = fullName;
        this.fieldCaption = fieldCaption;
    }

    public LocaleString getFieldCaption() {
        return fieldCaption;
    }
}
