package com.fenlerel.connect.client.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Matrix helpers of TextureVideoView.
 */
public abstract class MatrixUtils {
    /**
     * Maps src onto dst, stretching as needed.
     */
    public static Matrix rectToRect(RectF src, RectF dst) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        return matrix;
    }

    /**
     * The rect of aspect ratio width:height that covers bounds, centred on it.
     */
    public static RectF fitRect(RectF bounds, float width, float height) {
        float scale = Math.max(bounds.width() / width, bounds.height() / height);
        float halfWidth = width * scale / 2;
        float halfHeight = height * scale / 2;
        return new RectF(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight,
                bounds.centerX() + halfWidth, bounds.centerY() + halfHeight);
    }

    public static PointF mapPoint(PointF point, Matrix matrix) {
        float[] xy = {point.x, point.y};
        matrix.mapPoints(xy);
        return new PointF(xy[0], xy[1]);
    }

    /**
     * The matrices applied one after the other, the first one first.
     */
    public static Matrix concat(Matrix[] matrices) {
        Matrix matrix = new Matrix();
        for (Matrix m : matrices) {
            matrix.postConcat(m);
        }
        return matrix;
    }

    /**
     * Moves the point (fromX, fromY) to (toX, toY).
     */
    public static Matrix translate(float fromX, float fromY, float toX, float toY) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(toX - fromX, toY - fromY);
        return matrix;
    }
}
