/*
 * Checks that CameraUtils.getOptimalPreviewSize ranks aspect ratio before height, and returns null
 * when there are no sizes.
 */
package com.renteno.selfieflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraUtilsTest {
    @Test
    public void previewSizeMatchesAspectRatioFirstThenHeight() {
        // Camera.Size is an inner class, so an opened camera is needed to build sizes.
        Camera camera = Camera.open();
        Camera.Size small4x3 = camera.new Size(320, 240), wide = camera.new Size(1280, 720), smallWide = camera.new Size(640, 360);
        Point wideWindow = new Point(800, 450);

        assertEquals(wide, CameraUtils.getOptimalPreviewSize(Arrays.asList(small4x3, wide), wideWindow));
        // The target ratio is 800 / 450 = 1.778, and 1280x720 and 640x360 both match it within
        // 0.001. The height then decides: 640x360 differs from 450 by 90, against 270 for
        // 1280x720.
        assertEquals(smallWide, CameraUtils.getOptimalPreviewSize(Arrays.asList(wide, small4x3, smallWide), wideWindow));
        assertNull(CameraUtils.getOptimalPreviewSize(Collections.<Camera.Size>emptyList(), wideWindow));
    }
}
