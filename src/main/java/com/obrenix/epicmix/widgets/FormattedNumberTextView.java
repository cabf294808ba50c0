package com.obrenix.epicmix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrenix.epicmix.utils.NumberUtils;

/**
 * A TextView that formats the set text as a 
 * localized number.
 * 
 */
public class FormattedNumberTextView extends TextView {

    public FormattedNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Sets the text of the TextView using the given integer formatted using
     * the client's locale when displaying to thousands. 
     * @param number
     */
    public void setNumberText(int number) {
        // Formatting is delegated to NumberUtils. This view only displays the resulting string.
        super.setText(NumberUtils.formatAsString(number));
    }
    
    /**
     * Sets the text of the TextView using the given long formatted using
     * the client's locale when displaying to thousands. 
     * @param number
     */
    public void setNumberText(long number) {
        // A separate long overload, so values beyond int range are not narrowed before formatting.
        super.setText(NumberUtils.formatAsString(number));
    }
    
}
