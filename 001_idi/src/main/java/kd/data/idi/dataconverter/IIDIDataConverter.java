package kd.data.idi.dataconverter;

/**
 * 检查结果转换器：把源对象按参数转换为目标格式
 * @param <S> 源对象
 * @param <R> 转换结果
 * @param <P> 转换参数
 */
public interface IIDIDataConverter<S, R, P> {

    /**
     * Converts one source into one result, with param steering the conversion.
     */
    R convertObject(S source, P param);
}
