package kd.data.idi.mservice;

import java.util.Collection;
import java.util.Map;

/**
 * @Description 引用方查询信息接口
 */
public interface IDIRefrenceQueryService {

    /**
     * 批量查询方案是否被财快税务引用.  key: id value: true for referenced
     */
    Map<Long, Boolean> queryFgptasTemplate(Collection<Long> ids);

    /**
     * 批量查询规则是否被被引用  key: id value: true for referenced
     */
    Map<Long, Boolean> queryFgptasRuleRepo(Collection<Long> ids);
}
