/*
 * Turns a finished schema run into the map a bill-control strategy reads, with keys for status,
 * control status, title and a content list. convertObject first flattens every area and decision
 * result into ControlResult rows through processDecisionResult and the per-match-type parsers.
 * Each row carries pass state, text, control type and a deduction computed by calculate from the
 * decision mark and percent. It then picks one control level from the failing rows and the grade
 * item matched by the total score, and fills title, content and control status through
 * createItemShowContent or createGradeItemShowContent. Last, it adjusts the message list and logs
 * the outcome.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AlarmResult;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 向控制策略提供的数据进行转换(智能数据洞察)
 **/
public class IDISchemaResultOpDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

	private static final String STATUS = "status";
	/**
	 * 总分配置中的比较方式
	 */
	private static final String GRADE_MORETHAN = "morethan";
	/**
	 * Used by matchGrade as the fallback condition; the first item with it applies only when no
	 * "morethan" item is met by the score.
	 */
	private static final String GRADE_OTHER = "other";

	/**
	 * 单据控制状态
	 */
	private static final String CONTROLSTATUS = "controlStatus";
	/**
	 * 显示内容的标题
	 */
	private static final String TITLE = "title";
	/**
	 * 显示的内容
	 */
	private static final String CONTENT = "content";

	/**
	 * Control level is chosen in a fixed order: forced failing item, forced grade, confirm failing
	 * item, controlling grade, and otherwise no control. For example, a failing confirm item
	 * together with a matched forced grade item yields the grade content, not the item content.
	 */
	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
		// 返回给外部的结果
		Map<String, Object> resultMap = new HashMap<>();
		// The status is always stored, so an unsuccessful run returns a map holding only this key
		// and no control status.
		resultMap.put(STATUS, result.getStatus());
		// The comparison ignores case, and a null status also takes the early return.
		if (!"success".equalsIgnoreCase(result.getStatus())) {
			// 执行未成功，仅返回状态
			SchemaExecutorLogger.info("schema result :" + IDIJSONUtils.toJsonString(result));
			SchemaExecutorLogger.info("bill control result convert:" + resultMap);
			return resultMap;
		}
		// 数据结果
		List<ControlResult> list;
		// A failure while parsing, including the KDBizException from calculate when a percent is
		// above one hundred, is logged with the serialized result and rethrown, so no partial map
		// is returned.
		try {
			list = processDecisionResult(result);
		} catch (Throwable e) {
			SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(result), e);
			throw e;
		}
		SchemaExecutorLogger.info("ControlResult :" + IDIJSONUtils.toJsonString(list));
		// 存在需要控制（强控或确认）的校验项，不通过
		boolean isItemControl = false;
		// 存在强控校验项，不通过
		boolean isItemFore = false;
		// Collects the distinct trimmed texts of shown, failing force or confirm rows; its size is
		// what detects the attachment-only case below.
		Set<String> showTxtSet = new HashSet<>(1);
		for (ControlResult controlResult : list) {
			// Passed or hidden rows never influence the control flags.
			if (controlResult.isPass || !controlResult.isShow) {
				continue;// 通过或者不显示 跳过
			}
			// Force and confirm rows both set isItemControl, while only force rows also set
			// isItemFore.
			if (controlResult.controlType == BillControlTypeEnum.FORCE
					|| controlResult.controlType == BillControlTypeEnum.CONFIREM) {
				String showTxt = controlResult.showTxt;
				if (StringUtils.isNotEmpty(showTxt)) {
					showTxtSet.add(showTxt.trim());
				}
				isItemControl = true;
			}
			if (controlResult.controlType == BillControlTypeEnum.FORCE) {
				isItemFore = true;
			}
		}
		// 只存在附件识别不通过
		boolean onlyAttachRecognizeFailed = false;
		SchemaExecutorLogger.info("idi showTxtSet :" + IDIJSONUtils.toJsonString(showTxtSet));
		// If every failing force or confirm row with text carries the same attachment-recognition
		// message, even forced rows are downgraded to confirm control. For example, two failed
		// attachments with that text leave one entry in the set, so the bill gets confirm control
		// listing both. Rows with empty text are never added to the set, so they do not block this
		// downgrade.
		if (showTxtSet.size() == 1) {
			String fixMessage = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4",
					"data-idi-core");
			if (fixMessage.equals(showTxtSet.iterator().next())) {
				isItemFore = false;
				isItemControl = true;
				onlyAttachRecognizeFailed = true;
			}
		}
		// 总分控制
		int score = result.getScore();
		// The total score picks at most one grade item; a null match means neither grade branch
		// below can apply.
		GradeItem matchItem = matchGrade(schema, score);
		boolean hasGrade = false;
		boolean gradleControl = false;
		boolean isGradeForce = false;
		if (matchItem != null) {
			hasGrade = true;
			gradleControl = matchItem.hasControl();
			isGradeForce = BillControlTypeEnum.FORCE == matchItem.getBillControl();
		}
		SchemaExecutorLogger.info("idi isItemFore : %s, isItemControl: %s, gradleControl : %s, isGradeForce : %s",
				isItemFore, isItemControl, gradleControl, isGradeForce);
		// Set only on the grade branches; it decides later whether a score line is put at the head
		// of the content.
		boolean needGrade = false;
		if (isItemFore) {
			// 存在强控校验项，进行强控
			createItemShowContent(true, resultMap, list, false);
		} else if (isGradeForce) {
			needGrade = true;
			// 总分配置为强控
			createGradeItemShowContent(true, resultMap, list, score, matchItem);
		} else if (isItemControl) {
			// 存在确认控制的校验项
			createItemShowContent(false, resultMap, list, onlyAttachRecognizeFailed);
		} else if (gradleControl) {
			needGrade = true;
			// 按匹配的总分配置进行控制
			createGradeItemShowContent(false, resultMap, list, score, matchItem);
		} else {
			// In the no-control case only the control status is written, so title and content stay
			// absent from the map.
			if (!list.isEmpty()) {
				String message = ResManager.loadKDString("全部通过或不通过项为不控制。结果为：", "IDISchemaResultOpDataConvert_2",
						"data-idi-core");
				message += list;
				SchemaExecutorLogger.info(message);
			}
			String message;
			// 不控制的原因：
			if (!hasGrade) {
				message = ResManager.loadKDString("未匹配上总分配置。结果为：", "IDISchemaResultOpDataConvert_0", "data-idi-core");
				message += list;
			} else {
				message = ResManager.loadKDString("匹配上总分配置。该条目未配置控制或不控制。总数配置为：", "IDISchemaResultOpDataConvert_1",
						"data-idi-core");
				message += matchItem;
			}
			SchemaExecutorLogger.info(message);
			resultMap.put(CONTROLSTATUS, BillControlTypeEnum.NOCONTROL.getType());
		}
		// Content is null when no control was chosen, and both checks below then skip.
		List<String> messageList = (List<String>) resultMap.get(CONTENT);
		// The score line is added only for confirm status reached through a grade branch. For
		// example, a score of 85 puts a line formatted with 85 at index 0; confirm content built
		// from items gets no score line.
		if (BillControlTypeEnum.CONFIREM.getType().equals(resultMap.get(CONTROLSTATUS))
				&& CollectionUtils.isNotEmpty(messageList)) {
			String scoreTitle = ResManager.loadKDString("【智能数据洞察评分%d分】", "IDISchemaResultOpDataConvert_11", "data-idi-core");
			if (needGrade) {
				messageList.add(0, String.format(scoreTitle, result.getScore()));
			}
		}
		// 将最后的；去掉
		if (CollectionUtils.isNotEmpty(messageList)) {
			String endMsg = messageList.get(messageList.size() - 1);
			if (StringUtils.isNotEmpty(endMsg) && endMsg.endsWith("；")) {
				endMsg = endMsg.substring(0, endMsg.length() - 1);
			}
			messageList.set(messageList.size() - 1, endMsg);
		}

		SchemaExecutorLogger.info("schema result :" + IDIJSONUtils.toJsonString(result));
		SchemaExecutorLogger.info("bill control result convert:" + resultMap);
		return resultMap;
	}

	/**
	 * 进行评分控制时，返回的标题和内容
	 * 
	 * @param isGradeItemForce
	 * @param resultMap
	 * @param list
	 * @param score
	 * @param matchItem
	 */
	private void createGradeItemShowContent(Boolean isGradeItemForce, Map<String, Object> resultMap,
			List<ControlResult> list, int score, GradeItem matchItem) {
		// The title combines the score with the matched item's show script, and the control status
		// comes from that grade item rather than from the rows.
		String title = convertGradeTitle(isGradeItemForce, score, matchItem.getShowScript());
		// 具体条目信息
		List<String> messageList = convertGradeShowTxt(isGradeItemForce, list);
		resultMap.put(TITLE, title);
		resultMap.put(CONTENT, messageList);
		resultMap.put(CONTROLSTATUS, matchItem.getBillControl().getType());
	}

	/**
	 * 需要强控或确认控制时，返回的标题和内容
	 * 
	 * @param isItemForce
	 * @param resultMap
	 * @param list
	 * @param onlyAttachRecognizeFailed
	 */
	private void createItemShowContent(Boolean isItemForce, Map<String, Object> resultMap, List<ControlResult> list,
			boolean onlyAttachRecognizeFailed) {
		// 校验提示语
		String title = convertItemTitle(isItemForce);
		// 具体校验结果信息
		List<String> messageList = convertShowTxt(list, isItemForce, onlyAttachRecognizeFailed);
		// The attachment-only case reaches here with isItemForce false, so it is written as
		// confirm status.
		resultMap.put(CONTROLSTATUS, isItemForce ? BillControlTypeEnum.FORCE.getType() : BillControlTypeEnum.CONFIREM
				.getType());
		resultMap.put(TITLE, title);
		resultMap.put(CONTENT, messageList);
	}

	/**
	 * 匹配上总分配置
	 * 
	 * @param schema
	 * @param score
	 * @return
	 */
	private GradeItem matchGrade(Schema schema, int score) {
		// Items are scanned in list order, and the first "morethan" item whose grade the score
		// reaches wins, so order matters. With items morethan 60 then morethan 80 and a score of
		// 90, the 60 item is returned. A null grade list, or no match with no "other" item,
		// returns null.
		List<GradeItem> gradeList = schema.getGrade();
		GradeItem matchItem = null;
		GradeItem defaultMatchItem = null;
		if (gradeList != null) {
			for (GradeItem item : gradeList) {
				if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {
					if (score >= item.getGrade()) {
						matchItem = item;
						break;
					}
				} else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition()) && defaultMatchItem == null) {
					defaultMatchItem = item;
				}
			}
		}
		if (matchItem == null) {
			matchItem = defaultMatchItem;
		}
		return matchItem;
	}

	/**
	 * 评分控制的标题
	 * 
	 * @param isForce
	 * @param score
	 * @param gradeTxt
	 * @return
	 */
	private String convertGradeTitle(boolean isForce, int score, String gradeTxt) {
		String message;
		if (isForce) {
			message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s，存在以下扣分项", "IDISchemaResultOpDataConvert_3", "data-idi-core");
		} else {
			message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s", "IDISchemaResultOpDataConvert_4", "data-idi-core");
		}
		// The first placeholder takes the score and the second the item's show script; the force
		// wording also announces the deduction rows that follow.
		return String.format(message, score, gradeTxt);
	}

	/**
	 * 评分控制时各扣分项的提示信息
	 * 
	 * @param isGradeItemForce
	 * @param controlResultList
	 * @return
	 */
	private List<String> convertGradeShowTxt(Boolean isGradeItemForce, List<ControlResult> controlResultList) {
		// Pass state is not checked here; a row is listed when it is shown and its deduction is
		// non-null and non-zero. Force rows read as name, deduction label, points and a comma,
		// then the text. Confirm rows read as the formatted deduction, a colon, then the text.
		// Points are printed as a double, so a deduction of 2.5000 appears as 2.5.
		List<String> messageList = new ArrayList<>(controlResultList.size());
		for (ControlResult controlResult : controlResultList) {
			if (!controlResult.isShow) {
				continue;
			}
			if (controlResult.deductPoints == null || controlResult.deductPoints.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			if (isGradeItemForce) {
				sb.append(controlResult.decisionName).append('：');
			}
			double point = controlResult.deductPoints.doubleValue();
			String confirmDeduct = ResManager.loadKDString("扣%s分", "IDISchemaResultOpDataConvert_12", "data-idi-core");
			if(isGradeItemForce){
				String errorDeduct = ResManager.loadKDString("扣分：", "IDISchemaResultOpDataConvert_5", "data-idi-core");
				sb.append(errorDeduct).append(point).append('，');
			}else{
				confirmDeduct = String.format(confirmDeduct, point);
				sb.append(confirmDeduct).append('：');
			}
			sb.append(controlResult.showTxt);
			messageList.add(sb.toString());
		}
		return messageList;
	}

	/**
	 * 检查项不通过时的标题
	 * 
	 * @param isForce
	 * @return
	 */
	private String convertItemTitle(boolean isForce) {
		// The force and confirm titles differ only in wording; neither includes the score.
		if (isForce) {
			return ResManager.loadKDString("存在以下检查项不通过", "IDISchemaResultOpDataConvert_6", "data-idi-core");
		}
		return ResManager.loadKDString("存在以下检查项检查不通过", "IDISchemaResultOpDataConvert_7", "data-idi-core");
	}

	/**
	 * 不通过检查项的提示信息
	 */
	private List<String> convertShowTxt(List<ControlResult> controlResultList, boolean isForce,
			boolean onlyAttachRecognizeFailed) {
		// Because && binds tighter than ||, a row is skipped when it passed, is hidden, or fits
		// none of three cases. The cases are a force row in force mode, a confirm row in confirm
		// mode, or, in the attachment-only case, a force row whose text equals the
		// recognition-failure message.
		List<String> messageList = new ArrayList<>(controlResultList.size());
		String attachRecognizeFailedMsg = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4",
				"data-idi-core");
		for (ControlResult controlResult : controlResultList) {
			if (controlResult.isPass || !controlResult.isShow
					|| !(isForce && controlResult.controlType == BillControlTypeEnum.FORCE)
					&& !(!isForce && controlResult.controlType == BillControlTypeEnum.CONFIREM)
					// 如果只存在附件识别不通过项单独处理
					&& !(onlyAttachRecognizeFailed && controlResult.controlType == BillControlTypeEnum.FORCE && attachRecognizeFailedMsg
							.equals(controlResult.showTxt))) {
				continue;
			}

			String msg;
			// Force messages are prefixed with the decision name when it is not blank, so alarm
			// rows with an empty name show only their text. Confirm messages get a fixed label
			// prefix instead.
			if (isForce) {
				// 强控的时候添加决策名称
				msg = StringUtils.isNotBlank(controlResult.decisionName) ? controlResult.decisionName + '：'
						+ controlResult.showTxt : controlResult.showTxt;
			} else {
				String noScoreTitle = ResManager.loadKDString("【智能数据洞察】", "IDISchemaResultOpDataConvert_10", "data-idi-core");
				msg = noScoreTitle + controlResult.showTxt;
			}
			messageList.add(msg);
		}
		return messageList;
	}

	/**
	 * 解析决策执行结果
	 * 
	 * @param schemaResult
	 * @return
	 */
	private List<ControlResult> processDecisionResult(SchemaResult schemaResult) {
		// Null area lists give an empty result, and null decision lists and null decision results
		// are skipped. Each remaining result must have a decision, since its match type is read
		// without a null check.
		List<ControlResult> list = new ArrayList<>(10);
		List<AreaResult> areaResultList = schemaResult.getAreaResults();
		if (areaResultList != null) {
			for (AreaResult areaResult : areaResultList) {
				List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
				if (decisionResultList == null) {
					continue;
				}
				for (DecisionResult decisionResult : decisionResultList) {
					if (decisionResult == null) {
						continue;
					}
					String matchType = decisionResult.getDecision().getMatchType();
					MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
					// A match type the enum cannot convert is treated as a custom decision and
					// yields exactly one row.
					if (matchTypeEnum == null) {
						// 自定义决策结果
						list.add(processCustomDecisionResult(decisionResult));
						continue;
					}
					// Link-up, invoice and attachment results can add several rows each, keyword
					// and alarm add one, and enum values without a case add none.
					switch (matchTypeEnum) {
					case LINKUP_BILL:
						// 关联单据
						List<ControlResult> linkupBillList = processLinkupBill(decisionResult,
								decisionResult.getLinkUpBillResults());
						list.addAll(linkupBillList);
						break;
					case INVOICE:
						// 发票查验
						List<ControlResult> invoiceList = processInvoice(decisionResult);
						list.addAll(invoiceList);
						break;
					case KEYWORD:
						// 关键字
						ControlResult keyWordResult = processKeyWordResult(decisionResult);
						list.add(keyWordResult);
						break;
					case ALARM:
						// 预警
						ControlResult alarmResult = processAlarmResult(decisionResult);
						list.add(alarmResult);
						break;
					case ATTACHMENT:
						// 附件识别
						List<ControlResult> attachmentList = processAttachmentResult(decisionResult);
						list.addAll(attachmentList);
						break;
					default:
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * 解析自定义决策
	 * 
	 * @param decisionResult
	 * @return
	 */
	private ControlResult processCustomDecisionResult(DecisionResult decisionResult) {
		// The row stays passed until the first item whose status is not "green"; that item's text
		// is kept, and later failures do not replace it. With no items the row fails.
		ControlResult cr = new ControlResult();
		cr.isPass = true;
		if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
			// 所有结果为绿都算成功
			for (ApiDecisionResultItem resultItem : decisionResult.getApiDecisionResultItems()) {
				if (cr.isPass && !"green".equals(resultItem.getStatus())) {
					cr.isPass = false;
					cr.showTxt = resultItem.getShowText();
				}
			}
		} else {
			// 无检查结果，不通过
			cr.isPass = false;
		}
		cr.decisionName = decisionResult.getDecision().getName();
		// When no failing item text was taken, either because all items were green or because that
		// text was null, the decision result's own text is used.
		if (cr.showTxt == null) {
			cr.showTxt = decisionResult.getShowText();
		}
		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		return cr;
	}

	/**
	 * 解析预警
	 * 
	 * @param decisionResult
	 * @return
	 */
	private ControlResult processAlarmResult(DecisionResult decisionResult) {
		// An over-limit alarm always fails and gets an empty decision name. Its text holds the
		// decision name, the minimum limit count and the original text. A "green" status still
		// makes it a confirm row; otherwise it is parsed like a plain decision.
		if (decisionResult.getAlarmResult() != null && decisionResult.getAlarmResult().isOverLimit()) {
			AlarmResult alarmResult = decisionResult.getAlarmResult();
			ControlResult cr = new ControlResult();
			cr.isPass = false;
			cr.decisionName = "";
			String msg = ResManager.loadKDString("检查项【%1$s】仅检查前%2$d行，%3$s", "IDISchemaResultOpDataConvert_13", "data-idi-core");
			cr.showTxt = String.format(msg, decisionResult.getDecision().getName(), alarmResult.getMinLimitCount(),
					alarmResult.getOriginalShowText());
			cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
			// 超行数且状态为通过时按确认控制处理
			cr.controlType = "green".equals(decisionResult.getStatus()) ? BillControlTypeEnum.CONFIREM
					: decisionResult.getDecision().getBillControl();
			return cr;
		} else {
			return processNormalResult(decisionResult);
		}
	}

	/**
	 * 解析关键字策略
	 * 
	 * @param decisionResult
	 */
	private ControlResult processKeyWordResult(DecisionResult decisionResult) {
		// Besides "green", the status "nocontrolbillcontrolalarming" also counts as passed for
		// keyword rows.
		ControlResult cr = new ControlResult();
		cr.isPass = "green".equals(decisionResult.getStatus())
				|| "nocontrolbillcontrolalarming".equals(decisionResult.getStatus());
		cr.decisionName = decisionResult.getDecision().getName();
		if (StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus())
				&& MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())) {
			cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项", "IDISchemaResultOpDataConvert_9",
					"data-idi-core");
		} else {
			cr.showTxt = decisionResult.getShowText() == null ? "" : decisionResult.getShowText();
			DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
			StringBuilder keyWordBuild = new StringBuilder();
			if (frontEndResult != null) {
				List<List<HoverContent>> tableList = frontEndResult.getHoverContent();
				if (CollectionUtils.isNotEmpty(tableList)) {
					// Only hover rows with exactly two cells are read. Semicolons in the second
					// cell become enumeration commas, one trailing comma is dropped, and each
					// keyword group is appended with a leading comma.
					for (List<HoverContent> rowContents : tableList) {
						// 第二个单元格为命中的关键字
						if (CollectionUtils.isNotEmpty(rowContents) && rowContents.size() == 2) {
							String keyword = rowContents.get(1) == null ? "" : rowContents.get(1).getContent();
							if (StringUtils.isNotEmpty(keyword)) {
								String showKey = keyword.replaceAll(";", "、");
								showKey = showKey.length() - 1 == showKey.lastIndexOf("、") ? showKey.substring(0,
										showKey.length() - 1) : showKey;
								keyWordBuild.append("、").append(showKey);
							}
						}
					}
				}
			}
			// The leading separator is cut off before appending. For example, cells "a;b;" and "c"
			// build "、a、b、c", so the text becomes the show text, a comma, then "a、b、c".
			if (keyWordBuild.length() > 0) {
				cr.showTxt = cr.showTxt + "，" + keyWordBuild.substring(1);
			}
		}
		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		return cr;
	}

	/**
	 * 解析关联单据
	 * 
	 * @param decisionResult
	 */
	private List<ControlResult> processLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResultList) {
		// With no linked bills one plain row is produced. Otherwise each linked bill yields its
		// own row, with the decision's name and control type, and a deduction from the decision
		// mark scaled by that bill's percent.
		List<ControlResult> list = new ArrayList<>(10);
		// 单据控制
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();

		if (linkUpBillResultList == null || linkUpBillResultList.isEmpty()) {
			// 未找到目标单，按公共策略解析
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		} else {
			// 找到链接单据，以链接单结果为准，
			for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
				ControlResult cr = new ControlResult();
				cr.isPass = linkUpBillResult.isPass();
				cr.decisionName = decisionName;
				cr.showTxt = linkUpBillResult.getShowText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, linkUpBillResult.getDeductPercent());
				list.add(cr);
			}
		}
		return list;
	}

	/**
	 * 解析附件识别
	 * 
	 * @param decisionResult
	 * @return
	 */
	private List<ControlResult> processAttachmentResult(DecisionResult decisionResult) {
		// Works like the link-up parser but reads the attachment results; each attachment gets its
		// own pass state, text and deduction.
		List<ControlResult> list = new ArrayList<>(10);
		// 单据控制
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();

		List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();

		if (attachmentResultList == null || attachmentResultList.isEmpty()) {
			// 无附件识别结果，按公共策略解析
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		} else {
			// 逐个附件识别结果解析
			for (LinkUpBillResult attachmentResult : attachmentResultList) {
				ControlResult cr = new ControlResult();
				cr.isPass = attachmentResult.isPass();
				cr.decisionName = decisionName;
				cr.showTxt = attachmentResult.getShowText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, attachmentResult.getDeductPercent());
				list.add(cr);
			}
		}
		return list;
	}

	/**
	 * 解析发票校验
	 * 
	 * @param decisionResult
	 * @return
	 */
	private List<ControlResult> processInvoice(DecisionResult decisionResult) {
		// Null invoice entries are skipped, so a list holding only nulls yields no rows at all,
		// while an empty or null list yields one plain row.
		List<ControlResult> list = new ArrayList<>(10);

		List<InvoiceImageRuleResult> resultList = decisionResult.getInvoiceImageRuleResults();

		// 单据控制
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();

		if (resultList == null || resultList.isEmpty()) {
			// 不存在发票
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		} else {
			// 逐张发票解析校验结果
			for (InvoiceImageRuleResult invoiceImageRuleResult : resultList) {
				if (invoiceImageRuleResult == null) {
					continue;
				}
				ControlResult cr = new ControlResult();
				cr.isPass = invoiceImageRuleResult.isPass();
				cr.decisionName = decisionName;
				cr.showTxt = invoiceImageRuleResult.getText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, invoiceImageRuleResult.getDeductPercent());
				list.add(cr);
			}
		}
		return list;
	}

	/**
	 * 解析公共策略
	 * 
	 * @param decisionResult
	 */
	private ControlResult processNormalResult(DecisionResult decisionResult) {
		// Only "green" passes. A link-up decision with neither text nor status gets a fixed
		// explanatory text, and a null text otherwise becomes an empty string.
		ControlResult cr = new ControlResult();
		cr.isPass = "green".equals(decisionResult.getStatus());
		cr.decisionName = decisionResult.getDecision().getName();
		if (StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus())
				&& MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())) {
			cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项", "IDISchemaResultOpDataConvert_9",
					"data-idi-core");
		} else {
			cr.showTxt = decisionResult.getShowText() == null ? "" : decisionResult.getShowText();
		}
		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		return cr;
	}

	/**
	 * 计算扣分
	 * 
	 * @param decisionScore
	 * @param deductPercent
	 * @return
	 */
	private BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
		// A null or zero percent, or a zero mark, gives zero before any range check. A percent
		// above HUNDRED throws. Otherwise the result is mark times percent divided by HUNDRED
		// under DECIMAL4; for example, a mark of 10 and a percent of 25 give 2.5.
		BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
		// 如果算出来是0扣0分
		if (deductPercent == null || deductPercent.compareTo(BigDecimal.ZERO) == 0 || decisionScore == 0) {
			return BigDecimal.ZERO;
		}
		// 扣分比例大于100，扣分超过本条目分数
		if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
			throw new KDBizException(ResManager.loadKDString("扣分比例大于100。", "IDISchemaResultOpDataConvert_8", "data-idi-core"));
		}
		return decisionScoreBig.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED,
				DecisionResult.DECIMAL4);
	}

	/**
	 * 业务策略结果
	 **/
	private static class ControlResult {
		// 是否校验通过
		public boolean isPass;
		// 决策名称
		public String decisionName;
		// 提示信息
		public String showTxt;
		// 扣分
		public BigDecimal deductPoints;
		// 单据控制类型
		public BillControlTypeEnum controlType;
		// 是否需要显示
		public boolean isShow = true;

		/**
		 * The list of rows is concatenated into log messages, so this text is what the no-control
		 * logs show for each row.
		 */
		@Override
		public String toString() {
			return "ControlResult{" +
					"isPass=" + isPass +
					", decisionName='" + decisionName + '\'' +
					", showTxt='" + showTxt + '\'' +
					", deductPoints=" + deductPoints +
					", controlType=" + controlType +
					", isShow=" + isShow +
					'}';
		}
	}
}
