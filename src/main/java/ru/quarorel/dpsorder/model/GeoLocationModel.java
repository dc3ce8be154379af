package ru.quarorel.dpsorder.model;

/**
 * The address found for the user's location, used to prefill a new address: city name, street
 * and building (house number).
 */
public class GeoLocationModel {

    private String city;
    private String street;
    private String building;

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getBuilding() {
        return building;
    }
}
