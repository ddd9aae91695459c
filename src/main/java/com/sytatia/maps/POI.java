/*
 * Holds one point of interest as plain mutable fields: an integer id, a name, a longitude and
 * latitude pair, and a category string, each with an unchecked getter and setter.
 * POIDatabaseHelper fills a new instance from one row of its pois table in both search and getPOI,
 * and sorts search results by getName. The class constants are category strings; nothing here ties
 * a POI's category field to one of them.
 */
package com.sytatia.maps;

public class POI {

    /**
     * Category names, spelled with spaces and capitals as display text. search compares its
     * category argument for exact equality with the category column, so a value taken from here
     * only matches rows stored with the same spelling and case.
     */
    public static final String POI_CATEGORY_SPORT = "Sport";
    public static final String POI_CATEGORY_AIRPORT = "Airport";
    public static final String POI_CATEGORY_PLACE = "Place";
    public static final String POI_CATEGORY_HOSPITAL = "Hospital";
    public static final String POI_CATEGORY_POLICE_STATION = "Police Station";
    public static final String POI_CATEGORY_POST_OFFICE = "Post Office";
    public static final String POI_CATEGORY_PLACE_OF_WORSHIP = "Place of Worship";
    public static final String POI_CATEGORY_PETROL_STATION = "Petrol Station";
    public static final String POI_CATEGORY_ACCOMMODATION = "Accommodation";
    public static final String POI_CATEGORY_PHARMACY = "Pharmacy";
    public static final String POI_CATEGORY_MEDICAL_CENTRE = "Medical Centre";
    public static final String POI_CATEGORY_STREET = "Street";
    public static final String POI_CATEGORY_CAR_PARK = "Car Park";
    public static final String POI_CATEGORY_BUS_STATION = "Bus Station";
    public static final String POI_CATEGORY_BUS_STOP = "Bus Stop";
    public static final String POI_CATEGORY_ATTRACTION = "Attraction";
    public static final String POI_CATEGORY_RESTAURANT = "Restaurant";
    public static final String POI_CATEGORY_BAR = "Bar";
    public static final String POI_CATEGORY_NIGHTLIFE = "Nightlife";
    public static final String POI_CATEGORY_SHOP = "Shop";
    public static final String POI_CATEGORY_LEISURE = "Leisure";
    public static final String POI_CATEGORY_BANK = "Bank";
    public static final String POI_CATEGORY_ATM = "ATM";
    public static final String POI_CATEGORY_DENTIST = "Dentist";
    public static final String POI_CATEGORY_RAIL_AND_METRO_STATION = "Rail and Metro Station";
    public static final String POI_CATEGORY_TAXI_STAND = "Taxi Stand";

    /**
     * Row id in the pois table; getPOI looks a POI up again by this number.
     */
    private int id;
    private String name;
    private double longitude;
    private double latitude;
    private String category;

    public int getID(){
        return id;
    }
    public void setID(int id){
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
}
