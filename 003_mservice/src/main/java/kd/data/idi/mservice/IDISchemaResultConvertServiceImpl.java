/*
 * Parses a schema execution result from JSON and passes it, together with the schema embedded in
 * it, to a PC or a JF converter. The PC form is returned as a JSON string, and the JF form as the
 * map itself.
 */
package kd.data.idi.mservice;

import java.util.Map;

import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案原始执行结果（含方案）的格式转换
 */
public class IDISchemaResultConvertServiceImpl implements IDISchemaResultConvertService {

    @Override
    public String pcDataConvert(String schemaResultJson) {
        // The JSON must embed the schema, because the converter receives schemaResult.getSchema()
        // as its second argument.
        SchemaResult schemaResult = IDIJSONUtils.cast(schemaResultJson, SchemaResult.class);
        Map<String, Object> htmlMap = new IDISchemaResultPCDataConvert().convertObject(schemaResult, schemaResult.getSchema());
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public Map<String, Object> jfhtDataConvert(String schemaResultJson) {
        SchemaResult schemaResult = IDIJSONUtils.cast(schemaResultJson, SchemaResult.class);
        return new IDISchemaResultJFDataConvert().convertObject(schemaResult, schemaResult.getSchema());
    }
}
