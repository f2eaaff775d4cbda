/*
 * Configures keyword detection. It holds a list of items that each name a property, the detected
 * and not-detected texts with localized overrides, and an optional start condition.
 * extractProperties gathers every property this configuration references into a set supplied by
 * the caller, so the needed fields can be loaded before evaluation.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;

public class KeywordConfig {
    private List<KeywordConfigItem> items;
    private String detectedText;
    private LocaleString localDetectedText;
    private String notDetectedText;
    private LocaleString localNotDetectedText;
    /**
     * Optional; when null it adds nothing to extractProperties.
     */
    private IDICondition startCondition;

    public List<KeywordConfigItem> getItems() {
        return items;
    }

    public void setItems(List<KeywordConfigItem> items) {
        this.items = items;
    }

    /**
     * Returns the localized text via toString() when set, and falls back to the plain string
     * otherwise.
     */
    public String getDetectedText() {
        if(localDetectedText == null){
            return detectedText;
        }
        return localDetectedText.toString();
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    /**
     * Uses the same override order as getDetectedText, with localNotDetectedText winning when
     * present.
     */
    public String getNotDetectedText() {
        if(localNotDetectedText == null){
            return notDetectedText;
        }
        return localNotDetectedText.toString();
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }


    /**
     * A null items list is skipped. Each item with a non-empty property name is added, and the Set
     * drops repeats. The start condition receives billType both as the source type and as the only
     * entry of the bill-type array.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (this.getItems() != null) {
            for (KeywordConfigItem item : this.getItems()) {
                if (StringUtils.isNotEmpty(item.getPropertyName())) {
                    varSet.add(item.getPropertyName());
                }
            }
        }
        if (getStartCondition() != null){
            this.getStartCondition().extractProperties(varSet, billType, new String[]{billType});
        }
    }

    /**
     * Never null: it wraps detectedText (or "") under zh_CN in a new, unstored LocaleString when
     * none is set.
     */
    public LocaleString getLocalDetectedText() {
        if(localDetectedText == null){
            return new LocaleString(Lang.zh_CN.toString(), detectedText==null?"":detectedText);
        }
        return localDetectedText;
    }

    public void setLocalDetectedText(LocaleString localDetectedText) {
        this.localDetectedText = localDetectedText;
    }

    /**
     * Follows the same fallback rule for the not-detected text; edits to the built object are not
     * kept.
     */
    public LocaleString getLocalNotDetectedText() {
        if(localNotDetectedText == null){
            return new LocaleString(Lang.zh_CN.toString(), notDetectedText==null?"":notDetectedText);
        }
        return localNotDetectedText;
    }

    public void setLocalNotDetectedText(LocaleString localNotDetectedText) {
        this.localNotDetectedText = localNotDetectedText;
    }
}
