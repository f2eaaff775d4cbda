/*
 * Scores one business bill against a rule template made of areas, each holding weighted decisions,
 * and returns per-area decision results plus a rounded total score. A context is first built,
 * either by loading the bill from its id with only the properties the template uses, or from a
 * bill object passed in directly. executeSchema then evaluates all area start conditions in one
 * generated script, sends each runnable decision to an executor chosen by its match type, and adds
 * the weighted scores. When highlighting is on, or a foreground run asks for AI attachments, it
 * also records a result object with item results and saves them in a transaction in its finally
 * block, which also clears the script engine and the "lc" cache entry for the request.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.executor.MServiceDecisionExecutor;
import kd.data.idi.decision.executor.PluginDecisionExecutor;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 服务器端公式执行器
 */
public class SchemaExecutor {
	
	/**
	 * Looks up extension decision types for match types that have no built-in branch; one instance
	 * serves every lookup made by this executor.
	 */
	private DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();
	
	/**
	 * 根据规则类型查找公式执行器
	 *
	 */
	protected DecisionExecutor findDecisionExecutor(String type) {
		// Match types are compared case-insensitively, and each call builds a new executor
		// instance, so no executor state carries over between decisions.
		DecisionExecutor executor = null;
		if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(type)) {
			executor = new LinkUpBillDecisionExecutor();
		} else if (MatchType.NEWS.getType().equalsIgnoreCase(type)) {
			executor = new NewsExecutor();
		} else if (MatchType.ALARM.getType().equalsIgnoreCase(type)) {
			executor = new AlarmExecutor();
		} else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(type)) {
			executor = new GeneralLedgerExecutor();
		} else if (MatchType.FUTURE.getType().equalsIgnoreCase(type)) {
			executor = new FutureExecutor();
		} else if (MatchType.KEYWORD.getType().equalsIgnoreCase(type)) {
			executor = new KeywordDecisionExecutor();
		} else if (MatchType.INVOICE.getType().equalsIgnoreCase(type)) {
			executor = new InvoiceExecutor();
		} else if (MatchType.BUDGET.getType().equalsIgnoreCase(type)) {
			executor = new BudgetExecutor();
		} else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(type)) {
			executor = new CourierExecutor();
		} else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(type)) {
			executor = new BillFlowExecutor();
		} else if (MatchType.STATISTICS.getType().equalsIgnoreCase(type)) {
			executor = new StatisticsExecutor();
		} else if (MatchType.FASINDEX.getType().equalsIgnoreCase(type)) {
			executor = new FasindexExecutor();
		}
		else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(type)) {
			executor = new AttachmentExecutor();
		}
		else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(type)) {
			executor = new AIAttachmentExecutor();
		}else {
			// A known built-in match type with no branch above is rejected here, before the
			// extension lookup, so an extension registration cannot take over a built-in type
			// name.
			if(MatchType.containsType(type)) {
				throw new KDBizException("not support rule " + type);
			}
			// An unknown type is accepted only if an extension record exists for it; the record's
			// extension type then picks a microservice or a plugin executor.
			ExtDecisionInfo extDecisionInfo = decisionTypeExtInfoService.queryByMatchType(type);
			if(extDecisionInfo == null) {
				throw new KDBizException("not support rule " + type);
			}
			if(DecisionExtType.MSERVICE == extDecisionInfo.getExtType()) {
				executor = new MServiceDecisionExecutor(extDecisionInfo);
			} else if(DecisionExtType.PLUGIN == extDecisionInfo.getExtType()) {
				executor = new PluginDecisionExecutor(extDecisionInfo);
			}
		}
		return executor;
	}

	/**
	 * 执行模板
	 * @param schema 模板
	 * @param entityType 单据类型
	 * @param billId 单据ID
	 * @param pageId 发起AI判断页面ID
	 * @param isBackstage 是否后台执行
	 * @return
	 */
	public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj, boolean isBackstage) {
		// Passes a null pageId, so a recorded result object is keyed by the request trace id
		// instead (see executeSchema).
		return execute(schema, entityType, billId, bizObj,null,isBackstage);
	}
	public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj,String pageId,boolean isBackstage) {
		// 构造上下文，获取业务单据
		SchemaContext schemaContext = buildContext(schema, entityType, billId,pageId,isBackstage);
		// Logs the whole template as JSON on every run.
		SchemaExecutorLogger.info("schema is "+ IDIJSONUtils.toJsonString(schema));
		//执行规则
		return executeSchema(schema, schemaContext);
	}

	/***
	 * 执行模板
	 * */
	public SchemaResult execute(ExecuteParam executeParam) {
		// 构造上下文，获取业务单据
		SchemaContext schemaContext = buildContext(executeParam);
		// Same flow as the overload above, but the context also carries the AI-attachment flags
		// from the parameter object.
		SchemaExecutorLogger.info("schema is "+ IDIJSONUtils.toJsonString(executeParam.getSchema()));
		//执行规则
		return executeSchema(executeParam.getSchema(), schemaContext);
	}
	/**
	 * 构造上下文
	 * @param schema
	 * @param entityType
	 * @param billId
	 * @param isBackstage 是否后台执行
	 * @return
	 */
	public SchemaContext buildContext(Schema schema, String entityType, Object billId,String pageId,boolean isBackstage) {
		// The context starts empty; the core settings and then the loaded bill are filled in by
		// buildContextCoreByBill.
		SchemaContext schemaContext = SchemaContext.create();
		buildContextCoreByBill(schemaContext, schema, entityType, billId,pageId,isBackstage);
		return schemaContext;
	}
	/***
	 * 构造执行上下文
	 * */
	public SchemaContext buildContext(ExecuteParam executeParam) {
		SchemaContext schemaContext = SchemaContext.create();
		// Unlike the positional overload, this path also copies needAiAttachment and
		// needRefreshAiResult, which otherwise keep the context's defaults.
		buildContextCoreByBill(schemaContext, executeParam.getSchema(), executeParam.getEntityType(), executeParam.getBillId(),executeParam.getPageId(),executeParam.isBackstage());
		schemaContext.setNeedAiAttachment(executeParam.isNeedAiAttachment());
		schemaContext.setNeedRefreshAiResult(executeParam.isNeedRefreshAiResult());
		return schemaContext;
	}
	protected void buildContextCoreByBill(SchemaContext schemaContext, Schema schema, String entityType, Object billId,String pageId,boolean isBackstage) {
		// Core settings must be in place first; the bill load below depends only on the template
		// and the entity type.
		buildContextCore(schemaContext, schema, entityType,pageId,isBackstage);
		schemaContext.setBillId(billId);
		long tS1 = System.currentTimeMillis();
		// Only the properties the template references for this entity type are loaded, which keeps
		// the bill read small; the result becomes the selfBill that all later steps read.
		Set<String> propSet = schema.extractProperties(entityType);
		DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
		SchemaExecutorLogger.info("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - tS1);
		schemaContext.setSelfBill(bizObj);
	}
	//核对项 直接把校验的单据作为上下文构造器，实现加速
	public SchemaContext buildContext(Schema schema, String entityType, DynamicObject sourceBill) {
		SchemaContext schemaContext = SchemaContext.create();
		// Runs as backstage with no pageId, so highlighting is always off and no result records
		// are written unless AI attachments are requested by a foreground run, which cannot happen
		// here.
		buildContextCore(schemaContext, schema, entityType,null,true);
		schemaContext.setSelfBill(sourceBill);
		// Marks the context as checking a bill passed in directly instead of one loaded by id.
		schemaContext.setBillControl(true);
		return schemaContext;
	}

	/**
	 * 构造上下文核心逻辑
	 * @param schemaContext
	 * @param schema
	 * @param entityType
	 * @param isBackstage 是否后台执行
	 */
	protected void buildContextCore(SchemaContext schemaContext, Schema schema, String entityType, String pageId,boolean isBackstage) {
		schemaContext.setSchema(schema);
		schemaContext.setEntityType(entityType);
		// The debug parameter is read on every context build and also written to
		// SchemaExecutorLogger.isDebug, so the logger flag reflects the most recent build.
		boolean debug = ParamFactory.getBoolean("debug", false);
		schemaContext.setDebug(debug);
		SchemaExecutorLogger.isDebug = debug;
		// The current user id is parsed as a long to fetch that user's display formats; a
		// non-numeric id throws NumberFormatException.
		FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
		schemaContext.setUserFormatObject(formatObject);
		RequestContext rc = RequestContext.get();
		schemaContext.setTraceId(rc.getTraceId());
		// A source entity type already set on the context is kept; metadata is fetched only when
		// none is set and entityType is non-empty.
		if (schemaContext.getSrcEntityType() == null && StringUtils.isNotEmpty(entityType)) {
			schemaContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(entityType));
		}
		schemaContext.setPageId(pageId);
		// Highlighting follows the template setting only for foreground runs; a backstage run
		// always turns it off.
		schemaContext.setNeedHighLight(isBackstage?false:schema.isHighLight());// 后台执行不做传入

		schemaContext.setBackstage(isBackstage);
	}

	/**
	 * 执行模板主逻辑
	 * @param schema
	 * @param schemaContext
	 * @return
	 */
	public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {
		// Per-template field sets are placed on the context before any decision runs, so executors
		// can read them.
		Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
		schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);
		boolean hasException=false;
		DynamicObject schemaResultObj = null;
		List<DynamicObject> itemResultList = new ArrayList<>(5);
		// Earlier stored results for the same bill, entity type and template are deleted before
		// each run, so a rerun replaces them; selfBill must be non-null here.
		SchemaExeResultHelper.deleteRecord(String.valueOf(schemaContext.getSelfBill().getPkValue()),schemaContext.getEntityType(),schema.getId());
		// Result recording is on when highlighting, or when a foreground run needs AI attachments;
		// the same test repeats before item creation, both status updates and the final save, and
		// they must stay in step.
		if (schemaContext.isNeedHighLight() || (!schemaContext.isBackstage() && schemaContext.isNeedAiAttachment())) {
			// The result object is keyed by pageId when present, otherwise by the trace id.
			schemaResultObj = SchemaExeResultHelper.createSchemaResultObj(schema.getId(), (Long) schemaContext.getSelfBill().getPkValue(), schemaContext.getEntityType(), StringUtils.isEmpty(schemaContext.getPageId())?schemaContext.getTraceId(): schemaContext.getPageId());
			itemResultList = new ArrayList<>(10);
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("idi_itemexeresult");
		try {
			List<Area> areaList = schema.getArea();
			// Indexes of areas whose start condition holds; the loop below counts areaIndex over
			// the same list in the same order, so indexes line up.
			Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areaList, schemaContext.getEntityType(), schemaContext.getSelfBill());
			long tS1 = System.currentTimeMillis();
			// Stays null until some decision adds to it; a null score at the end is reported as
			// -1.
			BigDecimal score = null;
			List<AreaResult> areaResultList = new ArrayList<AreaResult>(areaList.size());
			int areaIndex = -1;
			for (Area area : areaList) {
				areaIndex++;
				AreaResult areaResult = new AreaResult();
				areaResult.setArea(area);
				// An AreaResult is added for every area, even one with no decisions, so the result
				// list has one entry per area.
				areaResultList.add(areaResult);
				List<Decision> decisionList = area.getDecision();
				if (decisionList == null) {
					continue;
				}
				for (Decision decision : decisionList) {
					String matchType = decision.getMatchType();
					// Decisions in areas whose start condition failed, and AI attachment decisions
					// when none were requested, are not run but earn their full mark; a skipped
					// decision with mark 20 adds 20.
					if (!matchAreaIndexSet.contains(areaIndex) || (!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType))) {
						if(score == null) {
							score = BigDecimal.ZERO;
						}
						score = score.add(new BigDecimal(decision.getMark(), DecisionResult.DECIMAL4));
						continue;
					}
					// Disabled decisions add nothing to the score and get no item result.
					if (!decision.isEnabled()) {
						SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项%s已禁用!",  "SchemaExecutor_0",  "data-idi-core", new Object[0]), decision.getName()));
						continue;
					}

					if(!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
						SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项“%s”为AI附件审核，不需要执行。",  "SchemaExecutor_3",  "data-idi-core", new Object[0]), decision.getName()));
						continue;
					}
					DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
					DynamicObject itemResult = null;
					if(schemaContext.isNeedHighLight() || (!schemaContext.isBackstage() && schemaContext.isNeedAiAttachment())) {
						// The item record is created before execution, so a decision that throws
						// still has a record to mark as failed.
						itemResult = SchemaExeResultHelper.createItemResultObj(type, 0l, area.getPk(), area.getTitle(), decision);
						itemResultList.add(itemResult);
					}
					try {
						long t1 = System.currentTimeMillis();
						DecisionResult result = decisionExecutor.execute(schemaContext, decision);
						SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行%s耗时%dms",  "SchemaExecutor_1",  "data-idi-core", new Object[0]), decisionExecutor.toString(), System.currentTimeMillis() - t1));
						areaResult.addDecisionResult(result);
						BigDecimal decisionScore = BigDecimal.ZERO;
						// Only a result with a deduct percent changes the score; a result without
						// one is still added to the area but scores nothing.
						if (result != null && result.getDeductPercent() != null) {
							if(score == null) {
								score = BigDecimal.ZERO;
							}
							// With mark 20 and deductPercent 25, calculate returns 20 - 20*25/100
							// = 15, which is added to the total.
							decisionScore = calculate(decision.getMark(), result.getDeductPercent());
							score = score.add(decisionScore);
						}
						if(schemaContext.isNeedHighLight() || (!schemaContext.isBackstage() && schemaContext.isNeedAiAttachment())){
							SchemaExeResultHelper.updateItemResultObjStatus(itemResult,"succeed",result,decisionScore);
						}
					} catch (Exception ex) {
						// A failure is contained to its decision: the loop goes on with the next
						// one, and hasException makes the saved status "failed".
						SchemaExecutorLogger.error(ex);
						hasException=true;
						DecisionResult result = new DecisionResult();
						result.setStatus("none");
						result.setDecision(decision);
						// The message text is chosen in order: an AITipException message, then a
						// fixed AI-check text for AI attachment decisions, then a KDBizException
						// message, else a generic data-load text.
						String matchTypeMessage = decision.getName() + ":";
						if(ex instanceof AITipException) {
							matchTypeMessage += ex.getMessage();
						} else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)){
							String errorMsg=ResManager.loadKDString("AI检查异常",  "SchemaExecutor_4",  "data-idi-core", new Object[0]);
							matchTypeMessage+=errorMsg;
						}  else if(ex instanceof KDBizException) {
							matchTypeMessage += ex.getMessage();
						}
						else {
							String errorMsg=ResManager.loadKDString("数据加载异常，请联系管理员",  "SchemaExecutor_2",  "data-idi-core", new Object[0]);
							matchTypeMessage += errorMsg;
						}
						result.setShowText(matchTypeMessage);
						// A failed decision is given a 100% deduction but adds nothing to the
						// score.
						result.setDeductPercent(new BigDecimal(100));
						areaResult.addDecisionResult(result);
						if(schemaContext.isNeedHighLight() || (!schemaContext.isBackstage() && schemaContext.isNeedAiAttachment())){
							SchemaExeResultHelper.updateItemResultObjStatus(itemResult,"failed",result,new BigDecimal(decision.getMark()));
						}
					}
				}
			}
			SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(), System.currentTimeMillis() - tS1);
			SchemaResult schemaResult = new SchemaResult();
			schemaResult.setAreaResults(areaResultList);
			if (score != null) {
				// Rounds half up to a whole number, so 87.5 becomes 88 and 87.4 becomes 87.
				score = score.setScale(0, RoundingMode.HALF_UP);
				schemaResult.setScore(score.intValue());
			} else {
				// -1 means no decision contributed a score, for example when every decision was
				// disabled, failed, or returned no deduct percent.
				schemaResult.setScore(-1);
			}
			return schemaResult;
		} finally {
			// Runs on both return and exception: script engine state and the "lc" cache entry for
			// this request's trace id are cleared so they do not leak into a later execution.
			ScriptEngine.getEngine().clear();
			String requestNo=RequestContext.get().getTraceId();
			CacheManager.del("lc",requestNo);
			if (schemaContext.isNeedHighLight() || (!schemaContext.isBackstage() && schemaContext.isNeedAiAttachment())) {
				// Status and item links are saved together; any failure marks a rollback and is
				// swallowed, so the computed result or the original exception still reaches the
				// caller.
				try (TXHandle tx = TX.required()) {//使用事务来保证SchemaResultObj的一致性
					try {//需要加个try catch 防止事务出现异常导致影响外部
						SchemaExeResultHelper.saveStatus(schemaResultObj, hasException ? "failed" : "succeed");
						SchemaExeResultHelper.saveItemResultSchemaResultId(schemaResultObj, itemResultList);
					}
					catch (Exception ex){
						tx.markRollback();
					}
				}
			}

		}

	}

	protected BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
		// The mark is converted with DecisionResult.DECIMAL4, which is also used for the multiply
		// and the divide below.
		BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
		// A deduction above 100% yields zero, so a decision never scores below nothing; exactly
		// 100 gives 20 - 20 = 0 for mark 20.
		if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
			return BigDecimal.ZERO;
		}
		return decisionScoreBig.subtract(decisionScoreBig.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4));
	}

	/**
	 * 判定哪些子模板需要执行
	 * @param areaList
	 * @param billType
	 * @param bizObj
	 * @return 需要执行的子模板下标
	 */
	protected Set<Integer> matchAreaStartCondition(List<Area> areaList, String billType, DynamicObject bizObj) {
		// Areas with no start condition, or whose localized condition is empty, match without
		// scripting; an empty or null area list gives an empty set.
		Set<Integer> matchAreaIndexSet = new HashSet<Integer>(10);
		if(CollectionUtils.isEmpty(areaList)) {
			return matchAreaIndexSet;
		}
		StringBuilder scriptBuilder = new StringBuilder();
		ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
		// Passed as a one-element array to the locale handler, which rewrites field references in
		// the condition for this bill type.
		String[] billTypes = {billType};
		int index = -1;
		for (Area area : areaList) {
			index++;// index一定从0开始
			IDICondition startCondition = area.getStartCondition();
			if(startCondition == null) {
				matchAreaIndexSet.add(index);
				continue;
			}
			String sourceExpr = startCondition.getScript();
			String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
			if(StringUtils.isEmpty(localeScript)) {
				matchAreaIndexSet.add(index);
				continue;
			}
			// Each condition becomes an if-block adding its own index; for index 2 and condition c
			// the text is "if (c) {  matchAreaIndexSet.add(2); }", and all blocks run as one
			// script.
			String ifStm = String.format("if (%s) {\n  matchAreaIndexSet.add(%d);\n}\n", localeScript, index);
			scriptBuilder.append(ifStm);
		}
		if(scriptBuilder.length() > 0) {
			String script = scriptBuilder.toString();
			SchemaExecutorLogger.info("area start condition script:" + script);
			Map<String, Object> ctx = new HashMap<String, Object>();
			// The script reaches the bill through the variable named billType plus "_billObj", and
			// adds matches straight into the returned set.
			ctx.put(billType + "_billObj", bizObj);
			ctx.put("matchAreaIndexSet", matchAreaIndexSet);
			ScriptFormIdHandler.runScript(billType, null, ctx, script);
		}
		return matchAreaIndexSet;
	}

	/**
	 * Holds the arguments for execute(ExecuteParam); all fields can be changed through setters
	 * after construction.
	 */
	public static class ExecuteParam {
		private Schema schema;
		private String entityType;
		private Object billId;
		private DynamicObject bizObj;
		private String pageId;
		private boolean backstage;
		private boolean needAiAttachment;
		private boolean needRefreshAiResult;
		/**
		 * Takes all eight fields in one call; backstage, needAiAttachment and needRefreshAiResult
		 * are copied into the context by buildContext(ExecuteParam).
		 */
		public ExecuteParam(Schema schema, String entityType, Object billId, DynamicObject bizObj, String pageId,boolean backstage,boolean needAiAttachment,boolean needRefreshAiResult) {
			this.schema = schema;
			this.entityType = entityType;
			this.billId = billId;
			this.bizObj = bizObj;
			this.pageId = pageId;
			this.backstage=backstage;
			this.needAiAttachment=needAiAttachment;
			this.needRefreshAiResult=needRefreshAiResult;
		}

		public Schema getSchema() {
			return schema;
		}

		public void setSchema(Schema schema) {
			this.schema = schema;
		}

		public String getEntityType() {
			return entityType;
		}

		public void setEntityType(String entityType) {
			this.entityType = entityType;
		}

		public Object getBillId() {
			return billId;
		}

		public void setBillId(Object billId) {
			this.billId = billId;
		}

		public DynamicObject getBizObj() {
			return bizObj;
		}

		public void setBizObj(DynamicObject bizObj) {
			this.bizObj = bizObj;
		}

		public String getPageId() {
			return pageId;
		}

		public void setPageId(String pageId) {
			this.pageId = pageId;
		}

		public boolean isBackstage() {
			return backstage;
		}

		public void setBackstage(boolean backstage) {
			this.backstage = backstage;
		}

		/**
		 * When false, AI attachment decisions are not run and are scored at their full mark.
		 */
		public boolean isNeedAiAttachment() {
			return needAiAttachment;
		}

		public void setNeedAiAttachment(boolean needAiAttachment) {
			this.needAiAttachment = needAiAttachment;
		}

		public boolean isNeedRefreshAiResult() {
			return needRefreshAiResult;
		}

		public void setNeedRefreshAiResult(boolean needRefreshAiResult) {
			this.needRefreshAiResult = needRefreshAiResult;
		}
	}
}
