/*
 * Turns a filter condition's rows into a boolean script expression over one bill's fields, plus a
 * readable description built alongside it. buildScript walks the rows in order and resolves each
 * row's field and compare type. It hands the row to one of three builders: constants, manual input
 * or combo choice. Manual input goes through checkInputValue, which validates and formats values
 * by SQL column type. The fragments are joined with the previous row's logic and wrapped in each
 * row's brackets. Resolved fields and entity types are cached per instance, and billPrefix must be
 * set before buildScript for it to appear in variable names.
 */
package kd.data.idi.engine;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.IFilterValueSetter;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

/**
 * 针对一张单据生成要执行的规则脚本
 * 
 */
public class ScriptBuilder {


	/**
	 * Double-quote character used to wrap string literals in manual-input values and string IN
	 * lists.
	 */
	private static String marks = "\"";

	/**
	 * The rows to translate; read only by buildScript.
	 */
	private FilterCondition filterCondition;
	/**
	 * Entity whose fields the script refers to; also decides variable naming and where
	 * findProperties and getFieldCaption look.
	 */
	private MainEntityType billEntityType;

	/**
	 * Turns a row's stored values into objects; getFieldValue converts them to strings for every
	 * builder.
	 */
	private IFilterValueSetter filterValueSetter = new DefaultFilterValueSetter();
	/**
	 * Resolved fields keyed by field name alone, filled by getFilterField and kept for the life of
	 * this builder.
	 */
	private Map<String, FilterField> allFilterFields = new HashMap<String, FilterField>();

	/**
	 * Entity metadata per entity number, so each number is looked up in EntityMetadataCache at
	 * most once per builder.
	 */
	private Map<String, MainEntityType> cachedDataTypes = new HashMap<String, MainEntityType>();

	/**
	 * Computed once at class load; the date checks read only its year, 1900, as the earliest
	 * allowed year.
	 */
	private static final Date MinSystemDateTime = getMinSystemDateTime();

	/**
	 * Calendar.set changes only year, month and day, so the time of day is the load time; that has
	 * no effect because only the year is used.
	 */
	private static Date getMinSystemDateTime(){
		Calendar calendar = Calendar.getInstance(); 
		calendar.set(1900, 0, 1); 
		return calendar.getTime();
	}

	/**
	 * Pairs a script fragment with its readable description; each builder returns one and
	 * buildScript concatenates both strings in step.
	 */
	public static class ValueAndDesc{

		private String value = null;
		private String desc = null;
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getDesc() {
			return desc;
		}
		
		public void setDesc(String desc) {
			this.desc = desc;
		}
	}	

	/**
	 * Stores both arguments without checks; nothing is resolved until buildScript runs.
	 */
	public ScriptBuilder(MainEntityType billType, FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
		this.billEntityType = billType;
	}

	/**
	 * Returns the cached field for the name if present, otherwise resolves it on the row's entity
	 * type and caches it. A later row with the same name reuses the first result whatever its
	 * entity number.
	 */
	private FilterField getFilterField(String fieldName, String entityNumber) {
		FilterField filterField = allFilterFields.get(fieldName);
		if (filterField != null) {
			return filterField;
		}

		// An empty entity number means the field belongs to the bill itself.
		MainEntityType fieldEntityType = billEntityType;
		if (StringUtils.isNotEmpty(entityNumber)) {
			if ((cachedDataTypes.get(entityNumber)) == null) {
				fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				cachedDataTypes.put(entityNumber, fieldEntityType);
			}
			else {
				fieldEntityType = cachedDataTypes.get(entityNumber);
			}

		}

		// The thrown error names the bill's entity even when the lookup was made on another entity
		// type.
		filterField = getFilterField(fieldEntityType, fieldName);
		if (filterField == null)
			throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] { billEntityType.getName(), fieldName });
		// Only successful lookups are cached; a failed name throws every time it is asked for.
		allFilterFields.put(fieldName, filterField);
		return filterField;
	}

	//单据字段在脚本中对应的变量名
	private String getFilterFieldScriptVarName(FilterField filterField) {
		//如果是查询元数据，则特殊处理
		if (billEntityType instanceof QueryEntityType) {

			// Query entities use the bare path with each '|' turned into '.', so "entry|qty"
			// becomes "entry.qty".
			String fieldName = filterField.getFullFieldName();
			//替换|为.
			return fieldName.replaceAll("\\|",".");
		}
		else {
			// Otherwise the path hangs off a per-bill object, e.g. prefix "p_", bill "sale", field
			// "entry.qty" gives "p_sale_billObj.entry.qty".
			return this.billPrefix + billEntityType.getName() + "_billObj."
					+ filterField.getFullFieldName();
		}
	}

	/**
	 * Delegates straight to FilterField.create; the caller turns a null result into an error.
	 */
	private FilterField getFilterField(MainEntityType dataType, String fieldName) {

		//按标准处理
		return FilterField.create(dataType, fieldName);
	}

	/**
	 * BIT counts as numeric here, so bit fields take the numeric branches in the manual and combo
	 * builders.
	 */
	private boolean isNumberField(int fieldType) {
		return (fieldType == Types.BIGINT) || (fieldType == Types.INTEGER) || (fieldType == Types.DECIMAL)
				|| (fieldType == Types.FLOAT) || (fieldType == Types.DOUBLE) || (fieldType == Types.REAL)
				|| (fieldType == Types.SMALLINT) || (fieldType == Types.BIT) || (fieldType == Types.NUMERIC)
				|| (fieldType == Types.TINYINT);
	}

	/**
	 * 获取比较符
	 */
	private CompareType getCompareType(FilterField filterField, String compare) {
		// Lookup order: the field's own type for the id, then for time fields the list under group
		// "4" matched by id ignoring case, then the field's default, then its first listed type.
		CompareType compareType = filterField.getCompareType(compare);
		if ((compareType == null) && (filterField.getFieldProp() instanceof TimeProp)) {
			// Time fields get a second chance from this list because their own compare types may
			// not include the id given.
			List<CompareType> newCompareTypeList = FilterMetadata.get().getCompareTypes("4");
			Iterator iterator = newCompareTypeList.iterator();
			while (iterator.hasNext()) {
				CompareType type = (CompareType)iterator.next();
				if (type.getId().equalsIgnoreCase(compare)) {
					compareType = type;
					break;
				}
			}

		}

		if (compareType == null) {
			compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
		}
		if (compareType == null) {
			// Last resort; get(0) throws if the field offers no compare types.
			compareType = filterField.getCompareTypes().get(0);
		}
		return compareType;
	}

	/**
	 * 判断是否是常量值
	 */
	private boolean isCompareConstValue(CompareType compareType) {
		// A compare type needing no input is always a constant.
		if (!compareType.isNeedInput())
			return true;

		// With a class name, every group except 8 counts as constant; group 8 goes to the input
		// builders.
		if (StringUtils.isNotBlank(compareType.getClassName())) {
			//输入类型为：控件为非输入框或者，非数值型
			return (compareType.getGroupId() != 8);
		}
		else {
			// Without a class name only TODAYBEFORE and TODAYAFTER, which take a number, are
			// constants.
			String compareValue = compareType.getValue();
			return ("TODAYBEFORE".equalsIgnoreCase(compareValue) || ("TODAYAFTER".equalsIgnoreCase(compareValue)));
		}
	}

	/**
	 * Builds the whole expression and its description in one pass. Rows that resolve to no script
	 * are dropped without disturbing the logic chain, and unmatched brackets throw.
	 */
	public ValueAndDesc buildScript() {
		int countOfBracket = 0;
		StringBuilder script = new StringBuilder();
		StringBuilder scriptDesc = new StringBuilder();
		SimpleFilterRow lastFilterRow = null;

		// Resolving the field can throw for an unknown name, which aborts the whole build.
		for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
			FilterField filterField = getFilterField(filterRow.getFieldName(), filterRow.getEntityNumber());

			CompareType compareType = getCompareType(filterField, filterRow.getCompareType());

			// Skips rows with no field name, and rows needing input whose first value is missing
			// or blank.
			if (StringUtils.isBlank(filterField.getFieldName())
					|| ((filterRow.getValue().size() == 0
					|| StringUtils.isBlank(filterRow.getValue().get(0))) && (compareType.isNeedInput())))
				continue;

			// Brackets are counted before the empty-script check further down, so they count even
			// for a row skipped there.
			countOfBracket = checkBracket(countOfBracket, filterRow);
			String rowScript = null;
			String rowScriptDesc = null;
			// Constant compares ignore the input control type and use getConstValue.
			if (isCompareConstValue(compareType)) {
				ValueAndDesc constValue = getConstValue(filterRow, filterField, compareType);
				rowScript = constValue.getValue();
				rowScriptDesc = constValue.getDesc();

			}else  {
				//根据类型判断表达式的生成：0 为手工录入，1 为下拉选择
				switch(compareType.getInputCtlType()) {
					case 0:{
						ValueAndDesc manuValue = getManuInputFilterString(filterRow, filterField, compareType);
						rowScript = manuValue.getValue();
						rowScriptDesc = manuValue.getDesc();
						break;
					}

					case 1:{
						ValueAndDesc comboValue = getComboxFilterString(filterRow, filterField, compareType);
						rowScript = comboValue.getValue();
						rowScriptDesc = comboValue.getDesc();
						break;
					}
				}

			}

			if (StringUtils.isEmpty(rowScript)) {
				continue;
			}
			// The connector between two kept rows comes from the earlier kept row's logic: "1"
			// gives OR and "0" gives AND. A blank value falls back to AND, and any other value is
			// inserted as its trimmed upper-case text with an empty description.
			if (lastFilterRow != null) {
				String logic = lastFilterRow.getLogic().trim().toUpperCase();
				String logicDesc = "";
				if ("1".equals(logic)) {
					logic = " || ";
					logicDesc = " OR ";
				}
				else if ("0".equals(logic)) {
					logic = " && ";
					logicDesc = " AND ";
				}
				if (StringUtils.isBlank(logic)) {
					logic = " && ";
					logicDesc = " AND ";
				}
				script.append(logic);
				scriptDesc.append(logicDesc);
			}
			lastFilterRow = filterRow;
			// Brackets are appended as stored, spaces included, around both the script and the
			// description.
			script.append(filterRow.getLeftBracket()).append(rowScript).append(filterRow.getRightBracket());
			scriptDesc.append(filterRow.getLeftBracket()).append(rowScriptDesc).append(filterRow.getRightBracket());
		}

		// A positive count at the end means some left brackets were never closed.
		if (countOfBracket != 0) {
			throw new KDException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "data-idi-core"));
		}
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(script.toString());
		valueAndDesc.setDesc(scriptDesc.toString());
		return valueAndDesc;
	}

	/**
	 * 校验括号匹配
	 */
	private int checkBracket(int countOfBracket, SimpleFilterRow row) {
		// Counts every non-space character of the bracket strings, so "( (" adds 2 and "))"
		// subtracts 2. Each character counts, whichever it is.
		if (StringUtils.isNotBlank(row.getLeftBracket())) {
			countOfBracket += row.getLeftBracket().replace(" ", "").length();
		}
		if (StringUtils.isNotBlank(row.getRightBracket())) {
			countOfBracket -= row.getRightBracket().replace(" ", "").length();
		}
		// Checked after every row, so a right bracket that runs ahead of the left ones throws even
		// if the totals would balance later.
		if (countOfBracket < 0) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "data-idi-core") });
		}
		return countOfBracket;
	}

	private List<String> getFieldValue(SimpleFilterRow simpleFilterRow) {
		// Null entries stay null and everything else becomes its toString, keeping one string per
		// value in order.
		List<Object> fieldValue = this.filterValueSetter.getFieldValue(simpleFilterRow);
		List<String> rtn = new ArrayList<String>(fieldValue.size());
		for (Object obj : fieldValue) {
			if (obj == null) {
				rtn.add(null);
			}
			else {
				rtn.add(obj.toString());
			}
		}
		return rtn;
	}
	
	private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
		
		// Only the first value matters for constants; with no values it stays "".
		List<String> fieldValue = getFieldValue(filterRow);

		String value = "";
		if(fieldValue.size() >  0) {
			value = fieldValue.get(0);
		}

		ValueAndDesc scripts = null;
		//常量的变量
		if (StringUtils.isNotBlank(value) && isNumeric(value, false)) {
			int val = 0;

			try {
				val = Integer.parseInt(value);
			}catch(Exception ex) {}

			scripts = getConstValue(filterRow, filterField, compareType, val);
		}
		else {
			// The relative-day compares need a numeric value, so a non-numeric one throws here;
			// other compares proceed with 0.
			String compareValue = compareType.getValue().toUpperCase();
			if (compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER") || compareValue.equals("TODAYIN")) {
				throw new KDException(BosErrorCode.filterSqlBuilder,
						new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
			}
			scripts = getConstValue(filterRow, filterField, compareType, 0);
		}
		return scripts;
	}

	/**
	 * 常量解析为脚本
	 */
	private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType, int constantValue) {
		//时间变量
		if (compareType.getGroupId() == 5) {
			String script = "";
			// Description is "caption compareName", e.g. "Date Today"; the constant itself is not
			// shown.
			String scriptDesc = String.format("%s %s", new Object[] { getFieldCaption(filterField.getFieldName()), compareType.getName().toString() });
			String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
			String compareValue = compareType.getValue().toUpperCase();
			// Each group-5 value maps to a script function taking the field variable; the compare
			// type's own name is not used.
			switch (compareValue) {
			case "TODAY":
				script = String.format("isToday(%s)", new Object[] { fieldScriptVarName });
				break;
			case "YESTERDAY":
				script = String.format("isYesterday(%s)", new Object[] { fieldScriptVarName });
				break;
			case "TOMORROW":
				script = String.format("isTomorrow(%s)", new Object[] { fieldScriptVarName });
				break;
			case "THISWEEK":
				script = String.format("isThisWeek(%s)", new Object[] { fieldScriptVarName });
				break;
			case "LASTWEEK":
				script = String.format("isLastWeek(%s)", new Object[] { fieldScriptVarName });
				break;
			case "THISMONTH":
				script = String.format("isThisMonth(%s)", new Object[] { fieldScriptVarName });
				break;
			case "LASTMONTH":
				script = String.format("isLastMonth(%s)", new Object[] { fieldScriptVarName });
				break;
			case "NEXTWEEK":
				script = String.format("isNextWeek(%s)", new Object[] { fieldScriptVarName });
				break;
			case "NEXTMONTH":
				script = String.format("isNextMonth(%s)", new Object[] { fieldScriptVarName });
				break;
			case "TODAYBEFORE":
				// The int is quoted, e.g. isTodayBefore(p_sale_billObj.date, "3").
				script = String.format("isTodayBefore(%s, \"%s\")", new Object[] { fieldScriptVarName, constantValue });
				break;
			case "TODAYAFTER":
				script = String.format("isTodayAfter(%s, \"%s\")", new Object[] { fieldScriptVarName, constantValue });
				break;
			}
			// A group-5 value not listed leaves script empty and falls through to the exception at
			// the end.
			if (!StringUtils.isEmpty(script)) {
				ValueAndDesc valueAndDesc = new ValueAndDesc();
				valueAndDesc.setValue(script);
				valueAndDesc.setDesc(scriptDesc);
				return valueAndDesc;
			}			
		}else{
				//按常量处理，是否为空进行处理
				String script = "";
				// Outside group 5 only ISNULL and NOTISNULL are understood; every other value
				// throws below.
				String scriptDesc = String.format("%s %s", new Object[] { getFieldCaption(filterField.getFieldName()), compareType.getName().toString() });
				String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
				String compareValue = compareType.getValue().toUpperCase();
				if("ISNULL".equals(compareValue)){
						script = String.format("isNull(%s)", new Object[] { fieldScriptVarName });
				}else if("NOTISNULL".equals(compareValue)){
						script = String.format("!isNull(%s)", new Object[] { fieldScriptVarName });
				}

				if (!StringUtils.isEmpty(script)) {
					ValueAndDesc valueAndDesc = new ValueAndDesc();
					valueAndDesc.setValue(script);
					valueAndDesc.setDesc(scriptDesc);
					return valueAndDesc;
				}		
		}

		// Reached whenever no fragment was built; the message carries the upper-cased compare
		// value.
		throw new KDException(BosErrorCode.filterSqlBuilder,
				new Object[] { String.format(ResManager.loadKDString("无法解析变量的值:%s", "ScriptBuilder_2", "data-idi-core"), new Object[] { compareType.getValue().toUpperCase() }) });
	}

	/**
	 * 手工录入的过滤
	 */
	private ValueAndDesc getManuInputFilterString(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
		// Builds "field op value" for typed input. checkInputValue has already validated and
		// quoted the value, and may have wrapped it in newArray for IN lists.
		List<String> fieldValue = getFieldValue(filterRow);

		//格式化数据
		ValueAndDesc values = checkInputValue(filterField, compareType,  fieldValue);
		String value =  values.getValue();
		String valueDesc =  values.getDesc();
		
		String script;
		String fieldScriptVarName = getFilterFieldScriptVarName(filterField);

		// Time-property fields are compared through parseTime so that both sides are times,
		// matching the parseTime value made in checkInputValue.
		if (filterField.getFieldProp() instanceof TimeProp) {
			fieldScriptVarName = "parseTime(" + fieldScriptVarName +")";
		}

		String operateStr = compareType.getOperate();
		int fieldType = filterField.getFieldType();
		String fieldCaption = getFieldCaption(filterField.getFieldName());

		//脚本化处理
		if("=".equals(operateStr))
		{
			// SQL-style operators become script operators so the formatted expression is valid,
			// e.g. "qty = 5" becomes "qty == 5".
			operateStr = "==";

		}else if("<>".equalsIgnoreCase(operateStr)) {
			operateStr = "!=";
		}

		// Numeric IN uses the newArray text from checkInputValue, e.g. arrayIn(v, newArray(1,2)).
		// Type 91, which is java.sql.Types.DATE, goes to getDateFilterString, and 92 and 93,
		// Types.TIME and TIMESTAMP, go to getTimeFilterString.
		if (isNumberField(fieldType)) {
			if ("IN".equals(operateStr))
				script = String.format("arrayIn(%s, %s)", new Object[] { fieldScriptVarName, value });
			else if ("NOT IN".equals(operateStr))
				script = String.format("!arrayIn(%s, %s)", new Object[] { fieldScriptVarName, value });
			else {
				script = String.format("%s %s %s", new Object[] { fieldScriptVarName, operateStr, value });
			}
		}
		else if (fieldType == 91)
			script = getDateFilterString(operateStr, fieldScriptVarName, value);
		else if ((fieldType == 92) || (fieldType == 93))
			script = getTimeFilterString(operateStr, fieldScriptVarName, value);
		else {
			if ("IN".equals(operateStr))
				script = String.format("arrayIn(%s, %s)", new Object[] { fieldScriptVarName, value });
			else if (operateStr.equalsIgnoreCase("NOT IN"))
				script = String.format("!arrayIn(%s, %s)", new Object[] { fieldScriptVarName, value });
			else if (operateStr.equalsIgnoreCase("like")) {
				// LIKE becomes a substring test on the quoted, escaped value, e.g.
				// v.contains("ab").
				script = String.format("%s.contains(%s)", new Object[] { fieldScriptVarName, value });
			}
			else if(operateStr.equalsIgnoreCase("not like")) {
				script = String.format("!(%s.contains(%s))", new Object[] { fieldScriptVarName, value });
			}
			else if (operateStr.equals("=")) {
				script = String.format("%s == %s", new Object[] { fieldScriptVarName, value });
			}
			else {
				script = String.format("%s %s %s", new Object[] { fieldScriptVarName, operateStr, value });
			}
		}

		// The description uses the already formatted value text, e.g. "Qty Equals 5".
		String scriptDesc = String.format("%s %s %s", new Object[] { fieldCaption, compareType.getName().toString(), valueDesc });

		//返回生成的脚本
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(script);
		valueAndDesc.setDesc(scriptDesc);
		return valueAndDesc;
	}

	/**
	 * 下拉选择的过滤
	 */
	private ValueAndDesc getComboxFilterString(SimpleFilterRow filterRow
			, FilterField filterField
			, CompareType compareType) {

		// A blank first value throws; get(0) is reached only with a value because buildScript
		// skips empty rows that need input.
		List<String> fieldValue = getFieldValue(filterRow);
		String value = fieldValue.get(0);
		if (StringUtils.isBlank(value)) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
		}

		// The last property on the path is the field itself, used to choose boolean and combo
		// handling and captions.
		List<DynamicProperty> props = findProperties(filterField.getFieldName());
		DynamicProperty fieldProp = props.get(props.size() - 1);
		int fieldType = filterField.getFieldType();
		String operateStr = compareType.getOperate();

		//脚本化处理
		if("=".equals(operateStr))
		{
			operateStr = "==";

		}else if("<>".equalsIgnoreCase(operateStr)) {
			operateStr = "!=";
		}

		String script;
		String fieldScriptVarName = getFilterFieldScriptVarName(filterField);

		// Numeric fields use the first value unquoted, even for IN.
		if (isNumberField(fieldType)) {
			script = String.format("%s %s %s", new Object[] { fieldScriptVarName, operateStr, value });
		}
		else if (!compareType.isFieldCompare()) {

			// Boolean values are stored as integers: 1 means true and any other integer means
			// false, while a non-integer makes Integer.valueOf throw.
			if (fieldProp instanceof BooleanProp) {
				if (("IN".equalsIgnoreCase(operateStr)) || (("NOT IN".equalsIgnoreCase(operateStr)))) {
					StringBuilder builder = new StringBuilder();
					for (String rowValue : fieldValue) {
						if (StringUtils.isBlank(rowValue)) {
							throw new KDException(BosErrorCode.filterSqlBuilder,
									new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
						}
						if (builder.length() > 0) {
							builder.append(',');
						}
						// Values "1","0" become "true,false", giving arrayIn(v,
						// newArray(true,false)).
						builder.append(Integer.valueOf(rowValue.trim()).compareTo(Integer.valueOf(1)) == 0 ? "true" : "false");
					}
					String joined = builder.toString();
					script = String.format("arrayIn(%s, newArray(%s))", new Object[] { fieldScriptVarName, joined });
					if ("NOT IN".equalsIgnoreCase(operateStr))
						script = "!" + script;
				}
				else {
					script = String.format("%s %s %s", new Object[] { fieldScriptVarName, operateStr,
							Integer.valueOf(value.trim()).compareTo(Integer.valueOf(1)) == 0 ? "true" : "false" });
				}
			}
			else if (("IN".equalsIgnoreCase(operateStr)) || (("NOT IN".equalsIgnoreCase(operateStr)))) {
				// Strings are joined with quote-comma-quote inside outer quotes, so A and B give
				// arrayIn(v, newArray("A","B")).
				script = String.format("arrayIn(%s, newArray(\"%s\"))", new Object[] { fieldScriptVarName,
						StringUtils.join(fieldValue.toArray(), "\",\"") });
				if ("NOT IN".equalsIgnoreCase(operateStr))
					script = "!" + script;
			}
			else {
				// Other compares quote the trimmed first value, e.g. v == "A".
				script = String.format("%s %s \"%s\"", new Object[] { fieldScriptVarName, operateStr, value.trim() });
			}
		}
		else {
			// Field-to-field compares insert the value unquoted, as it names another field.
			script = String.format("%s %s %s", new Object[] { fieldScriptVarName, operateStr, value });
		}

		String fieldCaption = getFieldCaption(filterField.getFieldName());
		String scriptDesc;
		// The original operator, not the converted one, decides whether the captions are
		// parenthesised.
		if (("IN".equalsIgnoreCase(compareType.getOperate())) || (("NOT IN".equalsIgnoreCase(compareType.getOperate()))))
			scriptDesc = String.format("%s %s (%s)", new Object[] { fieldCaption, compareType.getName().toString(),	getComboxItemCaption(fieldValue, compareType, fieldProp) });
		else
			scriptDesc = String.format("%s %s %s", new Object[] { fieldCaption, compareType.getName().toString(),	getComboxItemCaption(fieldValue, compareType, fieldProp) });

		//返回脚本结果
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(script);
		valueAndDesc.setDesc(scriptDesc);
		return valueAndDesc;
	}

	/**
	 * Walks a dotted path from the bill: an entry property moves into its row type, a base-data
	 * property into its referenced type, and any other property ends the walk. For
	 * "entry.material.number" three properties are found, and a path with fewer matches than
	 * segments throws.
	 */
	private List<DynamicProperty> findProperties(String propertyPath) {
		
		List<DynamicProperty> props = new ArrayList<>();
		String[] keys = propertyPath.split("\\.");
		EntityType parentType = this.billEntityType;
		for (String key : keys) {
			DynamicProperty prop = (DynamicProperty)parentType.findProperty(key);
			// A segment "id" that is not a declared property resolves to the type's primary key.
			if ((prop == null) && ("id".equalsIgnoreCase(key))) {
				prop = (DynamicProperty)parentType.getPrimaryKey();
			}
			if (prop == null) {
				break;
			}
			props.add(prop);
			if ((prop instanceof EntryProp)) {
				parentType = (EntityType)((EntryProp)prop).getItemType();
			}
			else {
				if ((prop instanceof BasedataProp)) {
					parentType = (EntityType)((BasedataProp)prop).getComplexType();
				}
				else
					break;
			}
		}
		if (props.size() < keys.length) {
			throw new KDException(String.format(ResManager.loadKDString("变量%s解析失败，在单据上找不到", "ScriptBuilder_3", "data-idi-core"), new Object[] { propertyPath }));
		}

		return props;
	}

	/**
	 * Caption per value: another field's caption for field compares, the combo item for combo
	 * fields, and yes or no text for booleans ("1" is yes). Any other value is shown as is, and
	 * the captions are joined with commas.
	 */
	private String getComboxItemCaption(List<String> fieldValue, CompareType compareType, DynamicProperty fieldProp) {
		List<String> captions = new ArrayList(fieldValue.size());
		for (String itemValue : fieldValue) {
			String itemCaption = "";

			if (compareType.isFieldCompare()) {
				itemCaption = getFieldCaption(itemValue);
			}
			else if ((fieldProp instanceof ComboProp)) {
				itemCaption = ((ComboProp)fieldProp).getItemByName(itemValue);
			}
			else if ((fieldProp instanceof BooleanProp)) {
				itemCaption = Integer.valueOf(itemValue).compareTo(Integer.valueOf(1)) == 0 ? ResManager.loadKDString("是", "ScriptBuilder_4", "data-idi-core", new Object[0]) : ResManager.loadKDString("否", "ScriptBuilder_5", "data-idi-core", new Object[0]);
			}
			else {
				itemCaption = itemValue;
			}
			captions.add(itemCaption);
		}
		return StringUtils.join(captions.toArray(), ",");
	}

	/**
	 *  日期变量下对应的过滤
	 */
	private String getDateFilterString(String operateStr, String fieldName, String sValue) {
		// Values come from checkInputDate already quoted, and appendQuotes leaves those quotes
		// alone. Range operators split on the comma into two quoted halves, e.g. "D 00:00:00","D
		// 23:59:59" for "=".
		String script = "";

		// Logs the raw range text through SchemaExecutorLogger before it is split.
		SchemaExecutorLogger.info("date range %s ",new Object[] { sValue });

		// Split on every comma; the two-bound operators read values[1] and so need the comma.
		String[] values = sValue.split(",");
		String dateScriptFormat = "parseDate(%s)";
		if ((operateStr.equals("=")) || (operateStr.equals("==")))
		{
			String beginTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0]) });
			String endTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[1])});
			script = String.format("%s >= %s && %s <= %s ", new Object[] { fieldName, beginTime, fieldName, endTime });
		}
		else if ((operateStr.equals("!=")) || (operateStr.equals("<>")))
		{
			String beginTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			String endTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[1])});
			script = String.format("%s < %s || %s > %s ", new Object[] { fieldName, beginTime, fieldName, endTime });
		}
		else if (operateStr.equals("<"))
		{
			String beginTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			script = String.format("%s < %s ", new Object[] { fieldName, beginTime });
		}
		else if (operateStr.equals("<="))
		{
			String endTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			script = String.format("%s <= %s ", new Object[] { fieldName, endTime });
		}
		else if (operateStr.equals(">"))
		{
			String endTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			script = String.format("%s > %s ", new Object[] { fieldName, endTime });
		}
		else if (operateStr.equals(">="))
		{
			String beginTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			script = String.format("%s >= %s ", new Object[] { fieldName, beginTime });
		}
		else if (operateStr.equals("between")) {
			String beginTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[0])});
			String endTime = String.format(dateScriptFormat,new Object[] { appendQuotes( values[1]) });
			script = String.format("%s >= %s && %s <= %s ", new Object[] { fieldName, beginTime, fieldName, endTime });
		}
		else {
			String time = String.format(dateScriptFormat,new Object[] { appendQuotes(values[0])});
			script = String.format("%s %s %s ", new Object[] { fieldName, operateStr, time });
		}

		return script;
	}

	/**
	 * 构建时间变量下对应的过滤
	 */
	private String getTimeFilterString(String operateStr, String fieldName, String sValue)
	{
		String scriptDateTimeFormat = "parseDateTime(%s)";
		String script;
		// Only between splits the value; every other operator wraps the whole value in one
		// parseDateTime call.
		if (operateStr.trim().toLowerCase(Locale.ENGLISH).equals("between")) {
			String[] times = sValue.split(",");
			String beginTime = String.format(scriptDateTimeFormat,new Object[] { appendQuotes( times[0])});
			String endTime = String.format(scriptDateTimeFormat,new Object[] { appendQuotes(times[1])});
			script = String.format("%s >= %s && %s <= %s ", new Object[] { fieldName, beginTime, fieldName, endTime });
		}
		else {
			String time = String.format(scriptDateTimeFormat,new Object[] { appendQuotes(sValue)});
			script = String.format("%s %s %s", new Object[] { fieldName, operateStr, time });
		}

		return script;
	}


	/**
	 * 判定是否为浮点数字
	 */
	private boolean isNumeric(String value,boolean bThrowErr)
	{
		// Accepts an optional sign, digits, one optional dot and digits, e.g. "12.5", "-3" or
		// ".5"; since both digit runs are optional, "+" alone also matches.
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			Pattern pattern = Pattern.compile("^[+-]?\\d*[.]?\\d*$");
			Matcher matcher = pattern.matcher(value.trim());
			isOk = matcher.matches();
		}

		if(bThrowErr && !isOk) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
		}
		return isOk;
	}

	/**
	 * 正整数判定
	 */
	private boolean isUint(String value,boolean bThrowErr)
	{
		// The first digit must be 1 to 9, so "0" and "007" fail. An empty value returns false
		// without throwing, because the throw sits inside the non-empty branch.
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			 Pattern pattern = Pattern.compile("^[1-9]\\d*$");
			Matcher matcher = pattern.matcher(value.trim());
			isOk = matcher.matches();
			if(bThrowErr && !isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder,
						new Object[] { ResManager.loadKDString("无效的输入值，请输入正整数", "ScriptBuilder_6", "data-idi-core") });
			}
		}
		return isOk;
	}

	/**
	 * 整数判定
	 */
	private boolean isInt(String value, boolean bThrowErr)
	{
		// An optional sign and digits, so "-12" passes; an empty value returns false without
		// throwing.
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			Pattern pattern = Pattern.compile("^[+-]?\\d*$");
			Matcher matcher = pattern.matcher(value.trim());
			isOk = matcher.matches();
			if(bThrowErr && !isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder,
						new Object[] { ResManager.loadKDString("无效的输入值，请输入整数", "ScriptBuilder_11", "data-idi-core") });
			}
		}
		return isOk;
	}	
	/**
	 *时间判定
	 */
	private boolean isTimeString(String value, boolean bThrowErr)
	{
	   	// Hours 0 to 23 and minutes and seconds 0 to 59, each with one or two digits: "9:5:7"
	   	// passes and "24:00:00" fails. An empty value returns false without throwing.
	   	boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			Pattern pattern = Pattern.compile("^((20|21|22|23|[0-1]?\\d):[0-5]?\\d:[0-5]?\\d)$");
			Matcher matcher = pattern.matcher(value.trim());
			isOk = matcher.matches();
			if(bThrowErr && !isOk) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值，请输入时间，格式如：10:30:30。", "ScriptBuilder_7", "data-idi-core") });
			}
		}
		return isOk;
	}

	/**
	 * 日期时间判定
	 */
	private boolean isDateTimeString(String value,boolean bThrowErr) {
		// Uses SimpleDateFormat's default lenient parsing, which reads from the start and ignores
		// trailing text. Unlike the regex checks, an empty value also throws when bThrowErr is
		// set.
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
			try {
				simpleDateFormat.parse(value);
				isOk = true;
			} catch (ParseException e) {
				isOk = false;
			}
		}
		if(bThrowErr && !isOk) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25 10:30:30", "ScriptBuilder_8", "data-idi-core") });
		}
		return isOk;
	}

	/**
	 * 日期判定
	 */
	private boolean isDateString(String value, boolean bThrowErr) {
		// Same rules as isDateTimeString with a date-only pattern, so a trailing time is ignored
		// by the parse.
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(isOk) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");      
			try {
				simpleDateFormat.parse(value);
				isOk = true;
			} catch (ParseException e) {
				isOk = false;
			}
		}
		if(bThrowErr && !isOk) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25", "ScriptBuilder_9", "data-idi-core") });
		}
	    return isOk;
	}

	/**
	 * Returns false for null or empty, throwing instead when bThrowErr is set.
	 */
	private boolean checkIsEmpty(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if(bThrowErr && !isOk) {
			throw new KDException(BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
		}
		return isOk;
	}

	/**
	 * Returns a quoted date-time text for a date field's value at index. Text after the first
	 * space is dropped. The relative-day compares only need a number, and everything else is
	 * validated as a date with year at least 1900.
	 */
	private String checkInputDate(List<String> valueList, int index, CompareType compareType) {
		String compareValue = compareType.getValue().toUpperCase();

		String strtmp;
		String value = valueList.get(index).trim();
		value = value.split(" ")[0];
		strtmp = value;		
		if (!compareValue.equals("TODAYBEFORE") && !compareValue.equals("TODAYAFTER")) {
			isDateString(value,true);
			Date date=getDateByString(value);
			Calendar calendar=new GregorianCalendar(); 
			calendar.setTime(date);
			Calendar maxCalendar=new GregorianCalendar(); 
			maxCalendar.setTime(MinSystemDateTime); //系统允许的最小日期
			int returnYear=calendar.get(Calendar.YEAR); 
			int max=maxCalendar.get(Calendar.YEAR); 
			if(returnYear < max) 
			{ 
				throw new KDException(BosErrorCode.filterSqlBuilder,new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") }); 
			}

		    // The bound depends on the operator: "<" and ">=" use the start of the day, "<=" and
		    // ">" the end, and between uses the start for index 0 and the end for index 1.
		    String operateStr = compareType.getOperate();
			if ((operateStr.equals("=")) || (operateStr.equals("=="))) {
					String beginTime = value + " 00:00:00";
					String endTime = value + " 23:59:59";
					// The inner quote-comma-quote plus the wrapping quotes at the end produce two
					// quoted bounds, e.g. "D 00:00:00","D 23:59:59", which getDateFilterString
					// splits.
					strtmp = beginTime + "\",\"" + endTime;
					SchemaExecutorLogger.info("equals strtmp %s ",new Object[] { strtmp });
			}else if ((operateStr.equals("!=")) || (operateStr.equals("<>"))) {
					String beginTime = value + " 00:00:00";
					String endTime = value + " 23:59:59";
					strtmp = beginTime + "\",\""+ endTime;	
					SchemaExecutorLogger.info("not equals strtmp %s ",new Object[] { strtmp });
			}else if (operateStr.equals("<")) {
					strtmp = value + " 00:00:00";	
			}else if (operateStr.equals("<=")) {
					strtmp = value + " 23:59:59";
			}else if (operateStr.equals(">")) {
					strtmp = value + " 23:59:59";				
			}else if (operateStr.equals(">=")) {
					strtmp = value + " 00:00:00";					
			}else if (operateStr.equals("between")) {
					if(index == 0){
						strtmp = value + " 00:00:00";
					}else{
						strtmp = value + " 23:59:59";
					}							
			}else {
					strtmp = value + " 00:00:00";						
			}	
						
		}else {
			isNumeric(value,true);
		}

		return "\"" + strtmp + "\"";
	}

	/**
	 * Validates and then reparses the value so it can be reformatted with the same pattern;
	 * formatting drops leading zeros, so an hour written 09 comes back as 9.
	 */
	private String checkInputDateTime(List<String> valueList, int index, CompareType compareType) {
		String strtmp;
		String value = valueList.get(index).trim();

		
		isDateTimeString(value,true);
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
	    Date dateTime;
		try {
			dateTime = simpleDateFormat.parse(value);
		} catch (ParseException e) {
			throw new KDException(e, BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999/12/25", "ScriptBuilder_10", "data-idi-core")});
		}		
		
		Calendar calendar=new GregorianCalendar(); 
		calendar.setTime(dateTime);
		Calendar maxCalendar=new GregorianCalendar(); 
		maxCalendar.setTime(MinSystemDateTime); //系统允许的最小日期
		int returnYear=calendar.get(Calendar.YEAR); 
		int max=maxCalendar.get(Calendar.YEAR); 
		// Rejects years before 1900, as checkInputDate does.
		if(returnYear < max) 
		{ 
			throw new KDException(BosErrorCode.filterSqlBuilder,new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") }); 
		} 
		
		strtmp = simpleDateFormat.format(dateTime);

		return "\"" + strtmp + "\"";
		
	}

	/**
	 * 字符串解析为日期，解析失败返回 null
	 */
	private Date getDateByString(String v) {
		// Returns null when parsing fails; checkInputDate calls it only after isDateString has
		// passed.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");      
    	Date date = null;
		try {
			date = simpleDateFormat.parse(v);
		} catch (ParseException e) {
		}
    	return date;
	}

	/**
	 * 检测输入值，过滤掉一些输入信息
	 */
	private ValueAndDesc checkInputValue(FilterField filterField, CompareType compareType, List<String> fieldValue) {
		// Validates and formats the row values into the text the manual builder inserts into the
		// script, with a description of the input. Only the first value is used except for IN, NOT
		// IN and BETWEEN.
		String value = "";
		if(fieldValue.size() > 0){
			value = fieldValue.get(0);
		}		
		String valueDesc = value;
		String strtmp;
		// The operator is trimmed here but not in getManuInputFilterString, which compares the
		// untrimmed text.
		String operateStr = compareType.getOperate().trim();
		int fieldType = filterField.getFieldType();
		 
		// 比较运算符
		if ((operateStr.equals("=")) || (operateStr.equals("=="))
				|| (operateStr.equals("!=")) || (operateStr.equals("<>"))
				|| (operateStr.equals("<=")) || (operateStr.equals("<"))
				|| (operateStr.equals(">=")) || (operateStr.equals(">"))) {
			//附加处理几种数据
			if((fieldType == Types.DECIMAL) || (fieldType == Types.FLOAT)
					|| (fieldType == Types.NUMERIC) || (fieldType == Types.REAL)){
				value = value.trim();
				// Decimal-like values are checked and used as typed numbers, unquoted.
				isNumeric(value,true);
			}else	
			if((fieldType == Types.BIGINT) || (fieldType == Types.INTEGER)
				|| (fieldType == Types.SMALLINT)){
				value = value.trim();
				// A field whose property is named "seq" must be a positive integer.
				if("seq".equals(filterField.getFieldProp().getName())) {
					isUint(value,true);
				}else {
					// Integer-typed time properties take a time text and become a parseTime("...")
					// expression.
					if(filterField.getFieldProp() instanceof TimeProp) {
						isTimeString(value,true);
						value = "parseTime(\"" + value + "\")";
					}else {
						isInt(value,true);
					}
				}
			}else
			if(fieldType == Types.TINYINT){
			    	// TINYINT values must be positive integers, so "0" is rejected.
			    	value = value.trim();
			    	 isUint(value,true);
			}else	
			if (fieldType == Types.DATE) {
				value = checkInputDate(fieldValue, 0, compareType);
			}else
			if ((fieldType == Types.TIMESTAMP) || (fieldType == Types.TIME) ){
				value = checkInputDateTime(fieldValue, 0, compareType);
			}else
			if(fieldType == Types.BIT)
			{
			    //检测是否为空
				checkIsEmpty(value,true);
     			
			}else
			if(fieldType == Types.CHAR) {
					//布尔类型
					if (value.equals("true")) {
						// CHAR fields are treated as booleans for the description: "true" reads as
						// yes and anything else as no, while the value stays unquoted.
						valueDesc = ResManager.loadKDString("是", "ScriptBuilder_4", "data-idi-core", new Object[0]);
					} else {
						valueDesc = ResManager.loadKDString("否", "ScriptBuilder_5", "data-idi-core", new Object[0]);
					}	

			}else {
				// Strips at most one quote of either kind from each end, then escapes and wraps:
				// 'ab"c' becomes "ab\"c".
				if ((value.endsWith("'")) || (value.endsWith("\""))) {
					value = value.substring(0, value.length() - 1);
				}
				if ((value.startsWith("'")) || (value.startsWith("\""))) {
					value = value.substring(1);
				}
				value = escapeScriptString(value);
				value = marks + value + marks;
			}

			strtmp = value;
		}else if ((operateStr.equalsIgnoreCase("IN"))
				|| (operateStr.equalsIgnoreCase("NOT IN"))) {
			// Numeric IN lists are validated item by item and joined unquoted, e.g. 1,2 gives
			// newArray(1,2).
			if (isNumberField(fieldType)) {
				for (String item : fieldValue) {
					isNumeric(item, true);
				}
				value = String.join(",", fieldValue);
				strtmp = "newArray(" + value + ")";
				valueDesc = value;
			} else {
				// String IN items are escaped and joined with quote-comma-quote, e.g. a and b"c
				// give newArray("a","b\"c"), while the description keeps the raw values.
				List<String> escapedValues = new ArrayList<String>(fieldValue.size());
				for (String item : fieldValue) {
					escapedValues.add(item == null ? null : escapeScriptString(item));
				}
				value = String.join(marks +"," + marks, escapedValues );
				valueDesc = String.join(",", fieldValue);
				strtmp = "newArray(" + marks+ value + marks + ")";
			}
		}else if (operateStr.equalsIgnoreCase("BETWEEN")) {
			// BETWEEN needs two values for date, timestamp or time fields; each bound is checked
			// and quoted separately.
			String value1 = null;
			String value2 = null;
			if (fieldType == Types.DATE) {
				//检测为空
				checkIsEmpty(value,true);
				value1 = checkInputDate(fieldValue, 0, compareType);
				value2 = checkInputDate(fieldValue, 1, compareType);			
			} else if ((fieldType == Types.TIMESTAMP) || (fieldType == Types.TIME)) {
				//检测为空
				checkIsEmpty(value,true);				
				value1 = checkInputDateTime(fieldValue, 0, compareType);
				value2 = checkInputDateTime(fieldValue, 1, compareType);
			}
			strtmp = value1 + "," + value2;	
		}else if (operateStr.equalsIgnoreCase("LIKE")
				|| operateStr.equalsIgnoreCase("NOT LIKE")) {
			// LIKE values are escaped and quoted without stripping any surrounding quotes.
			strtmp = "\"" + escapeScriptString(value) + "\"";
		} else {
			// Any other operator is rejected.
			throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "data-idi-core") });
		}

		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(strtmp);
		valueAndDesc.setDesc(valueDesc);
		return valueAndDesc;
	}

	/**
	 * Uses the ORM caption when one exists, otherwise the field name itself; a blank name gives
	 * "".
	 */
	private String getFieldCaption(String fieldName) {
		String fieldCaption = "";
		if (StringUtils.isBlank(fieldName)) {
			return fieldCaption;
		}

		FieldName fieldNameObj = EntityTypeUtil.getORMFieldName(fieldName, billEntityType);	
		if ((fieldNameObj != null) && (fieldNameObj.getFieldCaption() != null)) {
			fieldCaption = fieldNameObj.getFieldCaption().toString();
		}
		else {
			fieldCaption = fieldName;
		}
		return fieldCaption;
	}
	
	/**
	 * 增加双引号
	 */
	private static String appendQuotes(String dateStr) {
		// Adds only the missing end quotes, so "x gains a closing quote and an already quoted text
		// is unchanged.
		String result = dateStr;
		if (!dateStr.startsWith("\"")) {
			result = "\"" + result;
		}
		if (!dateStr.endsWith("\"")) {
			result = result + "\"";
		}
		return result;
	}

	/**
	 * 转义脚本字符串字面量中的特殊字符
	 */
	private static String escapeScriptString(String str) {
		// Backslashes are escaped first so the backslashes added for quotes are not doubled again;
		// a"b becomes a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}

	/**
	 * Empty by default; it is prefixed to bill variable names in getFilterFieldScriptVarName,
	 * except for query entities.
	 */
	private String billPrefix  = "";

	//区分单据之间的数据项目
	public String getBillPrefix() {
		// Returns the prefix currently used for bill variable names.
		return billPrefix;
	}

	/**
	 * Must be called before buildScript for the prefix to reach the generated variable names.
	 */
	public void setBillPrefix(String billPrefix) {
		this.billPrefix = billPrefix;
	}

}
