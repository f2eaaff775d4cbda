/*
 * Defines string keys shared by UI code: operation keys, common field names and control keys on a
 * schema form; being final with a private constructor, the class serves only as a namespace.
 */
package kd.data.idi.constant;

/**
 * IDI UI 常量
 */
public final class IDIUIConstants {

	public final static String OPERATE_KEY_DELETE = "delete";
	public final static String OPERATE_KEY_SAVE = "save";
	public final static String OPERATE_KEY_MODIFY = "modify";
	public final static String OPERATE_KEY_VIEW = "view";
	public final static String OPERATE_KEY_ENABLE = "enable";
	public final static String FIELD_ID = "id";
	public final static String FIELD_NUMBER = "number";
	/**
	 * FIELD_ENABLE has the same value as OPERATE_KEY_ENABLE, so a comparison against either string
	 * matches both.
	 */
	public final static String FIELD_ENABLE = "enable";

	public final static String KEY_PARAMMULDESC = "param_muldesc";

	public final static String KEY_PARAMDESC = "param_desc";

	public final static String Key_SCHEMA_BAR_D = "bar_d";
	public final static String Key_SCHEMA_DETAIL_CONFIG = "detailconfig";
	public final static String Key_SCHEMA_DETAIL_CONFIG_JSON = "detailconfig_json";
	public final static String Key_SCHEMA_D_PANEL = "d_panel";
	public final static String Key_SCHEMA_D_MULTINAME = "d_multiname";
	public final static String Key_SCHEMA_MATCH_TYPE = "match_type";
	public final static String Key_SCHEMA_CONTRILTYPE = "controltype";
	public final static String KEY_SCHEMA_D_ID = "d_id";

	private IDIUIConstants() {
	}
}
