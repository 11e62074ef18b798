package com.mivivio.prime.directorEffects;

import com.mivivio.comm.Prime;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class for storing, reading, and writing all of the weather needed for the
 * RegionalWeatherEffectActivity.  Basically and array of colors and their high and lo values.
 */
class WeatherColors {

    /**
     * getColorList hands out this list itself, so edits to its entries change the activity's state
     * and the next save. List order sets the colour row order.
     */
    private List<ColorHiLo> mColorList = new ArrayList<>();

    /**
     * This sub-class is used to hold the high and lo values for your color.
     */
    class ColorHiLo{

        private Prime.Color mColor;
        private int mHi;
        private int mLo;

        /**
         * hi comes before lo here, the opposite of the request's setColor order.
         */
        ColorHiLo(Prime.Color color, int hi, int lo){

            mColor = color;
            mHi = hi;
            mLo = lo;

        }

        public Prime.Color getColor() {
            return mColor;
        }

        int getHi() {
            return mHi;
        }

        int getLo() {
            return mLo;
        }

        public void setColor(Prime.Color color) {
            mColor = color;
        }

        void setHi(int mHi) {
            this.mHi = mHi;
        }

        void setLo(int mLo) {
            this.mLo = mLo;
        }
    }

    /**
     * Add the supplied color to the list of colors for the weather effect.
     *
     * @param color The color to use.
     * @param hi The high value for this color.
     * @param lo The low value for this color.
     */
    void addColor(Prime.Color color, int hi, int lo){

        mColorList.add(new ColorHiLo(color, hi, lo));

    }

    /**
     * Get the full list of colors and high / lo values.
     *
     * @return Returns the full list of what is available.
     */
    List<ColorHiLo> getColorList(){
        return mColorList;
    }

}
