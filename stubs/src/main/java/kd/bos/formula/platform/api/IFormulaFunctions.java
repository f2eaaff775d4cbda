// Stand-in of the Kingdee Cosmic platform: a provider of formula functions that scripts may call by name.
package kd.bos.formula.platform.api;

import java.util.List;

import kd.bos.kscript.KScriptException;

public interface IFormulaFunctions {
    boolean existFunction(String funcName);

    String[] getAllFuncNames();

    String getFuncCategory(String funcName);

    String getFuncDesc(String funcName);

    String getFuncCaption(String funcName);

    String getFuncFormula(String funcName);

    String getParaFormId(String funcName);

    Object evalFunction(String funcName, List list) throws KScriptException;
}
