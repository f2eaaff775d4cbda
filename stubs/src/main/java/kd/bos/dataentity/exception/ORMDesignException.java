// Stand-in of the Kingdee Cosmic platform: error raised when an entity has no such property.
package kd.bos.dataentity.exception;

public class ORMDesignException extends OrmException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(code, message);
    }
}
