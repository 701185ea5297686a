/*
 * Plain row object for the STRINGS table, filled and read by StringsDao through these getters and
 * setters. It holds a key, a value, a code and a language id, and checks none of them.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table STRINGS.
 */
public class Strings {

    /**
     * Null until the row is inserted, when the DAO writes the assigned row id back.
     */
    private Long id;
    private String key;
    private String value;
    private String code;
    private long languageId;

    public Strings() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(long languageId) {
        this.languageId = languageId;
    }

}
