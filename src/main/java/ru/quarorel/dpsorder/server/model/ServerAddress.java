/*
 * Realm-stored delivery address whose setters store values as given, while the string getters map
 * null to an empty string; similarAddress compares two addresses through those getters, so stored
 * nulls never reach the string comparison.
 */
package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A delivery address of the user. String getters never return null. city is the city id.
 */
public class ServerAddress extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String street;
    private String house;
    private String building;
    private String corpus;
    private String apartment;
    private String entrance;
    private String name;
    private String floor;
    private Integer city;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStreet() {
        return nonNull(street);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return nonNull(house);
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getBuilding() {
        return nonNull(building);
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getCorpus() {
        return nonNull(corpus);
    }

    public void setCorpus(String corpus) {
        this.corpus = corpus;
    }

    public String getApartment() {
        return nonNull(apartment);
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getEntrance() {
        return nonNull(entrance);
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getName() {
        return nonNull(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFloor() {
        return nonNull(floor);
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public Integer getCity() {
        return city;
    }

    public void setCity(Integer city) {
        this.city = city;
    }

    /**
     * True when both addresses are in the same city and have the same street, house, corpus and
     * apartment, compared trimmed and ignoring case ("Lenina " equals "lenina"). Building,
     * entrance, floor and name are not compared.
     */
    public boolean similarAddress(ServerAddress other) {
        // other must not be null, because its getCity is called first.
        Integer ownCity = getCity();
        // City ids are compared null-safely: two null cities match, null against 5 does not, and 5
        // against 5 matches through equals rather than by reference of the boxed values.
        if (ownCity == null ? other.getCity() != null : !ownCity.equals(other.getCity())) {
            return false;
        }
        // Example: street " Lenina", house "12" and empty corpus and apartment match street
        // "LENINA", house "12 " with null corpus and apartment, since null reads as "".
        return same(getStreet(), other.getStreet())
                && same(getHouse(), other.getHouse())
                && same(getCorpus(), other.getCorpus())
                && same(getApartment(), other.getApartment());
    }

    private static boolean same(String a, String b) {
        // trim only strips leading and trailing whitespace, so inner spaces still count: "Lenina
        // 5" differs from "Lenina  5".
        return a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * Keeps null away from callers and from same(), which calls trim on both values.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
