/*
 * Runs a plugin-based decision by loading the plugin class named in the ext decision info through
 * reflection, then calling it with the current bill's entity type, primary key, the decision name
 * and the parameters built from that info. The plugin's returned string is the decision result. If
 * the plugin cannot be created, the error becomes a localized business exception. If the plugin
 * fails while executing, the error is only logged and the result is null.
 */
package kd.data.idi.decision.executor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.sdk.IExtDecisionPlugin;
import kd.data.idi.data.Decision;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.engine.SchemaExecutorLogger;

public class PluginDecisionExecutor extends AbstractExtDecisionExecutor{

    public PluginDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    @Override
    protected String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo extDecisionInfo) {
        String srcEntityNum = context.getEntityType();
        DynamicObject srcBillObj = context.getSelfBill();
        String resultJson = invokePlugin(srcEntityNum, srcBillObj, decision, extDecisionInfo);
        return resultJson;
    }

    private String invokePlugin(String srcEntityNum, DynamicObject srcBillObj,
                                Decision decision, ExtDecisionInfo extDecisionInfo) {
        //初始化插件实例
        IExtDecisionPlugin extDecisionPlugin = null;
        try {
            // The named class must have a public no-arg constructor and must implement
            // IExtDecisionPlugin. A missing class, a missing constructor or a failed cast all fall
            // into the catch below.
            Class<?> cls = Class.forName(extDecisionInfo.getPluginClass());
            extDecisionPlugin = (IExtDecisionPlugin) cls.getConstructor().newInstance();
        } catch (Exception e) {
            SchemaExecutorLogger.error("init plugin decision error", e);
            String errorMessage = ResManager.loadKDString("自定义插件检查项调用异常。", "PluginDecisionExecutor_0",
                    "data-idi-core", new Object[0]);
            throw new KDBizException(errorMessage);
        }

        String decisionResult = null;
        long start = System.currentTimeMillis();
        // An exception from the plugin is logged and swallowed, so the caller receives null rather
        // than an error. The finally block logs the elapsed milliseconds whether the call succeeds
        // or fails.
        try {
            SchemaExecutorLogger.info("invoke plugin decision start. pluginClass:%s",
                    new Object[]{extDecisionInfo.getPluginClass()});
            Map<String,String> paramMap = buildServiceParams(extDecisionInfo);
            // A null bill fails here inside the try, so it also ends as a logged error with a null
            // result.
            decisionResult = extDecisionPlugin.execute(srcEntityNum, srcBillObj.getPkValue(), decision.getName(), paramMap);
            SchemaExecutorLogger.info("invoke plugin decision result: %s", new Object[]{decisionResult});
        } catch (Exception e) {
            SchemaExecutorLogger.error("invoke plugin decision error.", e);
        } finally {
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info("invoke plugin decision end, cost time %dms.", new Object[]{end - start});
        }
        return decisionResult;
    }

}
