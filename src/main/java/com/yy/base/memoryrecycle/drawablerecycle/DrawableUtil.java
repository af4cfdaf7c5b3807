/*
 * Builds drawables for views: it loads a resource drawable through the application context's
 * Resources and creates GradientDrawable shapes with rounded corners and an optional solid color.
 * The single-radius overloads treat the radius as dip and convert it to pixels, while the
 * per-corner overload uses its array as given.
 */
package com.yy.base.memoryrecycle.drawablerecycle;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.ResolutionUtils;

public class DrawableUtil {
    /**
     * A Resources.NotFoundException for a missing id reaches the caller unchanged.
     */
    public static Drawable getDrawable(int id) throws Resources.NotFoundException {
        Drawable result = null;
        try {
            result = RuntimeContext.sApplicationContext.getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            throw e;
        }
        return result;
    }

    public static GradientDrawable getRoundDrawable(int radius, @ColorInt int color) {
        GradientDrawable shape = getRoundDrawable(radius);
        shape.setColor(color);
        return shape;
    }

    /**
     * radii follows GradientDrawable.setCornerRadii: eight values, an x/y pair per corner from
     * top-left clockwise, in pixels with no dip conversion.
     */
    public static GradientDrawable getRoundDrawable(float[] radii, @ColorInt int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radii);
        shape.setColor(color);
        return shape;
    }

    public static GradientDrawable getRoundDrawable(int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ResolutionUtils.dip2Px(radius));
        return shape;
    }
}
