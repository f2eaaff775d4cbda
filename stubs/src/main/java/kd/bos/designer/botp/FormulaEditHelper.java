// Stand-in of the Kingdee Cosmic platform: edits a formula text field at its cursor (insert, backspace).
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    private static final String CURSOR = "formulaedit_cursor_";

    private FormulaEditHelper() {
    }

    private static String text(IFormView view, String fieldKey) {
        Object v = view.getModel().getValue(fieldKey);
        return v == null ? "" : v.toString();
    }

    /** The cursor of the field: where the user put it, else the end of the text. */
    private static int cursor(IFormView view, String fieldKey, String text) {
        String c = view.getPageCache().get(CURSOR + fieldKey);
        int i = c == null ? text.length() : Integer.parseInt(c);
        return Math.max(0, Math.min(i, text.length()));
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey, String.valueOf(index));
    }

    /** Inserts the text at the cursor, which then stands after it. */
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String insert) {
        String text = text(view, fieldKey);
        int at = cursor(view, fieldKey, text);
        view.getModel().setValue(fieldKey, text.substring(0, at) + insert + text.substring(at));
        setCursorIndex(view, fieldKey, at + insert.length());
    }

    /** Deletes the character before the cursor. */
    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String text = text(view, fieldKey);
        int at = cursor(view, fieldKey, text);
        if (at == 0) {
            return;
        }
        view.getModel().setValue(fieldKey, text.substring(0, at - 1) + text.substring(at));
        setCursorIndex(view, fieldKey, at - 1);
    }
}
