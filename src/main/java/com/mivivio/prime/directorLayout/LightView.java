/*
 * Draws one square tile made of a rounded background, a group-coloured dot with a blue ring at the
 * lower right, and one or two centred lines of text naming the device type. The text comes from
 * bit fields of the serial number and, for one subtype, from the separate model value; the dot
 * colour comes from the group number. Setters only store state, so the tile changes on screen
 * after refresh posts an invalidate or after a size change. All geometry is derived from cellSize,
 * the measured height.
 */
package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mivivio.prime.R;

public class LightView extends LinearLayout {

    private final RectF mRect;
    private final Paint mBackgroundPaint;
    private final Paint mGroupBackgroundPaint;
    private final Paint mGroupPaint;
    private final Paint mTextPaint;
    private final Resources mResources;
    private final Handler mHandler;

    /**
     * Tile side in pixels, taken from the height in onSizeChanged; until then it is 0 and every
     * shape has zero size.
     */
    private int cellSize = 0;
    private int mSerialNumber;
    private int mGroupNumber;
    /**
     * Read only by getText for subtype 3. The default of 255 matches none of 0, 1 or 2, so the
     * adapter label shows until setModel is called.
     */
    private int mModel = 255;
    /**
     * When true, onDraw switches to a dark background with light text.
     */
    private boolean mNeedsUpdate;
    private int mRow = 0;
    private int mColumn = 0;

    public LightView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mResources = getResources();
        // The no-argument Handler binds to the Looper of the thread building the view, and refresh
        // posts its invalidate there.
        mHandler = new Handler();
        mRect = new RectF();
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(Color.argb(254, 254, 254 ,254));
        mGroupBackgroundPaint = new Paint();
        mGroupBackgroundPaint.setStyle(Paint.Style.FILL);
        mGroupBackgroundPaint.setAntiAlias(true);
        // The same blue is used for the unflagged text colour in onDraw, so the ring and the label
        // match.
        mGroupBackgroundPaint.setColor(Color.argb(254, 75, 146, 191));
        mGroupPaint = new Paint();
        mGroupPaint.setStyle(Paint.Style.FILL);
        mGroupPaint.setAntiAlias(true);
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.argb(254, 0, 0, 0));
        mTextPaint.setFakeBoldText(true);
    }

    @Override
    public void onMeasure(int width, int height) {
        // Passes the height spec for both dimensions, so the measured width follows the height and
        // the tile is square whatever width the parent offers.
        super.onMeasure(height, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the new height is kept; every coordinate in onDraw is derived from it.
        cellSize = h;
        invalidate();
    }

    /**
     * Redraws the view on the UI thread.
     */
    public void refresh() {
        final Runnable runnable = () -> LightView.this.invalidate();
        mHandler.post(runnable);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // cellSize is an int, so each fraction is integer-divided; for cellSize 160 the rectangle
        // spans 10 to 150 with corner radius 20.
        mRect.set(cellSize / 16, cellSize / 16, (cellSize * 15) / 16, (cellSize * 15) / 16);
        mBackgroundPaint.setColor(mNeedsUpdate ? Color.argb(254, 20, 61, 85) : Color.argb(254, 254, 254, 254));
        canvas.drawRoundRect(mRect, cellSize / 8, cellSize / 8, mBackgroundPaint);
        // For cellSize 160 the dot centre is at (130, 130) with an outer ring of radius 16 and a
        // group dot of radius 13, leaving a 3-pixel blue rim.
        canvas.drawCircle((13 * cellSize) / 16, (13 * cellSize) / 16, (cellSize / 10), mGroupBackgroundPaint);
        // An unknown group resolves to the transparent resource, so only the blue ring stays
        // visible.
        mGroupPaint.setColor(getResources().getColor(getColor(), null));
        canvas.drawCircle((13 * cellSize) / 16, (13 * cellSize) / 16, (cellSize / 12), mGroupPaint);
        mTextPaint.setTextSize(cellSize / 6);
        mTextPaint.setColor(mNeedsUpdate ? Color.argb(254, 184, 228, 255) : Color.argb(254, 75, 146, 191));
        String[] text = getText();
        // One line sits just below centre; two lines are spread by cellSize/10 each way. For
        // cellSize 160 a single baseline is at 90, and two baselines are at 74 and 106.
        if (text.length == 1) {
            canvas.drawText(text[0], cellSize / 2 , cellSize / 2 + (cellSize / 16), mTextPaint);
        } else {
            canvas.drawText(text[0], cellSize / 2, cellSize / 2 + cellSize / 16 - (cellSize / 10), mTextPaint);
            canvas.drawText(text[1], cellSize / 2, cellSize / 2 + cellSize / 16 + (cellSize / 10), mTextPaint);
        }
    }

    private String[] getText() {
        String[] text;
        // Shift binds tighter than &, so these read bits 20 to 23 as the model and bits 24 to 27
        // as the subtype. For example, serial 0x07100000 gives subtype 7 and model 1, which
        // selects the two-line hydra label with "52".
        int modelNumber = mSerialNumber >> 20 & 0xF;
        int subtypeNumber = mSerialNumber >> 24 & 0xF;
        // Subtypes 4, 5 and 6 and any value outside 1 to 7 all show the unknown label.
        switch(subtypeNumber) {
            case 1:
            case 2:
                text = new String[]{mResources.getString(R.string.vega)};
                break;
            case 3:
                // Subtype 3 ignores the serial's model bits and uses mModel instead.
                if (mModel == 0) {
                    text = new String[]{mResources.getString(R.string.sol_w)};
                } else if (mModel == 1) {
                    text = new String[]{mResources.getString(R.string.sol_b)};
                } else if (mModel == 2) {
                    text = new String[]{mResources.getString(R.string.nano)};
                } else {
                    text = new String[]{mResources.getString(R.string.adapter)};
                }
                break;
            case 4:
            case 5:
                text = new String[]{mResources.getString(R.string.unknown)};
                break;
            case 6:
                text = new String[]{mResources.getString(R.string.unknown)};
                break;
            case 7:
                // Only subtype 7 can return two strings, which is what makes onDraw draw two
                // lines.
                if (modelNumber == 1 || modelNumber == 5) {
                    text = new String[]{mResources.getString(R.string.hydra), "52"};
                } else if (modelNumber == 3 || modelNumber == 4) {
                    text = new String[]{mResources.getString(R.string.hydra), "26"};
                } else if (modelNumber == 2) {
                    text = new String[]{mResources.getString(R.string.vega)};
                } else {
                    //Unrecognized model: show only the Hydra name.
                    text = new String[]{mResources.getString(R.string.hydra)};
                }
                break;
            default:
                text = new String[]{mResources.getString(R.string.unknown)};
                break;
        }
        return text;
    }

    private int getColor() {
        int color;
        // Groups 0 to 9 each have a colour resource; negative or larger numbers give transparent.
        switch(mGroupNumber) {
            case 0:
                color = R.color.blue_group;
                break;
            case 1:
                color = R.color.pink_group;
                break;
            case 2:
                color = R.color.yellow_group;
                break;
            case 3:
                color = R.color.green_group;
                break;
            case 4:
                color = R.color.orange_group;
                break;
            case 5:
                color = R.color.lime_group;
                break;
            case 6:
                color = R.color.purple_group;
                break;
            case 7:
                color = R.color.slate_group;
                break;
            case 8:
                color = R.color.gray_group;
                break;
            case 9:
                color = R.color.black_group;
                break;
            default:
                color = R.color.transparent;
                break;
        }
        return color;
    }

    public int getColumn() { return mColumn; }

    public int getGroupNumber() {
        return mGroupNumber;
    }

    public int getModel() {
        return mModel;
    }

    public int getRow() { return mRow; }

    public int getSerialNumber() {
        return mSerialNumber;
    }

    public void setColumn(int column) { mColumn = column; }

    public void setGroupNumber(int groupNumber) {
        mGroupNumber = groupNumber;
    }

    public void setModel(int solModel) {
        mModel = solModel;
    }

    /**
     * Stores state only, like the other setters; call refresh to show the change.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        mNeedsUpdate = needsUpdate;
    }

    /**
     * Sets serial, group and update flag together without redrawing; mModel is left as it was, so
     * subtype-3 labels keep the last setModel value.
     */
    public void setParameters(int serialNumber, int group, boolean needsUpdate) {
        mSerialNumber = serialNumber;
        mGroupNumber = group;
        mNeedsUpdate = needsUpdate;
    }

    public void setRow(int row) { mRow = row; }
}
