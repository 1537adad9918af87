/*
 * Draws a fixed number of rows from a string list that repeats without end, with a white band
 * behind the middle row and text that grows as it nears that band. Touches go through a
 * GestureDetector that drags the view or flings an OverScroller with no Y limits, and scrollY is
 * reduced modulo the list height to pick which items fill the rows. onDraw rebuilds the row
 * indexes each frame. After the finger lifts, computeScroll moves the nearest row boundary to the
 * top edge and then passes the middle row's index and text to the listener. Items, row count, row
 * height, text size and scale come from XML attributes that the constructor checks.
 */
package com.cymezo.photocollector.widget;

import com.cymezo.photocollector.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A vertical picker that scrolls endlessly through its items and highlights the centered one.
 */
public final class LoopScrollView extends View {

    private static final String TAG = LoopScrollView.class.getSimpleName();

    /**
     * Public holder whose only member, the private getTag, returns TAG through the nested-class
     * access.
     */
    public static final Companion Companion = new Companion();

    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; computeScroll does no snapping while it is
     * set.
     */
    private boolean touching;
    /**
     * Called with the selected item's index in items and its text; may stay null.
     */
    private Function2<? super Integer, ? super String, Unit> onItemSelectedListener;
    /**
     * Default of 3 rows, replaced by the attribute; it must be positive and odd so one row sits
     * exactly in the middle.
     */
    private int maxVisibleItemCount = 3;
    private float itemHeight;
    private float normalTextSize;
    private float maxTextScale;
    private int selectedTextColor;
    private int normalTextColor;
    private final Paint textPaint;
    private final Paint highlightPaint;
    private final OverScroller scroller;
    /**
     * Item index for each drawn slot, top to bottom, starting with the partial row above the top
     * edge; computeScroll reads the middle slot.
     */
    private final Integer[] visibleItemIndexes;
    private final Rect textBounds;
    private final GestureDetector gestureDetector;
    private List<String> items;

    private static final String getTAG() {
        return LoopScrollView.Companion.getTag();
    }

    public LoopScrollView(Context context) throws Throwable {
        this(context, null);
    }

    public LoopScrollView(Context c, AttributeSet attrs) throws Throwable {
        this(c, attrs, 0);
    }

    public LoopScrollView(Context c, AttributeSet attrs, int defStyleAttr) throws Throwable {
        super(c, attrs, defStyleAttr);
        Context context = this.getContext();
        // Defaults of 56dp per row and 19sp text, converted to pixels before the XML attributes
        // may override them.
        this.itemHeight = DimensionUtils.toPixels(context, 56.0F, TypedValue.COMPLEX_UNIT_DIP);
        context = this.getContext();
        this.normalTextSize = DimensionUtils.toPixels(context, 19.0F, TypedValue.COMPLEX_UNIT_SP);
        this.maxTextScale = 2.0F;
        this.selectedTextColor = Color.BLACK;
        this.normalTextColor = Color.BLACK;
        this.textPaint = new Paint();
        this.highlightPaint = new Paint();
        this.scroller = new OverScroller(this.getContext());
        this.textBounds = new Rect();
        this.gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch catches the list; returning true lets the
                // detector follow the rest of the gesture.
                LoopScrollView.this.scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dy is the distance since the previous event and is positive when the finger
                // moves up, so the content follows the finger and scrollY grows.
                LoopScrollView.this.scrollBy(0, (int) dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Caps the speed at 2000 px/s in either direction while keeping the sign.
                float v = Math.abs(dy);
                if (v > 2000.0F) {
                    v = 2000.0F;
                }

                float velocityY = v * Math.signum(dy);
                LoopScrollView.this.scroller.forceFinished(true);
                // Velocity is negated because a downward fling reports positive velocity but must
                // lower scrollY; the Y bounds are open because the content wraps.
                LoopScrollView.this.scroller.fling(0, LoopScrollView.this.getScrollY(), 0, -(int) velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                LoopScrollView.this.invalidate();
                return true;
            }
        });
        new TextView(this.getContext());
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.LoopScrollView);
        // Each entry of the items attribute is copied as a String, in order.
        CharSequence[] itemTexts = typedArray.getTextArray(R.styleable.LoopScrollView_items);
        Collection<String> collection = new ArrayList<>(itemTexts.length);

        for (int index = 0; index < itemTexts.length; ++index) {
            collection.add(itemTexts[index].toString());
        }

        this.items = (List<String>) collection;
        if (this.items.isEmpty()) {
            throw new RuntimeException("items must not be empty");
        } else {
            this.maxVisibleItemCount = typedArray.getInt(R.styleable.LoopScrollView_maxVisibleItemCount, this.maxVisibleItemCount);
            if (this.maxVisibleItemCount <= 0 || this.maxVisibleItemCount % 2 == 0) {
                throw new RuntimeException("Invalid value of maxVisibleItemCount!");
            } else {
                // One slot more than the visible count, because while scrolling a partial item
                // shows at the bottom as well as at the top. updateVisibleItemIndexes below fills
                // every slot.
                this.visibleItemIndexes = new Integer[this.maxVisibleItemCount + 1];
                this.itemHeight = typedArray.getDimension(R.styleable.LoopScrollView_itemHeight, this.itemHeight);
                if (this.itemHeight < (float) 0) {
                    throw new RuntimeException("Invalid value of itemHeight!");
                } else {
                    this.normalTextSize = typedArray.getDimension(R.styleable.LoopScrollView_normalTextSize, this.normalTextSize);
                    if (this.normalTextSize < (float) 0) {
                        throw new RuntimeException("Invalid value of normalTextSize!");
                    } else {
                        // A plain number, the scale factor itself; 2 means the centered text is
                        // drawn at twice normalTextSize.
                        this.maxTextScale = typedArray.getFloat(R.styleable.LoopScrollView_maxTextScale, this.maxTextScale);
                        if (this.maxTextScale < (float) 0) {
                            throw new RuntimeException("Invalid value of maxTextScale!");
                        } else {
                            typedArray.recycle();
                            this.textPaint.setColor(this.normalTextColor);
                            this.textPaint.setTextSize(this.normalTextSize);
                            this.highlightPaint.setColor(Color.parseColor("#ffffff"));
                            // Fixed view height, e.g. 3 rows of 56px give 168px, the same value
                            // onMeasure enforces.
                            int height = (int) ((float) this.maxVisibleItemCount * this.itemHeight);
                            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
                            if (layoutParams == null) {
                                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            }

                            layoutParams.height = height;
                            this.setLayoutParams(layoutParams);
                            // Fills the slots once so computeScroll can read them before the first
                            // onDraw.
                            this.updateVisibleItemIndexes();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills visibleItemIndexes with the item indexes shown from the top, wrapping around the list.
     */
    private final void updateVisibleItemIndexes() {
        int contentHeight = this.getContentHeight();
        float centerOffset = this.getCenterOffset();
        // Reduces centerOffset into [0, contentHeight], even when negative, and takes the row it
        // falls in; e.g. 3 rows of 56px at scrollY -20 give centerOffset -28, then 168 - 28 = 140,
        // and 140 / 56 truncates to row 2.
        int topIndex = (int) ((centerOffset >= (float) 0 ? centerOffset % (float) contentHeight : (float) contentHeight - (float) (-centerOffset) % (float) contentHeight) / this.itemHeight);
        // Steps back one item, modulo size; the doubled size keeps the sum non-negative when
        // topIndex is 0. With 3 items at scrollY 0, topIndex 0 gives 2, so the slots are 2, 0, 1,
        // 2 and item 0 sits in the middle.
        int firstIndex = (topIndex + this.items.size() - 1 + this.items.size()) % this.items.size();
        int position = 0;
        int itemIndex = firstIndex;

        // Consecutive items wrap to index 0 after the last one.
        while (position < this.visibleItemIndexes.length) {
            this.visibleItemIndexes[position++] = itemIndex;
            itemIndex = (itemIndex + 1) % this.items.size();
        }

    }

    /**
     * Vertical center of the topmost visible item, in scrolled coordinates.
     */
    private final float getCenterOffset() {
        int contentHeight = this.getContentHeight();
        // Position of the top edge inside its row after wrapping; e.g. with 56px rows, scrollY 70
        // gives 14, so the result is 28 - 14 + 70 = 84.
        float offsetInItem = (this.getScrollY() >= 0 ? this.getScrollY() % contentHeight : contentHeight - -this.getScrollY() % contentHeight) % this.itemHeight;
        return this.itemHeight / (float) 2 - offsetInItem + (float) this.getScrollY();
    }

    private final int getContentHeight() {
        // Truncated to whole pixels; this is the period that scroll positions wrap on.
        return (int) ((float) this.items.size() * this.itemHeight);
    }

    public final void setOnItemSelectedListener(Function2<? super Integer, ? super String, Unit> listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void computeScroll() {
        // A fling or snap is still running, so apply its next position and ask for another frame,
        // which calls computeScroll again.
        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(0, this.scroller.getCurrY());
            this.invalidate();
        } else if (!this.touching) {
            // Once released, snap the nearest item to the center and report it when settled.
            float centerOffset = this.getCenterOffset();
            float halfItemHeight = this.itemHeight / (float) 2;
            float distance;
            // The centre lies above scrollY only when the top edge is more than half a row into
            // its row; then the distance is forward to the next boundary, otherwise back to the
            // current one. With 56px rows, scrollY 100 gives centre 84 and distance 12 (to 112),
            // while scrollY 70 gives centre 84 and distance -14 (to 56).
            if (centerOffset < (float) this.getScrollY()) {
                distance = halfItemHeight - ((float) this.getScrollY() - centerOffset);
            } else {
                distance = centerOffset - (float) this.getScrollY() - halfItemHeight;
            }

            // Scrolling moves whole pixels. Rounding up stops on the first pixel at or below the
            // row boundary, so a leftover under 1px counts as settled and that row stays first.
            int step = (int) Math.ceil(distance);
            if (step != 0) {
                this.scroller.startScroll(0, this.getScrollY(), 0, step);
                this.invalidate();
            } else {
                // Middle slot of the array filled by the last onDraw; this branch runs on every
                // pass that finds the view settled and released.
                int selectedIndex = this.visibleItemIndexes[this.maxVisibleItemCount / 2];
                Function2<? super Integer, ? super String, Unit> listener = this.onItemSelectedListener;
                if (listener != null) {
                    listener.invoke(selectedIndex, this.items.get(selectedIndex));
                }
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int middle = this.maxVisibleItemCount / 2;
        canvas.save();
        // Band behind the middle row; with 3 rows of 56px it spans scrollY+56 to scrollY+112.
        float highlightBottom = (float) this.getScrollY() + (float) (middle + 1) * this.itemHeight;
        canvas.drawRect(0.0F, highlightBottom - this.itemHeight, (float) this.getWidth(), highlightBottom, this.highlightPaint);
        canvas.restore();
        this.updateVisibleItemIndexes();
        float itemCenter = this.getCenterOffset();
        int visibleCount = this.maxVisibleItemCount;
        // Centre of that band, which is the point every row's text size and colour are measured
        // from.
        float selectedCenter = (float) this.getScrollY() + this.itemHeight * (float) (visibleCount / 2) + this.itemHeight / (float) 2;
        Integer[] indexes = this.visibleItemIndexes;

        for (int position = 0; position < indexes.length; ++position) {
            int itemIndex = indexes[position];
            String text = this.items.get(itemIndex);
            canvas.save();
            int oldColor = this.textPaint.getColor();
            float distance = Math.abs(itemCenter - selectedCenter);
            // Rows under half a row from the centre use the selected colour, and size shrinks
            // linearly to normal at one row away. With 56px rows and scale 2, distance 14 gives
            // 1.75 times normal text size and distance 42 gives 1.25 times.
            this.textPaint.setColor(distance < this.itemHeight / 2.0F ? this.selectedTextColor : this.normalTextColor);
            Paint paint = this.textPaint;
            float textSize;
            if (distance < this.itemHeight) {
                textSize = this.normalTextSize + (1 - distance / this.itemHeight) * (this.normalTextSize * (this.maxTextScale - 1));
            } else {
                textSize = this.normalTextSize;
            }

            paint.setTextSize(textSize);
            this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
            // Centres the text horizontally and puts its baseline half the text height below the
            // row centre.
            canvas.drawText(text, (float) (this.getWidth() - this.textBounds.width()) / 2.0F, (float) (this.textBounds.height() / 2) + itemCenter, this.textPaint);
            // Restores the colour before the next row; text size needs no restore because each row
            // sets it again.
            this.textPaint.setColor(oldColor);
            canvas.restore();
            itemCenter += this.itemHeight;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always demands rows times itemHeight as the exact height, whatever height the parent
        // offers.
        int fixedHeightSpec = MeasureSpec.makeMeasureSpec((int) ((float) this.maxVisibleItemCount * this.itemHeight), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, fixedHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (event != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.touching = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Up, or cancel when a parent takes over the drag.
                this.touching = false;
                // With no fling running, redraws after 200ms so computeScroll runs and snaps; a
                // running fling reaches the snap on its own once it ends.
                if (this.scroller.isFinished()) {
                    this.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            LoopScrollView.this.invalidate();
                        }
                    }, 200L);
                }
            }

            // Every event also goes to the detector, so down, scroll and fling callbacks follow
            // the touching flag set above.
            handled = this.gestureDetector.onTouchEvent(event);
        }

        return handled;
    }

    public static final class Companion {
        private Companion() {
        }

        private final String getTag() {
            return LoopScrollView.TAG;
        }
    }
}
