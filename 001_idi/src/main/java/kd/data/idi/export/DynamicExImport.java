/*
 * Base for exporting one entity's records and importing them again. loadData queries the ids that
 * match the subclass filter and order, reloads them as an entity type cut down to the selected
 * fields, and returns them in query order. parseImport deserializes records and passes each
 * through the validDynamic hooks. It copies each one into a new object with a fresh id and files
 * it by number in the shared dynaMaps under this instance's key. Base-data links resolve either
 * through importers registered by fillRef, whose records must already be in dynaMaps, or by number
 * against existing data.
 */
package kd.data.idi.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class DynamicExImport implements IDataExImport {
	
	/**
	 * Algo key given to the ORM id query in loadData.
	 */
	protected static final String ALGO_KEY = "IDIDynamicExImport.load";
    private final boolean byImport;
    private boolean importSuccess;
    /**
     * Set by the caller and only handed back through getPrimaryKeyValues.
     */
    private final Object[] primaryKeyValues;
	/** 排除的属性*/
	private final Set<String> excludeSet = new HashSet<>();
	
	/**
	 * Lazily built map from field path to property: top-level fields keyed by name, fields of
	 * child entities as parent.field. Written once by createDctFields and read through
	 * getAllFields.
	 */
	transient volatile Map<String, IDataEntityProperty> dctFields = null;

	/** 关联的其他对象*/
	private final Map<String, DynamicExImport> ref = new HashMap<>();
	
	/** 数据缓存，按编号存放已导入的数据*/
	protected final Map<String, Map<Object, DynamicObject>> dynaMaps;

	/**
	 * Metadata of getEntityName, set by init; stays null under the no-argument constructor.
	 */
	private MainEntityType dataEntityType;
	
	/**
	 * Runs no init and registers no map, so dataEntityType and dynaMaps stay null for this
	 * instance.
	 */
	public DynamicExImport(){
		dynaMaps = null;
		primaryKeyValues = null;
		byImport = true;
		dataEntityType = null;
	}
	
	public DynamicExImport(Map<String, Map<Object, DynamicObject>> dynaMaps, Object[] primaryKeyValues) {
		this(dynaMaps, primaryKeyValues, true);
	}

	/**
	 * Puts an empty number map under getKey() in the shared dynaMaps, replacing any map already
	 * there. init then calls the overridable getEntityName, fillExcludeProperties and fillRef,
	 * which run before any subclass field initializers.
	 */
	public DynamicExImport(Map<String, Map<Object, DynamicObject>> dynaMaps, Object[] primaryKeyValues, boolean byImport) {
		this.dynaMaps = dynaMaps;
		this.primaryKeyValues = primaryKeyValues;
		this.byImport = byImport;
		this.dynaMaps.put(this.getKey(), new HashMap<>());
		this.init();
	}
	
	protected final void init() {
		this.dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityName());
		fillExcludeProperties(this.excludeSet);
		fillRef(this.ref);
	}
	
	/**
	 * 获取实体标识
	 * @return 标识
	 */
	public String getEntityName() {
		// Empty by default; subclasses return the entity key used for metadata, queries and new
		// objects.
		return "";
	}
	
	/**
	 * 获取查询字段列表
	 * @return 查询字段列表
	 */
	protected String getSelect() {
		// Comma-separated field names; when blank, getSelectProperties, createDctFields and
		// getFields all fall back to every field of the entity.
		return "";
	}
	
	/**
	 * 返回设定的所有查询字段，未设置时返回全部
	 * @return 所有查询字段列表
	 */
	public String getSelectProperties() {
		String select = this.getSelect();
		if (!StringUtils.isBlank(select))
			return select;
		else
			return String.join(",", this.getAllFields().keySet());
	}
	
	/**
	 * 获取加载数据的过滤条件
	 * @return 过滤条件
	 */
	public QFilter getQFilter() {
		// With a null filter, or one whose value is null, loadData returns null without querying.
		return null;
	}

	public boolean byImport() {
		return this.byImport;
	}

	/**
	 * @return the primaryKeyValues
	 */
	public Object[] getPrimaryKeyValues() {
		return primaryKeyValues;
	}
	
	/**
	 * 排序字段，如果为空，则加载数据时不对单据进行排序
	 * @return 排序规则
	 */
	public String orderBy() {
		return "";
	}
	
	/**
	 * 获取关联对象，导入时使用
	 * @return 关联对象
	 */
	protected Map<String, DynamicExImport> getRef() {
        return this.ref;
    }
	
	/**
	 * 当前对象导出导入是否成功
	 * @return true:成功，false:失败
	 */
	public boolean isImportSuccess() {
		return importSuccess;
	}

	/**
	 * 设置当前对象导出导入的成功状态
	 * @param importSuccess 成功状态
	 */
	public void setImportSuccess(boolean importSuccess) {
		this.importSuccess = importSuccess;
	}
	
	/**
	 * 根据单据标识获取某key的单据
	 * @param key 所对应的key
	 * @param number 单据标识
	 * @return 单据动态
	 */
	protected DynamicObject getDynamic(String key, Object number) {
		// Reads the map another importer registered under its key; returns null when that key or
		// that number is absent.
		Map<Object, DynamicObject> ref = this.dynaMaps.get(key);
		return ref  != null ? ref.get(number) : null;
	}
	
	protected void putDynamic(DynamicObject newDyn) {
		putDynamic(null, newDyn);
	}
	
	/**
	 * 设置数据
	 */
	protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
		// Keys by number, so a later record with the same number replaces the earlier one; null is
		// ignored. The import record is unused here but reaches overrides.
		if (newDyn != null)
			this.dynaMaps.get(this.getKey()).put(newDyn.get("number"), newDyn);
	}

	/**
	 * 添加需要排除的属性，默认会排除创建人、创建时间、修改人、修改时间四个字段
	 * @param excludeSet 需要排除的数据
	 */
	protected void fillExcludeProperties(Set<String> excludeSet) {
		excludeSet.add("creator");
		excludeSet.add("createtime");
		excludeSet.add("modifier");
		excludeSet.add("modifytime");
	}
	
	/**
	 * 添加关联的其他Impt
	 * @param ref 关联的其他Impt
	 */
	protected void fillRef(Map<String, DynamicExImport> ref) {}
	
	/**
	 * First parseImport hook; returning null skips the record entirely.
	 */
	protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }
	/**
	 * Second hook, given the source record and the built copy; whatever it returns is what
	 * putDynamic stores, and null stores nothing.
	 */
	protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }

	/**
	 * 加载数据
	 * 
	 * @return 数据信息
	 */
	@Override
	public Object loadData() {
		QFilter qFilter = getQFilter();
		if (qFilter == null || qFilter.getValue() == null) {
			return null;
		}
		
		// Only ids are queried, so the filter, orderBy and entry distinct apply in the database;
		// idList keeps that order for the later reorder.
		List<Object> idList = new ArrayList<>();
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, getEntityName(), "id", qFilter.toArray(), orderBy(), -1, WithEntityEntryDistinctable.get())) {
			ds.forEach(row -> idList.add(row.get(0)));
		}

		// Loads through a sub-type limited to the selected fields, so only those are read.
		DynamicObjectType type = getSubEntityType(this.getEntityName(), this.getSelectProperties());
		DynamicObject[] load = BusinessDataReader.load(idList.toArray(), type, Boolean.TRUE);
		if (load == null) return null;
		for (DynamicObject dynamicObject : load)
			dynamicObject.getDataEntityState().setFromDatabase(false);
		return this.orderBy(load, idList, this.orderBy());
	}
	
	/**
	 * Bulk loading need not keep query order, so objects are matched back to idList by primary
	 * key. For example, ids [7, 3] with loaded [3, 7] give [7, 3]. Ids with no loaded object are
	 * dropped. With a blank orderby or fewer than two ids, the array is returned unchanged.
	 */
	private DynamicObject[] orderBy(DynamicObject[] dynamicObjArr, List<Object> idList, String orderby) {
		if (!StringUtils.isBlank(orderby) && idList.size() > 1) {
			//orderby 不为空，按照排序后的排
			Map<Object, DynamicObject> maps = new HashMap<>(dynamicObjArr.length);
			for (DynamicObject o : dynamicObjArr) {
				maps.put(o.getPkValue(), o);
			}
			List<DynamicObject> listDyn = new ArrayList<>(dynamicObjArr.length);
			for (Object id : idList) {
				DynamicObject o = maps.get(id);
				if (o != null)
					listDyn.add(o);
			}
			return listDyn.toArray(new DynamicObject[0]);
		}
		return dynamicObjArr;
	}
	
	private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (StringUtils.isNotEmpty(selectProperties)) {
            // Each name is trimmed, so "number, name" selects number and name.
            String[] properties = selectProperties.split(",");
            Set<String> select = new HashSet<>(properties.length);

            for (String prop : properties) {
                select.add(prop.trim());
            }
            return dataEntityType.getSubEntityType(select);
        }

        // A blank selection keeps the full entity type.
        return dataEntityType;
    }

	/**
	 * 解析导入的数据
	 * 
	 * @param dynBase64 序列化后的导入数据
	 */
	@Override
	public void parseImport(String dynBase64) {
		// Blank input is rejected before any deserializing.
		if (!StringUtils.isNotBlank(dynBase64)) {
			throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "DynamicExImport_3", "data-idi-core", new Object[0]));
		}
		DynamicObject[] dynsImport = (DynamicObject[]) deSerialize(dynBase64);
		//不做任何操作
		if(dynsImport == null) {
			return;
		}
		for (DynamicObject importDyn : dynsImport) {
        	DynamicObject validDynamic = validDynamic(importDyn);
        	if (validDynamic != null){
        		DynamicObject newDynamic = importDynamicObjectToNew(validDynamic);
				newDynamic = validDynamic(validDynamic, newDynamic);
        		putDynamic(validDynamic, newDynamic);
        	}
        }
	}
	
	private DynamicObject importDynamicObjectToNew(DynamicObject importDyn) {
		// Always a brand-new object with a fresh global id, so the source id is never reused.
		DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(getEntityName());
		
		newDyn.set("id", DB.genGlobalLongId());
		
		List<IDataEntityProperty> fields = getFields();
		Map<String, IDataEntityProperty> allFields = getAllFields();
		for (IDataEntityProperty property : fields) {
			if (property instanceof ICollectionProperty) {
				//分录单据，设置分录
				DynamicObjectCollection imprtDynColl = importDyn.getDynamicObjectCollection(property.getName());
				DynamicObjectCollection newDynColl = newDyn.getDynamicObjectCollection(property.getName());
				
				for (int i = 0; i < imprtDynColl.size(); i++) {
					DynamicObject importCollDyn = imprtDynColl.get(i);
					DynamicObject newCollDyn = newDynColl.addNew();
					IDataEntityType itemType = ((ICollectionProperty) property).getItemType();
					
					if (property instanceof EntryProp) {
						DataEntityPropertyCollection properties = itemType.getProperties();
						for (IDataEntityProperty dp : properties) {
							// An entry field is copied only when the cache holds entry.field. A
							// seq that is not cached is renumbered by row position as 1, 2, 3 and
							// so on.
							if (allFields.containsKey(property.getName() + "." + dp.getName())) {
								setDynamicObjectValue(newCollDyn, importCollDyn, dp);
							} else if ("seq".equals(dp.getName())) {
								dp.setValueFast(newCollDyn, (i + 1));
							}
						}
					} else if (property instanceof MulBasedataProp) {
						// For multi-select base data, only each row's fbasedataid is copied, and
						// only when the property name itself is cached.
						if (allFields.containsKey(property.getName())) {
							IDataEntityProperty fbasedataid = itemType.getProperties().get("fbasedataid");
							setDynamicObjectValue(newCollDyn, importCollDyn, fbasedataid);
						}
					}
				}
			} else {
				setDynamicObjectValue(newDyn, importDyn, property);
			}
		}

		// Runs last, so creator, modifier and both times become the current user and now. Without
		// a custom select, getFields has already dropped these four by default.
		setCommonFields(newDyn);
		return newDyn;
	}
	
	private void setCommonFields(DynamicObject newDyn) {
		DataEntityPropertyCollection properties = newDyn.getDynamicObjectType().getProperties();
		long userId = RequestContext.get().getCurrUserId();
		setValueFast(properties.get("creator"), newDyn, userId);
		setValueFast(properties.get("createtime"), newDyn, new Date());
		setValueFast(properties.get("modifier"), newDyn, userId);
		setValueFast(properties.get("modifytime"), newDyn, new Date());
	}

	/**
	 * Properties the entity lacks are skipped.
	 */
	private void setValueFast(IDataEntityProperty property, DynamicObject newDyn, Object obj) {
		if (property != null) {
			property.setValueFast(newDyn, obj);
		}
	}
	
	private Map<String, IDataEntityProperty> getAllFields() {
		createDctFields();
		return this.dctFields;
	}
	
	/**
	 * 创建字段缓存
	 */
	private void createDctFields() {
		// Built only on first use; afterwards the cached map is returned.
		if (this.dctFields == null) {
			synchronized(this) {
				Map<String, IDataEntityProperty> collMap = new LinkedHashMap<>();
				Map<String, IDataEntityProperty> allFields = this.dataEntityType.getAllFields();
				String cusSelect = getSelect();
				if (StringUtils.isNotBlank(cusSelect)) {
					String[] split = cusSelect.split(",");
					for (String field : split) {
						// Custom select names are looked up directly in the entity's full field
						// map.
						IDataEntityProperty property = allFields.get(field);
						putPropertyToCollMap(collMap, property);
					}
				} else {
					Collection<IDataEntityProperty> values = allFields.values();
					for (IDataEntityProperty property : values) {
						putPropertyToCollMap(collMap, property);
					}
				}
				this.dctFields = collMap;
			}
		}
	}
	
	/**
	 * Fields of this entity are keyed by name, and fields of child entities as parent.field. A
	 * large text field also brings its _tag companion, so remark adds remark and remark_tag.
	 */
	private void putPropertyToCollMap(Map<String, IDataEntityProperty> collMap, IDataEntityProperty property) {
		IDataEntityType parent = property.getParent();
		if(parent.getName().equals(this.getEntityName())) {
			collMap.put(property.getName(), property);
			if (property instanceof LargeTextProp) {
				IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
				collMap.put(tagProperty.getName(), tagProperty);
			}
		} else {
			collMap.put(parent.getName() + "." + property.getName(), property);
			if (property instanceof LargeTextProp) {
				IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
				collMap.put(parent.getName() + "." + tagProperty.getName(), tagProperty);
			}
		}
	}
	
	/**
	 * 获取实体所有的已设置的属性列表
	 * @return 实体属性列表
	 */
    private List<IDataEntityProperty> getFields() {
    	DataEntityPropertyCollection properties = this.dataEntityType.getProperties();
    	//用户指定的select中的字段，针对分录、多行、多选直接进行填充，因为分录、多行、多选除了编码、名称的值，也需要将id复制一份
    	String cusSelect = getSelect();
    	// With a custom select, only top-level properties named there are kept, and the exclude
    	// set is not applied.
    	if (!StringUtils.isBlank(cusSelect)) {
    		String[] split = cusSelect.split(",");
    		Set<String> set = Arrays.stream(split).filter(StringUtils::isNotBlank).collect(Collectors.toSet());

    		return properties.stream()
    				.filter(property -> set.contains(property.getName()))
					.collect(Collectors.toList());
    	}
    	
    	Map<String, IDataEntityProperty> fields = this.dataEntityType.getFields();
    	// Without a select, locale properties and excluded names are dropped. Collections are kept
    	// even though they are not plain fields.
    	return properties.stream()
				.filter(property -> !(property instanceof DynamicLocaleProperty))
				.filter(property ->
				//分录字段值导出，其他字段，因为存在父字段，不能进行判断，判断会导致父级被排除，导致其下的子节点属性被排除
				property instanceof ICollectionProperty || fields.containsKey(property.getName()))
				.filter(property -> !excludeSet.contains(property.getName()))
				.collect(Collectors.toList());
	}
    
    private void setDynamicObjectValue(DynamicObject newDyn, DynamicObject importDyn, IDataEntityProperty property) {
    	// Collections are filled row by row by the caller.
    	if (property instanceof ICollectionProperty) return;
        IDataEntityProperty importProp = importDyn.getDynamicObjectType().getProperties().get(property.getName());
        Object value;
        // When the import record lacks the property, the target takes its default if it has one;
        // otherwise the field stays as created.
        if(importProp == null) {
            if(property.hasDefaultValue() && (property instanceof DynamicProperty)) {
                value = ((DynamicProperty) property).getDefaultValue();
            }else {
            	return;
            }
        }else {
        	value = importDyn.get(property.getName());
        }

        if (property instanceof MuliLangTextProp) {
        	// Multilingual text is stored in its string form.
        	property.setValueFast(newDyn, value == null ? null : String.valueOf(value));
        } else if (property instanceof LargeTextProp) {
			property.setValueFast(newDyn, value);
			String propTag = property.getName() + "_tag";
			// The _tag companion is copied straight from the import record.
			newDyn.set(propTag, importDyn.get(propTag));
		} else if (property instanceof BasedataProp) {
        	//多选基础资料也算
			DynamicObject val = (DynamicObject) value;
			// A row's fbasedataid is resolved under its parent collection's name, so fillRef must
			// key multi-select references that way.
			String refKey = "fbasedataid".equals(property.getName()) ? property.getParent().getName() : property.getName();
			DynamicExImport exImport = getRef().get(refKey);
			// A registered importer means the link targets a record imported in this run, found by
			// number in that importer's map. That importer must have parsed first, or this throws.
			// A blank number leaves the field unset.
			if (exImport != null && val != null) {
				String number = val.getString("number");
				if (StringUtils.isNotEmpty(number)) {
					DynamicObject dynamic = this.getDynamic(exImport.getKey(), number);
					if (dynamic == null) {
						throw new KDBizException(String.format(ResManager.loadKDString("%1$s:导入数据关联属性缺失，编号为%2$s的基础资料（%3$s）无法找到。", "DynamicExImport_0", "data-idi-core", new Object[0]), this.getTip(), number, getEntityCaption(exImport.getEntityName())));
					}
					property.setValueFast(newDyn, dynamic);
				}
			} else {
				// Without a registered importer, the link is resolved by number against existing
				// data.
				DynamicObject link = this.loadDynamic((DynamicObject) value);
				property.setValueFast(newDyn, link);
				
				// For an item-class field with no value, the raw ref id is still copied.
				if (value == null && property instanceof ItemClassProp) {
					//基础资料分类也算
					IDataEntityProperty refIdProp = ((ItemClassProp) property).getRefIdProp();
					Object refId = importDyn.get(refIdProp.getName());
					refIdProp.setValueFast(newDyn, refId);
				}
			}
        } else {
        	property.setValueFast(newDyn, value);
        }
    }
    
	/**
	 * Looks the record up by number; a null value or blank number gives null. One match is used
	 * directly. Several matches fall back to loading by the import's primary key, which is
	 * accepted only if its number matches too. No match throws.
	 */
	private DynamicObject loadDynamic(DynamicObject value) {
		if (value == null) return null;
		DynamicObjectType objectType = value.getDynamicObjectType();
		String entityName = objectType.getName();
		
		String number = value.getString("number");
		if (StringUtils.isEmpty(number)) return null;
		
		DynamicObject[] fromByNumber = BusinessDataServiceHelper.load(entityName, "number", new QFilter("number", "=", number).toArray());
		if (fromByNumber.length == 1) {
			return fromByNumber[0];
		} else if (fromByNumber.length > 1) {
			DynamicObject fromSystem = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), objectType);
			if (fromSystem != null && StringUtils.equals(number, fromSystem.getString("number")))
				return fromSystem;
			else
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s:导入数据关联属性，编号为%2$s的基础资料（%3$s）找到多个，无法关联。", "DynamicExImport_1", "data-idi-core", new Object[0]), this.getTip(), number, getEntityCaption(entityName)));
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s:导入数据关联属性缺失，编号为%2$s的基础资料（%3$s）无法找到。", "DynamicExImport_2", "data-idi-core", new Object[0]), this.getTip(), number, getEntityCaption(entityName)));
		}
	}

	protected String getEntityCaption(String entityName) {
		// Form caption of the entity, used in the error messages above.
		return FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
	}
}
