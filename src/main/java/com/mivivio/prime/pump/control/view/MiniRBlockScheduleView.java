/*
 * Draws a block schedule as a ring clock over a 1440-minute day, one coloured annular segment per
 * schedule point, with a white tick at each point's start. The centre shows the MaxSpeed of the
 * point covering mTime as a percentage, and an empty or absent schedule draws a plain grey ring.
 * Segments the schedule reports as bad for mDevice are merged into one path handed to the optional
 * error view on every draw. onSizeChanged must run before drawing, since it sets the square frame
 * all geometry is measured from.
 */
package com.mivivio.prime.pump.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Point;
import com.c2.comm.M;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public class MiniRBlockScheduleView extends View {

    private @Nullable BlockSchedule mSchedule;
    private @Nullable Integer mTime;
    private @Nullable TDevice mDevice;
    private @Nullable ScheduleErrorView mErrorView;

    private float px;

    /**
     * Square frame whose circle runs along the middle of the ring; the ring extends
     * CIRCLE_STROKE/2 inside and outside it.
     */
    private RectF mCircleFrame = new RectF(0,0,0,0);
    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float CIRCLE_STROKE;
    private float CIRCLE_INSET;

    private Paint mTimeFont = new Paint();

    private Paint mFillPaint = new Paint();
    private Paint mStrokePaint = new Paint();
    /**
     * Union of the segments for bad points, reset and refilled on every draw.
     */
    private Path mBadPath = new Path();

    public MiniRBlockScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mTimeFont.setColor(Color.rgb(53, 53, 53));
        mTimeFont.setStyle(Paint.Style.FILL);
        mTimeFont.setTextAlign(Paint.Align.CENTER);
        mTimeFont.setAntiAlias(true);
        mTimeFont.setTextSize(px * 24);

        MARGIN_LR = px*0;
        MARGIN_TOP = px*0;
        MARGIN_BOT = px*0;
        CIRCLE_STROKE = px*12;
        // The inset is half the stroke, so the ring's outer edge touches the square computed in
        // onSizeChanged.
        CIRCLE_INSET = px*6;
    }

    @Override
    public void onDraw(Canvas canvas) {

        mBadPath.reset();

        if( mSchedule != null && mSchedule.getPoints().size() != 0 ) {

            ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);

            for (Point point : mSchedule.getPoints()) {
                // Maps a start minute to a canvas angle, with 0° at 3 o'clock and angles growing
                // clockwise: minute 0 gives -270° (bottom), 360 gives -180° (left), 720 gives -90°
                // (top), 1080 gives 0° (right).
                float start = -(float) ((1080 + (1440 - point.getStart()) ) % 1440)*360/1440;
                // E.g. a 120-minute point sweeps 360 × 120 / 1440 = 30°.
                float sweep = 360*(float)point.getDuration()/1440;
                // A point whose start equals its end is drawn as an almost closed ring.
                if( point.getStart() == point.getEnd() ) {
                    sweep = 359.9f;
                }

                Path shape = getPath(start,sweep);
                mFillPaint.setStrokeWidth(2);
                mFillPaint.setColor( point.getPumpPrimitive().getMode().color1() );
                canvas.drawPath(shape,mFillPaint);
                if( badPoints.contains(point) )
                    mBadPath.addPath(shape);

            }

            for( Point point : mSchedule.getPoints() ) {
                float start = -(float) ((1080 + (1440 - point.getStart()) ) % 1440)*360/1440;
                mStrokePaint.setStrokeWidth(px*1);
                mStrokePaint.setColor(Color.WHITE);
                // Tick runs from 1 pixel inside the inner edge to 1 pixel past the outer edge.
                PointF point1 = getPoint(start,-1 + (mCircleFrame.width() - CIRCLE_STROKE)/2);
                PointF point2 = getPoint(start,1 + (mCircleFrame.width() + CIRCLE_STROKE)/2);
                canvas.drawLine(point1.x,point1.y,point2.x,point2.y,mStrokePaint);
            }

            if (mTime != null) {
                Point current = mSchedule.getPointForTime(mTime);
                if (current != null) {
                    Object object = current.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                    // MaxSpeed is shown only when stored as a Short, with integer division by ten:
                    // 755 gives "75%".
                    if( object != null && object instanceof Short )
                    canvas.drawText(String.format(Locale.ENGLISH,"%d%%",(Short)object/10), mCircleFrame.centerX(), mCircleFrame.centerY() + mTimeFont.getTextSize()/3, mTimeFont);
                }
            }
        } else {
            mStrokePaint.setStrokeWidth( CIRCLE_STROKE );
            mStrokePaint.setColor( Color.LTGRAY );
            // With no points the whole ring is a single grey stroke of the ring's width.
            canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), mCircleFrame.width()/2, mStrokePaint);
        }

        if( mErrorView != null ) {
            // The error view gets mBadPath itself, which is empty when there are no points.
            mErrorView.setPath( mBadPath );
            mErrorView.invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Takes the largest square that fits and centres it; e.g. with px 1, 200 × 300 gives size
        // 200 and offsets 0 and 50, so the frame is (6, 56, 194, 244).
        float size = Math.min(w - MARGIN_LR*2, h - MARGIN_TOP - MARGIN_BOT);
        float xOffset = (w - size)/2;
        float yOffset = (h - size - MARGIN_TOP - MARGIN_BOT)/2 + MARGIN_TOP;
        mCircleFrame.set(xOffset + CIRCLE_INSET, yOffset + CIRCLE_INSET, xOffset + size - CIRCLE_INSET, yOffset + size - CIRCLE_INSET);
    }

    private PointF getPoint( float angle, float r ) {
        return new PointF((float) (Math.cos(Math.toRadians(angle))*r) + mCircleFrame.centerX(), (float) (Math.sin(Math.toRadians(angle))*r) + mCircleFrame.centerY());
    }

    public void setSchedule( @Nullable BlockSchedule schedule ) {
        mSchedule = schedule;
        this.invalidate();
    }

    public void setTime(@Nullable Integer time ) {
        mTime = time;
        this.invalidate();
    }

    /**
     * Builds an annular sector: a radial line from the inner to the outer edge, the outer arc, a
     * radial line back to the inner edge, then the inner arc in reverse; radii come from the frame
     * width, which onSizeChanged keeps square.
     */
    public Path getPath( float start, float extent ) {
        Path shape = new Path();
        PointF point;
        shape.moveTo((point = getPoint(start,(mCircleFrame.width() - CIRCLE_STROKE)/2)).x,point.y);
        shape.lineTo((point = getPoint(start,(mCircleFrame.width() + CIRCLE_STROKE)/2)).x,point.y);
        RectF circle_frame = new RectF(mCircleFrame);
        circle_frame.inset(-CIRCLE_STROKE/2,-CIRCLE_STROKE/2);
        shape.arcTo(circle_frame, start, extent);
        shape.lineTo((point = getPoint(start + extent,(mCircleFrame.width() - CIRCLE_STROKE)/2)).x,point.y);
        // After growing by half a stroke, shrinking by a full stroke leaves the frame half a
        // stroke inside, at the inner edge.
        circle_frame.inset(CIRCLE_STROKE,CIRCLE_STROKE);
        shape.arcTo(circle_frame, start + extent, -extent);
        shape.close();

        return shape;
    }

    /**
     * Used by badSchedulePoints on the next draw; this setter does not redraw.
     */
    public void setDevice( @Nullable TDevice device ) {
        mDevice = device;
    }

    public void setErrorView( @Nullable ScheduleErrorView view ) { mErrorView = view; }

}
