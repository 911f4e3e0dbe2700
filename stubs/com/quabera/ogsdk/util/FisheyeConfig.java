// Stand-in for the fisheye SDK's com.quabera.ogsdk.util.FisheyeConfig: where the image circle of a fisheye lens lies
// in the texture (centre and radius in texture pixels) and the field of view it spans across and down (degrees).
package com.quabera.ogsdk.util;

public class FisheyeConfig {
    final int centerX;
    final int centerY;
    final double fovX;
    final double fovY;
    final double radius;

    public FisheyeConfig(int centerX, int centerY, double fovX, double fovY, double radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.fovX = fovX;
        this.fovY = fovY;
        this.radius = radius;
    }
}
