/*
 * Runs insight schemas for the business record whose id and form number arrive as custom show
 * parameters, and shows either the insight results in a custom control or an image with a message
 * explaining why none can be shown. afterCreateNewData sends the control a map with action
 * refreshResult. When the control raises a refreshResult event, customEvent calls
 * setDataIntoCustomControl, which checks permissions, loads the record, calls the idi business
 * service and switches which areas are visible. customEvent also handles the control's other
 * events, such as opening bills, lists, images, invoices, chats and risk results, and passes any
 * event it does not know to the inherited highlight handler. The page-cache flag fixedFloat, set
 * by one event, is what isFloat reads.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.ext.data.idi.formplugin.IDIHighLightFormPlugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * AI 洞察浮层
 */
public class IDIFloatLayerFormPlugin extends IDIHighLightFormPlugin {
	/**
	 * Logs record lookups, permission fields and failures along the insight and hyperlink paths.
	 */
	private static final Log logger = LogFactory.getLog(IDIFloatLayerFormPlugin.class);
	/**
	 * Key of the custom control that renders results and raises the events handled in customEvent.
	 * Events from any other control key are ignored there.
	 */
	private static final String CUSTOM_CONTROLAP = "customcontrolap";
	/**
	 * Custom show parameter holding the form number. It is mapped to an entity type id before the
	 * record is loaded.
	 */
	private static final String ENTITY_NUMBER = "entityNumber";
	/**
	 * Custom show parameter holding the record id. The value "0" is treated as an unsaved record
	 * when the user may maintain schemas.
	 */
	private static final String BILL_ID = "bizDataId";
	// 洞察方案配置表单标识
	private static final String FORMID_SCHEMA_CONFIG = "idi_schema_config";

	// 图片控件
	private static final String IMAGE_AP = "imageap";
	// 文字消息
	private static final String MESSAGE = "message";

	// 洞察方案配置按钮
	private static final String SCHEMA_CONFIG = "schemaconfig";
	// 文字和图片容器
	private static final String WORDS_AND_IMAGE = "wordsandimage";
	// 洞察功能超链接
	private static final String SHOW_ABILITY = "showability";

	/**
	 * The action key, together with the values below it, goes into maps pushed to the custom
	 * control. Some of the same strings also double as event names the control raises.
	 */
	private static final String KEY_ACTION = "action";
	private static final String KEY_REFRESHRESULT = "refreshResult";
	private static final String KEY_VERSION = "version";
	private static final String KEY_SHOWRISKCHECKDATA = "showRiskCheckData";
	private static final String KEY_SHOWBILLLIST = "showBillList";

	/**
	 * Image shown when the page has no record id or form number.
	 */
	private static final String NOT_SUPPORT_IMAGE_URL = "/images/pc/emotion/AI_zwkf_168_96.png";
	/**
	 * Image shown when the service reports status "empty". It is the only case that also moves the
	 * image down with a top margin.
	 */
	private static final String NO_CONFIGURATION_SCHEMA_IMAGE_URL = "/images/pc/emotion/AI_qxpz_168_96.png";
	/**
	 * Image shown when the user can maintain schemas and the record id is "0".
	 */
	private static final String SUGGEST_SAVE_IMAGE_URL = "/images/pc/emotion/AI_bcdj_168_96.png";
	/**
	 * Image shared by three cases: a record that fails to load, a disabled or non-started schema,
	 * and any exception while running the schema.
	 */
	private static final String ERROR_IMAGE_URL = "/images/pc/emotion/AI_fapz_168_96.png";
	/**
	 * Event name the control raises to fetch the results of a parallel run through
	 * querySchemaResult.
	 */
	private static final String KEY_PARALLELRESULT = "parallelResult";
	//业务单据pageId
	private static final String KEY_BILLPAGEID = "pageId";
	//超链接打开单据后高度调整的回调动作
	private static final String KEY_LINKBILLHEIGHTVISIBLE = "linkBillHeightVisible";
	// 是否悬浮状态
	private static final String KEY_FIXEDFLOAT = "fixedFloat";

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Only the schema-config button gets a click listener here. Other listeners come from the
	 * parent.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(SCHEMA_CONFIG);
	}

	@Override
	public void click(EventObject evt) {
		// The parent handles the click first, so its behaviour for other keys is kept.
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (SCHEMA_CONFIG.equalsIgnoreCase(control.getKey())) {
			// Opens the schema list as a modal window, in normal mode rather than lookup mode, so
			// the user can edit schemas from the float layer.
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId("bos_list");
			listShowParameter.setBillFormId("idi_schema");
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			listShowParameter.setLookUp(false);
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Resets the layer so that only the custom control is visible. The refreshResult action is
	 * then pushed into it. The nanoTime version makes each pushed map differ from the previous
	 * one.
	 */
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> map = new HashMap<>();
		map.put(KEY_ACTION, KEY_REFRESHRESULT);
		map.put(KEY_VERSION, String.valueOf(System.nanoTime()));
		map.put("noxiaok", Boolean.TRUE);
		map.put("norefresh", Boolean.TRUE);

		// 一次只能显示一种情况
		this.getView().setVisible(Boolean.FALSE, new String[]{SCHEMA_CONFIG, WORDS_AND_IMAGE, SHOW_ABILITY});
		this.getView().setVisible(Boolean.TRUE, new String[]{CUSTOM_CONTROLAP});

		CustomControl control = this.getView().getControl(CUSTOM_CONTROLAP);
		control.setData(map);
	}

	/**
	 * 执行洞察方案，并根据执行结果设置浮层显示内容。
	 *
	 * @param entityNumber
	 * @param billId
	 */
	private void setDataIntoCustomControl(String billId, String entityNumber) {
		// The custom control is hidden first, and each branch then turns on what it needs. The
		// order of checks matters. A permitted user with billId "0" gets the save hint before the
		// belongBusiness check. A user without permission and billId "0" falls through and
		// loadSingle is tried with "0". The user counts as permitted when either of the two
		// permission items on idi_schema_config is granted.
		this.getView().setVisible(Boolean.FALSE, new String[]{CUSTOM_CONTROLAP});
		boolean belongBusiness = (StringUtils.isNotEmpty(billId) && StringUtils.isNotEmpty(entityNumber));
		Long userId = RequestContext.get().getCurrUserId();
		boolean hasPermission =
				PermissionServiceHelper.checkPermission(userId, "idi", "idi_schema_config", "47156aff000000ac")
						|| PermissionServiceHelper.checkPermission(userId, "idi", "idi_schema_config", "4715a0df000000ac");

		if (hasPermission && belongBusiness && "0".equals(billId)) {
			// 人员可以维护洞察，属于设置中的页面，未保存单据的页面
			// 展现建议保存单据的图标，同时在图标下面显示文字
			this.getView().setVisible(Boolean.TRUE, new String[]{WORDS_AND_IMAGE});
			this.setImageView(SUGGEST_SAVE_IMAGE_URL);
			((Label) this.getControl(MESSAGE)).setText(
					ResManager.loadKDString("保存单据，即可查看洞察内容", "IDIFloatLayerFormPlugin_4", "data-idi-formplugin"));
			this.getView().setVisible(Boolean.FALSE, new String[]{SCHEMA_CONFIG});

			//隐藏洞察功能超链接
			this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
			return;
		}

		if (!belongBusiness) {
			// 暂时没有通过非单据页面的洞察
			this.getView().setVisible(Boolean.TRUE, new String[]{WORDS_AND_IMAGE});
			this.setImageView(NOT_SUPPORT_IMAGE_URL);
			((Label) this.getControl(MESSAGE)).setText(ResManager.loadKDString("暂未支持该类型页面，敬请期待", "IDIFloatLayerFormPlugin_1",
					"data-idi-formplugin"));
			this.getView().setVisible(Boolean.FALSE, new String[]{SCHEMA_CONFIG});

			//隐藏洞察功能超链接
			this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
			return;
		}
		// Only the "id" property is loaded, because the record object is just passed on to the
		// insight service.
		DynamicObject dynamicObj;
		try {
			logger.info(String.format("单据类型%s，单据id %s", entityNumber, billId));
			dynamicObj = BusinessDataServiceHelper.loadSingle(billId, entityNumber, "id");
		} catch (Exception e) {
			// A load failure shows "no such bill" with the error image and hides the config button
			// and the ability link, whatever the user's permissions are.
			logger.error(e);
			this.getView().setVisible(Boolean.TRUE, new String[]{WORDS_AND_IMAGE});
			this.setImageView(ERROR_IMAGE_URL);
			// 单据可能无法查询，出现报错，提供简单的用户提示
			((Label) this.getControl(MESSAGE)).setText(
					ResManager.loadKDString("查无此单", "IDIFloatLayerFormPlugin_6", "data-idi-formplugin"));
			this.getView().setVisible(Boolean.FALSE, new String[]{SCHEMA_CONFIG});

			//隐藏洞察功能超链接
			this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
			return;
		}
		try {
			// A null record returns with the custom control still hidden and no message area
			// changed.
			if (dynamicObj == null) {
				return;
			}
			// isParallel comes from the parent plugin. The parallel path calls
			// IDISchemaParallelService.executeSchema and the other path calls
			// IDISchemaService.executeSchemaByPageId, each with the record and the bill page id.
			boolean isParallel = isParallel();
			String serviceName = isParallel ? "IDISchemaParallelService" : "IDISchemaService";
			String methodName = isParallel ? "executeSchema" : "executeSchemaByPageId";
			String result = (String) DispatchServiceHelper.invokeBizService("data", "idi",
					serviceName, methodName, new Object[]{dynamicObj, this.getBillPageId()});
			// 根据各个情况显示相关结果
			if (StringUtils.isNotEmpty(result)) {
				// The result is a JSON object whose "status" field picks the view. "success" shows
				// the control with the whole map. "empty", "disable" and "nostart" show the
				// message area with their own text. Any other status shows the message area
				// without changing its image or text. An empty result string changes nothing
				// beyond the hidden control.
				Map resultMap = (Map) SerializationUtils.fromJsonString(result, Map.class);
				String status = (String) resultMap.get("status");
				if ("success".equalsIgnoreCase(status)) {
					// 已配置洞察方案
					this.getView().setVisible(Boolean.TRUE, new String[]{CUSTOM_CONTROLAP});
					// A fresh version and norefresh are added before the service's own map is
					// handed to the control.
					resultMap.put(KEY_VERSION, System.nanoTime());
					resultMap.put("norefresh", Boolean.TRUE);
					CustomControl control = this.getView().getControl(CUSTOM_CONTROLAP);
					control.setData(resultMap);
					this.getView().setVisible(Boolean.FALSE, new String[]{WORDS_AND_IMAGE});
					//隐藏洞察功能超链接
					this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
				} else {
					// On every non-success status the message area is made visible before the
					// status is inspected.
					this.getView().setVisible(Boolean.TRUE, new String[]{WORDS_AND_IMAGE});
					if ("empty".equals(status)) {
						// 未配洞察方案
						this.setImageView(NO_CONFIGURATION_SCHEMA_IMAGE_URL);
						// Only the "empty" case pushes the 70px top margin onto the image control.
						this.setWordsAndImageMargin();
						// 没有配置任何方案的时候，使用文字提示用户添加方案
						((Label) this.getControl(MESSAGE)).setText(ResManager.loadKDString(
								"单据/基础资料暂未配置洞察方案，如有需要请联系管理员进行配置",
								"IDIFloatLayerFormPlugin_2", "data-idi-formplugin"));
						// The config button appears only for users holding one of the schema
						// permissions. The ability link is shown only in this branch.
						this.getView().setVisible(hasPermission, new String[]{SCHEMA_CONFIG});

						//展示洞察功能超链接
						this.getView().setVisible(Boolean.TRUE, new String[]{SHOW_ABILITY});
					} else if ("disable".equals(status) || "nostart".equals(status)) {
						// 禁用或启动条件不满足
						this.setImageView(ERROR_IMAGE_URL);
						((Label) this.getControl(MESSAGE)).setText(ResManager.loadKDString(
								"洞察方案被禁用或者方案启动条件不满足，请查看方案配置后再使用",
								"IDIFloatLayerFormPlugin_3", "data-idi-formplugin"));
						this.getView().setVisible(hasPermission, new String[]{SCHEMA_CONFIG});

						//隐藏洞察功能超链接
						this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
					}
				}

			}
		} catch (Exception ex) {
			// Catches anything thrown by the service call or the JSON parsing. The error image and
			// message are shown, and the config button is re-shown only for permitted users.
			logger.error("idi-floatLayer error", ex);
			this.getView().setVisible(Boolean.TRUE, new String[]{WORDS_AND_IMAGE});
			this.setImageView(ERROR_IMAGE_URL);
			((Label) this.getControl(MESSAGE)).setText(
					ResManager.loadKDString("洞察方案出现异常，请联系管理员处理", "IDIFloatLayerFormPlugin_5", "data-idi-formplugin"));

			//隐藏洞察功能超链接
			this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_ABILITY});
			if (hasPermission) {
				this.getView().setVisible(Boolean.TRUE, new String[]{SCHEMA_CONFIG});
			}
		}
	}

	/**
	 * Points the image control at one of the image constants above.
	 */
	private void setImageView(String imageUrl) {
		Image image = this.getControl(IMAGE_AP);
		image.setUrl(imageUrl);
	}

	/**
	 * Builds throwaway ImageAp metadata that has only the key and a 70px top margin. It is sent
	 * through updateControlMetadata to restyle the existing image control at runtime.
	 */
	private void setWordsAndImageMargin() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("70px");
		style.setMargin(margin);
		ImageAp imageAp = new ImageAp();
		imageAp.setKey(IMAGE_AP);
		imageAp.setStyle(style);
		Map<String, Object> imageMap = imageAp.createControl();
		this.getView().updateControlMetadata(IMAGE_AP, imageMap);
	}

	/**
	 * 处理customControl 控件的自定义事件，如查看影像、查看单据、查看发票等。
	 */
	public void customEvent(CustomEventArgs e) {

		// Event names are matched case-insensitively, except showInvoiceForm and fixedFloat, which
		// must match exactly. Unmatched events fall to the parent's highLightCustomEvent.
		if (CUSTOM_CONTROLAP.equalsIgnoreCase(e.getKey())) {

			String eventName = e.getEventName();
			// 查看单据对应的影像
			if ("searchResult".equalsIgnoreCase(eventName)) {
				RequestContext ctx = RequestContext.get();
				String invoiceResult = e.getEventArgs();
				if (StringUtils.isNotEmpty(invoiceResult)) {
					// The args are a JSON array, and only the first entry's imageNo is viewed.
					// When viewPhoto returns null, a tip is shown instead of opening a URL.
					List<Map> list = JSON.parseArray(invoiceResult, Map.class);
					String imageNo = (String) list.get(0).get("imageNo");
					String url = ImageServiceHelper.viewPhoto(imageNo, String.valueOf(ctx.getCurrUserId()), ctx.getUserName());
					if (url == null) {
						this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
								"IDIFloatLayerFormPlugin_0", "data-idi-formplugin"));
					} else {
						this.getView().openUrl(url);
					}
				}
			}
			// 查看单据
			else if ("showBillForm".equalsIgnoreCase(eventName)) {
				String showBillFormResult = e.getEventArgs();
				if (StringUtils.isNotEmpty(showBillFormResult)) {
					// billId is converted to the form's primary key type. For example, "123"
					// becomes 123L for a long key. Other key types keep the parsed value.
					Map<String, Object> map = JSON.parseObject(showBillFormResult, Map.class);
					Object pkValue = map.get("billId");
					String entityNum = String.valueOf(map.get("entityNumber"));
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
					Class<?> primaryKeyType = mainType.getPrimaryKey().getPropertyType();
					if (long.class == primaryKeyType || Long.class == primaryKeyType) {
						pkValue = Long.valueOf(pkValue.toString());
					} else if (String.class == primaryKeyType) {
						pkValue = pkValue.toString();
					}
					logger.info("表单标识：" + entityNum);
					RequestContext context = RequestContext.get();
					// An org field exists only when the form controls permission by the DIM_ORG
					// dimension. When there is none, orgId stays null and the bill opens without a
					// permission check.
					String orgPermField = this.getOrgField(mainType);
					logger.info("权限控制字段：" + orgPermField);
					Long orgId = null;
					if (StringUtils.isNotEmpty(orgPermField)) {
						DynamicObject billObj =
								QueryServiceHelper.queryOne(mainType.getName(), orgPermField, new QFilter[]{new QFilter("id", "=", pkValue)});
						// The org value is read from the bill, and the user must hold the view
						// permission item for that org, app and form.
						orgId = billObj.getLong(orgPermField);
					}
					logger.info("单据权限控制字段值：" + orgId);
					boolean permission = (orgId == null
							|| PermissionServiceHelper.checkPermission(context.getCurrUserId(), orgId, mainType.getAppId(), entityNum, "47150e89000000ac") > 0);
					if (permission) {
						//hyperlink直接打开单据
						BillShowParameter billShowParameter = new BillShowParameter();
						// The bill opens read-only in a new main tab.
						billShowParameter.setBillStatus(BillOperationStatus.VIEW);
						billShowParameter.setStatus(OperationStatus.VIEW);
						billShowParameter.setFormId(entityNum);
						billShowParameter.setPkId(pkValue);
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(billShowParameter);

						// When a highlight key is given, the control receives a
						// linkBillHeightVisible action carrying the new tab's page id, the
						// highlight key, the bill form and id, and needDelay from hasChild.
						String highLightVal = (String)map.get("highLightKey");
						if (StringUtils.isNotEmpty(highLightVal)) {
							String pageId = billShowParameter.getPageId();
							Map<String, Object> heightVisibleMap = new HashMap<>(3);
							heightVisibleMap.put(KEY_ACTION, KEY_LINKBILLHEIGHTVISIBLE);
							heightVisibleMap.put(KEY_BILLPAGEID, pageId);
							//超链接
							heightVisibleMap.put("highLightKey", highLightVal);
							//单据数据
							heightVisibleMap.put("billType", entityNum);
							heightVisibleMap.put("billId", String.valueOf(pkValue));
							heightVisibleMap.put("needDelay", hasChild());
							CustomControl control = this.getView().getControl(CUSTOM_CONTROLAP);
							control.setData(heightVisibleMap);
						}
					} else {
						// Without permission, the tip names the bill by billno, or by number for
						// base data.
						String field = "billno";
						if (mainType instanceof BasedataEntityType) {
							field = "number";
						}
						DynamicObject billObj = QueryServiceHelper.queryOne(entityNum, field, new QFilter[]{new QFilter("id", "=", pkValue)});
						this.getView().showTipNotification(String.format(ResManager.loadKDString("没有单据%s的数据查看权限，请联系管理员。",
								"IDIFloatLayerFormPlugin_7", "data-idi-formplugin"), billObj.getString(field)));
					}
				}
			}
			// 唤起聊天窗
			else if ("chatYZJ".equalsIgnoreCase(eventName)) {
				String chatYZJParamStr = e.getEventArgs();
				if (StringUtils.isNotEmpty(chatYZJParamStr)) {
					Map<String, Object> map = JSON.parseObject(chatYZJParamStr, Map.class);
					// The single userId from the args is converted to a one-element Long list for
					// chatYZJ.
					Object userId = map.get("userId");
					List<Long> userList = new ArrayList<>();
					userList.add(Long.valueOf(String.valueOf(userId)));
					UserOperationUtils.chatYZJ(this.getView(), userList);
				}
			}
			// 刷新洞察结果
			else if (KEY_REFRESHRESULT.equalsIgnoreCase(eventName)) {
				// The form number is mapped to its entity type id. An empty form number is passed
				// through unchanged, so setDataIntoCustomControl shows the unsupported-page
				// message.
				String billId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_ID);
				String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
				String billNumber = StringUtils.isEmpty(entityNumber) ? entityNumber :
						FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
				logger.info(String.format("表单标识%s,单据标识%s", entityNumber, billNumber));
				setDataIntoCustomControl(billId, billNumber);
			}
			// 查看发票
			else if ("showInvoiceForm".equals(eventName)) {
				// Nothing opens when serialNo is missing or empty. Otherwise the invoice form
				// opens modally with editing turned off.
				String showInvoiceParamStr = e.getEventArgs();
				if (StringUtils.isNotEmpty(showInvoiceParamStr)) {
					Map<String, Object> map = JSON.parseObject(showInvoiceParamStr, Map.class);
					Object serialNo = map.get("serialNo");
					logger.info(String.format("发票序列号%s", serialNo));
					if (serialNo == null || StringUtils.isEmpty(String.valueOf(serialNo))) {
						return;
					}
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setCustomParam("serialNo", serialNo);
					// 只读
					showParameter.setCustomParam("editAllow", Boolean.FALSE);
					// 模态显示
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					// 发票编辑页面
					showParameter.setFormId("rim_inv_collect_edit");
					showParameter.setCaption(ResManager.loadKDString("发票预览", "IDIFloatLayerFormPlugin_8",
							"data-idi-formplugin"));
					this.getView().showForm(showParameter);
				}
			}
			//跳转到风险检查结果页
			else if (KEY_SHOWRISKCHECKDATA.equalsIgnoreCase(eventName)) {
				// The raw event args are handed to the risk-check form as riskData without being
				// parsed.
				FormShowParameter showParameter = new FormShowParameter();
				// 模态显示
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// 风险检测结果表单
				showParameter.setFormId("idi_data_riskcheck");
				showParameter.setShowTitle(false);
				showParameter.setCustomParam("riskData", e.getEventArgs());
				this.getView().showForm(showParameter);
			} else if (KEY_PARALLELRESULT.equalsIgnoreCase(e.getEventName())) {
				// Resolves the record the same way as refreshResult, but without try/catch or a
				// status check. A non-empty result is pushed to the control with a fresh version
				// and norefresh.
				String billId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_ID);
				String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
				String billNumber = StringUtils.isEmpty(entityNumber) ? entityNumber :
						FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
				DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingle(billId, billNumber, "id");
				String result = (String) DispatchServiceHelper.invokeBizService("data", "idi",
						"IDISchemaParallelService", "querySchemaResult", new Object[]{dynamicObj, this.getBillPageId()});
				CustomControl control = this.getView().getControl(CUSTOM_CONTROLAP);
				if (StringUtils.isNotEmpty(result)) {
					Map resultMap = (Map) SerializationUtils.fromJsonString(result, Map.class);
					resultMap.put(KEY_VERSION, System.nanoTime());
					resultMap.put("norefresh", Boolean.TRUE);
					control.setData(resultMap);
				}
			} else if (KEY_SHOWBILLLIST.equalsIgnoreCase(eventName)) {
				String billHoverJson = e.getEventArgs();
				this.showBillListFromHyperlink(billHoverJson);
			} else if (KEY_FIXEDFLOAT.equals(eventName)) {
				// Marks the layer as fixed in the page cache, which makes isFloat return false
				// from then on.
				this.getPageCache().put(KEY_FIXEDFLOAT, "true");
			} else {
				this.highLightCustomEvent(e);
			}
		}
	}

	/**
	 * Returns the data-dimension field only when permission is controlled by DIM_ORG, and null
	 * otherwise.
	 */
	private String getOrgField(MainEntityType mainType) {
		String field = null;
		PermissionControlType permCtrlType = mainType.getPermissionControlType();
		if ("DIM_ORG".equals(permCtrlType.getDimension())) {
			field = permCtrlType.getDataDimensionField();
		}
		return field;
	}

	/**
	 * Expects JSON with entityNumber and a billId field that is itself a JSON string of ids, for
	 * example {"entityNumber":"x","billId":"[1,2]"}. Admins, super users and forms without an org
	 * field skip checks, and the list opens filtered on every id.
	 */
	private void showBillListFromHyperlink(String billHoverJson) {
		if (!StringUtils.isNotEmpty(billHoverJson)) {
			return;
		}
		Map<String, Object> map = JSON.parseObject(billHoverJson, new TypeReference<Map<String, Object>>() {
		});
		String entityNumber = String.valueOf(map.get("entityNumber"));
		String billIdJson = (String) map.get("billId");
		Set<Long> billIdSet = JSON.parseObject(billIdJson, new TypeReference<Set<Long>>() {
		});

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		// 单据编号字段
		String numberField = "billno";
		if (mainType instanceof BasedataEntityType) {
			numberField = "number";
		}
		String orgPermField = this.getOrgField(mainType);
		logger.info(
				String.format("showBillList entityNumber : %s, numberField : %s, orgField : %s", entityNumber, numberField, orgPermField));
		String pkField = mainType.getPrimaryKey().getName();
		// 单据id条件过滤
		QFilter billIdsFilter = new QFilter(pkField, "in", billIdSet);
		Set<Long> noPermissionOrgIdSet = new HashSet<>(4);
		List<Long> noPermissionBillIdList = new ArrayList<>(4);
		List<Long> hasPermissionBillIdList = new ArrayList<>(4);
		// Each org's permission is checked once and cached. For example, bills 1 and 2 in
		// permitted org A plus bill 3 in org B give hasPermission [1,2], noPermissionOrg {B} and
		// noPermissionBill [3]. Ids the query does not return are in neither list.
		Long currUserId = RequestContext.get().getCurrUserId();
		if (!StringUtils.isNotEmpty(orgPermField)
				|| PermissionServiceHelper.isAdminUser(currUserId)
				|| PermissionServiceHelper.isSuperUser(currUserId)) {
			// 无组织权限控制字段或管理员，不做权限过滤
		} else {
			// 单据列表
			DynamicObjectCollection allCol =
					QueryServiceHelper.query(entityNumber, pkField + "," + orgPermField, billIdsFilter.toArray());
			// 缓存各组织对单据的查询权限结果，同一组织只校验一次
			Map<Long, Boolean> orgAndPermissionMap = new HashMap<>(allCol.size());
			for (DynamicObject dynamicObject : allCol) {
				Long orgId = dynamicObject.getLong(orgPermField);
				Long billPk = dynamicObject.getLong(pkField);
				boolean hasPermission;
				if (!orgAndPermissionMap.containsKey(orgId)) {
					hasPermission = PermissionServiceHelper.checkPermission(currUserId, orgId, mainType.getAppId(), entityNumber,
							"47150e89000000ac") > 0;
					orgAndPermissionMap.put(orgId, hasPermission);
				} else {
					hasPermission = orgAndPermissionMap.get(orgId);
				}
				if (hasPermission) {
					hasPermissionBillIdList.add(billPk);
				} else {
					noPermissionOrgIdSet.add(orgId);
					noPermissionBillIdList.add(billPk);
				}
			}
		}
		// When any org is denied, a Yes/No confirm lists the denied org names one per line. The
		// permitted ids, the form and the primary key name travel as the confirm's custom value.
		// Otherwise the list opens directly.
		if (StringUtils.isNotEmpty(orgPermField) && !noPermissionOrgIdSet.isEmpty()) {
			Map<String, String> billData = new HashMap<>(3);
			if (!hasPermissionBillIdList.isEmpty()) {
				billData.put("hasPermissionBillIdList", JSON.toJSONString(hasPermissionBillIdList));
			}
			billData.put(ENTITY_NUMBER, entityNumber);
			billData.put("pkField", pkField);

			StringBuilder noPermissionOrgName = new StringBuilder();
			QFilter orgIdFilter = new QFilter("id", "in", noPermissionOrgIdSet);
			DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "name", orgIdFilter.toArray());
			for (DynamicObject org : orgCollection) {
				noPermissionOrgName.append(org.get("name")).append("\r\n");
			}
			String message = String
					.format(ResManager.loadKDString("您没有以下%1$d个组织的%2$d张单据的查询权限，请确定是否继续查看有权限的单据。",
							"IDIFloatLayerFormPlugin_9", "data-idi-formplugin"), noPermissionOrgIdSet.size(),
							noPermissionBillIdList.size());
			// 弹出确认框
			this.getView().showConfirm(message, noPermissionOrgName.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener(KEY_SHOWBILLLIST, this), null, JSON.toJSONString(billData));
		} else {
			//打开单据列表
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId(entityNumber);
			//在主页面新标签中打开
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			listShowParameter.setFormId("bos_list");
			listShowParameter.setShowTitle(false);
			listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * The parent callback runs first. On Yes, the list is rebuilt from the custom value and shows
	 * only the permitted ids.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (KEY_SHOWBILLLIST.equals(e.getCallBackId())) {
			MessageBoxResult result = e.getResult();
			if (MessageBoxResult.Yes.getValue() == result.getValue()) {
				String billDataJson = e.getCustomVaule();
				if (StringUtils.isNotEmpty(billDataJson)) {
					Map<String, String> billDataMap = JSON.parseObject(billDataJson, new TypeReference<Map<String, String>>() {
					});
					String pkField = billDataMap.get("pkField");
					String hasPermissionBillIdListJson = billDataMap.get("hasPermissionBillIdList");
					QFilter billIdsFilter;
					if (StringUtils.isNotEmpty(hasPermissionBillIdListJson)) {
						List<Long> hasPermissionBillIdList = JSON.parseObject(hasPermissionBillIdListJson, new TypeReference<List<Long>>() {
						});
						billIdsFilter = new QFilter(pkField, "in", hasPermissionBillIdList);
					} else {
						billIdsFilter = new QFilter(pkField, "=", -1L);
					}
					//hyperlink列表
					ListShowParameter listShowParameter = new ListShowParameter();
					listShowParameter.setBillFormId(billDataMap.get(ENTITY_NUMBER));

					//在主页面新标签中打开
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					listShowParameter.setFormId("bos_list");

					listShowParameter.setShowTitle(false);
					listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
					this.getView().showForm(listShowParameter);
				}
			}
		}
	}

	/*
	 * 当页面是单据页面的，拿单据的pageId.
	 * pageId 中的 + 加号在传递到后台时会变成空格，需要还原为加号才能定位到数据缓存
	 */
	public String getBillPageId() {
		// Spaces are turned back into plus signs, so "ab cd" becomes "ab+cd" and matches the bill
		// page's cache key. An empty value is logged and returned unchanged.
		String sourceBillPageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
		if (StringUtils.isNotEmpty(sourceBillPageId)) {
			return sourceBillPageId.replaceAll(" ", "+");
		} else {
			logger.error(" billPageId is null");
			return sourceBillPageId;
		}
	}

	/**
	 * Cancels any highlight through the parent using the event name canelHighLight. Then the first
	 * pending action result's "p" payload is pushed over websocket as sendDynamicFormAction, to
	 * the current user only.
	 */
	public void pageRelease(EventObject e) {
		this.highLightCustomEvent(new CustomEventArgs("", "", "canelHighLight", ""));
		List<Object> acts = this.getView().getActionResult();
		if (CollectionUtils.isNotEmpty(acts)) {
			Map<String, Object> actionObj = (Map) acts.get(0);
			Object param = actionObj.get("p");
			Long userId = RequestContext.get().getCurrUserId();
			List<String> userIds = new ArrayList<>(2);
			userIds.add(String.valueOf(userId));
			//通过websocket将页面动作推送给当前用户
			PushServiceHelper.sendWebSocketAction("sendDynamicFormAction", param, userIds);
		}
	}

	/**
	 * Returns true unless fixedFloat has stored "true". A missing value parses as false, so a new
	 * page counts as floating.
	 */
	public boolean isFloat() {
		String fixedFloat = this.getPageCache().get(KEY_FIXEDFLOAT);
		return !Boolean.parseBoolean(fixedFloat);
	}

	/**
	 * Supplies needDelay in the highlight map. It always returns false here.
	 */
	public boolean hasChild() {
		return false;
	}
}
