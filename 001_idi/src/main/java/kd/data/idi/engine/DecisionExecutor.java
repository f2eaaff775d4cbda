/*
 * Contract for evaluating one check item against a schema context and returning its result.
 */
package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * 检查项执行器：每种检查项类型一个实现
 */
public interface DecisionExecutor {

    DecisionResult execute(SchemaContext context, Decision decision);
}
