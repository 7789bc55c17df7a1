package com.bradavan.ar.geo.math;

/**
 * A 4D vector, used for quaternions (x, y, z vector part, w scalar part).
 */
public class Point4D {
    public double x;
    public double y;
    public double z;
    public double w;
}
