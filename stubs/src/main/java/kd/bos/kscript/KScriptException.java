// Stand-in of the Kingdee Cosmic platform: an error raised while a script or formula function runs.
package kd.bos.kscript;

public class KScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public KScriptException(String message) {
        super(message);
    }

    public KScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
