/*
 * Declares one builder that returns a check's front-end display result.
 */
package kd.data.idi.engine.front;

import kd.data.idi.data.DecisionFrontEndResult;

/**
 * 检查结果的前端展示构造器
 */
public interface IFront {

    DecisionFrontEndResult build();
}
