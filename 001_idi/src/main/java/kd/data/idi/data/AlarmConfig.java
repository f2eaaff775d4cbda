/*
 * Holds one alarm configuration: a filter condition, success and fail texts in plain and
 * multi-language form, a vote flag, hover rows, an optional start condition and deduction grades.
 * The text getters prefer the multi-language value and otherwise use the plain string, and the
 * locale getters build a zh_CN value from the plain string, so callers can read either form
 * whichever one was populated.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;

/**
 * 提醒配置
 */
public class AlarmConfig {

  private FilterCondition filterCondition;
  private String successText;
  private LocaleString localSuccessText;
  private String failText;
  private LocaleString localFailText;
  private boolean checkVote;
  private List<AlarmHoverSettingRow> hoverSetting;
  // 起始条件
  private IDICondition startCondition;
  // 扣分级别配置
  private List<DeductionGradeConfig> deductionGradeConfigList;

  public FilterCondition getFilterCondition() {
    return filterCondition;
  }

  public void setFilterCondition(FilterCondition filterCondition) {
    this.filterCondition = filterCondition;
  }

  /**
   * Returns the toString result of the multi-language text when it is set, else the plain
   * successText, which may be null.
   */
  public String getSuccessText() {
    if (localSuccessText == null) {
      return successText;
    } else {
      return localSuccessText.toString();
    }
  }

  public void setSuccessText(String successText) {
    this.successText = successText;
  }

  public String getFailText() {
    if (localFailText == null) {
      return failText;
    } else {
      return localFailText.toString();
    }
  }

  public void setFailText(String failText) {
    this.failText = failText;
  }

  public boolean isCheckVote() {
    return checkVote;
  }

  public void setCheckVote(boolean checkVote) {
    this.checkVote = checkVote;
  }

  /**
   * 抽取过滤条件和起始条件中用到的属性
   * @param varSet
   * @param billType
   */
  public void extractProperties(Set<String> varSet, String billType) {
    // Filter properties are extracted first; the start condition is visited only when present, and
    // billType is passed both as the bill type and as a one-element array.
    IDICondition.extractSrcProperties(varSet, filterCondition);
    if (this.getStartCondition() != null) {
      this.getStartCondition().extractProperties(varSet, billType, new String[]{billType});
    }
  }

  public List<AlarmHoverSettingRow> getHoverSetting() {
    // Creates an empty list on first read and keeps it in the field, so callers can add rows
    // without a null check.
    if (hoverSetting == null) {
      hoverSetting = new ArrayList<>(1);
    }
    return hoverSetting;
  }

  public void setHoverSetting(List<AlarmHoverSettingRow> hoverSetting) {
    this.hoverSetting = hoverSetting;
  }

  public IDICondition getStartCondition() {
    return startCondition;
  }

  public List<DeductionGradeConfig> getDeductionGradeConfigList() {
    return deductionGradeConfigList;
  }

  public void setStartCondition(IDICondition startCondition) {
    this.startCondition = startCondition;
  }

  public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
    this.deductionGradeConfigList = deductionGradeConfigList;
  }

  public LocaleString getLocalSuccessText() {
    if (localSuccessText == null) {
      // With no locale value, wraps successText under zh_CN, using "" for null; the new object is
      // not stored, so edits to it do not reach this config.
      return new LocaleString(Lang.zh_CN.toString(), successText == null ? "" : successText);
    } else {
      return localSuccessText;
    }
  }

  public void setLocalSuccessText(LocaleString localSuccessText) {
    this.localSuccessText = localSuccessText;
  }

  public LocaleString getLocalFailText() {
    if (localFailText == null) {
      return new LocaleString(Lang.zh_CN.toString(), failText == null ? "" : failText);
    } else {
      return localFailText;
    }
  }

  public void setLocalFailText(LocaleString localFailText) {
    this.localFailText = localFailText;
  }

  /**
   * 判断filterCondition是否设置了过滤行，未设置filterCondition时视为有效
   */
  public boolean validate() {
    FilterCondition fc = this.getFilterCondition();
    if (fc != null) {
      // A filter condition with no filter rows fails validation.
      return CollectionUtils.isNotEmpty(fc.getFilterRow());
    } else {
      return true;
    }
  }
}
