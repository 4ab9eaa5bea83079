// Stands in for the host platform: the languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
