/*
 * Checks whether an image carries a marker of dark and bright blocks in its corners. Each bit is
 * read by averaging one byte down a short pixel column and comparing that average with an
 * intensity threshold. testTechProtectImageData stores the buffer and geometry in fields, then
 * getTechProtectValue builds multi-bit numbers from getTechProtectBitValue, which reads those
 * fields, so they must be set before any bit is read. The block size follows a resolution state
 * that persists between calls and cycles through three scales until the width and height decoded
 * from the top corners match the real ones. Mismatches are tolerated for a grace period before
 * Invalid is reported, and the bottom-left corner also supplies a post-processed flag and camera
 * orientation.
 */
package com.quabera.ogsdk.util;

import java.nio.ByteBuffer;

public class TechProtect {

    private static final String TAG = "TechProtect";

    public enum Corner {
        eTopLeft,
        eTopRight,
        eBottomLeft,
        eBottomRight
    }

    public enum PixelFormat {
        eRGB,
        eRGBA,
        eYUV
    }

    public enum Result {
        OK,
        Invalid
    }

    private static final boolean _DEBUG_ = false;

    private static final int cScheme_BitOffset = 0;
    private static final int cScheme_BitCount = 4;

    /**
     * Bit positions count blocks from the left of a corner strip: top-left holds the 4-bit scheme
     * (bits 0-3) and 12-bit width (bits 4-15), top-right the 4-bit table index and 12-bit height,
     * bottom-left the post-processed flag (bit 0) and orientation (bits 1-2).
     */
    private static final int cCameraOrientation_BitOffset = 1;
    private static final int cCameraOrientation_BitCount = 2;

    private static final int cIsPostProcessed_BitOffset = 0;
    private static final int cIsPostProcessed_BitCount = 1;

    private static final int cTechProtect_BitOffset = 0;
    private static final int cTechProtect_BitCount = 4;

    private static final int cEncryptedImageWidth_BitOffset = 4;
    private static final int cEncryptedImageWidth_BitCount = 12;

    private static final int cEncryptedImageHeight_BitOffset = 4;
    private static final int cEncryptedImageHeight_BitCount = 12;

    private enum Resolution {
        eFullResolution,
        eThreeQuartersResolution,
        eHalfResolution
    }

    /**
     * Each corner strip is 16 blocks wide with one bit per block, which is why the right-hand
     * corners start 16 block widths before the end of the row.
     */
    private static final int cBlocksPerCorner = 16;

    /**
     * A column average above 20 reads as 1, so a block reads as 0 only when its sampled bytes are
     * mostly dark.
     */
    private static final byte cIntensityThreshold = (byte) 20;
    /**
     * Compared against whole-second ticks from getTickCount.
     */
    private static final int FAILURE_TIMEOUT = 10; // 10 seconds

    private int m_bPostProcessedImage;
    private int m_bCameraOrientation;

    /**
     * Kept across calls: after a match it stays at the matching scale, so the next image is tried
     * at that scale first.
     */
    private Resolution m_resolution = Resolution.eFullResolution;

    private ByteBuffer m_image;
    private int m_height;
    private int m_bytesPerPixel = 3;
    /**
     * Row stride in bytes, used to step down one pixel row; it can be larger than the width in
     * bytes.
     */
    private int m_imageRowBytes;
    private int m_imageWidthBytes;
    private int m_pixelsPerBlockWidth;
    private int m_pixelsPerBlockHeight;
    private int m_bytesPerBlockWidth = 0;
    /**
     * Second of the first failed check in the current run of failures; 0 means no failure is
     * pending.
     */
    private long m_lastInvalidValueStart;

    /**
     * Sixteen entries indexed by the 4-bit value from the top-right corner; the chosen byte, read
     * unsigned, is subtracted from both encoded dimensions.
     */
    private byte[] m_techProtectValue = {
            (byte) 0b10000000, (byte) 0b00111000, (byte) 0b11010010, (byte) 0b10000001,
            (byte) 0b01001001, (byte) 0b01110110, (byte) 0b10000010, (byte) 0b11011010,
            (byte) 0b10011010, (byte) 0b10000110, (byte) 0b01101111, (byte) 0b10101111,
            (byte) 0b10001011, (byte) 0b10110000, (byte) 0b11110001, (byte) 0b10011100
    };

    public TechProtect() {
        m_lastInvalidValueStart = 0;
        m_bCameraOrientation = 0;
        m_bPostProcessedImage = 0;
    }

    public boolean getImagePostProcessedStatus() {
        return m_bPostProcessedImage != 0;
    }

    /**
     * Orientation 1 gives 0 and 2 gives -90; 0 and 3, including the state before any scheme read,
     * give 90.
     */
    public int getCameraWallMount() {
        int angle = 90;
        switch (m_bCameraOrientation) {
            case 1:
                angle = 0;
                break;
            case 2:
                angle = -90;
                break;
        }
        return angle;
    }

    /**
     * Bits are read with absolute indexes, so an image too small for the corner strips makes the
     * reads throw IndexOutOfBoundsException.
     */
    public Result testTechProtectImageData(PixelFormat pixelFormat, ByteBuffer imageData, int imageRowBytes, int imageWidth, int imageHeight) {
        final int cMaxRetries = 3;
        m_image = imageData;
        m_height = imageHeight;

        // Bytes per pixel set the sample stride: 3, 4, or 1 for eYUV.
        switch (pixelFormat) {
            case eRGB: m_bytesPerPixel = 3; break;
            case eRGBA: m_bytesPerPixel = 4; break;
            case eYUV: m_bytesPerPixel = 1; break;
        }

        // Taken once before the retries and used for the timeout comparison below.
        long currentTick = getTickCount();

        m_imageRowBytes = imageRowBytes;
        m_imageWidthBytes = imageWidth * m_bytesPerPixel;
        int resolutionMultiplier = 8; // scale the values by a factor of 8
        float resolutionFactor = 1;
        // Three attempts cover every scale, and because each miss advances m_resolution, three
        // misses bring it back to where it started.
        for (int retryCount = 0; retryCount < cMaxRetries; retryCount++) {
            switch(m_resolution) {
                case eFullResolution:
                    resolutionMultiplier = 8;
                    resolutionFactor = 1.0f;
                    m_pixelsPerBlockWidth = 4;
                    m_pixelsPerBlockHeight = 8;
                    m_bytesPerBlockWidth = 4 * m_bytesPerPixel;
                    break;
                case eThreeQuartersResolution:
                    resolutionMultiplier = 8;
                    resolutionFactor = 0.75f;
                    m_pixelsPerBlockWidth = 3;
                    m_pixelsPerBlockHeight = 6;
                    m_bytesPerBlockWidth = 3 * m_bytesPerPixel;
                    break;
                case eHalfResolution:
                    resolutionMultiplier = 8;
                    resolutionFactor = 0.5f;
                    m_pixelsPerBlockWidth = 2;
                    m_pixelsPerBlockHeight = 4;
                    m_bytesPerBlockWidth = 2 * m_bytesPerPixel;
                    break;
            }

            // extract and check the scheme identifier
            int techProtectIndex = getTechProtectValue(Corner.eTopLeft, cTechProtect_BitOffset, cTechProtect_BitCount);
            // Only scheme 1 is decoded; any other value counts as a miss at this scale.
            if (techProtectIndex == 1) {
                // extract the tech protection index
                techProtectIndex = getTechProtectValue(Corner.eTopRight, cTechProtect_BitOffset, cTechProtect_BitCount);
                // extract the encoded width and height
                int encodedWidth = getTechProtectValue(Corner.eTopLeft, cEncryptedImageWidth_BitOffset, cEncryptedImageWidth_BitCount);
                int encodedHeight = getTechProtectValue(Corner.eTopRight, cEncryptedImageHeight_BitOffset, cEncryptedImageHeight_BitCount);
                // extract the tech protection biasing value
                int techProtectBiasValue = m_techProtectValue[techProtectIndex];

                // extract the image post-processed flag
                m_bPostProcessedImage = getTechProtectValue(Corner.eBottomLeft, cIsPostProcessed_BitOffset, cIsPostProcessed_BitCount);

                // extract the camera orientation
                m_bCameraOrientation = getTechProtectValue(Corner.eBottomLeft, cCameraOrientation_BitOffset, cCameraOrientation_BitCount);

                // test the encoded values vs the actual values
                if (((int) ((encodedWidth-(techProtectBiasValue & 0xff))*resolutionMultiplier*resolutionFactor) == imageWidth) &&
                    ((int) ((encodedHeight-(techProtectBiasValue & 0xff))*resolutionMultiplier*resolutionFactor) == imageHeight)) {
                    // Example: if an encoded value minus the bias is 80, the decoded size is
                    // 80*8=640 at full scale, (int)(640*0.75)=480 at three quarters and 320 at
                    // half; a match on both dimensions clears the failure timer.
                    m_lastInvalidValueStart = 0;
                    return Result.OK;
                }
            }
            // switch to the next resolution
            setNextResolution();
        }

        // The first failed call records its second and still returns OK, and later failures return
        // Invalid only once more than FAILURE_TIMEOUT seconds have passed, e.g. with a start of
        // 100 a call at 110 returns OK and one at 111 returns Invalid.
        if (m_lastInvalidValueStart != 0) {
            if ((currentTick - m_lastInvalidValueStart) > FAILURE_TIMEOUT)
                return Result.Invalid;
        } else {
            m_lastInvalidValueStart = getTickCount();
        }
        return Result.OK;
    }

    /**
     * Cycles full, three quarters, half, then back to full.
     */
    private void setNextResolution() {
        switch (m_resolution) {
            case eFullResolution:
                m_resolution = Resolution.eThreeQuartersResolution;
                break;
            case eThreeQuartersResolution:
                m_resolution = Resolution.eHalfResolution;
                break;
            case eHalfResolution:
                m_resolution = Resolution.eFullResolution;
                break;
        }
    }

    /**
     * Reads positions in increasing order and shifts each bit in at the low end, so the first
     * block is the most significant bit; blocks reading 0,0,0,1 give 1.
     */
    private int getTechProtectValue(Corner corner, int bitOffset, int bitCount) {
        int value = 0;
        for (int i = 0; i < bitCount; i++) {
            int bValue = getTechProtectBitValue(corner, bitOffset + i);
            value <<= 1;
            value |= bValue;
        }
        return value;
    }

    private int getTechProtectBitValue(Corner corner, int bitOffset) {
        // get the start offset for the selected corner
        int offset = 0;
        switch (corner) {
            case eTopLeft:
                offset = 0;
                break;
            case eTopRight:
                // Places the 16-block strip so it ends at the last byte of the row's pixel data.
                offset = m_imageWidthBytes - (m_bytesPerBlockWidth * cBlocksPerCorner);
                break;
            case eBottomLeft:
                // Starts m_pixelsPerBlockHeight rows above the bottom so the column average reads
                // exactly the last rows of the image.
                offset = (m_height - m_pixelsPerBlockHeight) * m_imageRowBytes;
                break;
            case eBottomRight:
                offset = (m_height - m_pixelsPerBlockHeight) * m_imageRowBytes + (m_imageWidthBytes - (m_bytesPerBlockWidth * cBlocksPerCorner));
                break;
        }

        // move to the  current bit in the current corner
        offset += (bitOffset * ((m_bytesPerBlockWidth)));

        // move to the horizontal center of the column for the current bit in the current corner
        offset += ((m_pixelsPerBlockWidth / 2) * m_bytesPerPixel);

        // compute the average pixel intensity of the column
        int sum = 0;
        int count = 0;
        // Samples only the first byte of the pixel at the block's horizontal center; with RGB at
        // full scale a block is 12 bytes wide and the sample sits 6 bytes in.
        for (int i = 0; i < m_pixelsPerBlockHeight; i++) {
            // Absolute get leaves the buffer position unchanged, and the mask reads the byte as
            // 0-255.
            int value = ((int) m_image.get(offset)) & 0xFF; // pixel value
            sum += value;
            offset += m_imageRowBytes;
            count++;
        }
        // count equals m_pixelsPerBlockHeight, which is at least 4, so it is never zero.
        int avg = sum / count;

        // threshold the pixel intensity and return the bFlag
        return avg > cIntensityThreshold ? 1 : 0;
    }

    /**
     * Whole seconds since the epoch, the same unit as FAILURE_TIMEOUT.
     */
    private long getTickCount() {
        return (System.currentTimeMillis()) / 1000; // in seconds
    }
}
