/*
 * Keeps a microservice extension record's parameter list in step between a JSON string field and
 * an editable entry grid, and offers to enable the record after it is saved. On load, a legacy
 * single source-entity value is copied into the multi-select field, the JSON is expanded into grid
 * rows, and display and service-type defaults are set. Before save, the grid rows are checked and
 * serialized back into the JSON field. After a successful save, the grid is rebuilt from that JSON
 * and, when the record is disabled and the user holds a specific permission, a confirm dialog
 * leads to confirmCallBack, which runs the enable operation.
 */
package kd.data.idi.formplugin.decision;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.constant.MicroServiceType;
import kd.data.idi.util.Pair;

/**
 * 微服务接口表单插件
 */
public class IDIDecisionExtInfoFormPlugin extends AbstractBasePlugIn {

	private final static String ENTRY_PARAM = "paramentryentity";
	private final static String ENTRY_FIELD_PARAM_NAME = "param_name";
	private final static String ENTRY_FIELD_PARAM_VALUE = "param_value";
	private final static String ENTRY_FIELD_PARAM_DESC = "param_desc";

	private final static String FIELD_METHODPARAMS = "methodparams_tag";
	private final static String FIELD_DETAILDISPLAYTYPE = "detaildisplaytype";
	private final static String FIELD_EXTTYPE = "ext_type";
	private final static String FIELD_SERVICETYPE = "service_type";
	private final static String FIELD_SRCENTITYNUM = "srcentitynum";
	private final static String FIELD_SRCENTITYNUMS = "srcentitynums";

	private final static String OPERATE_NEWENTRY_PARAM = "newentry_param";
	private final static String ActionId_SET_ENABLE = "setEnable";

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 适配源数据对象多选改造
		this.initSrcEntityNums();
		// 参数字符串转分录
		this.refreshParamEntry();
		// 初始化其他特殊字段
		this.initOtherFields();
	}

	/**
	 * 多选化改造：基础资料数据多选字段srcentitynums初始化
	 */
	private void initSrcEntityNums() {
		// 1.多选字段srcentitynums
		MulBasedataDynamicObjectCollection srcEntityNums = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(FIELD_SRCENTITYNUMS);
		// 若基础资料srcentitynums为空，则从原基础资料单选字段srcentitynum中获取数据对象
		if (srcEntityNums == null || srcEntityNums.isEmpty()) {
			DynamicObject oldSrcEntityNum = (DynamicObject) this.getModel().getValue(FIELD_SRCENTITYNUM);
			if (oldSrcEntityNum != null) {
				// The multi-select field is filled only when it is empty, so a record that still
				// holds only the old single-select value gets that value as its single selected
				// primary key; a record that already has multi-select data is left as it is.
				this.getModel().setValue(FIELD_SRCENTITYNUMS, new Object[] { oldSrcEntityNum.getPkValue() });
			}
		}
	}

	/**
	 * methodparams(json)字符串转成分录展示
	 */
	private void refreshParamEntry() {
		String methodParams = (String) this.getModel().getValue(FIELD_METHODPARAMS);
		if (StringUtils.isBlank(methodParams)) {
			return;
		}
		// The JSON is expected to be an array of objects keyed param_name, param_value and
		// param_desc, the same shape that buildSingleEntryParam writes on save.
		List<Map<String, String>> paramList = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(methodParams.trim(), List.class);
		if (paramList == null || paramList.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();
		// The grid is cleared and refilled as initialization, and setDataChanged(false) afterwards
		// keeps this rebuild from marking the form as edited by the user.
		model.beginInit();
		model.deleteEntryData(ENTRY_PARAM);
		model.batchCreateNewEntryRow(ENTRY_PARAM, paramList.size());

		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_PARAM);
		// batchCreateNewEntryRow made exactly paramList.size() rows, so row i takes map i; a key
		// missing from a map leaves that cell null.
		for (int i = 0; i < paramList.size(); i++) {
			Map<String, String> paramMap = paramList.get(i);
			DynamicObject entry = entryEntity.get(i);
			entry.set(ENTRY_FIELD_PARAM_NAME, paramMap.get(ENTRY_FIELD_PARAM_NAME));
			entry.set(ENTRY_FIELD_PARAM_VALUE, paramMap.get(ENTRY_FIELD_PARAM_VALUE));
			entry.set(ENTRY_FIELD_PARAM_DESC, paramMap.get(ENTRY_FIELD_PARAM_DESC));
		}
		model.endInit();
		model.setDataChanged(false);
		this.getView().updateView(ENTRY_PARAM);
	}

	private void initOtherFields() {
		// 细化结果展示方式初始化
		String detailDisplayType = (String) this.getModel().getValue(FIELD_DETAILDISPLAYTYPE);
		if (StringUtils.isNotEmpty(detailDisplayType)) {
			// The stored value is a string but the field is set with an int, so a non-numeric
			// value here throws NumberFormatException from Integer.parseInt.
			this.getModel().setValue(FIELD_DETAILDISPLAYTYPE, Integer.parseInt(detailDisplayType));
		}
		String extType = (String) this.getModel().getValue(FIELD_EXTTYPE);
		if (DecisionExtType.MSERVICE.getType().equals(extType)) {
			// 微服务接口下处理serverType默认值
			String serviceType = (String) this.getModel().getValue(FIELD_SERVICETYPE);
			// A blank service type on a microservice-type record defaults to the BIZ type; records
			// of other extension types are not touched.
			if (StringUtils.isBlank(serviceType)) {
				this.getModel().setValue(FIELD_SERVICETYPE, MicroServiceType.BIZ.getType());
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		if ("save".equals(operateKey)) {
			// 保存操作-校验分录参数数据
			Pair<Boolean, String> paramVerifyResult = this.verifyEntryParams();
			// A false key from verification cancels the save and shows its message; on success,
			// verifyEntryParams has already written the JSON field that the save then persists.
			if (Boolean.FALSE.equals(paramVerifyResult.getKey())) {
				args.setCancel(true);
				this.getView().showErrorNotification(paramVerifyResult.getValue());
			}
		} else if (OPERATE_NEWENTRY_PARAM.equals(operateKey)) {
			// 新增参数分录-根据已存在参数分录行数判断是否超出10个参数限制
			DynamicObjectCollection paramCol = this.getModel().getEntryEntity(ENTRY_PARAM);
			// Adding a row is refused once 10 rows exist, for example the 11th add with 10 rows
			// present, so new rows can only be added up to the 10-parameter limit.
			if (paramCol.size() >= 10) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("最多支持配置10个参数。",
						"IDIDecisionExtInfoFormPlugin_0", "data-idi-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 校验数据-微服务参数分录数据
	 * 
	 * @return Pair<Boolean, String> key:校验结果;value:校验异常信息.
	 */
	private Pair<Boolean, String> verifyEntryParams() {
		Pair<Boolean, String> result = null;
		// 校验参数分录的数量不超过10个
		DynamicObjectCollection paramCol = this.getModel().getEntryEntity(ENTRY_PARAM);
		// The save check rejects 11 or more rows; exactly 10 passes.
		if (paramCol.size() > 10) {
			result = new Pair<>(false, ResManager.loadKDString("最多支持配置10个参数。", "IDIDecisionExtInfoFormPlugin_0",
					"data-idi-formplugin", new Object[0]));
			return result;
		}
		// 校验参数分录内参数名称不能重复
		Set<String> paramNameSet = new HashSet<>(10);
		List<Map<String, String>> paramList = new ArrayList<>(10);
		for (int i = 0; i < paramCol.size(); i++) {
			DynamicObject paramDO = paramCol.get(i);
			String paramName = paramDO.getString(ENTRY_FIELD_PARAM_NAME);
			// Rows with a blank name are left out of the JSON, so after a successful save the grid
			// rebuild in afterDoOperation drops them.
			if (StringUtils.isBlank(paramName)) {
				// 参数名为空的分录行不保存
				continue;
			}
			// Names are compared as exact strings. With rows named "id", "name", "id", the third
			// row fails and the message shows "id"; the JSON field is then not rewritten.
			if (paramNameSet.contains(paramName)) {
				result = new Pair<>(false,
						String.format(ResManager.loadKDString("微服务接口参数名“%s”已存在，请检查。",
								"IDIDecisionExtInfoFormPlugin_1", "data-idi-formplugin", new Object[0]), paramName));
				return result;
			} else {
				paramNameSet.add(paramName);
			}
			paramList.add(this.buildSingleEntryParam(paramDO));
		}
		// 保存结果在methodparams中
		this.getModel().setValue(FIELD_METHODPARAMS, SerializationUtils.toJsonString(paramList));
		return new Pair<>(true, "");
	}

	/**
	 * 构建一行参数分录数据转成methodparams json数组中的一(组)个参数
	 * 
	 * @param paramDO 一行微服务参数分录
	 * @return Map<String,String> key分别为param_name,param_value,param_desc的一组参数
	 */
	private Map<String, String> buildSingleEntryParam(DynamicObject paramDO) {
		// Each value is read with getString, so an empty cell is stored under its key as whatever
		// getString returns rather than being omitted.
		Map<String, String> paramMap = new HashMap<>(4);
		paramMap.put(ENTRY_FIELD_PARAM_NAME, paramDO.getString(ENTRY_FIELD_PARAM_NAME));
		paramMap.put(ENTRY_FIELD_PARAM_VALUE, paramDO.getString(ENTRY_FIELD_PARAM_VALUE));
		paramMap.put(ENTRY_FIELD_PARAM_DESC, paramDO.getString(ENTRY_FIELD_PARAM_DESC));
		return paramMap;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Rebuilding from the JSON just saved makes the grid match exactly what was stored,
		// including the removal of blank-name rows.
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			// 保存成功-刷新参数分录信息，重新从methodparams->分录展示
			this.refreshParamEntry();
			// 启用操作
			long userId = Long.parseLong(RequestContext.get().getUserId());
			// enable is compared with the string "0", so the prompt appears only for a disabled
			// record and only when the permission check passes; otherwise a plain success message
			// is shown.
			if ("0".equals(this.getModel().getValue("enable"))
					&& PermissionServiceHelper.hasSpecificPerm(userId, "idi", "idi_decision_extinfo",
							"4730fc5d000000ac")) {
				// 该方案未启用，提示是否启用
				this.getView().showConfirm(
						ResManager.loadKDString("保存成功，是否立即启用？", "IDIDecisionExtInfoFormPlugin_3",
								"data-idi-formplugin", new Object[0]),
						null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener(ActionId_SET_ENABLE, getPluginName()), null,
						String.valueOf(args.getOperationResult().getSuccessPkIds().get(0)));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"IDIDecisionExtInfoFormPlugin_5", "data-idi-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		String actionId = messageBoxClosedEvent.getCallBackId();
		if (ActionId_SET_ENABLE.equalsIgnoreCase(actionId)) {
			if (MessageBoxResult.Yes == messageBoxResult) {
				// 用户选择立即启用该方案
				String billIdStr = messageBoxClosedEvent.getCustomVaule();
				OperationResult enableResult = OperationServiceHelper.executeOperate("enable",
						"idi_decision_extinfo", new Object[] { billIdStr }, OperateOption.create());
				// If the enable operation returns null or fails, nothing is shown and the form's
				// enable value stays unchanged.
				if (enableResult != null && enableResult.isSuccess()) {
					// The form's enable value is updated to match the stored record, and the form
					// is again marked unchanged so that it does not appear to have unsaved edits.
					this.getModel().setValue("enable", "1");
					this.getModel().setDataChanged(false);
					this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
							"IDIDecisionExtInfoFormPlugin_4", "data-idi-formplugin", new Object[0]));
				}
			} else {
				// Any answer other than Yes leaves the record disabled and tells the user that it
				// must be enabled before it can be used.
				this.getView().showSuccessNotification(ResManager.loadKDString(
						"已保存为禁用状态，需启用后才在“决策方案配置”中可见。", "IDIDecisionExtInfoFormPlugin_2",
						"data-idi-formplugin", new Object[0]));
			}
		}
	}
}
