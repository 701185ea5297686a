/*
 * Holds one alias record with its game and avatar fields and moves it between Android components
 * as a Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, and CREATOR hands that constructor to the framework when a parcel is unpacked.
 */
package com.torderio.android.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Alias implements Parcelable {

    /**
     * Framework entry point that rebuilds Alias objects and arrays from parcels; a Parcelable
     * class needs this public static field named CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Alias createFromParcel(Parcel parcel) {
            return new Alias(parcel);
        }

        @Override
        public Alias[] newArray(int size) {
            return new Alias[size];
        }
    };


    public Alias() {

    }

    /**
     * Reads fields in the same sequence writeToParcel writes them. Changing the order, or adding a
     * field on only one side, makes every later read pick up the wrong value.
     */
    public Alias(Parcel parcel) {
        this.aliasId = parcel.readString();
        this.aliasName = parcel.readString();
        this.aliasNum = parcel.readInt();
        this.avatar = parcel.readString();
        this.gameId = parcel.readString();
        this.gameName = parcel.readString();
        this.gameIcon = parcel.readString();
        this.aliasCover = parcel.readString();
        // The boolean travels as a single byte, so any nonzero byte reads back as true.
        this.isMe = parcel.readByte() != 0;
        this.useAlias = parcel.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.aliasId);
        parcel.writeString(this.aliasName);
        parcel.writeInt(this.aliasNum);
        parcel.writeString(this.avatar);
        parcel.writeString(this.gameId);
        parcel.writeString(this.gameName);
        parcel.writeString(this.gameIcon);
        parcel.writeString(this.aliasCover);
        // isChecked is left out of the parcel, so a copy rebuilt from a Parcel always starts with
        // isChecked false.
        parcel.writeByte((byte) (this.isMe ? 1 : 0));
        parcel.writeString(this.useAlias);
    }

    private String aliasId;
    private String aliasName;
    private int aliasNum;
    private String avatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String aliasCover;
    private boolean isMe;
    /**
     * Selection state kept only in memory; neither parcel method reads or writes it.
     */
    private boolean isChecked;
    private String useAlias;

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public int getAliasNum() {
        return aliasNum;
    }

    public void setAliasNum(int aliasNum) {
        this.aliasNum = aliasNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getAliasCover() {
        return aliasCover;
    }

    public void setAliasCover(String aliasCover) {
        this.aliasCover = aliasCover;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getUseAlias() {
        return useAlias;
    }

    public void setUseAlias(String useAlias) {
        this.useAlias = useAlias;
    }
}
