/*
 * Identifies a recognition template by id, number and name, with a flag for templates whose
 * results are read by field name. Equality and hash use only id and number, so two templates that
 * differ only in name or flag count as the same in sets and maps.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;
import java.util.Objects;

/**
 * 附件识别模板
 */
public class AITemplate implements Serializable {
    private static final long serialVersionUID = 6598383616133893520L;
    private Long id;
    private String number;
    private String name;
    //识别结果按字段名称（而非字段编码）取值
    private boolean customTemplate;

    public AITemplate() {
    }

    public AITemplate(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCustomTemplate() {
        return customTemplate;
    }

    public void setCustomTemplate(boolean customTemplate) {
        this.customTemplate = customTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also accepts subclasses and returns false for null.
        if (!(o instanceof AITemplate)) {
            return false;
        }
        AITemplate that = (AITemplate) o;
        // Objects.equals treats two nulls as equal, so two templates with null id and null number
        // are equal.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal templates always share a hash
        // code.
        return Objects.hash(id, number);
    }
}
