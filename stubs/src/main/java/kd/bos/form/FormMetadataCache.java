// Stand-in of the Kingdee Cosmic platform: the cache of form metadata (the form's configuration by form id).
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return FormConfig.load(formId);
    }
}
