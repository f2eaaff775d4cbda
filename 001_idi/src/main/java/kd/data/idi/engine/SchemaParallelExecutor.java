/*
 * Runs one schema's decision items for a single bill in parallel and returns at once with
 * placeholder results. executeSchema makes two passes over the areas whose start condition holds.
 * The first pass counts the runnable decisions into taskCount. The second builds one
 * DecisionExecutorTask per decision, and each task owns one slot in a shared itemResults array.
 * Tasks are handed to IDITaskManager only after both passes. Each task decrements the shared
 * counter when it ends, and the task that brings it to zero saves every item result, updates the
 * schema result status and clears the script engine and the "lc" cache entry.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

public class SchemaParallelExecutor extends SchemaExecutor {

	/**
	 * Count of decision tasks that have not finished yet. executeSchema fills it in before any
	 * task is submitted, and each task decrements it once in its finally block; reaching zero
	 * triggers the final save.
	 */
	private AtomicInteger taskCount = new AtomicInteger(0);

	@Override
	public SchemaParallelContext buildContext(Schema schema, final String entityType, final Object billId,
			final String pageId, boolean isBackstage) {
		SchemaParallelContext schemaParallelContext = new SchemaParallelContext();
		// The context is filled from the bill by the inherited buildContextCoreByBill, so the
		// parallel subclass only supplies the context type.
		buildContextCoreByBill(schemaParallelContext, schema, entityType, billId, pageId, isBackstage);
		return schemaParallelContext;
	}

	public SchemaResult execute(Schema schema, final String entityType, final Long billId, final String pageId,
			boolean isBackstage) {
		// Earlier records for this bill, entity and schema are deleted before a new schema result
		// id is created. That id goes into the context so the tasks' item results and status
		// updates point at the new row.
		SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, schema.getId());
		long schemaResultId = SchemaExeResultHelper.createSchemaResult(schema.getId(), billId, entityType, pageId);
		SchemaResult schemaResult;
		try {
			SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId, isBackstage);
			schemaContext.setSchemaResultId(schemaResultId);

			SchemaExecutorLogger.info(
					"schema is " + IDIJSONUtils.toJsonString(schema));

			schemaResult = executeSchema(schema, schemaContext);
		} catch (Exception e) {
			SchemaExecutorLogger.error(e);
			SchemaExeResultHelper.updateStatus(schemaResultId, "failed");
			schemaResult = new SchemaResult();
			schemaResult.setStatus("exception");
		}
		return schemaResult;
	}

	/**
	 * Same flow as the Long overload, but it also copies the AI attachment and refresh flags into
	 * the context; executeSchema reads the attachment flag to decide whether AI attachment
	 * decisions run.
	 */
	@Override
	public SchemaResult execute(ExecuteParam executeParam) {
		Schema schema = executeParam.getSchema();
		Object billId = executeParam.getBillId();
		String entityType = executeParam.getEntityType();
		String pageId = executeParam.getPageId();
		boolean isBackstage = executeParam.isBackstage();
		SchemaExeResultHelper.deleteRecord(String.valueOf(billId), executeParam.getEntityType(), schema.getId());
		long schemaResultId = SchemaExeResultHelper.createSchemaResult(schema.getId(), billId, entityType, pageId);
		SchemaResult schemaResult;
		try {
			SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId, isBackstage);
			schemaContext.setSchemaResultId(schemaResultId);
			schemaContext.setNeedAiAttachment(executeParam.isNeedAiAttachment());
			schemaContext.setNeedRefreshAiResult(executeParam.isNeedRefreshAiResult());

			SchemaExecutorLogger.info(
					"schema is " + IDIJSONUtils.toJsonString(schema));

			schemaResult = executeSchema(schema, schemaContext);
		} catch (Exception e) {
			SchemaExecutorLogger.error(e);
			SchemaExeResultHelper.updateStatus(schemaResultId, "failed");
			schemaResult = new SchemaResult();
			schemaResult.setStatus("exception");
		}
		return schemaResult;
	}

	/**
	 * 单据上启动条件成立的子模板下标，与启动检查项任务时相同
	 */
	public Set<Integer> matchAreaStartCondition(Schema schema, String entityType, Object billId) {
		// Loads the bill with only the properties the schema needs for this entity type, then
		// evaluates the area start conditions; the returned indexes match what executeSchema uses.
		return matchAreaStartCondition(schema.getArea(), entityType,
				ExecutorHelper.loadObject(billId, entityType, schema.extractProperties(entityType)));
	}

	public SchemaResult executeSchema(Schema schema, SchemaParallelContext schemaContext) {
		long startTime = System.currentTimeMillis();
		List<Area> areaList = schema.getArea();
		RequestContext requestContext = RequestContext.get();

		// Stored on the context so the decision executors running on other threads can read the
		// same map.
		Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
		schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);

		DynamicObjectType itemResultType = EntityMetadataCache.getDataEntityType("idi_itemexeresult");
		// Indexes into areaList of the areas whose start condition holds for the bill.
		Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areaList, schemaContext.getEntityType(), schemaContext.getSelfBill());

		// count the tasks first so the last finished task knows when to save all results
		int areaIndex = -1;
		// This pass must use exactly the same filters as the second pass so the counter, the array
		// size and the task indexes agree. Example: two matching areas with 3 and 2 enabled non-AI
		// decisions give taskCount 5, itemResults of length 5 and task indexes 0 to 4.
		for (Area area : areaList) {
			areaIndex++;
			if (!matchAreaIndexSet.contains(areaIndex)) {
				continue;
			}

			List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			for (Decision decision : decisionList) {
				if (!decision.isEnabled()) {
					continue;
				}

				String matchType = decision.getMatchType();
				// AI attachment decisions, compared case-insensitively, are skipped unless the
				// context asks for them.
				if (!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					continue;
				}

				taskCount.incrementAndGet();
			}
		}
		// 调用结果
		List<AreaResult> areaResultList = new ArrayList<>(areaList.size());

		// Both are sized from the finished count, before any task exists.
		List<DecisionExecutorTask> taskList = new ArrayList<>(taskCount.get());
		DynamicObject[] itemResults = new DynamicObject[taskCount.get()];
		int taskIndex = 0;
		boolean schemaHasExeDecision = false;

		areaIndex = -1;
		for (Area area : areaList) {
			areaIndex++;
			if (!matchAreaIndexSet.contains(areaIndex)) {
				continue;
			}

			// An AreaResult is added for every matching area, even one with no decisions.
			AreaResult areaResult = new AreaResult();
			areaResult.setArea(area);
			areaResultList.add(areaResult);

			List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			boolean hasExeDecision = false;
			for (Decision decision : decisionList) {
				if (!decision.isEnabled()) {
					SchemaExecutorLogger.info(
							String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core"), decision.getName()));
					continue;
				}
				String matchType = decision.getMatchType();
				if (!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					SchemaExecutorLogger.info(
							String.format(ResManager.loadKDString("决策项“%s”为AI附件审核，不需要执行。",
									"SchemaExecutor_3", "data-idi-core"), decision.getName()));
					continue;
				}
				DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);

				// Each task gets its own slot index in the shared itemResults array, so concurrent
				// tasks write disjoint slots.
				DecisionExecutorTask task = new DecisionExecutorTask(schemaContext, area.getPk(), area.getTitle(), decision,
						decisionExecutor, itemResultType, taskIndex, itemResults);
				taskIndex++;
				taskList.add(task);
				hasExeDecision = true;
				schemaHasExeDecision = true;
			}

			// An area gets a single "loading" placeholder rather than one per decision; real
			// outcomes are written to the item result records by the tasks.
			if (hasExeDecision) {
				DecisionResult result = new DecisionResult();
				result.setStatus("loading");
				String loadMessage = ResManager.loadKDString("检查结果加载中……",
					"SchemaParallelExecutor_0", "data-idi-core");
				result.setShowText(loadMessage);
				areaResult.addDecisionResult(result);
			}
		}
		//启动 需要异步
		SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(), System.currentTimeMillis() - startTime);
		SchemaResult schemaResult = new SchemaResult();
		schemaResult.setAreaResults(areaResultList);
		// The returned result holds no decision outcomes, because the decisions have not run yet
		// when it is built.
		schemaResult.setScore(-2);
		// With no runnable decision no task will ever reach zero on the counter, so the final
		// status updates are done here.
		if (!schemaHasExeDecision) {
			SchemaExeResultHelper.updateSchemaStatusItemExitFailed(schemaContext.getSchemaResultId());
			SchemaExeResultHelper.updateStatus(schemaContext.getSchemaResultId(), "succeed");
		}

		// Submission comes after both passes, so the counter already holds the full count when the
		// first task finishes. The request context captured on the calling thread is passed along
		// with each task.
		if (CollectionUtils.isNotEmpty(taskList)) {
			for (DecisionExecutorTask task : taskList) {
				IDITaskManager.executeDecision(task, requestContext);
			}
		}

		return schemaResult;
	}

	private class DecisionExecutorTask implements Runnable {

		private SchemaParallelContext schemaContext;

		private String areaId;

		private String areaName;

		private Decision decision;

		private DecisionExecutor decisionExecutor;

		private DynamicObjectType itemResultType;

		private int taskIndex;

		private DynamicObject[] itemResults;

		public DecisionExecutorTask(SchemaParallelContext schemaContext, String areaId, String areaName, Decision decision,
									DecisionExecutor decisionExecutor, DynamicObjectType itemResultType, int taskIndex,
									DynamicObject[] itemResults) {
			this.schemaContext = schemaContext;
			this.areaId = areaId;
			this.areaName = areaName;
			this.decision = decision;
			this.decisionExecutor = decisionExecutor;
			this.itemResultType = itemResultType;
			this.taskIndex = taskIndex;
			this.itemResults = itemResults;
		}

		@Override
		public void run() {
			SchemaContext.create(schemaContext);
			// The item result is created and put in its slot before execution, so the final save
			// finds an object for this task whether it succeeds or fails.
			DynamicObject itemResult = SchemaExeResultHelper.createItemResultObj(itemResultType, schemaContext.getSchemaResultId(),
					areaId, areaName, decision);
			itemResults[taskIndex] = itemResult;

			String matchType = decision.getMatchType();
			try {
				long t1 = System.currentTimeMillis();
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run start!");
				SchemaExecutorLogger.info(String.format("[DATA-IDI] SchemaParallelExecutor mainThread traceId：%s!", schemaContext.getTraceId()));
				DecisionResult result = decisionExecutor.execute(schemaContext, decision);
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run end!");
				SchemaExecutorLogger.info(
						String.format(ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core"), decisionExecutor.toString(),
								System.currentTimeMillis() - t1));

				// Score stays zero when there is no result or no deduct percent; otherwise the
				// inherited calculate derives it from the decision's mark and the deduct percent.
				BigDecimal score = BigDecimal.ZERO;
				if (result != null) {
					if (result.getDeductPercent() != null) {
						score = calculate(decision.getMark(), result.getDeductPercent());
					}
					// The decision reference is cleared from the result before the result is
					// written into the item result.
					result.setDecision(null);
				}

				SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "succeed",
						result, score);
			} catch (Exception ex) {
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run error!");
				SchemaExecutorLogger.error(ex);
				DecisionResult result = new DecisionResult();
				result.setStatus("none");

				String matchTypeMessage = decision.getName() + ":";
				if (ex instanceof AITipException) {
					matchTypeMessage += ex.getMessage();
				} else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					String errorMsg = ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core");
					matchTypeMessage += errorMsg;
				} else if (ex instanceof KDBizException) {
					matchTypeMessage += ex.getMessage();
				} else {
					String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core");
					matchTypeMessage += errorMsg;
				}

				result.setShowText(matchTypeMessage);
				result.setDeductPercent(new BigDecimal(100));
				SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "failed",
						result, new BigDecimal(decision.getMark()));
			} finally {
				// the last finished task saves all item results and cleans up
				int count = taskCount.decrementAndGet();
				if (count == 0) {
					ScriptEngine.getEngine().clear();
					SaveServiceHelper.save(itemResults);
					SchemaExeResultHelper.updateSchemaStatusItemExitFailed(schemaContext.getSchemaResultId());
					CacheManager.del("lc", schemaContext.getTraceId());
				}
			}
		}
	}
}
