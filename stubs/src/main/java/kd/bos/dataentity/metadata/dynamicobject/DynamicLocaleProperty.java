// Stand-in of the Kingdee Cosmic platform: the hidden per-language rows of multi-language fields.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
}
