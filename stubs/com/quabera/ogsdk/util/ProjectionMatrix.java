// Stand-in for the fisheye SDK's com.quabera.ogsdk.util.ProjectionMatrix: a 4x4 model-view-projection matrix built
// step by step. Each step applies after the ones before it (it multiplies the matrix from the left), so the first
// call transforms a vertex first; get() gives the matrix column-major, as OpenGL reads it.
package com.quabera.ogsdk.util;

public class ProjectionMatrix {
    /** Row-major. */
    private double[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void rotateXAxis(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        apply(new double[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1});
    }

    public void rotateZAxis(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        apply(new double[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    public void scale(double x, double y, double z) {
        apply(new double[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    public void translate(double x, double y, double z) {
        apply(new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    /** Perspective with a vertical field of view of fovDegrees over a width x height view. */
    public void frustrum(double fovDegrees, double near, double far, int width, int height) {
        double f = 1.0 / Math.tan(Math.toRadians(fovDegrees) / 2.0);
        double aspect = height == 0 ? 1.0 : (double) width / height;
        apply(new double[] {
                f / aspect, 0, 0, 0,
                0, f, 0, 0,
                0, 0, (far + near) / (near - far), 2.0 * far * near / (near - far),
                0, 0, -1, 0});
    }

    public double[] get() {
        double[] columnMajor = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                columnMajor[column * 4 + row] = m[row * 4 + column];
            }
        }
        return columnMajor;
    }

    private void apply(double[] step) {
        double[] product = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int k = 0; k < 4; k++) {
                    product[row * 4 + column] += step[row * 4 + k] * m[k * 4 + column];
                }
            }
        }
        m = product;
    }
}
