/*
 * Holds the game's id, name, icon and counts, plus the user's alias fields. Only the id and the
 * name have getters.
 */
package com.torderio.android.core.model;

/**
 * The host game as the server describes it, with the user's alias in it when there is one.
 */
public class GameInfo {

    private String gameId;
    /**
     * Set by setName and read by getGameName.
     */
    private String name;
    private String icon;
    /**
     * alias, aliasId and aliasAvatar stay null when no alias is set.
     */
    private String alias;
    private String aliasId;
    private String aliasAvatar;
    /**
     * The player and clan totals are 0 until set.
     */
    private int totalPlayer;
    private int totalClan;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }

    public void setTotalPlayer(int totalPlayer) {
        this.totalPlayer = totalPlayer;
    }

    public void setTotalClan(int totalClan) {
        this.totalClan = totalClan;
    }
}
