// Stand-in of the Kingdee Cosmic platform: a syntax error found while parsing a formula.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
