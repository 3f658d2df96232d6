/*
 * ParkMessage is one entry of Park's common list as Gson builds it: a type name plus the int
 * counts sumPark and usable_park, which stay 0 when the JSON omits them.
 */
package com.example.administrator.example.Bean;

public class ParkMessage {
    int sumPark;
    int usable_park;

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    String type_name;

    public int getUsable_park() {
        return usable_park;
    }

    public void setUsable_park(int usable_park) {
        this.usable_park = usable_park;
    }

    public int getSumPark() {
        return sumPark;
    }

    public void setSumPark(int sumPark) {
        this.sumPark = sumPark;
    }
}
