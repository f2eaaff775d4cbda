// Stand-in of the Kingdee Cosmic platform: the description of one formula function offered to scripts.
package kd.bos.formula.platform.api;

public class FuncInfo {
    private final String funcName;
    private final String funcCaption;
    private final String funcFormula;
    private final String funcCatetory;
    private final String funcDesc;
    private String paraFormId;

    public FuncInfo(String funcName, String funcCaption, String funcFormula, String funcCatetory, String funcDesc) {
        this.funcName = funcName;
        this.funcCaption = funcCaption;
        this.funcFormula = funcFormula;
        this.funcCatetory = funcCatetory;
        this.funcDesc = funcDesc;
    }

    public String getFuncCaption() {
        return funcCaption;
    }

    public String getFuncFormula() {
        return funcFormula;
    }

    public String getFuncCatetory() {
        return funcCatetory;
    }

    public String getFuncDesc() {
        return funcDesc;
    }

    /** The form that edits the function's parameters, if any. */
    public String getParaFormId() {
        return paraFormId;
    }
}
