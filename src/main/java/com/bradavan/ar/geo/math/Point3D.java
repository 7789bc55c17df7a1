/*
 * A plain mutable holder of three doubles; its public fields start at zero.
 */
package com.bradavan.ar.geo.math;

/**
 * A 3D vector.
 */
public class Point3D {
    public double X;
    public double Y;
    public double Z;

    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        X = x;
        Y = y;
        Z = z;
    }
}
