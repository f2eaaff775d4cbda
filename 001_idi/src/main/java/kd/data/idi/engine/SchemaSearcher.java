/*
 * Finds the schemas defined for a bill's entity type, or named by number, and keeps those whose
 * start condition holds for the bill. Schemas are read from idi_schema in order, ispreset,
 * createtime order. Enabled ones are parsed from their rule_tag JSON, and the bill is reloaded
 * with only the properties their start conditions use. All conditions are then evaluated in one
 * generated script that appends the indexes of matching schemas to a list. The match methods check
 * the PRO_IDI license first and return a two-element array: a SchemaResult whose status explains
 * why nothing matched, and the first matching Schema or null.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

public class SchemaSearcher {
	
	private static final String orderByFields = "order,ispreset,createtime";
	
	/**
	 * Returns every matching schema, with no license check; callers wanting one schema use match.
	 */
	public List<Schema> matchAll(DynamicObject bizObj) {
		List<Schema> schemaList = findByBillAll(bizObj);
		if(schemaList == null || schemaList.isEmpty()) {
			return Collections.emptyList();
		}
		String billType = bizObj.getDataEntityType().getName();
		Set<String> propSet = new HashSet<String>();
		for(Schema schema : schemaList) {
			if(schema.getStartCondition() != null) {
				schema.getStartCondition().extractProperties(propSet, billType, new String[] {billType});
			}
		}
		// The bill is reloaded once with the union of the properties referenced by all start
		// conditions.
		bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
		return matchCore(bizObj, schemaList, propSet);
	}
	
	public Object[] match(DynamicObject bizObj,boolean loadBill) {
		// Slot 0 always holds the SchemaResult and slot 1 the matched Schema, which stays null on
		// any non-match status.
		Object[] result = new Object[] {null, null};
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (hasLicense) {
			String billType = bizObj.getDataEntityType().getName();
			QFilter[] filters = new QFilter[] {new QFilter("sourceentitynumber", QCP.equals, billType)};
			DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema",
					"id,number,name,rule_tag,enable",
					filters, orderByFields);
			result[1] = matchCore(bizObj, schemaObjList, schemaResult,loadBill);
			
		} else {
			schemaResult.setStatus("nolicense");
		}
		
		return result;
	}
	
	public Object[] match(DynamicObject bizObj) {
		return match(bizObj,true);
	}
	
	/**
	 * Passes loadBill false, so the bill object is evaluated as given and must already carry the
	 * fields the start conditions read.
	 */
	public Object[] billControlMatch(DynamicObject bizObj) {
		return match(bizObj,false);
	}

	private Schema matchCore(DynamicObject bizObj, DynamicObjectCollection schemaObjList, SchemaResult schemaResult,boolean loadBill) {
		String billType = bizObj.getDataEntityType().getName();
		if (schemaObjList != null && schemaObjList.size() != 0) {

			Set<String> propSet = new HashSet<String>();
			List<Schema> schemaList = new ArrayList<>(schemaObjList.size());
			for (DynamicObject schemaObj : schemaObjList) {
				// Only rows whose enable value is the string "1" are parsed; disabled rows are
				// ignored.
				if ("1".equals(schemaObj.getString("enable"))) {
					Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
					schema.setNumber(schemaObj.getString("number"));
					schema.setName(schemaObj.getString("name"));
					schema.setId(schemaObj.getLong("id"));
					schemaList.add(schema);
					if (schema.getStartCondition() != null) {
						schema.getStartCondition().extractProperties(propSet, billType, new String[] {billType});
					}
				}
			}
			// Status "disable" means rows existed but none were enabled, "nostart" that none
			// passed its start condition, and "empty" that no rows were found.
			if (schemaList.size() > 0) {
				if(loadBill) {
					bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
				}
				schemaList = matchCore(bizObj, schemaList, propSet);
				if (schemaList.size() > 0) {
					// The first schema in matchCore's result order wins.
					return schemaList.get(0);
				} else {
					schemaResult.setStatus("nostart");
				}

			} else {
				schemaResult.setStatus("disable");
			}
		} else {
			schemaResult.setStatus("empty");
		}
		return null;
	}
	
	public List<Schema> matchCore(DynamicObject bizObj, List<Schema> schemaList, Set<String> popSet) {
		DynamicObjectType dt = bizObj.getDynamicObjectType();
		String billType = dt.getName();
		ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
		String[] billTypes = new String[] {billType};
		List<Schema> resultList = new ArrayList<>();
		int len = schemaList.size();
		if (len <= 0) {
			return resultList;
		}
		List<Integer> matchSchemaIndex = new ArrayList<>();
		StringBuilder scriptBuilder = new StringBuilder();
		for (int i = 0; i < len; ++i) {
			Schema schema = schemaList.get(i);
			// A schema without a start condition gets an empty source script, and the locale
			// handler's output becomes the expression.
			String sourceExpr = schema.getStartCondition() == null ? "" : schema.getStartCondition().getScript();
			String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
			// If the condition references entries and any of them is empty on the bill, the locale
			// script is kept unchanged. Otherwise it is rewritten by supportEntryProperty with
			// argument 0.
			Set<String> propSet = ScriptUtils.getEntries((MainEntityType)bizObj.getDataEntityType(),
					sourceExpr, new String[] {billType});
			String expr = localeScript;
			if(CollectionUtils.isNotEmpty(propSet)) {
				boolean isEmptyEntry = false;
				for(String entryName : propSet) {
					DynamicObjectCollection entryCols = bizObj.getDynamicObjectCollection(entryName);
					if(CollectionUtils.isEmpty(entryCols)) {
						isEmptyEntry = true;
						break;
					}
				}
				if(!isEmptyEntry) {
					expr = ScriptUtils.supportEntryProperty(dt, localeScript, 0);
				}
			}
			// An empty expression means the schema matches unconditionally, without running the
			// script.
			if(StringUtils.isEmpty(expr)) {
				matchSchemaIndex.add(i);
			}else {
				// Example: for schema index 2 with expression a>1 this appends if (a>1) {
				// matchList.add(2); } on separate lines.
				String ifStm = String.format("if (%s) {\n  matchList.add(%d);\n}\n", expr, i);
				scriptBuilder.append(ifStm);
			}
		}
		if(scriptBuilder.length() > 0) {
			String script = scriptBuilder.toString();

			SchemaExecutorLogger.info(script);
			Map<String, Object> ctx = new HashMap<>();
			// The bill is bound under "<billType>_billObj" and the list under "matchList", the
			// names the generated script uses.
			ctx.put(billType + "_billObj", bizObj);
			List<Integer> matchList = new ArrayList<>();
			ctx.put("matchList", matchList);
			ScriptFormIdHandler.runScript(billType, null, ctx, script);
			if(!matchList.isEmpty()) {
				// Script matches are inserted in front of unconditional ones. Example: schema 0
				// without a condition and schemas 1 and 2 whose conditions hold give the order 1,
				// 2, 0.
				matchSchemaIndex.addAll(0, matchList);
			}
		}
		if(!matchSchemaIndex.isEmpty()) {
			List<Schema> newSchemaList = new ArrayList<>(matchSchemaIndex.size());
			for(Integer i : matchSchemaIndex) {
				newSchemaList.add(schemaList.get(i));
			}
			resultList = newSchemaList;
		}

		return resultList;
	}

	/**
	 * A null or empty number list gives status "empty" without querying.
	 */
	public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
		Object[] result = new Object[] {null, null};
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (hasLicense) {
			if(schemaNumbers != null && !schemaNumbers.isEmpty()) {
				DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema",
						"id,number,name,rule_tag,enable",
						new QFilter[] {new QFilter("number", QCP.in, schemaNumbers)}, orderByFields);
				result[1] = matchCore(bizObj, schemaObjList, schemaResult,true);
			}else {
				schemaResult.setStatus("empty");
			}
		} else {
			schemaResult.setStatus("nolicense");
		}
		
		return result;
	}
	
	public Object[] match(DynamicObject bizObj, String schemaNumber) {
		Object[] result = new Object[] {null, null};
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (hasLicense) {
			// An empty number gives status "empty" without querying.
			if(StringUtils.isEmpty(schemaNumber)) {
				schemaResult.setStatus("empty");
			} else {
				DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema",
						"id,number,name,rule_tag,enable",
						new QFilter[] {new QFilter("number", QCP.equals, schemaNumber)},
						orderByFields);
				result[1] = matchCore(bizObj, schemaObjList, schemaResult,true);
			}
		} else {
			schemaResult.setStatus("nolicense");
		}
		
		return result;
	}
	
	/**
	 * The enable filter is appended to the caller's own list, so that list is changed. A null or
	 * empty list returns no schemas rather than loading every enabled one.
	 */
	public List<Schema> findSchema(List<QFilter> filters) {
		if(filters == null || filters.isEmpty()) {
			return Collections.emptyList();
		}
		filters.add(new QFilter("enable", QCP.equals, '1'));
		DynamicObject[] schemaObjList = BusinessDataServiceHelper.load("idi_schema",
				"id,number,name,rule_tag",
				filters.toArray(new QFilter[0]), orderByFields);
		List<Schema> schemaList = new ArrayList<>(schemaObjList.length);
		for (DynamicObject schemaObj : schemaObjList) {
			Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);

			schema.setNumber(schemaObj.getString("number"));
			schema.setName(schemaObj.getString("name"));
			schema.setId(schemaObj.getLong("id"));
			schemaList.add(schema);
		}
		return schemaList;
	}
	
	/**
	 * A null bill returns an empty list; otherwise it finds every enabled schema whose source
	 * entity is the bill's entity type.
	 */
	public List<Schema> findByBillAll(DynamicObject bizObj) {
		if(bizObj == null) {
			return Collections.emptyList();
		}
		String billType = bizObj.getDataEntityType().getName();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("sourceentitynumber", QCP.equals, billType));
		return findSchema(filters);
	}
	
}
