package com.mivivio.prime.primeLayout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.mivivio.prime.R;

import java.lang.ref.SoftReference;

/** The animation container.
 *
 */
class AnimationsContainer {
    /**
     * Frame resource ids in playback order. getNext() cycles through them and goes back to the
     * first after the last.
     */
    private int[] mConfigAnimFrames = {
            R.drawable.up_spin0,
            R.drawable.up_spin1,
            R.drawable.up_spin2,
            R.drawable.up_spin3,
            R.drawable.up_spin4,
            R.drawable.up_spin5,
            R.drawable.up_spin6,
            R.drawable.up_spin7,
            R.drawable.up_spin8,
            R.drawable.up_spin9,
            R.drawable.up_spin10,
            R.drawable.up_spin12,
            R.drawable.up_spin13,
            R.drawable.up_spin14,
            R.drawable.up_spin15,
            R.drawable.up_spin16,
            R.drawable.up_spin17,
            R.drawable.up_spin18,
            R.drawable.up_spin19,
            R.drawable.up_spin20,
            R.drawable.up_spin21,
            R.drawable.up_spin22,
            R.drawable.up_spin23,
            R.drawable.up_spin24,
            R.drawable.up_spin25,
            R.drawable.up_spin26,
            R.drawable.up_spin27,
            R.drawable.up_spin28,
            R.drawable.up_spin29
    };

    /** The animation's container instance. */
    static private AnimationsContainer mInstance;

    /**
     * Get the container instance.  Singleton pattern is used.
     * @return The container instance.
     */
    static public AnimationsContainer getInstance() {
        // The instance is created on first use and then reused for every later call. This check
        // has no locking.
        if (mInstance == null) mInstance = new AnimationsContainer();
        return mInstance;
    }

    private AnimationsContainer() {}

    /**
     * Create a config animation.
     * @param imageView The image view to use.
     */
    FramesSequenceAnimation createConfigAnim(ImageView imageView) {
        // Plays at 28 frames per second. With integer division that gives a delay of 1000 / 28 =
        // 35 ms between frames.
        return new FramesSequenceAnimation(imageView, mConfigAnimFrames, 28);
    }

    /**
     * The frame sequence animation.
     */
    class FramesSequenceAnimation {
        private int[] mFrames; // animation frame id's
        private int mIndex; // current frame
        private boolean mShouldRun; // true-if the animation should continue running
        private boolean mIsRunning; // true-if the animation currently is running
        private SoftReference<ImageView> mSoftReferenceImageView; // used to prevent holding ImageView when it should be dead.
        private int mDelayMillis; // delay in milliseconds between two frames
        private Handler mHandler;
        private BitmapFactory.Options mBitmapOptions;
        private Bitmap mBitmap = null;

        /**
         * Create a frame sequence animation.
         * @param imageView The image view.
         * @param frames The frames.
         * @param frameRate The framerate.
         */
        FramesSequenceAnimation(ImageView imageView, int[] frames, int frameRate) {
            mHandler = new Handler();
            mFrames = frames;
            // Starts at -1 so that the first getNext() call returns frame 0.
            mIndex = -1;
            // Held softly so a running animation does not keep the view alive. The loop ends once
            // the reference is cleared.
            mSoftReferenceImageView = new SoftReference<>(imageView);
            mShouldRun = false;
            mIsRunning = false;
            // Integer division, so frameRate must not be zero. Any rate above 1000 gives a 0 ms
            // delay.
            mDelayMillis = 1000 / frameRate;

            // Create a single bitmap (all frames are the same size) and define a
            // mutable BitmapFactory option with inBitmap member variable that
            // points to the original bitmap.  This effectively tells the
            // BitmapFactory.decodeResource() method to use the same memory space
            // that was used by the previous bitmap frame instead of requiring
            // additional allocations.
            imageView.setImageResource(mFrames[0]);
            // The first frame must decode to a BitmapDrawable, otherwise this cast throws
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            mBitmapOptions = new BitmapFactory.Options();
            // Every later decode reuses this bitmap's memory, so each frame must fit its size and
            // config.
            mBitmapOptions.inBitmap = mBitmap;
            mBitmapOptions.inMutable = true;
            mBitmapOptions.inSampleSize = 1;
        }

        /**
         * Advance to the next frame, wrapping around at the end.
         * @return The next frame.
         */
        private int getNext() {
            // Wraps to 0 past the last frame. With 29 frames, index 28 is followed by 0.
            mIndex++;
            if (mIndex >= mFrames.length) mIndex = 0;
            return mFrames[mIndex];
        }

        /**
         * Start the animation.
         */
        synchronized public void start() {
            // The flag is set before the running check. A start() soon after stop() then keeps the
            // existing loop alive instead of posting a second one.
            mShouldRun = true;
            if (mIsRunning) return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mSoftReferenceImageView.get();
                    // Clearing mIsRunning when the loop ends is what lets a later start() post a
                    // new loop.
                    if (!mShouldRun || imageView == null) {
                        mIsRunning = false;
                        return;
                    }

                    mIsRunning = true;
                    // The next tick is posted before drawing, so the pace holds even when the view
                    // is hidden and nothing is drawn.
                    mHandler.postDelayed(this, mDelayMillis);

                    // Frames advance only while the view is shown, so a hidden view resumes from
                    // the frame where it stopped.
                    if (imageView.isShown()) {
                        int imageRes = getNext();
                        if (mBitmap != null) {
                            // so Bitmap is there, we can use it
                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapFactory.decodeResource(imageView.getResources(),
                                        imageRes, mBitmapOptions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if ( bitmap != null ) {
                                // so bitmap in config is modified and old version already in imageview
                                imageView.setImageBitmap( bitmap );
                            } else {
                                // so something wrong, bitmap has not been modified, but old one already dropped
                                imageView.setImageResource(imageRes);
                                // After a failed reuse decode the shared bitmap is released. From
                                // then on every frame goes through setImageResource.
                                mBitmap.recycle();
                                mBitmap = null;
                            }
                        } else {
                            // since Bitmap is null, to be safe, do it just old way
                            imageView.setImageResource(imageRes);
                        }
                    }
                }
            };

            // The loop runs on the looper of the thread that constructed this animation.
            mHandler.post(runnable);
        }

        /**
         * Stop the animation.
         */
        synchronized void stop() {
            // This only sets the flag. The pending callback sees it on its next run and ends the
            // loop, so up to one more frame delay may pass.
            mShouldRun = false;
        }
    }
}
