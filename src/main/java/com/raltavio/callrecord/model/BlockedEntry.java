/*
 * Plain mutable holder that database code fills from a contactmaster row. It does no validation,
 * so status and isPrivate carry whatever integers they are given. Only id, name, number and photo
 * URI can be read back through getters; content id, status and the private flag are set but
 * exposed by no accessor here.
 */
package com.raltavio.callrecord.model;

/**
 * One contactmaster row: a private contact, or one on the include (status 1) or exclude
 * (status 2) list.
 */
public class BlockedEntry {

    private int id;
    private String contentId;
    private String name;
    private String number;
    private String photoUri;
    private int status;
    private int isPrivate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }
}
