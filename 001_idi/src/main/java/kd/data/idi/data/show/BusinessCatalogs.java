/*
 * Catalogs of business information. Each constant pairs the key stored in config with the key the
 * business-information service uses, and has a localized caption. convertFromKeyWord accepts
 * either key, and newsCatalogChange turns a stored key into the service key.
 */
package kd.data.idi.data.show;

import kd.data.idi.data.IDIEnumLoadKDStringBridge;

/**
 * 工商信息目录：配置中保存的旧标识、工商信息服务的新标识（即 Company 的字段名）与显示名
 */
public enum BusinessCatalogs {
    COMPANY_NAME("companyName", "companyName", new IDIEnumLoadKDStringBridge("企业名称", "BusinessCatalogs_0", "data-idi-core")),
    STATE("state", "regStatus", new IDIEnumLoadKDStringBridge("经营状态", "BusinessCatalogs_1", "data-idi-core")),
    LEGAL_PERSON("legalPerson", "legalPersonName", new IDIEnumLoadKDStringBridge("法定代表人", "BusinessCatalogs_2", "data-idi-core")),
    REG_CAPITAL("regCapital", "regCapital", new IDIEnumLoadKDStringBridge("注册资本", "BusinessCatalogs_3", "data-idi-core")),
    ESTABLISH_TIME("estiblishTime", "establishDate", new IDIEnumLoadKDStringBridge("成立日期", "BusinessCatalogs_4", "data-idi-core")),
    CREDIT_CODE("creditCode", "creditCode", new IDIEnumLoadKDStringBridge("统一社会信用代码", "BusinessCatalogs_5", "data-idi-core")),
    REG_LOCATION("regLocation", "regAddress", new IDIEnumLoadKDStringBridge("注册地址", "BusinessCatalogs_6", "data-idi-core")),
    BUSINESS_SCOPE("businessScope", "businessScope", new IDIEnumLoadKDStringBridge("经营范围", "BusinessCatalogs_7", "data-idi-core"));

    private final String keyWord;
    private final String newKeyWord;
    private final IDIEnumLoadKDStringBridge caption;

    BusinessCatalogs(String keyWord, String newKeyWord, IDIEnumLoadKDStringBridge caption) {
        this.keyWord = keyWord;
        this.newKeyWord = newKeyWord;
        this.caption = caption;
    }

    /**
     * Resolved through the bridge on each call, so it follows the current language.
     */
    public String getCaption() {
        return caption.loadKDString();
    }

    /**
     * 按旧标识或新标识查找目录
     */
    public static BusinessCatalogs convertFromKeyWord(String keyWord) {
        // Accepts either key: "estiblishTime" and "establishDate" both give ESTABLISH_TIME. equals
        // is called on the constant's keys, so null returns null instead of throwing.
        for (BusinessCatalogs e : BusinessCatalogs.values()) {
            if (e.keyWord.equals(keyWord) || e.newKeyWord.equals(keyWord)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 旧标识转为工商信息服务的新标识，不认识的标识原样返回
     */
    public static String newsCatalogChange(String keyWord) {
        // Examples: "state" gives "regStatus"; "regStatus" stays "regStatus"; an unknown key such
        // as "phone" or null is returned unchanged.
        BusinessCatalogs e = convertFromKeyWord(keyWord);
        return e == null ? keyWord : e.newKeyWord;
    }
}
