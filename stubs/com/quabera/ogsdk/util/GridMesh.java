// Stand-in for the fisheye SDK's com.quabera.ogsdk.util.GridMesh: the triangle mesh that lays a fisheye image on the
// unit sphere. A grid of square cells is laid over the image; each cell wholly inside the image circle gives two
// triangles whose corners are put on the sphere by the equidistant fisheye model (the angle from the lens axis, +z,
// grows in step with the distance from the circle's centre). Each corner is x, y, z, u, v, with u and v the corner's
// place in the texture (0..1).
package com.quabera.ogsdk.util;

public class GridMesh {
    private double[] triangles = new double[0];

    /**
     * @param cellSize grid cell side, in texture pixels
     * @param meshWidth width of the part of the texture the grid covers, in pixels; meshHeight likewise
     * @param plateCarree false: the grid lies on the image itself (laying it out in longitude/latitude is not done here)
     * @param rawTextureCoordinates true: u and v are the grid corners' own places in the texture (no remapping is done here)
     */
    public void GenerateMesh(double cellSize, FisheyeConfig config, int meshWidth, int meshHeight,
            int textureWidth, int textureHeight, boolean plateCarree, boolean rawTextureCoordinates) {
        if (plateCarree || !rawTextureCoordinates) {
            throw new IllegalArgumentException("Only the image grid with raw texture coordinates is built");
        }
        int columns = (int) Math.round(meshWidth / cellSize);
        int rows = (int) Math.round(meshHeight / cellSize);
        double[] mesh = new double[columns * rows * 2 * 15];
        int count = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                double[] c00 = corner(config, column * cellSize, row * cellSize, textureWidth, textureHeight);
                double[] c10 = corner(config, (column + 1) * cellSize, row * cellSize, textureWidth, textureHeight);
                double[] c01 = corner(config, column * cellSize, (row + 1) * cellSize, textureWidth, textureHeight);
                double[] c11 = corner(config, (column + 1) * cellSize, (row + 1) * cellSize, textureWidth, textureHeight);
                if (c00 == null || c10 == null || c01 == null || c11 == null) {
                    continue;
                }
                for (double[] vertex : new double[][] {c00, c10, c11, c00, c11, c01}) {
                    System.arraycopy(vertex, 0, mesh, count, 5);
                    count += 5;
                }
            }
        }
        triangles = java.util.Arrays.copyOf(mesh, count);
    }

    /** The corner at texture pixel (x, y) as x, y, z, u, v; null outside the image circle. */
    private static double[] corner(FisheyeConfig config, double x, double y, int textureWidth, int textureHeight) {
        double dx = (x - config.centerX) / config.radius;
        double dy = (config.centerY - y) / config.radius;
        if (Math.hypot(dx, dy) > 1.0) {
            return null;
        }
        double angleX = Math.toRadians(dx * config.fovX / 2.0);
        double angleY = Math.toRadians(dy * config.fovY / 2.0);
        double theta = Math.hypot(angleX, angleY);
        double phi = Math.atan2(angleY, angleX);
        return new double[] {
                Math.sin(theta) * Math.cos(phi), Math.sin(theta) * Math.sin(phi), Math.cos(theta),
                x / textureWidth, y / textureHeight};
    }

    public int GetTriangleCount() {
        return triangles.length / 15;
    }

    /** 15 values per triangle: x, y, z, u, v of each of its three corners. */
    public double[] GetTriangles() {
        return triangles;
    }
}
