/*
 * Adds the id of the schema result record to the schema context for a parallel run; as a primitive
 * long it reads 0 until set.
 */
package kd.data.idi.data;

/**
 * 并行执行方案时的上下文，记录方案执行结果记录的 id
 */
public class SchemaParallelContext extends SchemaContext {

    private long schemaResultId;

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }
}
