/*
 * EditText that shows a clear icon in the right compound-drawable slot only while it has focus and
 * contains text; releasing a touch over the icon's area empties the field. It registers itself as
 * its own focus listener and text watcher in initClearIcon, so an OnFocusChangeListener set from
 * outside replaces the focus half and the icon no longer hides or shows on focus changes. The icon
 * comes from the XML right drawable if present, otherwise from a bundled drawable.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements View.OnFocusChangeListener,TextWatcher{

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context,null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context,attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    /**
     * 初始化清除图标
     */
    private void initClearIcon() {
        // Index 2 is the right drawable declared in XML; the bundled drawable is used when none is
        // set.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set here or the
        // icon draws with empty bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

   @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The check reads the current right drawable, so taps clear the text only while the icon
        // is showing.
        if (getCompoundDrawables()[2] != null) {
            // Only ACTION_UP inside the horizontal band counts, and y is not checked; e.g. width
            // 400, right padding 20, icon 40 makes x between 340 and 380 a hit.
            boolean touchable = event.getAction() == MotionEvent.ACTION_UP &&
                    (event.getX() > (getWidth() - getPaddingRight() - clearIcon
                            .getIntrinsicWidth())) &&
                        (event.getX() < ((getWidth() - getPaddingRight())));
            if (touchable) {
                this.setText("");
            }
        }

        // The event still reaches EditText so cursor placement and focus work after clearing.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        // Passing null removes the icon; the other three drawable slots are kept as they are.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Also fires for setText(""), so clearing hides the icon; typing while unfocused can show
        // it too.
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


}
