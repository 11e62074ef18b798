/*
 * Stacks two centred text lines: a small regular top label and a bold bottom label, both showing
 * the unknown string until setLabel runs. The colour overloads put a colour name on top, switching
 * to its abbreviation when the name is wider than 90% of the top label's current width; the String
 * overload sets both texts directly.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.c2.comm.DeviceTypes;

public class ControlLabels extends LinearLayout
{
  private TextView topLabel;
  private TextView bottomLabel;


  public ControlLabels(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    topLabel = new TextView(context);
    bottomLabel = new TextView(context);

    topLabel.setText(R.string.unknown);
    bottomLabel.setText(R.string.unknown);

    topLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    bottomLabel.setGravity(Gravity.CENTER_HORIZONTAL);

    topLabel.setTextSize(10);
    // The fixed width of 6 ems is what the fit checks in setLabel measure against.
    topLabel.setEms(6);

    topLabel.setTypeface(Typeface.DEFAULT);
    bottomLabel.setTypeface(Typeface.DEFAULT_BOLD);

    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);

    addView(topLabel);
    addView(bottomLabel);
  }


  public void setLabel(Prime.Color color, String bottom)
  {
    String topText = PowerSlider.getColorName(color,
        getContext()
    );

    // Before layout getWidth() is 0, so any non-empty name falls back to the abbreviation.
    if (topLabel.getPaint().measureText(topText) > 0.9 * topLabel.getWidth())
    {
      topText = PowerSlider.getColorAbbreviation(color,
          getContext()
      );
    }

    topLabel.setText(topText);
    bottomLabel.setText(bottom);
  }


  public void setLabel(DeviceTypes.VisualID color, String bottom)
  {
    String topText = getContext().getString(color.getColorName());

    if (topLabel.getPaint().measureText(topText) > 0.9 * topLabel.getWidth())
    {
      topText = getContext().getString(color.getColorAbbreviation());
    }

    topLabel.setText(topText);
    bottomLabel.setText(bottom);
  }


  public void setLabel(String top, String bottom)
  {
    topLabel.setText(top);
    bottomLabel.setText(bottom);
  }
}
