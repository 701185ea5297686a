/*
 * Plain entity for one LANGUAGE table row: a language's code, name, flag and download URL, which
 * LanguageDao copies to and from their columns.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table LANGUAGE.
 */
public class Language {

    /**
     * Null until the row is inserted; LanguageDao sets it from the new row id.
     */
    private Long id;
    private String code;
    private String name;
    private String flag;
    private String downloadUrl;

    public Language() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
