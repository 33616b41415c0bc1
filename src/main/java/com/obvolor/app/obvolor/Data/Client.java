/*
 * Holds one client's profile (id, name, birth day, month and year, weight, height, gender,
 * optional shoe size) set once by the constructor, plus a Shoe that can be attached later through
 * setAssignedShoe. Age is worked out on demand from the three birth fields by Utils rather than
 * stored. A placeholder "default" client uses -1 for every number and is recognised by its name
 * alone.
 */
package com.obvolor.app.obvolor.Data;

import com.obvolor.app.obvolor.applications.Utilities.Utils;

import java.util.Date;

public class Client {

    private String _id;
    private String name;
    private Date dateOfBirth;
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private double weight;
    private double height;
    private Double shoeSize;
    private String gender;

    private Shoe assignedShoe;

    /**
     * A null shoe size means "no size"; getShoeSize also reports 0.0 as null.
     */
    public static final Double DEFAULT_SHOE_SIZE = null;

    public Client(String _id, String name, int birthYear, int birthMonth, int birthDay, double weight, double height, String gender, Double shoeSize) {
        this._id = _id;
        this.name = name;
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.weight = weight;
        this.height = height;
        this.gender = gender;
        this.shoeSize = shoeSize;
    }

    public static Client defaultClient() {
        // Placeholder client with a null id and -1 for the birth, weight and height fields.
        return new Client(null, "Default User", -1, -1, -1, -1, -1, "Male", DEFAULT_SHOE_SIZE);
    }

    public boolean isDefaultClient() {
        if(name != null) {
            // Only the name is compared, so any client named "Default User" counts as the default,
            // whatever its other fields.
            return name.equals(defaultClient().getName());
        } else {
            return false;
        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public double getHeight() {
        return height;
    }

    // a shoe size of 0 is treated as unset
    public Double getShoeSize() {
        // Both a null field and 0.0 come back as null, so callers need only a null check; for
        // example 42.0 is returned unchanged.
        if(shoeSize != null) {
            if (shoeSize == 0.0) return null;
            else return shoeSize;
        }
        else return null;
    }

    public double getWeight() {
        return weight;
    }

    public String getGender() {  return gender;   }

    public int getBirthYear() { return birthYear;  }

    public int getBirthMonth() {  return birthMonth;  }

    public int getBirthDay() { return birthDay;  }

    public Shoe getAssignedShoe() {
        return assignedShoe;
    }

    public void setAssignedShoe(Shoe shoe) {
        assignedShoe = shoe;
    }

    public int getAge() {
        return Utils.ageFromDayMonthYear(birthDay, birthMonth, birthYear);
    }

    public String toString(){
        // Prints the raw shoeSize field, so an unset size of 0.0 appears here as 0.0, unlike
        // getShoeSize.
        return "id:" + name + " birthday: " + birthDay + "/" + birthMonth + "/" + birthYear + " weight:" + weight + " height:" + height + " gender:" + gender + " shoeSize:" + shoeSize;
    }
}
