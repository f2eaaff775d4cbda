/*
 * Gathers constants for references outside this module: external entity numbers, a license number
 * with two numeric license ids, and the keys used to read a rule repository's mapping
 * configuration.
 */
package kd.data.idi.constant;

/**
 * fgptas外部引用常量类
 * */
public class IDIExternalConstants {

	/**
	 * 规则库
	 * */
	public static final String EN_FGPTAS_RULE_REPO = "fgptas_rule_repo";
	public static final String EN_FGPTAS_ATTACHTEMPLATE = "fgptas_attachtemplate";
	public static final String EN_FGPTAS_AUDIT_INIT = "fgptas_audit_init";
	public static final String EN_GAI_PROMPT = "gai_prompt";
	public static final String LICENSE_FGPTAS = "PRO_GPTFAS";
	public static final long LICENSE_FGPTASID = 618L;
	public static final long LICENSE_AIID = 2026183729222894592L;

	/**
	 * 规则库映射配置的键
	 * */
	public static final String KEY_RULEREPO_RULE_MAPPING = "rule_mapping";
	public static final String KEY_RULEREPO_ENTITY = "entity";
	public static final String KEY_RULEREPO_TYPE = "type";
	public static final String KEY_RULEREPO_TYPE_TEMPLATE = "template";
}
