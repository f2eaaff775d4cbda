// Stand-in of the Kingdee Cosmic platform: entity type of a query (a type built by code, not by a form).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }
}
