/*
 * Shared string constants: status values for schema runs and decisions, permission ids,
 * hover-content keys, form and field keys for logistics data and its error log, result entity
 * names, attachment check codes, template keys, and API and cache keys. All are static final
 * Strings compared by value, so changing one changes what is stored and matched wherever it is
 * used. The single method builds the lock key for a template and file pair.
 */
package kd.data.idi.data;

public class IDICoreConstant {
    /**
     * Status values for a schema run; EMPTY has the same value as DecisionResult.EMPTY_STATUS.
     */
    public final static String SCHEMARESULT_STATUS_DISABLE = "disable";
    public final static String SCHEMARESULT_STATUS_NOSTART = "nostart";
    public final static String SCHEMARESULT_STATUS_EMPTY = "empty";
    public final static String SCHEMARESULT_STATUS_NOLICENSE = "nolicense";
    public final static String SCHEMARESULT_STATUS_SUCCESS = "success";
    public final static String SCHEMARESULT_STATUS_EXCEPTION = "exception";

    /**
     * Opaque permission ids, used exactly as given.
     */
    public final static String PERMISSION_NEW = "47156aff000000ac";
    public final static String PERMISSION_COPY = "4730fc9f000020ae";

    public final static String PERMISSION_MODIFY = "4715a0df000000ac";

    /**
     * Key names for hover content: bill id, entity number, action, user id and highlight key.
     */
    public static final String HOVERCONTENT_BILLID = "billId";
    public static final String HOVERCONTENT_ENTITYNUMBER = "entityNumber";
    public static final String HOVERCONTENT_ACTION = "action";
    public static final String HOVERCONTENT_USERID = "userId";
    public static final String HOVERCONTENT_HIGHLIGHTKEY = "highLightKey";

    public static final String SERIALNO = "serialNo";

    public final static String LICENSE_IDI = "PRO_IDI";

    /**
     * Form id and field keys of the logistics form.
     */
    public static final String COURIER_FORMID = "idi_logistics_info";
    public static final String COURIER_FIELD_BILLTYPE = "sourceentitynumber";
    public static final String COURIER_FIELD_BILLID = "billid";
    public static final String COURIER_FIELD_STATE = "state";
    public static final String COURIER_FIELD_ORDER = "kuaidinum";
    public static final String COURIER_FIELD_ISCHECK = "ischeck";
    public static final String COURIER_FIELD_COMPANY_CODE = "companycode";
    public static final String COURIER_FIELD_COMPANY_NAME = "kuadicomname";
    public static final String COURIER_FIELD_STARTTIME = "sendtime";
    public static final String COURIER_ENTRY = "dataentryentity";
    public static final String COURIER_FIELD_AREACODE = "areacode";
    public static final String COURIER_FIELD_AREANAME = "areaname";
    public static final String COURIER_FIELD_CONTEXT = "context";
    public static final String COURIER_FIELD_TIME = "ftime";
    public static final String COURIER_FIELD_DATA_STATUS = "status";
    /**
     * Logistics states are the strings "0" to "7", not numbers; compare with equals, since "07" or
     * the int 7 will not match.
     */
    public final static String COURIER_STATUS_ONTHEWAY = "0";
    public final static String COURIER_STATUS_COLLECT = "1";
    public final static String COURIER_STATUS_DIFFICULT = "2";
    public final static String COURIER_STATUS_CHECK = "3";
    public final static String COURIER_STATUS_REJECT = "4";
    public final static String COURIER_STATUS_DELIVERY = "5";
    public final static String COURIER_STATUS_RETURN = "6";
    public final static String COURIER_STATUS_TRANSFER = "7";
    public final static String CACHE_TYPE_TOKEN = "token";

    public static final String APICONFIG_FORMID = "idi_api_config";

    /**
     * Form id and field keys for the logistics error log, which is separate from the logistics
     * form.
     */
    public static final String COURIER_ERROR_FORMID = "idi_logistics_errorinfo";
    public static final String ERRORINFO_FIELD_BILLID = "billid";
    public static final String ERRORINFO_FIELD_BILLNO = "billno";
    public static final String ERRORINFO_FIELD_BILLTYPE = "billtype";
    public static final String ERRORINFO_FIELD_ORDER = "order";
    public static final String ERRORINFO_FIELD_COMPANYNUM = "compnaynum";
    public static final String ERRORINFO_FIELD_COMPANYNAME = "companyname";
    public static final String ERRORINFO_FIELD_MOBILE = "mobile";
    public static final String ERRORINFO_FIELD_CODE = "code";
    public static final String ERRORINFO_FIELD_MESSAGE = "message";
    public static final String ERRORINFO_FIELD_CREATETIME = "createtime";

    public static final String RESULT_SCHEMA = "idi_schemaexeresult";
    public static final String RESULT_ITEM = "idi_itemexeresult";

    /**
     * Decision status strings; STATUS_NORMAL is also the fallback in
     * DecisionRule.getDecisionStatus, and normal, warnning and alarming are among the values
     * listed on DecisionResult.EMPTY_STATUS.
     */
    public static final String STATUS_GREEN = "green";
    public static final String STATUS_NONE = "none";
    public static final String STATUS_ALARMING = "alarming";
    public static final String STATUS_NOCONTROLBILLCONTROLALARMING = "nocontrolbillcontrolalarming";
    public static final String STATUS_WARNNING = "warnning";
    public static final String STATUS_NORMAL = "normal";
    public static final String STATUS_LOADING = "loading";

    /**
     * 检测成功
     */
    public static final String ATTACHMENT_STATUS_SUCCESS = "0";
    /**
     * 系统异常
     */
    public static final String ATTACHMENT_STATUS_SYSERROR = "500";
    /**
     * Business error code; the lc-prefixed codes below are further business error codes named by
     * cause and, like the others, are compared as strings.
     */
    public static final String ATTACHMENT_STATUS_BIZERROR = "400";
    public static final String ATTACHMENT_STATUS_BIZERROR_NOMATCH = "lc404";
    public static final String ATTACHMENT_STATUS_BIZERROR_NOSOURCH = "lc405";
    public static final String ATTACHMENT_STATUS_BIZERROR_UNSUPPORTED = "lc406";
    public static final String ATTACHMENT_STATUS_BIZERROR_LIMITFILESIZE = "lc407";

    public static final String CVPTEMPLATE = "cvp_template_base";
    public static final String CVPCLASSFIER = "cvp_cls_info";
    public static final String TEMPLATE_WORD = "OPM-GeneralSpotting";
    public static final String TEMPLATE_BANK = "OPM-BankReceipt";

    public static final String ENTITY_FIELDGROUP = "idi_fieldgroup";
    public static final String ENTITY_ATTACMENTFIELD = "idi_attachmentfield";

    public static final String ATTACHMENT_FIXFIELD = "filename";

    public static final String ATTACHMENT_BILLTYPE_ATTACHMENTFIELD = "attachmentField";


    /**
     * These are key names, not values: CLIENT_ID and CLIENT_SECRET hold no credentials themselves.
     * SUCCESS_CODE is the four-character string "0000", so a numeric 0 would not equal it.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String SUCCESS_CODE = "0000";
    public static final String PARAM_FPY = "FPY_URL";
    public static final String API_KDGJ = "KDGJ";
    public static final String CACHE_LC = "lc";


    public static final String LC_SIGN = "lincai_sign";
    public static final String lcAppMarketParamKey = "lcAppMarketUrl";


    /**
     * Entity names for the origin and process attachment records; unlike most constants here,
     * these use camel-case names.
     */
    public static final String originAttachRecord = "idi_originattachrecord";
    public static final String processAttachRecord = "idi_processattachrecord";

    public static final String isPreset = "ispreset";

    public static final String PREFIX_TARGETISSELF = "targetisself_";

    public static final String DAAS_COMPANY = "daas_company";

    /**
     * Marker strings for structured results: no result, failed request and not resolved.
     */
    public static final String STRUCTURED_NULL = "nullresult";
    public final static String STRUCTURED_REQUEST_FAILL = "requestFaill";
    public final static String STRUCTURED_NOTRESOLVED = "notResolved";

    /**
     * Joins the two parts with a hyphen: template 1001 and digest "abc" give "1001-abc". String
     * concatenation turns a null templateId or fileMd5 into the text null, so such calls still
     * return a key rather than throwing.
     */
    public static String buildTemplateAndFileLockKey(Long templateId, String fileMd5) {
        return templateId + "-" + fileMd5;
    }
}
