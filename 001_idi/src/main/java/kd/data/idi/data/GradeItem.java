/*
 * Holds one grade band: a condition string, a float grade, the text and colour to show, and an
 * optional control type. Display text can come from a plain showScript or from a LocaleString; the
 * getters prefer the localized one when present and build one on demand when it is absent.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class GradeItem {
    private String condition;
    private float grade;
    private String showScript;
    private LocaleString localeShowScript;
    private String showColor;
    /**
     * 控制类型：null 、预警、管控
     */
    private BillControlTypeEnum billControl;

    /**
     * Leaves localeShowScript and billControl null, so getShowScript returns showScript and
     * hasControl returns false.
     */
    public GradeItem(String condition, float grade, String showScript, String showColor) {
        this.condition = condition;
        this.grade = grade;
        this.showColor = showColor;
        this.showScript = showScript;
    }

    public GradeItem(String condition, float grade, String showScript, LocaleString localeShowScript, String showColor, BillControlTypeEnum billControl) {
        this.condition = condition;
        this.grade = grade;
        this.showScript = showScript;
        this.localeShowScript = localeShowScript;
        this.showColor = showColor;
        this.billControl = billControl;
    }

    public GradeItem() {
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setGrade(float grade) {
        this.grade = grade;
    }

    public float getGrade() {
        return grade;
    }

    public void setShowColor(String showColor) {
        this.showColor = showColor;
    }

    public String getShowColor() {
        return showColor;
    }

    /**
     * Prefers the toString of localeShowScript over the plain showScript; once a LocaleString is
     * set, setShowScript no longer changes what this returns.
     */
    public String getShowScript() {
        if (localeShowScript == null) {
            return showScript;
        } else {
            return localeShowScript.toString();
        }
    }

    public void setShowScript(String showScript) {
        this.showScript = showScript;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    /**
     * True only for FORCE or CONFIREM; null and every other control type count as no control.
     */
    public boolean hasControl() {
        return BillControlTypeEnum.FORCE == billControl || BillControlTypeEnum.CONFIREM == billControl;
    }

    /**
     * When no LocaleString is stored, builds a new one under the zh_CN language from showScript,
     * using an empty string when showScript is null. The new object is not saved, so each call
     * returns a fresh one and changes made to it are lost.
     */
    public LocaleString getLocaleShowScript() {
        if (localeShowScript == null) {
            return new LocaleString(Lang.zh_CN.toString(), showScript == null ? "" : showScript);
        }
        return localeShowScript;
    }

    public void setLocaleShowScript(LocaleString localeShowScript) {
        this.localeShowScript = localeShowScript;
    }


    /**
     * Prints the raw showScript field, not the getShowScript result, so both texts appear side by
     * side.
     */
    @Override
    public String toString() {
        return "GradeItem{" +
                "condition='" + condition + '\'' +
                ", grade=" + grade +
                ", showScript='" + showScript + '\'' +
                ", showColor='" + showColor + '\'' +
                ", billControl=" + billControl +
                ", localeShowScript='" + (localeShowScript == null ? "null" : localeShowScript.toString()) + '\'' +
                '}';
    }
}
