/*
 * Models one area of a schema, with a title in plain and multi-language form, a list of decisions,
 * a key and an optional start condition. Its queries fold over the decisions: hasControl and hasLC
 * report whether any decision qualifies, achieveLcTemplateField groups template fields by template
 * id, and extractProperties gathers properties from the start condition and every decision into a
 * set the caller supplies.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;

public class Area {

  private String title;
  private LocaleString localeTitle;
  private List<Decision> decision;
  private String pk;
  // 起始条件
  private IDICondition startCondition;

  public String getTitle() {
    if (localeTitle == null) {
      return title;
    } else {
      return localeTitle.toString();
    }
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public LocaleString getLocaleTitle() {
    if (localeTitle == null) {
      return new LocaleString(Lang.zh_CN.toString(), title == null ? "" : title);
    } else {
      return localeTitle;
    }
  }

  public void setLocaleTitle(LocaleString localeTitle) {
    this.localeTitle = localeTitle;
  }

  public List<Decision> getDecision() {
    return decision;
  }

  public void setDecision(List<Decision> decision) {
    this.decision = decision;
  }

  /**
   * Returns false for a null or empty decision list; otherwise it stops at the first decision
   * whose hasControl is true.
   */
  public boolean hasControl() {
    if (decision != null && !decision.isEmpty()) {
      for (Decision d : decision) {
        if (d.hasControl()) {
          return true;
        }
      }
    }
    return false;
  }

  public String getPk() {
    return pk;
  }

  public void setPk(String pk) {
    this.pk = pk;
  }

  public boolean hasLC() {
    if (decision != null && !decision.isEmpty())
      for (Decision d : decision) {
        if (d.isLCAttachment())
          return true;
      }
    return false;
  }

  /**
   * Decisions that share a template id are merged: for example, two decisions on template 5 with
   * fields {a} and {b} give {5=[a, b]}.
   */
  public Map<Long, Set<String>> achieveLcTemplateField(String billType) {
    Map<Long, Set<String>> lcTemplateFieldMap = new HashMap<>(10);
    if (decision != null && !decision.isEmpty()) {
      for (Decision d : decision) {
        if (d.isLCAttachment()) {
          // 1、获取templateId
          Long templateId = d.achieveLcTemplateId();
          // 2、获取当前的属性
          Set<String> lcTemplateFieldSet = lcTemplateFieldMap.get(templateId);
          // When no set exists yet, or the stored set is empty, the decision's own set is stored
          // as it is, and later decisions with the same id add into that set.
          if (CollectionUtils.isNotEmpty(lcTemplateFieldSet)) {
            lcTemplateFieldSet.addAll(d.achieveLcTemplateField(billType));
          } else {
            lcTemplateFieldSet = d.achieveLcTemplateField(billType);
            lcTemplateFieldMap.put(templateId, lcTemplateFieldSet);
          }
        }
      }
    }
    return lcTemplateFieldMap;
  }

  public IDICondition getStartCondition() {
    return startCondition;
  }

  public void setStartCondition(IDICondition startCondition) {
    this.startCondition = startCondition;
  }

  public void extractProperties(Set<String> varSet, String billType) {
    // Start-condition properties are added before those of each decision.
    if (this.startCondition != null) {
      this.startCondition.extractProperties(varSet, billType, new String[]{billType});
    }
    if (CollectionUtils.isNotEmpty(decision)) {
      for (Decision d : decision) {
        d.extractProperties(varSet, billType);
      }
    }
  }
}
