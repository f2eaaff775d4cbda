// Stand-in of the Kingdee Cosmic platform: base of the IDI field highlights shown on a bill (the header fields to mark).
// The JSON keeps the concrete kind in "highLightType" (first) so that stored results read back as the same classes.
package kd.bos.ext.data.idi.model;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeKey = "highLightType", seeAlso = {KeyWordHighLight.class, AttachmentHighLight.class,
        InvoiceHighLight.class, LinkUpBillHighLight.class})
public class BaseHighLight implements Serializable {
    private static final long serialVersionUID = 1L;
    private String[] headFields;

    /** The kind of highlight (the subclass's JSON type name), written first so that reading picks the same class. */
    public String getHighLightType() {
        JSONType type = getClass().getAnnotation(JSONType.class);
        return type == null || type.typeName().isEmpty() ? null : type.typeName();
    }

    public String[] getHeadFields() {
        return headFields;
    }

    public void setHeadFields(String[] headFields) {
        this.headFields = headFields;
    }
}
