/*
 * Text field that holds a 24-hour time and shows it as 12-hour text with AM or PM; the getters
 * return the values from setTime, not anything typed into the field.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTime extends AppCompatEditText {

  private int mHour;
  private int mMinute;

  public EditTime(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  private void updateTextDisplay() {
    int hour = mHour;
    int minute = mMinute;
    // Hours 12..23 are PM; 0 shows as 12, so 0:05 gives "12:05 AM", 12:30 gives "12:30 PM" and
    // 13:07 gives "1:07 PM".
    String AM = hour > 11 ? "PM" : "AM";
    String hourStr = String.valueOf(hour > 12 ? hour - 12 : hour);
    if (hour == 0)
      hourStr = "12";
    String minuteStr = mMinute < 10 ? "0" + String.valueOf(mMinute) : String.valueOf(minute);
    setText(hourStr + ":" + minuteStr + " " + AM);
  }

  public void setTime(int hour, int minute) {
    mHour = hour;
    mMinute = minute;
    updateTextDisplay();
  }

  public int getHour() {
    return mHour;
  }

  public int getMinute() {
    return mMinute;
  }
}
