package com.obvolor.app.obvolor.applications.Measure.Physilog;

public class SensorValue {

    /*
     * Represents a data sensor assuming that :
     *      - Can contain only one value
     *      - can have multiple values, which can have a minimum, and a maximum value
     */

    private String name;
    private float[] value;
    private boolean hasRange;
    private float[] range;
    private int nbChannels;

    public SensorValue(String name, int nbChannels) {
        this.nbChannels = nbChannels;
        this.name = name;
        value = new float[nbChannels];
        hasRange = false;
    }

    public SensorValue(String name, int nbChannels, float min, float max) {
        this.name = name;
        this.nbChannels = nbChannels ;

        hasRange = true ;

        value = new float[nbChannels];
        range = new float[2] ;
        range[0] = min;
        range[1] = max;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this value.
     */
    public float[] getValue() {return value;}
    /**
     * Writes indexes 0 to 2, so the value must have at least three channels or this throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setValue(float x, float y, float z) {
        value[0] = x;
        value[1] = y;
        value[2] = z;
    }
    public void setValue(float x) {value[0] = x;}

    public String getName() {return name;}
    public int getNbChannels() {return nbChannels;}

    public boolean hasRange() {return hasRange;}
    /**
     * Null when built without min and max; check hasRange() first.
     */
    public float[] getRange() {return range;}

}
