/*
 * Form plugin for a dialog in which the user builds a query condition on a target bill entity and
 * can compare its fields with those of a source entity. When new data is created, it builds filter
 * columns for the target entity and prunes them to a fixed set of compare types, adding
 * relative-date options. It also builds field columns for the source entity. Any saved condition
 * passed in the formula parameter is then restored into the grid. On OK, the filter is rebuilt
 * from both entities' fields, wrapped in an IDICondition and returned as JSON to the parent view.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 *页面描述：查询目标单据单据
 *
 */
public class IDIQueryTargetBillFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

	/**
	 * Keys of the OK button and the filter grid on this form.
	 */
	private static final String CONTROL_BTNOK = "btnok";
	private static final String CONTROL_FILTER = "filtergridap";
	/**
	 * Custom parameter keys read from the form show parameter. The target condition arrives under
	 * formula, and targetSelf is read as a boolean string.
	 */
	private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
	private static final String PARAM_TARGETENTITYNUMBER = "targetEntityNumber";
	private static final String PARAM_TARGETCONDITIONCONFIG = "formula";
	private static final String PARAM_SUPPORTTARGETSELF = "targetSelf";
	private static final String PARAM_MULTENANTBILLINFO = "mulTenantBillInfo";

	@Override
	public void initialize() {
		// Registering as the F7 listener is what routes F7 clicks on the grid to
		// filterGridF7Click.
		FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTER);
		filterGrid.addFilterGridF7ClickEvents(this);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(CONTROL_BTNOK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// If no target entity can be resolved, the grid is left without columns or entity number.
		String entityNumber = getTargetEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			EntityTypeUtil helper = new EntityTypeUtil();
			// One EntityTypeUtil instance serves both the target and the source column lists.
			List<Map<String, Object>> cols = createFieldMap(entityNumber, helper, true);

			// Compare-type pruning and the relative-date options apply only to the target columns.
			// The source columns below keep their compare types as built.
			filterField(cols);

			FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTER);
			CompareColumnHelper.processPropertyName(entityNumber, cols);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);

			String sourceNumber = getSourceEntityNumber();
			if (StringUtils.isNotBlank(sourceNumber)) {
				// Source columns are only offered when a source entity number was passed.
				// Otherwise the grid has no field columns.
				List<Map<String, Object>> sourceCols = createFieldMap(sourceNumber, helper, false);
				CompareColumnHelper.processPropertyName(sourceNumber, sourceCols);
				filterGrid.setFieldColumns(sourceCols);
			}
		}
		super.afterCreateNewData(e);
	}

	/**
	 * The entityNumber argument is only used for the source. The target type comes from
	 * getTargetEntity, which may load a cross-tenant type. A missing target yields an empty list
	 * rather than null.
	 */
	private List<Map<String, Object>> createFieldMap(String entityNumber, EntityTypeUtil helper, boolean isTarget) {
		MainEntityType entityType = isTarget ? getTargetEntity() : EntityMetadataCache.getDataEntityType(entityNumber);
		List<Map<String, Object>> cols = new ArrayList<>(10);
		if (isTarget && entityType == null) {
			return cols;
		}
		// A missing targetSelf parameter parses to false, leaving the prefix empty. When it is
		// true, each caption becomes localized label + "_" + entity display name + ".", so a
		// target column "Amount" on entity "Order" reads "<target label>_Order.Amount". This keeps
		// same-named fields of the source and target apart.
		boolean targetSelf = Boolean
				.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(PARAM_SUPPORTTARGETSELF));
		String fieldDisplayPrefix = "";
		if (targetSelf) {
			String srcMesg = ResManager.loadKDString("源单", "IDIDecisionFormPlugin_19", "data-idi-formplugin",
					new Object[0]);
			String targetMesg = ResManager.loadKDString("目标单", "IDIDecisionFormPlugin_20", "data-idi-formplugin",
					new Object[0]);
			String prefix = isTarget ? targetMesg : srcMesg;
			fieldDisplayPrefix = prefix + "_" + entityType.getDisplayName() + ".";
		}
		List<FilterField> filterFields = helper.getFilterFields(entityType, false);
		Iterator<FilterField> filterFieldIterator = filterFields.iterator();
		Set<String> idSet = new HashSet<>(10);
		List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();
		while (filterFieldIterator.hasNext()) {
			FilterField filterField = filterFieldIterator.next();
			// Fields whose property belongs to a sub-entry are skipped entirely.
			if (filterField.getSrcFieldProp().getParent() instanceof SubEntryType) {
				continue;
			}
			Map<String, Object> filterColumn = filterField.createFilterColumn();
			String fieldDisplayName = (String) filterColumn.get("fieldCaption");
			fieldDisplayName = fieldDisplayPrefix + fieldDisplayName;
			filterColumn.put("fieldCaption", fieldDisplayName);
			// Base-data fields get text compare handling and extra compare types, plus a separate
			// id column where the helper produces one.
			if (filterField.getLatestParent() instanceof IBasedataField) {
				CompareColumnHelper.baseDataTextFieldCompare(filterField, filterColumn);
				List<CompareTypeDto> oldCompareList = (List) filterColumn.get("compareTypes");
				String type = (String) filterColumn.get("type");
				// Date-typed base-data columns lose the current-user and not-current-user compare
				// types.
				if (StringUtils.isNotEmpty(type) && type.contains("date")) {
					oldCompareList.removeIf(ct -> ct.getId().equals(CompareTypeEnum.CURRENTUSER.getId())
							|| ct.getId().equals(CompareTypeEnum.NOTCURRENTUSER.getId()));
				}
				List<CompareType> fieldEqList = new ArrayList<>(5);
				fieldEqList = EntityTypeUtil.setCompareTypes(fieldEqList, true, true);
				List<Object> compareList = new ArrayList<>();
				compareList.addAll(oldCompareList);
				compareList.addAll(fieldEqList);
				// distinct() drops entries that are equal by equals(). This covers those present
				// both in the column's own list and in the list from setCompareTypes.
				compareList = compareList.stream().distinct().collect(Collectors.toList());
				filterColumn.put("compareTypes", compareList);
				// idSet is shared across the whole loop and passed to every call. The id column,
				// when present, is added ahead of the field's own column and gets the same caption
				// prefix.
				Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMap(filterField, idSet, entityType,
						fieldEqualCompareType);
				if (idColumn != null) {
					String idFieldDisplayName = (String) idColumn.get("fieldCaption");
					idFieldDisplayName = fieldDisplayPrefix + idFieldDisplayName;
					idColumn.put("fieldCaption", idFieldDisplayName);
					cols.add(idColumn);
				}
			}
			cols.add(filterColumn);
		}
		// Multi-select base-data columns are appended last. If building them throws, the user sees
		// a tip and the columns collected so far are still returned.
		try {
			cols.addAll(ExecutorHelper.buildMulBaseDataFilter(entityType, helper));
		} catch (Exception e) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("添加多选基础资料属性失败：%s。", "IDIQueryTargetBillFormPlugin_7",
							"data-idi-formplugin", new Object[0]), e.getMessage()));
		}
		return cols;
	}

	/**
	 * Two lookup tables drive the pruning. acceptCompareType maps a compare group id to the
	 * compare-type ids allowed in that group. fieldTypeMap maps a column's fieldType to the groups
	 * allowed for it. A compare type in a limited group survives only if its group is allowed for
	 * the field type and its id is in that group's set.
	 */
	private void filterField(List<Map<String, Object>> fieldColumns) {
		if (fieldColumns == null) {
			return;
		}
		Map<Integer, Set<String>> acceptCompareType = new HashMap<>();
		Set<String> set = new HashSet<>();
		acceptCompareType.put(0, set);
		set.add(CompareTypeEnum.EQUAL.getId());
		set.add(CompareTypeEnum.NOTEQUAL.getId());

		//日期类型 today yesterday
		set = new HashSet<>();
		acceptCompareType.put(5, set);
		set.add(CompareTypeEnum.TODAY.getId());
		set.add(CompareTypeEnum.YESTERDAY.getId());

		//多选类型 有多选
		set = new HashSet<>();
		acceptCompareType.put(10, set);
		set.add(CompareTypeEnum.CHECKBOXIN.getId());
		set.add(CompareTypeEnum.NOTIN.getId());

		//数字类型
		set = new HashSet<>();
		acceptCompareType.put(4, set);
		set.add(CompareTypeEnum.GREATER.getId());
		set.add(CompareTypeEnum.LESS.getId());
		set.add(CompareTypeEnum.GREATEROREQUAL.getId());
		set.add(CompareTypeEnum.LESSOREQUAL.getId());

		//空值判断
		set = new HashSet<>();
		acceptCompareType.put(2, set);
		set.add(CompareTypeEnum.ISNULL.getId());
		set.add(CompareTypeEnum.ISNOTNULL.getId());

		//同类型字段比较
		set = new HashSet<>();
		acceptCompareType.put(9, set);
		set.add(CompareTypeEnum.FIELDEQUAL.getId());

		//包含类型
		set = new HashSet<>();
		acceptCompareType.put(3, set);
		set.add(CompareTypeEnum.LIKE.getId());

		// Types 91 and 93 share one set object, as do 4 and 3, so adding to one changes both. A
		// fieldType missing from this map gives a null set, and its compare types are then not
		// limited at all.
		Map<Integer, Set<Integer>> fieldTypeMap = new HashMap<>();

		Set<Integer> compareTypeSet = new HashSet<>();
		fieldTypeMap.put(-9, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(9);
		compareTypeSet.add(3);

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(91, compareTypeSet);
		fieldTypeMap.put(93, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(4);
		compareTypeSet.add(5);
		compareTypeSet.add(9);

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(4, compareTypeSet);
		fieldTypeMap.put(3, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(4);
		compareTypeSet.add(9);

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(12, compareTypeSet);
		compareTypeSet.add(10);
		Iterator<Map<String, Object>> columnIterator = fieldColumns.iterator();
		while (columnIterator.hasNext()) {
			Map<String, Object> fieldMap = columnIterator.next();
			String fieldName = String.valueOf(fieldMap.get("fieldName"));
			// Columns whose name contains .fbasedataid are left unchanged.
			if (fieldName.contains(".fbasedataid")) {
				continue;
			}
			Object compareTypes = fieldMap.get("compareTypes");
			String entityId = (String) fieldMap.get("entityId");
			// Columns of this entity are shown as text. The override happens before the
			// compareTypes check, so it applies even when the column has no list.
			if ("bd_materialpurchaseinfo".equals(entityId)) {
				fieldMap.put("type", "text");
			}
			Integer fieldType = (Integer) fieldMap.get("fieldType");
			compareTypeSet = fieldTypeMap.get(fieldType);
			// Columns without a List of compare types are skipped after their type is read.
			if (!(compareTypes instanceof List)) {
				continue;
			}
			List compareTypeList = (List) compareTypes;
			Iterator compareTypesIterator = compareTypeList.iterator();
			boolean containsDate = false;
			List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
			CompareTypeDto firstCompareType = null;
			while (compareTypesIterator.hasNext()) {
				Object obj = compareTypesIterator.next();
				if (obj instanceof CompareTypeDto) {
					CompareTypeDto compareType = (CompareTypeDto) obj;
					int groupId = compareType.getGroupId();
					// Today and yesterday are taken out, made input-free and held back so they can
					// be put first later. Any group-5 entry, including these, marks the column as
					// a date column.
					if (groupId == 5) {
						containsDate = true;
						if (CompareTypeEnum.TODAY.getId().equals(compareType.getId())
								|| CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
							compareType.setInputCtlType(-1);
							compareType.setNeedInput(false);
							defaultDateCompareType.add(compareType);
							compareTypesIterator.remove();
							continue;
						}
					}
					// Groups 7 and 8 are never limited by the tables. They only lose the org and
					// item-class in/not-in types. Group 6 is also exempt.
					if (groupId != 7 && groupId != 8) {
						boolean needLimit = groupId != 6 && groupId != 7 && groupId != 8
								&& compareTypeSet != null;
						if (needLimit) {
							Set<String> idSet = acceptCompareType.get(groupId);
							// Example: on a column with fieldType 4, the allowed groups are
							// {0,2,4,9}. A group-4 GREATER entry is kept, while any group-3 entry
							// is removed because 3 is not in that set.
							if (compareTypeSet.contains(groupId) && idSet != null
									&& idSet.contains(compareType.getId())) {
								// A FIELDEQUAL entry that passes the check is kept aside and
								// removed here, so it can be reinserted at the head after the
								// loop.
								if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType.getId())) {
									firstCompareType = compareType;
									compareTypesIterator.remove();
								}
							} else {
								compareTypesIterator.remove();
							}
						}
					} else {
						if (CompareTypeEnum.ORGIN.getId().equals(compareType.getId())
								|| CompareTypeEnum.ORGNOTIN.getId().equals(compareType.getId())
								|| CompareTypeEnum.ITEMCLASSIN.getId().equals(compareType.getId())
								|| CompareTypeEnum.ITEMCLASSNOTIN.getId().equals(compareType.getId())) {
							compareTypesIterator.remove();
						}
					}
				}
			}
			// The six relative ranges go to the front, and today/yesterday are then placed ahead
			// of them. The resulting order is today/yesterday, 1W, 2W, 1M, 2M, 1HY, 1Y, then the
			// remaining types.
			if (containsDate) {
				List<CompareTypeDto> addCompareType = Arrays.asList(
						new CompareTypeDto("IDI_BETWEEN_1W", new LocaleString(ResManager.loadKDString("1周内",
								"IDIQueryTargetBillFormPlugin_1", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false),
						new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(ResManager.loadKDString("2周内",
								"IDIQueryTargetBillFormPlugin_2", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false),
						new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(ResManager.loadKDString("1个月内",
								"IDIQueryTargetBillFormPlugin_3", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false),
						new CompareTypeDto("IDI_BETWEEN_2M", new LocaleString(ResManager.loadKDString("2个月内",
								"IDIQueryTargetBillFormPlugin_4", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false),
						new CompareTypeDto("IDI_BETWEEN_1HY", new LocaleString(ResManager.loadKDString("半年内",
								"IDIQueryTargetBillFormPlugin_5", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false),
						new CompareTypeDto("IDI_BETWEEN_1Y", new LocaleString(ResManager.loadKDString("1年内",
								"IDIQueryTargetBillFormPlugin_6", "data-idi-formplugin", new Object[0])), false, "", 5,
								-1, false, false, false, false));
				for (CompareTypeDto dto : addCompareType) {
					dto.setVisible(true);
				}
				compareTypeList.addAll(0, addCompareType);
				if (!defaultDateCompareType.isEmpty()) {
					compareTypeList.addAll(0, defaultDateCompareType);
				}
			}
			// Any further entries with the FIELDEQUAL id are removed. A single one goes to index
			// 0, ahead of the date options: the last removed duplicate if any, otherwise the entry
			// kept aside.
			if (firstCompareType != null) {
				Object deletedCompareType = deleteAndReturnCompareType(compareTypeList, firstCompareType.getId());
				if (deletedCompareType != null) {
					compareTypeList.add(0, deletedCompareType);
				} else {
					compareTypeList.add(0, firstCompareType);
				}
			}
		}
	}

	/**
	 * Removes every entry whose id matches, for both CompareTypeDto and CompareType elements, and
	 * skips nulls. It returns the last one removed, or null when nothing matched, the list is
	 * empty or the id is empty.
	 */
	private Object deleteAndReturnCompareType(List compareTypes, String compareTypeId) {
		if (CollectionUtils.isEmpty(compareTypes) || StringUtils.isEmpty(compareTypeId)) {
			return null;
		}
		Iterator compareTypesIterator = compareTypes.iterator();
		Object deletedCompareType = null;
		while (compareTypesIterator.hasNext()) {
			Object compareType = compareTypesIterator.next();
			if (compareType == null) {
				continue;
			}
			if (compareType instanceof CompareTypeDto) {
				if (StringUtils.equals(((CompareTypeDto) compareType).getId(), compareTypeId)) {
					deletedCompareType = compareType;
					compareTypesIterator.remove();
				}
			} else if (compareType instanceof CompareType) {
				if (StringUtils.equals(((CompareType) compareType).getId(), compareTypeId)) {
					deletedCompareType = compareType;
					compareTypesIterator.remove();
				}
			}
		}
		return deletedCompareType;
	}

	/**
	 * 获取源单编码
	 */
	private String getSourceEntityNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
	}

	/**
	 * 获取目标单编码
	 */
	private String getTargetEntityNumber() {
		// Multi-tenant bill info takes precedence. If it is present but parses to null, the plain
		// target entity number is used instead.
		String mulTenantBillInfoStr = (String) this.getView().getFormShowParameter()
				.getCustomParam(PARAM_MULTENANTBILLINFO);
		String targetEntity = (String) getView().getFormShowParameter().getCustomParam(PARAM_TARGETENTITYNUMBER);
		if (StringUtils.isNotBlank(mulTenantBillInfoStr)) {
			MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
			if (mulTenantBillInfo != null) {
				return mulTenantBillInfo.getEntityNumber();
			}
		}
		if (StringUtils.isNotEmpty(targetEntity)) {
			return targetEntity;
		}
		return null;
	}

	private String getConditionJson() {
		return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Restores a saved condition into the grid. A condition without a FilterCondition leaves
		// the grid empty.
		String conditionJson = getConditionJson();
		if (StringUtils.isNotEmpty(conditionJson)) {
			IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson, IDICondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTER);
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// The dialog closes and returns data only when validation passes. The condition is sent
		// back as a JSON string.
		if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
			IDICondition condition = getCondition();
			if (validate(condition)) {
				this.getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
				this.getView().close();
			}
		}
	}

	private boolean validate(IDICondition condition) {
		// getCondition returns null when the target entity cannot be resolved, so that case also
		// shows this error.
		if (condition == null || condition.getFilterCondition() == null || condition.getDescription() == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("源单字段、比较条件、目标单字段请录入完整。",
					"IDIQueryTargetBillFormPlugin_0", "data-idi-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Builds the filter against the target type, using the target fields plus the source fields
	 * registered as compare fields. This lets conditions that reference source fields be resolved
	 * into the filter string.
	 */
	private IDICondition getCondition() {
		MainEntityType dataType = getTargetEntity();
		if (dataType == null) {
			return null;
		}
		FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

		String sourceNumber = getSourceEntityNumber();
		List<FilterField> sourceFields = addCompareField(sourceNumber);
		List<FilterField> targetFields = addCompareField(dataType);
		// The target field list comes from addCompareField, so it carries the full field names and
		// the id fields that the grid columns were built with.
		FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true,
				targetFields);

		// The view's time and user services are attached before buildFilter runs.
		filterBuilder.setTimeService(this.getView().<ITimeService>getService(ITimeService.class));
		filterBuilder.setUserService(this.getView().<IUserService>getService(IUserService.class));

		filterBuilder.getFilterObject().addCompareFileds(sourceFields);
		filterBuilder.buildFilter(false);

		FilterObject fo = filterBuilder.getFilterObject();

		FilterCondition fc = filterGridState.getFilterCondition();
		// 用后台构建出的filter替换前台配置条件中的过滤字符
		fc.setFilter(fo.getFilter());
		IDICondition condition = new IDICondition();
		condition.setDescription(new LocaleString(fo.getFilter()));
		condition.setFilterCondition(fc);

		return condition;
	}

	private List<FilterField> addCompareField(String entityNumber) {
		// If the source number is null or unknown, the overload receives no type and returns null.
		MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return addCompareField(sourceEntityType);
	}

	/**
	 * Mirrors createFieldMap for FilterField objects. It skips sub-entry fields, extends compare
	 * types, adds id fields for base-data references and renames each field to its full name.
	 * Multi-select base-data fields are appended after the renaming loop, so they keep their own
	 * names.
	 */
	private List<FilterField> addCompareField(MainEntityType sourceEntityType) {
		if (sourceEntityType != null) {
			EntityTypeUtil helper = new EntityTypeUtil();
			List<FilterField> fieldFilter = helper.getFilterFields(sourceEntityType, false);
			Set<String> idSet = new HashSet<>(10);
			List<FilterField> idFieldList = new ArrayList<>(10);
			List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();
			for (FilterField ff : fieldFilter) {
				if (ff.getSrcFieldProp().getParent() instanceof SubEntryType) {
					continue;
				}
				List<CompareType> compareTypes = ff.getCompareTypes();
				compareTypes = EntityTypeUtil.setCompareTypes(compareTypes, true, true);
				ff.setCompareTypes(compareTypes);
				if (ff.getLatestParent() instanceof IBasedataField) {
					FilterField idFilterField = CompareColumnHelper.genIdField(ff, idSet, sourceEntityType,
							fieldEqualCompareType);
					if (idFilterField != null) {
						idFieldList.add(idFilterField);
					}
				}
			}
			// Id fields are added before renaming, so they also take their full names.
			fieldFilter.addAll(idFieldList);
			for (FilterField ff : fieldFilter) {
				ff.setFieldName(ff.getFullFieldName());
			}
			fieldFilter.addAll(ExecutorHelper.getMulBaseDataFilterFiled(sourceEntityType, helper));
			return fieldFilter;
		}
		return null;
	}

	/**
	 * Checks the clicked field against the target entity's unpruned filter columns and cancels the
	 * F7 lookup for fields of type 91 or 93.
	 */
	@Override
	public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
		MainEntityType entityType = getTargetEntity();
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
		for (Map<String, Object> fieldMap : cols) {
			if (filterGridF7ClickEvent.getFieldName().equals(fieldMap.get("fieldName"))) {
				Integer fieldType = (Integer) fieldMap.get("fieldType");

				if (fieldType == 91 || fieldType == 93) {
					filterGridF7ClickEvent.setCancel(true);
				}
			}
		}
	}

	/**
	 * Resolution order is multi-tenant info, then the plain target entity number, then null. For
	 * the current tenant the local metadata cache is used. Otherwise the tenant record is looked
	 * up by tenant number in ctsy_tenant and the entity type is loaded across tenants.
	 */
	private MainEntityType getTargetEntity() {
		String mulTenantBillInfoStr = (String) this.getView().getFormShowParameter()
				.getCustomParam(PARAM_MULTENANTBILLINFO);
		String targetEntity = (String) getView().getFormShowParameter().getCustomParam(PARAM_TARGETENTITYNUMBER);
		if (StringUtils.isNotBlank(mulTenantBillInfoStr)) {
			MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
			if (mulTenantBillInfo != null) {
				if (mulTenantBillInfo.isCurrentTenant()) {
					return EntityMetadataCache.getDataEntityType(mulTenantBillInfo.getEntityNumber());
				} else {
					DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("ctsy_tenant",
							new QFilter[] { new QFilter("number", "=", mulTenantBillInfo.getTenantNumber()) });
					return ExecutorHelper.loadCrossTenantEntityType(tenant, mulTenantBillInfo.getEntityNumber(), false);
				}
			}
		}
		if (StringUtils.isNotEmpty(targetEntity)) {
			return EntityMetadataCache.getDataEntityType(targetEntity);
		}
		return null;
	}
}
