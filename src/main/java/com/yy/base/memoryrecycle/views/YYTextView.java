/*
 * A text view that reports background, visibility and attach/detach events to DrawableRecycler so
 * backgrounds can be released and restored. It can round the corners of a color or gradient
 * background, from XML attributes or setRadius, and mirrors left and right corners in RTL. Once a
 * radius is set, every later background is rounded again, with radiusDrawable stopping the
 * recursion. It keeps the requested ellipsize in mRealEllipsize, clears it while detached and
 * restores it on attach. It can also shrink width to the widest line, guards drawing against known
 * exceptions on some API levels, and moves tag writes onto the main thread.
 */
package com.yy.base.memoryrecycle.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.memoryrecycle.drawablerecycle.DrawableRecycler;
import com.yy.base.memoryrecycle.drawablerecycle.DrawableUtil;
import com.yy.base.utils.LanguageUtils;
import com.yy.base.utils.SystemUtils;
import com.yy.base.utils.ToastUtils;

public class YYTextView extends AppCompatTextView implements IRecycleView{

    private static final String TAG = "YYTextView";

    /**
     * When true, onMeasure narrows the width to the widest laid-out line plus padding, but only
     * under an UNSPECIFIED width spec.
     */
    private boolean isNoWrapSpace = false;
    /**
     * True only while setBackgroundDrawable or setBackgroundResource runs; getBackground skips the
     * recycler hooks during that time.
     */
    private boolean mSettingDrawable;
    private boolean mIsAttachToWindow;
    /**
     * Corner radii in setCornerRadii order after any RTL swap; null until setRadius is called, and
     * while null setBackground adds no rounding.
     */
    private float[] radius;
    /**
     * The drawable last installed by updateRadiusBackground; setBackground compares against it by
     * identity to avoid re-rounding its own result.
     */
    private Drawable radiusDrawable;
    /**
     * Ellipsize the caller asked for, re-applied on attach because detach clears the one in
     * effect.
     */
    private TextUtils.TruncateAt mRealEllipsize;

    public YYTextView(Context context) {
        super(context);
        adjustEllipsize();
        // With null attrs init returns at once, so code-built instances read no XML attributes and
        // log no creation.
        init(null);
        mRealEllipsize=getEllipsize();
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        super.setEllipsize(where);
        // Attach and detach call super.setEllipsize, so only outside callers update the stored
        // value.
        mRealEllipsize=where;
    }

    public YYTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before init, which reads getBackground and so triggers the recycler hooks.
        DrawableRecycler.onAttributesUpdated(context,this,attrs);
        adjustEllipsize();
        init(attrs);
        mRealEllipsize=getEllipsize();
    }

    public YYTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DrawableRecycler.onAttributesUpdated(context,this,attrs);
        adjustEllipsize();
        init(attrs);
        mRealEllipsize=getEllipsize();
    }

    /**
     * Each corner falls back to radius; e.g. radius=8dp with top_left=0 gives corners 0,8,8,8 px
     * after getDimension. The corners pass in the order leftTop, rightTop, rightBottom,
     * leftBottom.
     */
    private void init(AttributeSet attrs) {
        if(attrs == null){
            return;
        }
        logCreate();
        TypedArray a = getResources().obtainAttributes(attrs, R.styleable.YYTextView);
        isNoWrapSpace = a.getBoolean(R.styleable.YYTextView_no_wrap_space, false);

        if (getBackground() instanceof ColorDrawable){
            if (a.hasValue(R.styleable.YYTextView_radius)) {
                float fRadius = a.getDimension(R.styleable.YYTextView_radius, -1);
                float fLeftTop = a.getDimension(R.styleable.YYTextView_top_left,fRadius);
                float fRightTop = a.getDimension(R.styleable.YYTextView_top_right, fRadius);
                float fLeftBottom = a.getDimension(R.styleable.YYTextView_bottom_left, fRadius);
                float fRightBottom = a.getDimension(R.styleable.YYTextView_bottom_right, fRadius);
                setRadius(fLeftTop,fRightTop,fRightBottom,fLeftBottom);
            }
        }
        a.recycle();
    }

    /**
     * The same view-create record YYRecyclerView makes.
     */
    private void logCreate() {
        if (SystemUtils.isShowEnvSetting()) {
            PerfActionLog.add("ViewCreate_YYTextView");
        }
    }

    /**
     * One pixel value for all four corners.
     */
    public void setRadius(float fRadius){
        setRadius(fRadius,fRadius,fRadius,fRadius);
    }

    /**
     * Each corner fills an x/y pair, from top-left clockwise. E.g. leftTop=8, rightTop=0 gives
     * {8,8,0,0,…} in LTR but {0,0,8,8,…} in RTL, so the round corner shows at the top-right. Edit
     * mode always takes the LTR branch.
     */
    public void setRadius(float leftTop, float rightTop,float rightBottom,float  leftBottom) {
        //RTL布局下左右圆角互换
        if ( isInEditMode() || LanguageUtils.isLtr() ){
            radius = new float[]{leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom};
        }else{
            radius = new float[]{rightTop, rightTop, leftTop, leftTop, leftBottom, leftBottom, rightBottom, rightBottom};
        }
        updateRadiusBackground(radius);
    }

    /**
     * A ColorDrawable is replaced by a new rounded shape of the same color, and a GradientDrawable
     * gets its radii changed on the same instance. Any other background is left as is and
     * radiusDrawable keeps its old value.
     */
    private void updateRadiusBackground(float[] radius) {
        if (getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) getBackground()).getColor();
            radiusDrawable = DrawableUtil.getRoundDrawable(radius, color);
            setBackground(radiusDrawable);
        }else if (getBackground() instanceof GradientDrawable){
            GradientDrawable gradientDrawable = (GradientDrawable) getBackground();
            gradientDrawable.setCornerRadii(radius);
            radiusDrawable = gradientDrawable;
            setBackground(radiusDrawable);
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
        if(radius==null){
            return;
        }
        if(drawable==radiusDrawable){
            return;
        }
        updateRadiusBackground(radius);
    }

    private void adjustEllipsize() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) { //5.0以下
            // maxLines already holds XML values here because the super constructor has run.
            if (getMaxLines() == 1) {  //单行
                setEllipsize(null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isNoWrapSpace) {
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                int textWidth = (int) Math.ceil(getMaxLineWidth(getLayout()));
                int textHeight = getMeasuredHeight();
                setMeasuredDimension( Math.min(textWidth + getPaddingStart() + getPaddingEnd(), getMeasuredWidth()), textHeight);
            }
        }
    }

    private float getMaxLineWidth(Layout layout) {
        // Zero lines gives a width of 0.
        int lineCount = layout.getLineCount();
        float maxWidth = 0F;
        for(int i=0; i < lineCount; i++) {
            maxWidth = Math.max(layout.getLineWidth(i), maxWidth);
        }
        return maxWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        DrawableRecycler.onVisibilityChanged(this,visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before super so that isAttachToWindow already reports true during the recycler
        // callback.
        mIsAttachToWindow = true;
        super.onAttachedToWindow();
        DrawableRecycler.onAttachedToWindow(this);
        // Goes through super so mRealEllipsize stays unchanged.
        super.setEllipsize(mRealEllipsize);
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsAttachToWindow = false;
        super.onDetachedFromWindow();
        DrawableRecycler.onDetachedFromWindow(this);
        // Ellipsize stays off while detached, and onAttachedToWindow restores it.
        super.setEllipsize(null);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // The flag spans the recycler notice and the super call, so any getBackground reads in
        // between skip the recycler hooks.
        mSettingDrawable = true;
        DrawableRecycler.onBackgroundUpdated(this,drawable);
        super.setBackgroundDrawable(drawable);
        mSettingDrawable = false;
    }

    @Override
    public void setBackgroundResource(int resId) {
        mSettingDrawable = true;
        DrawableRecycler.onBackgroundUpdated(this,resId);
        super.setBackgroundResource(resId);
        mSettingDrawable = false;
    }

    @Override
    public boolean onPreDraw() {
        // From API 26, an IndexOutOfBoundsException in pre-draw is logged and returning true lets
        // the frame proceed. Debug builds also show a toast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                return super.onPreDraw();
            }catch (IndexOutOfBoundsException e){
                if(RuntimeContext.sIsDebuggable) {
                    ToastUtils.showToast(getContext(), "YYTextView onPreDraw IndexOutOfBoundsException", Toast.LENGTH_LONG);
                }
                MLog.error(TAG,e);
                return true;
            }
        }else {
            return super.onPreDraw();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // API 26+: IndexOutOfBoundsException is rethrown in debug builds and only logged
        // otherwise. API 20 and below: StackOverflowError is dropped silently on asus-brand
        // devices, rethrown in debug builds, and otherwise passed to the Monitor callback if one
        // is registered, then logged. API 21–25 has no guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                super.onDraw(canvas);
            } catch (IndexOutOfBoundsException e) {
                if(RuntimeContext.sIsDebuggable) {
                    throw new RuntimeException(e);
                }else{
                    MLog.error(TAG,"YYTextView ondraw, exception:",e.toString());
                }
            }
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
            try {
                super.onDraw(canvas);
            } catch (StackOverflowError ex) {
                if ("asus".equalsIgnoreCase(Build.BRAND)) {
                    return;
                }
                if(RuntimeContext.sIsDebuggable) {
                    throw new RuntimeException(ex);
                }else{
                    Monitor.IExceptionCallBack callBack = Monitor.getExceptionCallBack();
                    if(callBack != null){
                        callBack.onYYTextViewDrawException(ex);
                    }

                    MLog.error("YYTextView", "YYTextView ondraw, exception:", ex);
                }
            }
        }else {
            super.onDraw(canvas);
        }
    }

    @Override
    public Drawable getBackground() {
        // Lets DrawableRecycler act before and after each outside read. getBackgroundInner reads
        // without these hooks.
        if(!mSettingDrawable){
            DrawableRecycler.onGetBackground(this);
        }
        Drawable drawable = super.getBackground();
        if(!mSettingDrawable){
            DrawableRecycler.onGetBackgroundEnd(this);
        }
        return drawable;
    }

    @Override
    public void setBackgroundToNull() {
        // Calls super directly, so no recycler notice is sent and mSettingDrawable is not set.
        super.setBackgroundDrawable(null);
    }

    @Override
    public Drawable getBackgroundInner() {
        return super.getBackground();
    }

    @Override
    public boolean isAttachToWindow() {
        return mIsAttachToWindow;
    }

    @Override
    public boolean closeAutoRecycleDrawables() {
        // Always false.
        return false;
    }

    @Override
    public void setTag(final int key, final Object tag) {
        // Off the main thread the tag is posted and set later on the UI thread, so an immediate
        // getTag from the caller may not see it yet.
        if(Looper.myLooper() == Looper.getMainLooper()){
            super.setTag(key, tag);
        }else{
            post(new ViewSetTagRunnable(this,key,tag));
        }
    }

    @Override
    public Object getTag(int key) {
        // Any exception is logged and turned into null, the same result as a tag that is absent.
        try {
            return super.getTag(key);
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
        return null;
    }

    private void checkViewLevel() {
        // Depth counts this view as 1. Above 20 logs an error marked as a bug, 16–20 an error
        // asking for a check, otherwise info.
        int level = getLevelInWindow(1, this);
        if (level > 15) {
            String resourceName;
            try {
                resourceName = getResources().getResourceEntryName(getId());
            } catch (Resources.NotFoundException e) {
                resourceName = "unkown";
            }
            if (level > 20) {
                MLog.error("ViewLevel", "fix bug level:%d textView id:%d name:%s",
                        level, getId(), resourceName);
            } else {
                MLog.error("ViewLevel", "check level:%d textView id:%d name:%s", level, getId(), resourceName);
            }
        } else {
            MLog.info("ViewLevel", "level:%d textView id:%d",level, getId());
        }
    }

    private int getLevelInWindow(int level, View child) {
        // Climbs while the parent is a View. E.g. this → LinearLayout → a root whose parent is not
        // a View gives 3.
        if (child == null || child.getParent() == null) {
            return level;
        }

        if (!(child.getParent() instanceof View)) {
            return level;
        }

        level++;
        return getLevelInWindow(level, (View) child.getParent());

    }

    public void setNoWrapSpace(boolean isNoWrapSpace) {
        // No layout is requested here, so the change shows at the next measure.
        this.isNoWrapSpace = isNoWrapSpace;
    }

    public boolean isNoWrapSpace() {
        return isNoWrapSpace;
    }
}
