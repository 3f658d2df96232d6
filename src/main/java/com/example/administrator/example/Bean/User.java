/*
 * User holds the fields of every user-related server reply and is filled by GetJson with Gson. One
 * class carries login and registration results, credentials, lock data, coordinates and a station
 * list. Each task reads only the members its own reply uses. Absent keys leave strings and lists
 * null and the coordinates at 0.0.
 */
package com.example.administrator.example.Bean;

import java.util.List;

public class User {
    /**
     * LoginTask copies this and the password into the "user" preferences after a successful login
     * or registration, and passes this one on as the "user" extra.
     */
    private String car_owner_um;
    private String car_owner_pwd;
    private String car_num;
    private String address;
    private String random;
    /**
     * LoginTask maps "1", "2" and "3" to distinct toasts and treats null like any other unknown
     * value.
     */
    private String  register_state;
    /**
     * Depending on its type, HttpTask either stores this under "discern_code" or sends it with
     * lock_key over Bluetooth.
     */
    private String discern_code;

    /**
     * HttpTask compares this with the park_num saved in preferences before sending any Bluetooth
     * message.
     */
    private String park_num;

    public String getLogin_state() {
        return login_state;
    }

    public void setLogin_state(String login_state) {
        this.login_state = login_state;
    }

    /**
     * LoginTask counts only the exact string "1" as a successful login.
     */
    private String login_state;
    private String lock_number;

    public String getPark_num() {
        return park_num;
    }

    public void setPark_num(String park_num) {
        this.park_num = park_num;
    }

    private String lock_key;
    /**
     * HttpTask stores this through String.valueOf, so a missing coordinate is saved as "0.0".
     */
    private double park_x;
    private double park_y;
    private double way_x;
    private double way_y;
    private String start_floor_num;
    private String end_floor_num;
    private String park_lot_num;
    private String parkCode;
    List<String> codes;
    /**
     * LocationTask hands this list to LocationFilter.setStation.
     */
    List<Station> common;

    public String getDiscern_code() {
        return discern_code;
    }

    public void setDiscern_code(String discern_code) {
        this.discern_code = discern_code;
    }

    public String getLock_number() {
        return lock_number;
    }

    public void setLock_number(String lock_number) {
        this.lock_number = lock_number;
    }

    public String getLock_key() {
        return lock_key;
    }

    public void setLock_key(String lock_key) {
        this.lock_key = lock_key;
    }

    public String getCar_num() {
        return car_num;
    }

    public void setCar_num(String car_num) {
        this.car_num = car_num;
    }

    public String getCar_owner_um() {
        return car_owner_um;
    }

    public void setCar_owner_um(String car_owner_um) {
        this.car_owner_um = car_owner_um;
    }

    public String getCar_owner_pwd() {
        return car_owner_pwd;
    }

    public void setCar_owner_pwd(String car_owner_pwd) {
        this.car_owner_pwd = car_owner_pwd;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getRegister_state() {
        return register_state;
    }

    public void setRegister_state(String register_state) {
        this.register_state = register_state;
    }

    public double getPark_x() {
        return park_x;
    }

    public void setPark_x(double park_x) {
        this.park_x = park_x;
    }

    public double getPark_y() {
        return park_y;
    }

    public void setPark_y(double park_y) {
        this.park_y = park_y;
    }

    public double getWay_x() {
        return way_x;
    }

    public void setWay_x(double way_x) {
        this.way_x = way_x;
    }

    public double getWay_y() {
        return way_y;
    }

    public void setWay_y(double way_y) {
        this.way_y = way_y;
    }

    public String getStart_floor_num() {
        return start_floor_num;
    }

    public void setStart_floor_num(String start_floor_num) {
        this.start_floor_num = start_floor_num;
    }

    public String getEnd_floor_num() {
        return end_floor_num;
    }

    public void setEnd_floor_num(String end_floor_num) {
        this.end_floor_num = end_floor_num;
    }

    public String getPark_lot_num() {
        return park_lot_num;
    }

    public void setPark_lot_num(String park_lot_num) {
        this.park_lot_num = park_lot_num;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public List<Station> getCommon() {
        return common;
    }

    public void setCommon(List<Station> common) {
        this.common = common;
    }

    public String getParkCode() {
        return parkCode;
    }

    public void setParkCode(String parkCode) {
        this.parkCode = parkCode;
    }
}
