/*
 * Runs a keyword-detection decision against the context's bill. For each configured field it reads
 * the value as a header value, an entry column or a nested sub-entry map, loads keyword and
 * whitelist terms from the item's libraries, and sends the values to the keyword detector. An
 * optional start-condition script runs first; when it refers to one entry, it fills a set of
 * matching row indexes that later limits which rows of that entry are counted and scanned.
 * checkLimit totals the values to be checked and compares the total with a provider-dependent
 * limit before any detection runs. Any hit gives an "alarming" result with a hover line per hit;
 * otherwise the status is "green", and highlight locations are built when the context asks for
 * them.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.data.idi.engine.ai.service.IKeywordDetect;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SystemParamHelper;

/**
 * Stateless executor: every collection used during a run is local to execute, so one instance can
 * serve repeated calls.
 */
public class KeywordDecisionExecutor implements DecisionExecutor {

	/**
	 * Order matters: start condition, then limit check, then per-item scanning, then status and
	 * deduction, then optional highlighting; each early return skips all later steps.
	 */
	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {

		// A decision without keyword configuration produces null rather than a status.
		if (decision.getKeywordConfig() == null) {
			return null;
		}
		KeywordConfig keywordConfig = decision.getKeywordConfig();

		DynamicObject billObj = ExecutorHelper.getSelfBill(context);

		DeductionGrade deductionGrade = new DeductionGrade(context);

		// 启动条件
		IDICondition startCondition = keywordConfig.getStartCondition();
		// Filled as a side effect by canStart with the row indexes of the start-condition entry
		// whose rows satisfied the script; it stays empty when the condition names no entry.
		Set<Integer> matchStartConditionEntryIndexSet = new HashSet<>(10);
		// An empty string means no row restriction, because no field's entry name is compared
		// equal to it below.
		String entryName = "";
		if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
			// canStart中同时填充matchStartConditionEntryIndexSet
			Pair<Boolean, String> startConditionPair = canStart(startCondition, billObj, matchStartConditionEntryIndexSet);
			// Condition not met: status "empty", zero deduction, and neither the limit check nor
			// keyword detection runs.
			if (!startConditionPair.getKey()) {
				DecisionResult result = new DecisionResult();
				result.setStatus("empty");
				deductionGrade.deduct(0);
				result.setDeductPercent(deductionGrade.getValue());
				result.setDecision(decision);
				result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"), decision.getName()));
				return result;
			}
			entryName = startConditionPair.getValue();
		}

		// Runs before any library query or detector call, so a bill with too many values is
		// rejected without scanning.
		if (!checkLimit(keywordConfig, billObj, entryName, matchStartConditionEntryIndexSet)) {
			return createOutOfLimitResult(decision, deductionGrade);
		}

		DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
		int detectCount = 0;

		// The plain collections record every scanned field and row, while the hasKey ones record
		// only hit locations; which set reaches the highlight builder depends on whether any hit
		// occurred. The sub-entry maps are shared by both cases.
		List<String> headFieldList = new ArrayList<>(5);
		List<String> hasKeyHeadFieldList = new ArrayList<>(5);
		Map<String, List<String>> entryFieldMap = new HashMap<>(5);
		Map<String, List<String>> hasKeyEntryFieldMap = new HashMap<>(5);
		// 第一个key为分录的name，第二个key为子分录的name
		Map<String, Map<String, List<String>>> subEntryFieldMap = new HashMap<>(5);

		Map<String, List<Integer>> hasKeyEntryIndexMap = new HashMap<>(5);
		// 用于颜色高亮字段定位
		// key为字段名
		Map<String, List<Integer>> entryIndexMap = new HashMap<>(5);
		// 第一个key为字段名，第二个key为分录行索引
		Map<String, Map<Integer, List<Integer>>> subEntryIndexMap = new LinkedHashMap<>(5);

		// 执行次数
		int jcTotal = 0;
		// jcTotal counts detector calls and is only logged; detectCount counts values with at
		// least one hit and decides the status.
		for (KeywordConfigItem item : keywordConfig.getItems()) {
			String fieldName = item.getPropertyName();
			ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, fieldName, true, true);
			Object value = valueAndName.getValue();
			String name = valueAndName.getName();

			// 子分录，嵌套分录
			if (value instanceof LinkedHashMap) {
				// key为分录行索引，value为该行子分录下对应列的所有字段值
				@SuppressWarnings("unchecked")
				Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) value;
				// An empty nested map means no sub-entry data, so the item adds no fields or hover
				// lines.
				if (subDataMap == null || subDataMap.isEmpty()) {
					continue;
				}

				// 子分录系，不做主子分录区分
				String[] fields = fieldName.split("\\.");
				// Requires a property name with at least two dot-separated parts, or fields[1]
				// throws; the first part is matched against the start-condition entry.
				String fieldEntryName = fields[0];
				String fieldSubEntryName = fields[1];
				Map<String, List<String>> subFieldMap = subEntryFieldMap.computeIfAbsent(fieldEntryName, k -> new HashMap<>(3));
				List<String> subFieldList = subFieldMap.computeIfAbsent(fieldSubEntryName, k -> new ArrayList<>(5));
				subFieldList.add(fieldName);

				// Keyed by full field name, then entry row index, listing sub-row positions where
				// keywords were found.
				Map<Integer, List<Integer>> subIndexMap = subEntryIndexMap.computeIfAbsent(fieldName, k -> new HashMap<>(3));

				// Libraries are queried once per item, not once per value.
				Pair<List<String>, List<String>> keywordPair = getKeywords(item.getKeywordLibraryIds());
				List<String> keywordList = keywordPair.getKey();
				List<String> whitelistList = keywordPair.getValue();
				Set<Map.Entry<Integer, List<Object>>> subDataSet = subDataMap.entrySet();
				for (Map.Entry<Integer, List<Object>> integerListEntry : subDataSet) {
					int entryIndex = integerListEntry.getKey();
					// Rows of the start-condition entry are scanned only if canStart matched them;
					// rows of other entries are all scanned.
					if (fieldEntryName.equals(entryName) && !matchStartConditionEntryIndexSet.contains(entryIndex)) {
						continue;
					}
					List<Object> valueList = integerListEntry.getValue();
					if (CollectionUtils.isEmpty(valueList)) {
						continue;
					}

					// Counts every position, null values included, so index stays aligned with the
					// sub-row order.
					int index = 0;
					for (Object valueObj : valueList) {
						if (valueObj != null) {
							List<String> result = IKeywordDetect.getInstance().detect(
									valueObj.toString(),
									item.getItemId(), keywordList,
									whitelistList);
							jcTotal++;

							// 检测出关键字，生成前端悬浮气泡结果
							if (!result.isEmpty()) {
								detectCount++;

								StringBuilder keywords = new StringBuilder();
								for (String keyword : result) {
									keywords.append(keyword).append(';');
								}

								// 需要根据entryName和index设置前端显示，省略了子分录的分录名
								String s1 = name;
								// Row numbers are shown 1-based: entryIndex 1 and index 2 produce
								// entry row 2, sub-entry row 3.
								s1 = s1 + " " + String.format(ResManager.loadKDString("第%1$d行分录下第%2$d行子分录", "KeywordDecisionExecutor_1", "data-idi-core"),
										(entryIndex + 1), (index + 1));
								frontEndResult.addHoverContent(HoverContent.createText(s1),
										HoverContent.createText(keywords.toString()));

								List<Integer> subIndexList = subIndexMap.computeIfAbsent(entryIndex, k -> new ArrayList<>(2));
								subIndexList.add(index);
							}
						}

						index++;
					}
				}
				// Skips the header and entry-column handling below, which would otherwise treat
				// the map as a single value.
				continue;
			}

			List<String> values = new ArrayList<>();
			boolean isSameEntry = false;
			String fieldEntryName = null;
			boolean isEntry = false;
			// 是分录字段
			if (value instanceof List) {
				// Null cells become "" so positions stay aligned with row indexes; the emptiness
				// check below then skips them.
				List objs = (List) value;
				for (Object val : objs) {
					values.add(val == null ? "" : val.toString());
				}

				fieldEntryName = fieldName.split("\\.")[0];
				// Only a column of the start-condition entry is filtered by matched rows.
				isSameEntry = fieldEntryName.equals(entryName);

				List<String> entryFieldList = entryFieldMap.computeIfAbsent(fieldEntryName, k -> new ArrayList<>(5));
				entryFieldList.add(fieldName);

				isEntry = true;
			} else {
				// A header value yields one element; null is kept and then skipped as empty.
				String valueStr = value != null ? value.toString() : (String) value;
				values.add(valueStr);
				headFieldList.add(fieldName);
			}

			// Starts at -1 and increments at the top of the loop so the continue statements cannot
			// skip it; the first row is 0.
			int index = -1;
			Pair<List<String>, List<String>> keywordPair = getKeywords(item.getKeywordLibraryIds());
			List<String> keywordList = keywordPair.getKey();
			List<String> whitelistList = keywordPair.getValue();
			boolean hasKeyWord = false;
			for (String valueStr : values) {
				index++;

				if (isEntry) {
					// Records every row index before the start-condition and emptiness filters, so
					// the no-hit highlight covers all rows of the column.
					List<Integer> entryFieldList = entryIndexMap.computeIfAbsent(fieldName, k -> new ArrayList<>(5));
					entryFieldList.add(index);
				}

				if (isSameEntry && !matchStartConditionEntryIndexSet.contains(index)) {
					continue;
				}

				if (StringUtils.isEmpty(valueStr)) {
					continue;
				}

				List<String> result = IKeywordDetect.getInstance().detect(valueStr, item.getItemId(), keywordList, whitelistList);
				jcTotal++;

				// 检测出关键字，生成前端悬浮气泡结果
				if (!result.isEmpty()) {
					detectCount++;

					StringBuilder keywords = new StringBuilder();

					hasKeyWord = true;
					for (String keyword : result) {
						keywords.append(keyword).append(';');
					}

					String s1 = name;
					// 分录字段添加了行号
					if (isEntry) {
						// Adds a 1-based row number: index 4 is shown as row 5.
						s1 = s1 + " " + String.format(ResManager.loadKDString("第%d行", "KeywordDecisionExecutor_0", "data-idi-core"), (index + 1));

						List<Integer> entryFieldList = hasKeyEntryIndexMap.computeIfAbsent(fieldName, k -> new ArrayList<>(5));
						entryFieldList.add(index);
					} else {
						hasKeyHeadFieldList.add(fieldName);
					}

					frontEndResult.addHoverContent(HoverContent.createText(s1),
							HoverContent.createText(keywords.toString()));
				}
			}

			// Adds the entry field once per field, however many of its rows had hits.
			if (isEntry && hasKeyWord) {
				//此处变量需要重新赋值，不能重复使用
				fieldEntryName = fieldName.split("\\.")[0];
				List<String> entryFieldList = hasKeyEntryFieldMap.computeIfAbsent(fieldEntryName, k -> new ArrayList<>(5));
				entryFieldList.add(fieldName);
			}
		}

		SchemaExecutorLogger.info("Keyword Decision execute count:" + jcTotal);

		DecisionResult result = new DecisionResult();
		result.setDecision(decision);

		// A single hit anywhere is enough for "alarming" and a deduction of 100; no hits gives 0.
		if (detectCount > 0) {
			// 检测出关键字，则为异常状态
			result.setShowText(keywordConfig.getDetectedText());
			result.setStatus("alarming");
			result.setFrontEndResult(frontEndResult);

			deductionGrade.deduct(100);
		} else {
			// 未检测出关键字
			result.setShowText(keywordConfig.getNotDetectedText());
			result.setStatus("green");

			deductionGrade.deduct(0);
		}

		result.setDeductPercent(deductionGrade.getValue());

		if(context.isNeedHighLight()){
			HighLightBuilder highLightBuilder = new HighLightBuilder();
			List<BaseHighLight> allHighLightList = new ArrayList<>(2);
			// 构建高亮信息
			if (detectCount > 0) {
				// With hits, only hit locations are highlighted, and the sub-entry index map holds
				// only hits either way.
				highLightBuilder.buildKeywordHighLight(hasKeyHeadFieldList, hasKeyEntryFieldMap, subEntryFieldMap, hasKeyEntryIndexMap, subEntryIndexMap,
						allHighLightList, context.getSrcEntityType());
			} else {
				highLightBuilder.buildKeywordHighLight(headFieldList, entryFieldMap, subEntryFieldMap, entryIndexMap, subEntryIndexMap,
						allHighLightList, context.getSrcEntityType());
			}
			result.setHighLightList(allHighLightList);
		}

		return result;
	}

	/**
	 * Merges the keyword and whitelist columns of every matching idi_keyword_library row into
	 * sets, so terms repeated across libraries appear once; the returned lists follow HashSet
	 * order, not stored order. A null id list fails when copied into the set.
	 */
	public Pair<List<String>, List<String>> getKeywords(List<Long> keywordLibraryIds) {
		Set<String> keywordSet = new HashSet<>();
		Set<String> whitelistSet = new HashSet<>();

		Set<Long> idSet = new HashSet<>(keywordLibraryIds);

		QFilter filter = new QFilter("id", "in", idSet);

		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(KeywordDecisionExecutor.class.getName(),
				"idi_keyword_library", "keyword,whitelist", new QFilter[] { filter }, "id")) {

			for (Row row : dataSet) {
				String keywordStr = row.getString("keyword");// 敏感词;
				stringToSet(keywordStr, keywordSet);

				String whitelistStr = row.getString("whitelist");
				stringToSet(whitelistStr, whitelistSet);
			}
		}

		return new Pair<>(new ArrayList<>(keywordSet), new ArrayList<>(whitelistSet));
	}

	/**
	 * Splits on '-' and drops empty pieces: "a--b" adds "a" and "b"; null or empty input adds
	 * nothing.
	 */
	private void stringToSet(String keywordStr, Set<String> keywordSet) {
		if (StringUtils.isNotEmpty(keywordStr)) {
			String[] keywordArr = keywordStr.split("\\-");
			for (String kw : keywordArr) {
				if (StringUtils.isNotEmpty(kw)) {
					keywordSet.add(kw);
				}
			}
		}
	}

	// 构造超出最大范围结果
	private DecisionResult createOutOfLimitResult(Decision decision, DeductionGrade deductionGrade) {
		DecisionResult dr = new DecisionResult();
		// 超出最大范围，状态为无法管控、告警
		dr.setStatus("nocontrolbillcontrolalarming");
		// The %s receives the decision name; the message asks for a manual check because no
		// scanning was done.
		String message = ResManager.loadKDString("%s：检测失败。执行敏感词检测的分录行数已超出参数限制的最大范围，请人工检查。", "KeywordDecisionExecutor_2", "data-idi-core");
		dr.setShowText(String.format(message, decision.getName()));

		dr.setDecision(decision);
		// Zero deduction, the same as when the start condition is not met.
		deductionGrade.deduct(0);
		dr.setDeductPercent(deductionGrade.getValue());
		return dr;
	}

	/**
	 * Counts the values execute could scan: 1 per header field, every row of an entry column, and
	 * every value of a sub-entry map. For the start-condition entry only matched rows count.
	 * Example: one header field plus a 30-row column of that entry with 5 matched rows gives 1 + 5
	 * = 6. Null and empty values are counted too, so the total can exceed actual detector calls.
	 */
	private boolean checkLimit(KeywordConfig keywordConfig, DynamicObject billObj, String entryName, Set<Integer> matchStartConditionEntryIndexSet) {
		int checkLineNum = 0;
		for (KeywordConfigItem item : keywordConfig.getItems()) {
			String fieldName = item.getPropertyName();
			ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, fieldName, true, true);

			Object value = valueAndName.getValue();
			// 子分录，嵌套分录
			if (value instanceof LinkedHashMap) {
				// key为分录行索引，value为该行子分录下对应列的所有字段值
				@SuppressWarnings("unchecked")
				Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) value;
				if (subDataMap == null || subDataMap.isEmpty()) {
					continue;
				}

				// 子分录系，不做主子分录区分
				String[] fields = fieldName.split("\\.");
				String fieldEntryName = fields[0];
				int count = 0;
				if (fieldEntryName.equals(entryName)) {
					Iterator<Map.Entry<Integer, List<Object>>> iterator = subDataMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer, List<Object>> entryObj = iterator.next();
						Integer index = entryObj.getKey();
						List<Object> valueList = entryObj.getValue();
						// For the start-condition entry, only sub-values under matched entry rows
						// are added.
						if (matchStartConditionEntryIndexSet.contains(index)) {
							count += valueList.size();
						}
					}
				} else {
					Collection<List<Object>> values = subDataMap.values();
					for (List<Object> objects : values) {
						count += objects.size();
					}
				}

				checkLineNum += count;
			} else if (value instanceof List) {
				List<Object> objects = (List<Object>) value;
				String[] fields = fieldName.split("\\.");
				String fieldEntryName = fields[0];
				int count;
				if (fieldEntryName.equals(entryName)) {
					// 只检测满足启动条件的分录行
					count = matchStartConditionEntryIndexSet.size();
				} else {
					count = objects.size();
				}
				checkLineNum += count;
			} else {
				checkLineNum += 1;
			}
		}

		int limit = getLimit();

		// A total equal to the limit still passes.
		boolean isWithinLimit = checkLineNum <= limit;

		return isWithinLimit;
	}

	/**
	 * The IDI provider uses a fixed 100000. Any other provider uses the nlplimitlinenum parameter
	 * only when it is stored as an Integer; otherwise, for example when it is a String or missing,
	 * the limit is 1000.
	 */
	private int getLimit() {
		String keyWordProvider = (String) SystemParamHelper.getParam("keywordprovider");
		KeyWordProviderEnum keyWordProviderEnum = KeyWordProviderEnum.convert(keyWordProvider);

		int limit;
		if (keyWordProviderEnum == KeyWordProviderEnum.IDI) {
			limit = 100000;

			SchemaExecutorLogger.info("use idi, limit:" + limit);
		} else {
			Object param = SystemParamHelper.getParam("nlplimitlinenum");
			if (param instanceof Integer) {
				limit = (Integer) param;
			} else {
				limit = 1000;
			}

			SchemaExecutorLogger.info("use NLP, limit:" + limit);
		}
		return limit;
	}

	/**
	 * Returns whether the condition holds and the entry it restricts, or "" when the script names
	 * no entry.
	 */
	private Pair<Boolean, String> canStart(IDICondition startCondition, DynamicObject billObj, Set<Integer> matchStartConditionEntryIndexSet) {

		String billType = billObj.getDynamicObjectType().getName();

		String script = startCondition.getScript();

		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
		// Collects the entries the script refers to; more than one is rejected because a single
		// set of row indexes cannot describe rows of several entries.
		Set<String> propSet = ScriptUtils.getEntries(srcEntityType, script, new String[] { billType });
		// 启动条件暂时不支持跨源单多个分录
		if (propSet.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。",
					"LinkUpBillDecisionExecutor_12", "data-idi-core"));
		}

		Map<String, Object> ctx = new HashMap<>(1);
		// The script reads the bill under the key bill type + "_billObj".
		ctx.put(billType + "_billObj", billObj);

		// 处理计算脚本中的多语言字段
		ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
		String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[] {billType}, billObj);

		// 指定了某个分录，涉及分录应该做特殊处理，可以有效避免脚本内部进行每个分录的全面遍历
		// 假设用户希望处理所有行，则不做特殊处理
		if (propSet.size() == 1) {
			//此启动条件只会涉及到一个分录
			String startConditionEntry = propSet.iterator().next();

			// rowSize bounds the generated loop, and the shared set is exposed to the script so
			// each matching row index is added to the caller's set.
			int sourceEntrySize = billObj.getDynamicObjectCollection(startConditionEntry).size();
			ctx.put("rowSize", sourceEntrySize);
			ctx.put("__matchEntryIndexSet__", matchStartConditionEntryIndexSet);
			// Rewrites the entry property references in the script, passing "i" as the row-index
			// name used by the generated loop.
			String entryScript = ScriptUtils.supportEntryPropertyStringIndex(srcEntityType, localeScript, "i");

			String ifStem = "if(%s){\n" +
					"  __matchEntryIndexSet__.add(i);\n" +
					"}";
			String ifScript = String.format(ifStem, entryScript);
			String forStem = "for(var i=0; i<rowSize; i++){\n" +
					"%s" +
					"}";
			String forScript = String.format(forStem, ifScript);

			// The script's return value is ignored here; its only output is the filled index set.
			ScriptFormIdHandler.runScript(billType, null, ctx, forScript);
			// 如果匹配到数据不为空，则返回true,否则返回false
			boolean matchData = !matchStartConditionEntryIndexSet.isEmpty();
			return new Pair<>(matchData, startConditionEntry);
		}

		// 如果启动条件不涉及分录则按外围条件的方式计算
		Boolean matchData = (Boolean) ScriptFormIdHandler.runScript(billType, null, ctx, localeScript);
		return new Pair<>(matchData, "");
	}

}
