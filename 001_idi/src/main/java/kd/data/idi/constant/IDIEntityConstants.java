/*
 * Keeps the entity numbers used by this module as named string constants, so code refers to each
 * form through a constant instead of repeating the literal; the private constructor means
 * instances are never created.
 */
package kd.data.idi.constant;

public class IDIEntityConstants {

	public static final String EN_IDI_SCHEMA = "idi_schema";
	public static final String EN_IDI_DECISION_EXTINFO= "idi_decision_extinfo";
	public static final String EN_IDI_PARAM_CONFIG = "idi_param_config";
	public static final String EN_IDI_KEYWORD_LIBRARY = "idi_keyword_library";
	public static final String EN_IDI_CONDITION_EDIT = "idi_condition_edit";
	public static final String EN_IDI_FIELDLIST = "idi_fieldlist";
	public static final String EN_IDI_CHECKAIATTACHMENT = "idi_checkaiattachment";
	public static final String EN_IDI_FGPTASTEMPLATREFRENCE = "idi_fgptastemplatrefrence";
	public static final String EN_IDI_AIAUDITCUSTOM= "idi_aiauditcustom";
	private IDIEntityConstants() {
	}
}
