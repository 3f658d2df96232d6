/*
 * Park is a bean that GetMessage fills with Gson from the server's JSON, so each field name must
 * match its JSON key exactly. One class serves several replies at once: depot name, address and
 * code, the counts sumPark and usable_park, a per-type list in common, and appointment fields such
 * as state, type, plate and plan time. Fields are package-private with plain accessors and no
 * constructor, so Gson sets them by reflection and leaves absent keys as null or 0.
 */
package com.example.administrator.example.Bean;

import java.util.List;

public class Park {
    /**
     * GetMessage branches on this raw string for request types 3 and 4, comparing it to fixed
     * codes.
     */
    String appoint_state;
    String  depot_name;
    String  depot_addr;
    /**
     * Gson builds each element as a ParkMessage, and the list is null when the key is missing.
     */
    List<ParkMessage> common;
    int sumPark;
    int usable_park;
    /**
     * GetMessage starts navigation for request type 6 only when this value is non-null.
     */
    String depot_code;
    String appoint_type;
    String type_name;
    String car_num;

    public String getPark_name() {
        return park_name;
    }

    public void setPark_name(String park_name) {
        this.park_name = park_name;
    }

    String park_name;

    public String getAppoint_type() {
        return appoint_type;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setAppoint_type(String appoint_type) {
        this.appoint_type = appoint_type;
    }

    public String getCar_num() {
        return car_num;
    }

    public void setCar_num(String car_num) {
        this.car_num = car_num;
    }

    public String getAppoint_plan_time2() {
        return appoint_plan_time2;
    }

    public void setAppoint_plan_time2(String appoint_plan_time2) {
        this.appoint_plan_time2 = appoint_plan_time2;
    }

    String appoint_plan_time2;

    public String getAppoint_state() {
        return appoint_state;
    }

    public void setAppoint_state(String appoint_state) {
        this.appoint_state = appoint_state;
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

    public List<ParkMessage> getCommon() {
        return common;
    }

    public void setCommon(List<ParkMessage> common) {
        this.common = common;
    }

    public String getDepot_code() {
        return depot_code;
    }

    public void setDepot_code(String depot_code) {
        this.depot_code = depot_code;
    }
}
