package com.bradavan.ar.geo.math;

/**
 * A 3x3 rotation matrix, stored by rows; a new one is the identity.
 */
public class Matrix {
    double[][] _m = new double[3][3];

    public Matrix() {
        _m[0][0] = 1;
        _m[1][1] = 1;
        _m[2][2] = 1;
    }

    public Matrix(Matrix matrix) {
        for (int i = 0; i < 3; i++)
            System.arraycopy(matrix._m[i], 0, _m[i], 0, 3);
    }

    /**
     * Becomes the rotation by angle radians about the Z axis.
     */
    public void toZRot(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        set(c, -s, 0,
            s, c, 0,
            0, 0, 1);
    }

    /**
     * Becomes the rotation by angle radians about the X axis.
     */
    public void toXRot(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        set(1, 0, 0,
            0, c, -s,
            0, s, c);
    }

    void set(double a1, double a2, double a3, double b1, double b2, double b3, double c1, double c2, double c3) {
        _m[0][0] = a1; _m[0][1] = a2; _m[0][2] = a3;
        _m[1][0] = b1; _m[1][1] = b2; _m[1][2] = b3;
        _m[2][0] = c1; _m[2][1] = c2; _m[2][2] = c3;
    }

    /**
     * This matrix becomes this x n, so n acts on a vector before the old value of this one.
     */
    public void prod(Matrix n) {
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i][j] = _m[i][0] * n._m[0][j] + _m[i][1] * n._m[1][j] + _m[i][2] * n._m[2][j];
        _m = r;
    }

    /**
     * Returns this matrix applied to v.
     */
    public Point3D transform(Point3D v) {
        return new Point3D(
                _m[0][0] * v.X + _m[0][1] * v.Y + _m[0][2] * v.Z,
                _m[1][0] * v.X + _m[1][1] * v.Y + _m[1][2] * v.Z,
                _m[2][0] * v.X + _m[2][1] * v.Y + _m[2][2] * v.Z);
    }
}
