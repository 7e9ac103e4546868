/*
 * Plain mutable holder for one call's data as the lists and the call card use it. Every column
 * except the row id is kept as a String, so flags and amounts are compared and parsed as text by
 * whoever reads them.
 */
package com.raltavio.callrecord.model;

import java.io.Serializable;

/**
 * One recorded call: a record_master row joined with its contactmaster row. Serializable, since
 * the lists hand it to the call card as an intent extra.
 */
public class CallRecord implements Serializable {

    /**
     * The row id is an int, while AudioRecorder.createRecord returns record ids as Strings, so
     * convert when matching the two.
     */
    private int id;
    private String contactId;
    private String name;
    private String number;
    private String photoUri;
    // "1" incoming, "2" outgoing: the status column that finishRecord writes.
    private String callType;
    private String time;
    private String endTime;
    private String duration;
    /**
     * StorageUtils.deleteFile takes this path and finds the ".acr" and playback copies by its file
     * name.
     */
    private String filePath;
    private String size;
    private String date;
    private String favorite;
    private String deletedFlag;
    private String privateFlag;
    /**
     * The location fields have setters only. AudioRecorder.finishRecord hands the last location
     * kept in settings to the database when a record ends.
     */
    private String latitude;
    private String longitude;
    private String driveStatus;
    private String mapPath;
    // "1" shows the name in red; nothing sets it yet.
    private String highlight = "0";
    /**
     * List selection state, not a column. It isn't transient, so it is serialized along with the
     * record when passed in an intent.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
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

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getDeletedFlag() {
        return deletedFlag;
    }

    public void setDeletedFlag(String deletedFlag) {
        this.deletedFlag = deletedFlag;
    }

    public String getPrivateFlag() {
        return privateFlag;
    }

    public void setPrivateFlag(String privateFlag) {
        this.privateFlag = privateFlag;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDriveStatus() {
        return driveStatus;
    }

    public void setDriveStatus(String driveStatus) {
        this.driveStatus = driveStatus;
    }

    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
