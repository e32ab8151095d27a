/*
 * EditText whose length limit counts an ASCII char as 1 unit and any other char as 2.
 * readAttributes reads the maxLength styleable attribute and doubles it so the limit is in units.
 * setupFilter then installs the counting filter as the field's only input filter.
 */
package im.weshine.stickers.ui.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import im.weshine.stickers.R;

public class MaxLengthEditText extends AppCompatEditText {
    /**
     * Limit in units; the one-argument constructor reads no attributes, so it keeps this value
     * undoubled.
     */
    private int maxLength = 1073741823;

    public MaxLengthEditText(Context context) {
        super(context);
        setupFilter(context);
    }

    public MaxLengthEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxLengthEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void setupFilter(Context context) {
        InputFilter inputFilter = new InputFilter.LengthFilter(24) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // ASCII characters count as 1, all others as 2
                int keep = 0;

                int dIndex = 0;
                // Counts the text that stays, skipping the replaced range, and stops as soon as
                // the limit is passed.
                for (; keep <= maxLength && dIndex < dest.length(); dIndex++) {
                    char c = dest.charAt(dIndex);
                    // the range being replaced (dstart to dend) no longer counts
                    if (dIndex < dstart || dIndex >= dend) {
                        keep += (c < 128) ? 1 : 2;
                    }
                }

                if (keep > maxLength) {
                    return dest.subSequence(0, dIndex - 1);
                }

                int sIndex = 0;
                // Adds the typed chars until the limit is passed, and the char that passes it is
                // dropped. Example: limit 10, the field holds 3 ASCII chars, and four non-ASCII
                // chars are typed. The total goes 5, 7, 9, 11, so only the first three typed chars
                // are kept.
                for (; keep <= maxLength && sIndex < source.length(); sIndex++) {
                    char c = source.charAt(sIndex);
                    keep += (c < 128) ? 1 : 2;
                }

                return source.subSequence(0, keep > maxLength ? sIndex - 1 : sIndex);

            }
        };

        // Replaces any filters set before, so this is the only one.
        setFilters(new InputFilter[]{inputFilter});


    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxLengthEditText);
        // The default doubled is 2147483646, which still fits an int.
        this.maxLength = a.getInt(R.styleable.MaxLengthEditText_maxLength, 1073741823) * 2;
        a.recycle();

        setupFilter(context);
    }


}
