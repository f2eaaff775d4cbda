// Stand-in of the Kingdee Cosmic platform: an organisation field (base data bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
