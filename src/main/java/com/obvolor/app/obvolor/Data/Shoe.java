package com.obvolor.app.obvolor.Data;

/**
 * A shoe of the account, as the server lists it (api/shoes).
 */
public class Shoe {

    private final String id;
    private final String brand;
    private final String model;

    public Shoe(String id, String brand, String model) {
        this.id = id;
        this.brand = brand;
        this.model = model;
    }

    public String getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    // the shoe's name in the reports is its brand
    public String getName() {
        return brand;
    }

    @Override
    public String toString() {
        return brand + " " + model;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Shoe)) return false;
        Shoe other = (Shoe) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
