package com.bradavan.ar.geo.math;

/**
 * Operations that fill matrices.
 */
public class MatrixOp {

    /**
     * Writes into m the rotation that takes world coordinates into the frame of the unit quaternion
     * q, where q (as the rotation vector sensor gives it) turns the device frame into the world
     * frame. This is the transpose of SensorManager.getRotationMatrixFromVector's matrix.
     */
    public static void quatToMatrix(Point4D q, Matrix m) {
        double xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        double xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        double wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        m.set(1 - 2 * (yy + zz), 2 * (xy + wz), 2 * (xz - wy),
              2 * (xy - wz), 1 - 2 * (xx + zz), 2 * (yz + wx),
              2 * (xz + wy), 2 * (yz - wx), 1 - 2 * (xx + yy));
    }
}
