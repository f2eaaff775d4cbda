/*
 * Answers reference queries for templates and rule repositories by handing each collection of ids
 * straight to FGPTASRefrenceHelper and returning its id-to-Boolean map unchanged.
 */
package kd.data.idi.mservice;

import java.util.Collection;
import java.util.Map;

import kd.data.idi.util.FGPTASRefrenceHelper;

public class IDIRefrenceQueryServiceImpl implements IDIRefrenceQueryService{

    @Override
    public Map<Long, Boolean> queryFgptasTemplate(Collection<Long> templateIdCols) {
        return FGPTASRefrenceHelper.existsRefrence(templateIdCols);
    }

    @Override
    public Map<Long, Boolean> queryFgptasRuleRepo(Collection<Long> collection) {
        return FGPTASRefrenceHelper.existsRuleRepoRefrence(collection);
    }
}
