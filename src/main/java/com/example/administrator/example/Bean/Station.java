/*
 * Holds one station row (code, name, address, total spaces and usable spaces) behind getters and
 * setters.
 */
package com.example.administrator.example.Bean;

/**
 * One car park of the station list (JSON keys as the fields).
 */
public class Station {
    /**
     * Sent as depot_code with the park message, booking and booking check requests in
     * LocationFilter.
     */
    private String depot_code;
    private String depot_name;
    private String depot_addr;
    /**
     * LocationFilter shows usable_park over sumPark, for example "3/10".
     */
    private int sumPark;
    private int usable_park;

    public String getDepot_code() {
        return depot_code;
    }

    public void setDepot_code(String depot_code) {
        this.depot_code = depot_code;
    }

    public String getDepot_name() {
        return depot_name;
    }

    public void setDepot_name(String depot_name) {
        this.depot_name = depot_name;
    }

    public String getDepot_addr() {
        return depot_addr;
    }

    public void setDepot_addr(String depot_addr) {
        this.depot_addr = depot_addr;
    }

    public int getSumPark() {
        return sumPark;
    }

    public void setSumPark(int sumPark) {
        this.sumPark = sumPark;
    }

    public int getUsable_park() {
        return usable_park;
    }

    public void setUsable_park(int usable_park) {
        this.usable_park = usable_park;
    }
}
