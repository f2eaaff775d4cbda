/*
 * Maps keyword-extraction provider codes to constants. convert does an exact, case-sensitive match
 * on the code and returns null for null or unknown input: "nlp" gives NLP, but "NLP" gives null.
 */
package kd.data.idi.data.sysparam;

/**
 * 关键字提取提供方
 *
 */
public enum KeyWordProviderEnum {

    NLP("nlp"),IDI("idi");

    private String provider;

    KeyWordProviderEnum(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public static KeyWordProviderEnum convert(String provider) {
        if (provider != null) {
            KeyWordProviderEnum[] providers = values();
            int length = providers.length;

            for(int index = 0; index < length; ++index) {
                KeyWordProviderEnum e = providers[index];
                if (provider.equals(e.provider)) {
                    return e;
                }
            }
        }

        return null;
    }
}
