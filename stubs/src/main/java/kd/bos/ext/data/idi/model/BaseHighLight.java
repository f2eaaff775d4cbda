// Stand-in of the Kingdee Cosmic platform: base of the IDI field highlights shown on a bill (the header fields to mark).
// The JSON keeps the concrete kind in "highLightType" so that stored results read back as the same classes.
package kd.bos.ext.data.idi.model;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeKey = "highLightType", seeAlso = {KeyWordHighLight.class, AttachmentHighLight.class,
        InvoiceHighLight.class, LinkUpBillHighLight.class})
public class BaseHighLight implements Serializable {
    private static final long serialVersionUID = 1L;
    private String[] headFields;

    public String[] getHeadFields() {
        return headFields;
    }

    public void setHeadFields(String[] headFields) {
        this.headFields = headFields;
    }
}
