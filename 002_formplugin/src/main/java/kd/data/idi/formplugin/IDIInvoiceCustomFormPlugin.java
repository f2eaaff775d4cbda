/*
 * Backs a modal dialog that configures invoice-check parameters by picking three bill fields,
 * clientid, secret and bxd_key, from combo boxes. openInvoiceCustomPage opens it, passing the
 * entity number and any previous JSON config as custom parameters and setting a close callback on
 * the calling plugin. afterCreateNewData builds the combo items from the entity's filter columns
 * and restores the previous choices. click checks that all three values are set and that their
 * fields come from at most one entry, then returns them as JSON to that callback.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.IDIJSONUtils;

public class IDIInvoiceCustomFormPlugin extends AbstractFormPlugin { 

	private static final String BTN_OK = "btnok";
	/**
	 * Custom parameter keys shared by openInvoiceCustomPage and the reads in this dialog, so both
	 * sides depend on the same strings.
	 */
	private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
	private static final String CustomParam_CONFIG = "config";
	
	/**
	 * Model field keys; the same strings are inserted verbatim into the empty-value message.
	 */
	private static final String FIELD_CLIENTID = "clientid";
	private static final String FIELD_SECRET = "secret";
	private static final String FIELD_BXDKEY = "bxd_key";
	
	private static final String FORMID_IDI_INVOICECUSTOM = "idi_invoicecustom";
	
    @Override
    public void registerListener(EventObject e) {
    	this.addClickListeners(new String[] {BTN_OK});
    }
	
    @Override
    public void afterCreateNewData(EventObject e) {
    	String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
    	// Without an entity number the combos keep their designed items and only the saved config
    	// is restored.
    	if (StringUtils.isNotEmpty(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
			// One item list is given to all three combos, so each offers the same field choices.
			List<ComboItem> comboItems = createComboItem(entityNumber, cols);
			
			// The list is null only when the filter columns were null; then the combos are left
			// unchanged.
			if (comboItems != null) {
				ComboEdit clientIdEdit = this.getControl(FIELD_CLIENTID);
				clientIdEdit.setComboItems(comboItems);
				
				ComboEdit secretEdit = this.getControl(FIELD_SECRET);
				secretEdit.setComboItems(comboItems);
				
				ComboEdit bxdKeyEdit = this.getControl(FIELD_BXDKEY);
				bxdKeyEdit.setComboItems(comboItems);
			}
		}

		String configStr = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_CONFIG);
		if (StringUtils.isNotEmpty(configStr)) {
			// Restores the three values from the saved JSON, the same keys that click serializes.
			CustomInvoiceParam configObj = IDIJSONUtils.cast(configStr, CustomInvoiceParam.class);
			this.getModel().setValue(FIELD_CLIENTID, configObj.getClientId());
			this.getModel().setValue(FIELD_SECRET, configObj.getSecret());
			this.getModel().setValue(FIELD_BXDKEY, configObj.getBxdKey());
        }
    }
    
    /**
	 * 获取组合项
	 */
	private List<ComboItem> createComboItem(String entityNumber, List<Map<String, Object>> listNodes) {
		if (listNodes == null) {
			return null;
		}

		List<ComboItem> list = new ArrayList<>(listNodes.size());
		for (Map<String, Object> map : listNodes) {
			int fieldType = (int) map.get("fieldType");
			// Only columns whose fieldType is -9 become combo items; every other column is
			// skipped.
			if (fieldType != -9) {
				continue;
			}
			
			String entryEntity = (String) map.get("entryEntity");
			String fieldName = (String) map.get("fieldName");
			String fieldCaption = (String) map.get("fieldCaption");

			LocaleString localeString = new LocaleString();
			localeString.setLocaleValue(fieldCaption);
			String value = fieldName;
			// Header fields keep their bare name, while entry fields are prefixed: entryEntity
			// entry1 with fieldName amount gives entry1.amount. An entryEntity equal to the entity
			// number counts as header.
			if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
				value = entryEntity + "." + fieldName;
			}
			
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(localeString);
			comboItem.setValue(value);

			list.add(comboItem);
		}

		return list;
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		
		if (BTN_OK.equals(key)) {
			String clientId = (String) this.getModel().getValue(FIELD_CLIENTID);
			String secret = (String) this.getModel().getValue(FIELD_SECRET);
			String bxdKey = (String) this.getModel().getValue(FIELD_BXDKEY);
			
			// Message template filled with the key of the first empty value; checks run in the
			// order clientid, secret, bxd_key and stop at the first failure, leaving the dialog
			// open.
			String error = ResManager.loadKDString("“%s”参数值为空，请检查票据检查的参数配置。", "IDIInvoiceCustomFormPlugin_0", "data-idi-formplugin", new Object[0]);
			if(StringUtils.isEmpty(clientId)) {
				this.getView().showTipNotification(String.format(error, FIELD_CLIENTID));
				return;
			}
			
			if(StringUtils.isEmpty(secret)) {
				this.getView().showTipNotification(String.format(error, FIELD_SECRET));
				return;
			}
			
			if(StringUtils.isEmpty(bxdKey)) {
				this.getView().showTipNotification(String.format(error, FIELD_BXDKEY));
				return;
			}
			
			// Gathers the distinct entries referenced by the three chosen fields; the set removes
			// duplicates when fields share an entry.
			Set<String> entrySet = new HashSet<>(2);
			
			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
	    	if (StringUtils.isNotEmpty(entityNumber)) {
	    		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
	    		
	    		// Each value is resolved as an expression of the form <entity>_billObj.<value>;
	    		// for entity bill and value entry1.amount that is bill_billObj.entry1.amount.
	    		Set<String> entries = ScriptUtils.getEntries(entityType, entityNumber + "_billObj." + clientId, new String[] {entityNumber});
	    		entrySet.addAll(entries);
	    		
	    		entries = ScriptUtils.getEntries(entityType, entityNumber + "_billObj." + secret, new String[] {entityNumber});
	    		entrySet.addAll(entries);
	    		
	    		entries = ScriptUtils.getEntries(entityType, entityNumber + "_billObj." + bxdKey, new String[] {entityNumber});
	    		entrySet.addAll(entries);
	    	}
	    	
	    	// More than one distinct entry means the fields span entries, so the dialog shows a
	    	// notice and stays open without returning anything.
	    	if (entrySet.size() > 1) {
	    		this.getView().showTipNotification(ResManager.loadKDString("参数对应的字段只能来源同一个分录。", "IDIInvoiceCustomFormPlugin_1", "data-idi-formplugin", new Object[0]));
				return;
	    	}
	    	
	    	CustomInvoiceParam customInvoiceParam = new CustomInvoiceParam();
	    	customInvoiceParam.setClientId(clientId);
	    	customInvoiceParam.setSecret(secret);
	    	customInvoiceParam.setBxdKey(bxdKey);
	    	
	    	// The serialized config goes back through the close callback and is the same string
	    	// afterCreateNewData parses on the next open.
	    	String configStr = IDIJSONUtils.toJsonString(customInvoiceParam);
			this.getView().returnDataToParent(configStr);
			this.getView().close();
		}
	}
	
	/**
	 * Static helper for callers in this package: it passes the entity number and config, binds the
	 * close callback to the caller's plugin and actionId so the caller can tell this result apart,
	 * and opens the form modally.
	 */
	protected static void openInvoiceCustomPage(AbstractFormPlugin plugin, String entityType, String config, String actionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_IDI_INVOICECUSTOM);
		showParameter.getCustomParams().put(CustomParam_ENTITY_NUMBER, entityType);
		showParameter.getCustomParams().put(CustomParam_CONFIG, config);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(showParameter);
    }
}
