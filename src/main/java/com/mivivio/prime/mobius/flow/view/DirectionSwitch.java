/*
 * Draws a forward/reverse switch whose knob slides over a scrolling tiled background, and reports
 * changes through a public listener. update redraws the text, background, border and knob position
 * from isOn. It runs after inflation, after resizing, after state restore and after each change.
 * onTouchEvent turns quick taps on the far side, drags and releases into a new state, calling the
 * listener before update animates the knob. setOn changes the state without calling the listener.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mivivio.prime.R;

public class DirectionSwitch extends RelativeLayout {

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(boolean checked);
    }

    ImageView directionBackground;
    View directionBorder;
    CardView directionKnob;
    TextView directionText;

    /**
     * True means forward, with the knob resting at the right end; false puts it at translation 0.
     */
    boolean isOn = true;

    public OnCheckedChangeListener listener;

    /**
     * Finger x and knob translation captured on ACTION_DOWN, so a drag moves the knob by the
     * finger's offset from that point.
     */
    float downX = 0;
    float downTranslation = 0;
    VelocityTracker velocityTracker;

    /**
     * Pixels per dp, used to scale the fixed dp offsets below.
     */
    float px;

    public DirectionSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        velocityTracker = VelocityTracker.obtain();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        directionBackground = (ImageView)findViewById(R.id.direction_background);
        directionKnob = (CardView)findViewById(R.id.direction_knob);
        directionBorder = findViewById(R.id.direction_border);
        directionText = (TextView)findViewById(R.id.direction_text);

        update(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        update(false);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        update(false);
    }

    private void update(boolean animate) {
        directionText.setText(isOn ? R.string.forward : R.string.reverse);

        BitmapDrawable bg = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), isOn ? R.drawable.direction_switch_on : R.drawable.direction_switch_off));
        bg.setTileModeX(Shader.TileMode.REPEAT);
        directionBackground.setBackground(bg);

        // Slides the tiled background 45 dp per second in the direction of the current state,
        // repeating forever, so the stripes seem to flow right when on and left when off.
        Animation backgroundAnimation = new TranslateAnimation(0, px * (isOn ? 45 : -45), 0, 0);
        backgroundAnimation.setDuration(1000);
        backgroundAnimation.setRepeatCount(Animation.INFINITE);
        backgroundAnimation.setInterpolator(new LinearInterpolator());
        directionBackground.startAnimation(backgroundAnimation);

        directionBorder.setBackgroundResource(isOn ? R.drawable.direction_border_on : R.drawable.direction_border_off);

        // Right-end offset: view width minus the knob width (at least 80) minus 8 dp. For example,
        // a 300 px view with a 100 px knob at px = 2 gives 300 − 100 − 16 = 184.
        final float target = isOn ? (getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px) : 0;
        if (animate) {
            // TranslateAnimation is relative to the current translation, so it moves by the
            // difference. fillAfter holds the last frame until onAnimationEnd sets the real
            // translation.
            Animation translation = new TranslateAnimation(0, target - directionKnob.getTranslationX(), 0, 0);
            translation.setDuration(200);
            translation.setInterpolator(new LinearInterpolator());
            translation.setFillAfter(true);
            translation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    directionKnob.clearAnimation();
                    directionKnob.setTranslationX(target);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            directionKnob.startAnimation(translation);
        } else {
            directionKnob.clearAnimation();
            directionKnob.setTranslationX(target);
        }

        // Before layout the knob width is 0 and target is wrong, so update retries every 20 ms
        // until the knob has been measured.
        if (directionKnob.getWidth() == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (directionKnob != null) {
                    update(false);
                }
            }, 20);
        }
    }

    /**
     * Setting the current value does nothing; a change is drawn without animation and without
     * calling the listener.
     */
    public void setOn(boolean on) {
        if (isOn == on) return;
        isOn = on;
        update(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_UP within 300 ms of its down event counts as a tap.
        boolean tap = event.getEventTime() - event.getDownTime() < 300 && event.getAction() == MotionEvent.ACTION_UP;

        // A tap switches only when it lands on the side away from the knob: the left two fifths
        // turn it off, the right two fifths turn it on.
        if (event.getX() < getWidth()*2.0f/5 && isOn && tap) {
            isOn = false;
            if (listener != null) {
                listener.onCheckedChanged(false);
            }
            update(true);
        } else if (event.getX() > getWidth()*3.0f/5 && !isOn && tap) {
            isOn = true;
            if (listener != null) {
                listener.onCheckedChanged(true);
            }
            update(true);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downTranslation = directionKnob.getTranslationX();

            velocityTracker.clear();
            velocityTracker.addMovement(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float target = getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px;
            velocityTracker.addMovement(event);
            // The knob follows the finger, clamped between 0 and the on-position offset.
            directionKnob.setTranslationX(Math.min(Math.max(downTranslation + event.getX() - downX, 0), target));
        } else if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() > 200) {
            // Velocity in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);

            isOn = velocityTracker.getXVelocity() > 0;
            if (listener != null) {
                listener.onCheckedChanged(isOn);
            }
            update(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            float target = isOn ? getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px : 0;
            directionKnob.clearAnimation();
            directionKnob.setTranslationX(target);
        }
        // Always consumes the event so that the later MOVE and UP events of the gesture arrive
        // here.
        return true;
    }
}
