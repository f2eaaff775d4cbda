/*
 * Builds the statistics view of an insight result on top of a base map from the PC converter. The
 * PC converter gets a status predicate chosen by statusType. convertObject then adds a status
 * description, an "aiResult" block, an "aiAuditElement" code and message, and a "favts" header
 * entry. statisticDecision combines two pass verdicts, one from the SSC converter via createSmart
 * and one from AI attachment decisions via createAISmart, then builds a score or pass/fail header.
 * It also counts decision outcomes by status through statistic, which rewrites one shared counter
 * map. A score below -1 marks the result as still loading, and the AI sections then come back as
 * empty maps.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * 场景洞察-用于智能稽核元素统计数据
 */
public class IDISchemaResultStatisticDataConvert extends IDISchemaResultDataConvert {

	/**
	 * Chooses the predicate createStatusFilter builds for the PC converter; "total" and any
	 * unrecognised value give a null predicate.
	 */
	private String statusType = "total";
	/**
	 * Passed unchanged to the PC converter as its second argument.
	 */
	private boolean filterAI = false;
    /**
     * Adds the "headPopover" entry only in non-score analysis mode, and only when the schema has
     * an enabled AI attachment decision.
     */
    private boolean needHeadPopover = false;


	public IDISchemaResultStatisticDataConvert() {

	}

	/**
	 * A null or empty statusType and a null filterAI keep the defaults "total" and false, so
	 * callers can pass null for either one.
	 */
	public IDISchemaResultStatisticDataConvert(String statusType, Boolean filterAI) {
		if (StringUtils.isNotEmpty(statusType)) {
			this.statusType = statusType;
		}
		if (filterAI != null) {
			this.filterAI = filterAI;
		}
	}

    /**
     * Keeps statusType "total" and filterAI false, so this converter shows every status.
     */
    public IDISchemaResultStatisticDataConvert(boolean needHeadPopover) {
        this.needHeadPopover = needHeadPopover;
    }

    /**
     * Applies the same null and empty checks as the two-argument constructor before setting the
     * popover flag.
     */
    public IDISchemaResultStatisticDataConvert(String statusType, Boolean filterAI, boolean needHeadPopover) {
        if (StringUtils.isNotEmpty(statusType)) {
            this.statusType = statusType;
        }
        if (filterAI != null) {
            this.filterAI = filterAI;
        }
        this.needHeadPopover = needHeadPopover;
    }

	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
		// A null filter, as returned for "total", is handed to the PC converter as null.
		IDISchemaResultPCDataConvert pCDataConvert = new IDISchemaResultPCDataConvert(createStatusFilter(), filterAI);
		Map<String, Object> baseResultMap = pCDataConvert.convertObject(result, schema);
		// 洞察报告状态描述
		String schemaResultStatus = result.getStatus();
		// A score below -1 is the loading marker: a score of -2 shows the loading text, while -1
		// or above takes the inherited error text for the result status.
		baseResultMap.put("statusDesc", result.getScore() < -1
				? ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core")
				: getErrorSchemaText("", schemaResultStatus));
		// AI分析洞察折叠面板
		Map<String, Object> statisticMap = statisticDecision(result, schema);
		baseResultMap.put("aiResult", statisticMap);
		// AI附件异常检测提示
		Map<String, Object> aiAuditElementMap = aiAuditElement(result, schema);
		baseResultMap.put("aiAuditElement", aiAuditElementMap);
		// favts信息配置
		Map<String, String> favts = createFavtsInfo();
        baseResultMap.put("favts", favts);
		return baseResultMap;
	}

    /**
     * Returns either "image" and "name" from the single custom row, or only "constant" with the
     * default label when the table has no rows.
     */
    private Map<String, String> createFavtsInfo() {
        Map<String, String> favts = new HashMap<>(2);
        // Queries all rows of idi_aiauditcustom with no filter; try-with-resources closes the
        // DataSet even when the exception below is thrown.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryFavtsInfo", "idi_aiauditcustom",
                "name,picture", null, null)) {
            if (dataSet != null) {
                int rowCount = 0;
                // Each row overwrites both keys, so the count check after the loop decides whether
                // any of them is returned.
                for (Row row : dataSet) {
                    rowCount++;
                    String image = row.getString("picture");
                    // A picture value that does not start with "http" is treated as a relative
                    // path and expanded through UrlService.
                    if (!image.startsWith("http")) {
                        image = UrlService.getImageFullUrl(image);
                    }
                    favts.put("image", image);
                    // A full-width colon is appended so the name reads as a label prefix.
                    favts.put("name", row.getString("name") + "：");
                }
                // More than one row raises the single-record business exception, so a multi-row
                // table never yields a favts map.
                if (rowCount > 1) {
                    throw new KDBizException(ResManager.loadKDString("仅支持保存一条数据。",
                            "IDIAIAuditCustomSaveOrNewValidator_0", "data-idi-opplugin"));
                }
            }
        }
        if (favts.isEmpty()) {
            favts.put("constant", ResManager.loadKDString("智审建议：", "AISmartPanelPlugin_0", "bos-ext-data"));
        }
        return favts;
    }

	/**
	 * Returns a case-insensitive predicate on decision status strings; for example, "green"
	 * accepts both "green" and "normal".
	 */
	private Function<String, Boolean> createStatusFilter() {
		switch (statusType) {
		case "total":
			return null;
		case "green":
			return new Function<String, Boolean>() {
				@Override
				public Boolean apply(String status) {
					return "green".equalsIgnoreCase(status) || "normal".equalsIgnoreCase(status);
				}
			};
		case "alarm":
			return new Function<String, Boolean>() {
				@Override
				public Boolean apply(String status) {
					return "alarming".equalsIgnoreCase(status);
				}
			};

		case "warn":
			return new Function<String, Boolean>() {
				@Override
				public Boolean apply(String status) {
					// The status literal "warnning" uses the same spelling as the case in
					// statistic, so the filter and the counters agree.
					return "warnning".equalsIgnoreCase(status);
				}
			};
		case "other":
			return new Function<String, Boolean>() {
				@Override
				public Boolean apply(String status) {
					return "none".equalsIgnoreCase(status);
				}
			};
		// An unknown statusType falls back to no filter, the same as "total".
		default:
			return null;
		}
	}

	/**
	 * Scans AI attachment decisions with status "none" and maps their showText to a code: "1001"
	 * for a missing AI finance assistant licence, "1002" for a missing AI development platform
	 * licence, "2001" for an AI check exception. Otherwise it keeps "0000" with an empty msg. A
	 * later match overwrites an earlier one, so the last match across all areas wins.
	 */
	private Map<String, Object> aiAuditElement(SchemaResult result, Schema schema) {
		Map<String, Object> aiAuditElementMap = new HashMap<>(2);
		if (schema == null || result.getScore() < -1) {
			return aiAuditElementMap;
		}
		String code = "0000";
		String msg = "";
		// 检查单据附件AI附件异常提示逻辑
		String aiExeException = ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core");
		List<AreaResult> areaResults = result.getAreaResults();
		if (CollectionUtils.isNotEmpty(areaResults)) {
			String fgptLicense = ResManager.loadKDString("没有“AI财务助手”许可，请联系管理员。", "AIAttachmentExecutor_0",
					"data-idi-core");
			String aiLicense = ResManager.loadKDString("没有“AI开发平台”许可，请联系管理员。", "AIAttachmentExecutor_1",
					"data-idi-core");
			String aiException = ResManager.loadKDString("AI解析异常，请联系管理员。", "AIAttachmentExecutor_3", "data-idi-core");

			for (AreaResult areaResult : areaResults) {
				List<DecisionResult> decisionResults = areaResult.getDecisionResults();
				if (CollectionUtils.isNotEmpty(decisionResults)) {
					for (DecisionResult decisionResult : decisionResults) {
						if (decisionResult == null || decisionResult.getDecision() == null) {
							continue;
						}
						String matchType = decisionResult.getDecision().getMatchType();
						String matchTypeMessage = decisionResult.getDecision().getName() + ":";
						if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
							String status = decisionResult.getStatus();
							if ("none".equalsIgnoreCase(status)) {
								String showText = decisionResult.getShowText();
								String aiExceptionMsg = matchTypeMessage + aiException;
								String aiExeExceptionMsg = matchTypeMessage + aiExeException;
								if (StringUtils.isNotEmpty(showText)) {
									// 没有AI财务助手许可
									if (fgptLicense.equals(showText)) {
										code = "1001";
										msg = showText;
									} else if (aiLicense.equalsIgnoreCase(showText)) {
										// 没有AI开发平台许可
										code = "1002";
										msg = showText;
									} else if (aiExeExceptionMsg.equalsIgnoreCase(showText)) {
										// AI检查异常
										code = "2001";
										msg = showText;
									}
								}
							}
						}
					}
				}
			}
		}
		aiAuditElementMap.put("code", code);
		aiAuditElementMap.put("msg", msg);
		return aiAuditElementMap;
	}

	/**
	 * Builds the "aiResult" map: a combined isPass, a "headdesc" header, an optional
	 * "headPopover", and a "statistic" counter map with text for each status category.
	 */
	private Map<String, Object> statisticDecision(SchemaResult result, Schema schema) {
		Map<String, Object> aiResultMap = new HashMap<>(10);
		if (schema == null || result.getScore() < -1) {
			return aiResultMap;
		}
		// 智能数据洞察头部提示
		Map<String, Object> smartMap = createSmart(result, schema);
		// AI智能洞察头部提示
		Map<String, Object> aiSmartMap = createAISmart(result, schema);
		// Passes only when both verdicts pass; the casts rely on both maps holding a Boolean under
		// "isPass".
		aiResultMap.put("isPass", (Boolean) aiSmartMap.get("isPass") && (Boolean) smartMap.get("isPass"));

		String schemaAnalysisMode = schema.getAnalysisMode();
		// In SCORE mode the header shows the score, coloured and annotated by a grade item; every
		// other mode shows pass or fail text.
		if (AnalysisMode.SCORE.getType().equals(schemaAnalysisMode)) {
			String scoreMsg = String.format(
					ResManager.loadKDString("%d分", "IDISchemaResultPCDataConvert_16", "data-idi-core"),
					result.getScore());

			// Grades are read in list order. The first "morethan" item whose threshold is at or
			// below the score wins, and the first "other" item is the fallback. With [morethan 90,
			// morethan 60, other] and score 75, the item for 60 is chosen; score 50 gets "other".
			// With [morethan 60, morethan 90], a score of 95 matches 60 first.
			List<GradeItem> gradeList = schema.getGrade();
			GradeItem matchItem = null;
			GradeItem defaultMatchItem = null;
			if (gradeList != null) {
				for (GradeItem item : gradeList) {
					if ("morethan".equalsIgnoreCase(item.getCondition())) {
						if (result.getScore() >= item.getGrade()) {
							matchItem = item;
							break;
						}
					} else if ("other".equalsIgnoreCase(item.getCondition())) {
						if (defaultMatchItem == null) {
							defaultMatchItem = item;
						}
					}
				}
			}
			if (matchItem == null) {
				matchItem = defaultMatchItem;
			}
			if (matchItem != null) {
				// Wraps the score in an HTML span with the grade colour, then appends the grade
				// script in a grey span.
				scoreMsg = "<span style=\"color:" + matchItem.getShowColor() + ";font-size:14px\">" + scoreMsg + "</span>";
				scoreMsg = scoreMsg + "<span style=\"color:#333333;font-size:14px;margin-left:6px\">"
						+ matchItem.getShowScript() + "</span>";
			}

			aiResultMap.put("headdesc", scoreMsg);
		} else {
			aiResultMap.put("headdesc",
					(Boolean) aiResultMap.get("isPass")
							? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0", "data-idi-core")
							: ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core"));

            // 头部弹出框：智能数据洞察与AI附件审核结果
            if (needHeadPopover && hasAIAttachment(schema)) {
                Map<String, Object> headPopoverMap = new HashMap<>(3);
                headPopoverMap.put("smart", smartMap);
                headPopoverMap.put("aiSmart", aiSmartMap);
                aiResultMap.put("headPopover", headPopoverMap);
            }
		}

		// Every key is seeded here because statistic casts each one to Integer or Boolean; "other"
		// has no AI counters.
		Map<String, Object> statisticMap = new HashMap<>(10);
		aiResultMap.put("statistic", statisticMap);
		statisticMap.put("total", 0);
		statisticMap.put("totalAi", 0);
		statisticMap.put("totalHaveAi", false);

		statisticMap.put("green", 0);
		statisticMap.put("greenAi", 0);
		statisticMap.put("greenHaveAi", false);

		statisticMap.put("alarm", 0);
		statisticMap.put("alarmAi", 0);
		statisticMap.put("alarmHaveAi", false);

		statisticMap.put("warn", 0);
		statisticMap.put("warnAi", 0);
		statisticMap.put("warnHaveAi", false);

		statisticMap.put("other", 0);

		// AI解析异常提示
		statisticMap.put("otherAIException", null);
		String aiException = ResManager.loadKDString("AI解析异常，请联系管理员。", "AIAttachmentExecutor_3", "data-idi-core");

		List<AreaResult> areaResults = result.getAreaResults();
		if (CollectionUtils.isNotEmpty(areaResults)) {
			for (AreaResult areaResult : areaResults) {
				List<DecisionResult> decisionResults = areaResult.getDecisionResults();
				if (CollectionUtils.isNotEmpty(decisionResults)) {
					for (DecisionResult decisionResult : decisionResults) {
						if (decisionResult == null) {
							continue;
						}
						Decision decision = decisionResult.getDecision();
						if (decision == null) {
							continue;
						}
						String matchType = decision.getMatchType();
						// Skips decisions whose match type is a known type outside these six;
						// types that MatchType does not contain are still counted.
						if (!MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)
								&& !MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)
								&& !MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)
								&& !MatchType.INVOICE.getType().equalsIgnoreCase(matchType)
								&& !MatchType.ALARM.getType().equalsIgnoreCase(matchType)
								&& !MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)
								&& MatchType.containsType(matchType)) {
							continue;
						}
						// Sub-results are checked in a fixed order: linked bills, API items,
						// invoice image rules, then attachments. The first non-empty list is
						// counted item by item and the decision itself is not counted. Only
						// attachment items pass their own AI-participation flag; the others count
						// as non-AI.
						if (CollectionUtils.isNotEmpty(decisionResult.getLinkUpBillResults())) {
							List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
							for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
								if (linkUpBillResult == null) {
									continue;
								}
								String status = linkUpBillResult.getStatus();
								statistic(status, false, statisticMap);
							}
							continue;
						}
						if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
							List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
							for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
								if(apiDecisionResultItem == null){
									continue;
								}
								String status = apiDecisionResultItem.getStatus();
								statistic(status, false, statisticMap);
							}
							continue;
						}
						if (CollectionUtils.isNotEmpty(decisionResult.getInvoiceImageRuleResults()) ) {
							List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
							for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
								if (invoiceImageRuleResult == null) {
									continue;
								}
								String status = invoiceImageRuleResult.getStatus();
								statistic(status, false, statisticMap);
							}
							continue;
						}
						if (CollectionUtils.isNotEmpty(decisionResult.getAttachmentResults())) {
							List<LinkUpBillResult> attachmentResults = decisionResult.getAttachmentResults();
							for (LinkUpBillResult attachmentResult : attachmentResults) {
								if (attachmentResult == null) {
									continue;
								}
								String status = attachmentResult.getStatus();
								statistic(status, attachmentResult.isAiParticipation(), statisticMap);
							}
							continue;
						}
						// A decision with no sub-results is counted once, with its own status and
						// AI flag.
						String status = decisionResult.getStatus();
						statistic(status, decisionResult.isAiParticipation(), statisticMap);
						// The comparison here is case-sensitive, unlike the "none" checks
						// elsewhere in this class.
						if ("none".equals(status)) {
							String showText = decisionResult.getShowText();
							final String matchTypeMessage = decisionResult.getDecision().getName() + ":";
							String errorMsg = matchTypeMessage + aiException;
							// Matches only when showText is exactly the decision name, a colon,
							// and the AI parse-exception text.
							if (errorMsg.equals(showText)) {
								statisticMap.put("otherAIException", ResManager.loadKDString("本单附件存在AI解析异常，可能影响附件审核结果准确性。",
										"IDISchemaResultStatisticDataConvert_4", "data-idi-core"));
							}
						}

					}
				}
			}
		}

		// Text is added only for categories with at least one item; for example, total 5 with
		// totalAi 2 formats the checkbox hint with 5 and 2. "other" never gets text.
		int total = (Integer) statisticMap.get("total");
		boolean totalHaveAi = (Boolean) statisticMap.get("totalHaveAi");
		int totalAi = (Integer) statisticMap.get("totalAi");
		if (total > 0) {
			String totalHaveAiDesc = totalHaveAi
					? String.format(
							ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。",
									"IDISchemaResultStatisticDataConvert_2", "data-idi-core"),
							total, totalAi)
					: ResManager.loadKDString("该类型下暂无相关AI参与检查项。",
							"IDISchemaResultStatisticDataConvert_3", "data-idi-core");
			statisticMap.put("totalHaveAiDesc", totalHaveAiDesc);
		}

		int green = (Integer) statisticMap.get("green");
		int greenAi = (Integer) statisticMap.get("greenAi");
		boolean greenHaveAi = (Boolean) statisticMap.get("greenHaveAi");
		if (green > 0) {
			String greenHaveAiDesc = greenHaveAi
					? String.format(
							ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。",
									"IDISchemaResultStatisticDataConvert_2", "data-idi-core"),
							green, greenAi)
					: ResManager.loadKDString("该类型下暂无相关AI参与检查项。",
							"IDISchemaResultStatisticDataConvert_3", "data-idi-core");
			statisticMap.put("greenHaveAiDesc", greenHaveAiDesc);

		}

		int alarm = (Integer) statisticMap.get("alarm");
		int alarmAi = (Integer) statisticMap.get("alarmAi");
		boolean alarmHaveAi = (Boolean) statisticMap.get("alarmHaveAi");
		if (alarm > 0) {
			String alarmHaveAiDesc = alarmHaveAi
					? String.format(
							ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。",
									"IDISchemaResultStatisticDataConvert_2", "data-idi-core"),
							alarm, alarmAi)
					: ResManager.loadKDString("该类型下暂无相关AI参与检查项。",
							"IDISchemaResultStatisticDataConvert_3", "data-idi-core");
			statisticMap.put("alarmHaveAiDesc", alarmHaveAiDesc);
		}

		int warn = (Integer) statisticMap.get("warn");
		int warnAi = (Integer) statisticMap.get("warnAi");
		boolean warnHaveAi = (Boolean) statisticMap.get("warnHaveAi");
		if (warn > 0) {
			String warnHaveAiDesc = warnHaveAi
					? String.format(
							ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。",
									"IDISchemaResultStatisticDataConvert_2", "data-idi-core"),
							warn, warnAi)
					: ResManager.loadKDString("该类型下暂无相关AI参与检查项。",
							"IDISchemaResultStatisticDataConvert_3", "data-idi-core");
			statisticMap.put("warnHaveAiDesc", warnHaveAiDesc);
		}
		return aiResultMap;
	}

    /**
     * True when any area holds an enabled decision of the AI attachment type; the break leaves
     * only the inner loop, and the outer loop cannot clear the flag.
     */
    private boolean hasAIAttachment(Schema schema) {
        boolean hasAIAttachment = false;
        if (schema != null) {
            List<Area> areaList = schema.getArea();
            if (CollectionUtils.isNotEmpty(areaList)) {
                for (Area area : areaList) {
                    if (area != null && CollectionUtils.isNotEmpty(area.getDecision())) {
                        for (Decision decision : area.getDecision()) {
                            if (decision != null
                                    && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())
                                    && decision.isEnabled()) {
                                hasAIAttachment = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return hasAIAttachment;
    }

	// 根据洞察结果，计算智能洞察结果
	private Map<String, Object> createAISmart(SchemaResult result, Schema schema) {
		// Starts as passing. Any result status other than "success" fails outright. For a
		// successful result, AI attachment decisions add not-detected entries, and a single entry
		// fails the verdict.
		Map<String, Object> aiSmartMap = new HashMap<>();
		aiSmartMap.put("isPass", Boolean.TRUE);
		if ("success".equalsIgnoreCase(result.getStatus())) {
			List<String> notDetectedItems = new ArrayList<>();
			List<AreaResult> areaResults = result.getAreaResults();
			if (areaResults != null && !areaResults.isEmpty()) {
				for (AreaResult areaResult : areaResults) {
					List<DecisionResult> decisionResults = areaResult.getDecisionResults();
					if (decisionResults == null || decisionResults.isEmpty()) {
						continue;
					}
					for (DecisionResult decisionResult : decisionResults) {
						if (decisionResult == null) {
							continue;
						}
						Decision decision = decisionResult.getDecision();
						if (decision == null) {
							continue;
						}
						String matchType = decision.getMatchType();
						if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
							// 状态为none的AI附件算未检测项
							if ("none".equalsIgnoreCase(decisionResult.getStatus())) {
								notDetectedItems.add(decisionResult.getShowText());
							}
							// AI附件审核（不合理项没打钩的算未检测到）
							List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
							if (CollectionUtils.isNotEmpty(attachmentResultList)) {
								for (LinkUpBillResult attachmentResult : attachmentResultList) {
									if (!attachmentResult.isPass()) {
										notDetectedItems.add(attachmentResult.getShowText());
									}
								}
							} else {
								// matchRule indexes decision.getRules(), so 2 selects the third
								// rule; a negative value means no rule matched.
								int matchRule = decisionResult.getMatchRule();
								if (matchRule > -1) {
									DecisionRule decisionRule = decision.getRules().get(matchRule);
									if (!decisionRule.isPass()) {
										notDetectedItems.add(decisionRule.achieveName());
									}
								} else if ("alarming".equalsIgnoreCase(decisionResult.getStatus())) {
									// 警示状态算未检测项
									notDetectedItems.add(decisionResult.getShowText());
								}
							}
						}
					}
				}
			}
			// Only whether the list is empty matters; the collected texts are not put into the
			// map.
			if (!notDetectedItems.isEmpty()) {
				aiSmartMap.put("isPass", Boolean.FALSE);
			}
		} else {
			aiSmartMap.put("isPass", Boolean.FALSE);
		}
		// The %s placeholder receives the pass or fail text chosen from isPass.
		String msg = ResManager.loadKDString("AI附件审核结果：%s（辅助审核附件）", "IDISchemaResultStatisticDataConvert_6",
				"data-idi-core");
		String passMsg = (Boolean) aiSmartMap.get("isPass")
				? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0", "data-idi-core")
				: ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core");
		aiSmartMap.put("desc", String.format(msg, passMsg));
		return aiSmartMap;
	}

	private Map<String, Object> createSmart(SchemaResult result, Schema schema) {
		// The verdict comes from the SSC converter; only its "isPass" value is used, and the
		// description is built here.
		IDISchemaResultSSCDataConverter sscDataConverter = new IDISchemaResultSSCDataConverter();
		Map<String, Object> sscResultMap = sscDataConverter.convertObject(result, schema);
		Map<String, Object> smartMap = new HashMap<>();
		smartMap.put("isPass", sscResultMap.get("isPass"));
		String msg = ResManager.loadKDString("智能数据洞察结果：%s（可用于共享智能免审）", "IDISchemaResultStatisticDataConvert_5",
				"data-idi-core");
		String passMsg = (Boolean) sscResultMap.get("isPass")
				? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0", "data-idi-core")
				: ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core");
		smartMap.put("desc", String.format(msg, passMsg));
		return smartMap;
	}

	/**
	 * Each call adds one item to "total" and to one category. The status must match exactly:
	 * "normal" or "green", "warnning", "alarming", or "none". An unknown status raises only
	 * "total". The AI flag adds to the category's AI count and to totalAi, except for "none". For
	 * example, "alarming" with AI gives total+1, alarm+1, alarmAi+1 and totalAi+1, while "none"
	 * with AI gives total+1 and other+1 only.
	 */
	private void statistic(String status, boolean aiParticipation, Map<String, Object> statisticMap) {
		int total = (Integer) statisticMap.get("total");
		int totalAi = (Integer) statisticMap.get("totalAi");
		boolean totalHaveAi = (Boolean) statisticMap.get("totalHaveAi");

		int green = (Integer) statisticMap.get("green");
		int greenAi = (Integer) statisticMap.get("greenAi");
		boolean greenHaveAi = (Boolean) statisticMap.get("greenHaveAi");

		int alarm = (Integer) statisticMap.get("alarm");
		int alarmAi = (Integer) statisticMap.get("alarmAi");
		boolean alarmHaveAi = (Boolean) statisticMap.get("alarmHaveAi");

		int warn = (Integer) statisticMap.get("warn");
		int warnAi = (Integer) statisticMap.get("warnAi");
		boolean warnHaveAi = (Boolean) statisticMap.get("warnHaveAi");

		int other = (Integer) statisticMap.get("other");
		total++;
		boolean currentHaveAi = aiParticipation;
		switch (status) {
		case "normal":
		case "green":
			green++;
			if (aiParticipation) {
				greenHaveAi = true;
				greenAi++;
			}
			break;

		case "warnning":
			warn++;
			if (aiParticipation) {
				warnHaveAi = true;
				warnAi++;
			}
			break;

		case "alarming":
			alarm++;
			if (aiParticipation) {
				alarmHaveAi = true;
				alarmAi++;
			}
			break;

		case "none":
			other++;
			// A "none" item never counts as AI-participating, so totalAi excludes it even when the
			// flag is set.
			currentHaveAi = false;
			break;

		}
		if (currentHaveAi) {
			totalHaveAi = true;
			totalAi++;
		}
		// The boxed values in the map are replaced, not updated in place, so every local counter
		// must be written back for the next call to see it.
		statisticMap.put("total", total);
		statisticMap.put("totalAi", totalAi);
		statisticMap.put("totalHaveAi", totalHaveAi);

		statisticMap.put("green", green);
		statisticMap.put("greenAi", greenAi);
		statisticMap.put("greenHaveAi", greenHaveAi);

		statisticMap.put("alarm", alarm);
		statisticMap.put("alarmAi", alarmAi);
		statisticMap.put("alarmHaveAi", alarmHaveAi);

		statisticMap.put("warn", warn);
		statisticMap.put("warnAi", warnAi);
		statisticMap.put("warnHaveAi", warnHaveAi);

		statisticMap.put("other", other);
	}
}
