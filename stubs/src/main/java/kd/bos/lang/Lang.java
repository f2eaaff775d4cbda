// Stand-in of the Kingdee Cosmic platform: the user's language (one local language, zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        // Always zh_CN in this stub, unlike the platform, where get() gives the current user's
        // language.
        return zh_CN;
    }
}
