/*
 * Plain entity for one IMAGE table row: a row id, a lookup name and its text value, which ImageDao
 * copies to and from columns.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table IMAGE.
 */
public class Image {

    /**
     * Null until the row is inserted; ImageDao then fills it with the new row id.
     */
    private Long id;
    private String name;
    private String value;

    public Image() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
