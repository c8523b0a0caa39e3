package com.talmeren.hospitalfinal;

/**
 * One row of a server list: the name that the row shows, the index that goes back to the server,
 * and the state that HistoryAdapter colours.
 */
public class ListModel {
    private String name;
    private int index;
    private int state;

    public ListModel(String name, int index, int state) {
        this.name = name;
        this.index = index;
        this.state = state;
    }

    /**
     * The index that goes back to the server for this row.
     */
    public int getRetVal() {
        return index;
    }

    public int getState() {
        return state;
    }

    /**
     * The tests read a row's text through this.
     */
    @Override
    public String toString() {
        return name;
    }
}
