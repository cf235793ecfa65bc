/*
 * A CompoundButton whose checked state is shown only by its background colour, with a listener
 * type that receives the SwitchView itself.
 */
package io.cymeria.hd.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Two-state switch: a click toggles it, and the background shows the state.
 */
public class SwitchView extends CompoundButton {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView switchView, boolean isChecked);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(0xff4caf50));
        // The empty state set matches every state, so it must be added after the checked entry,
        // because StateListDrawable uses the first entry that matches.
        background.addState(new int[0], new ColorDrawable(0xffbdbdbd));
        setBackground(background);
        setClickable(true);
    }

    /**
     * Replaces any listener set before, since the base class keeps only one; the wrapper passes
     * this SwitchView in place of the CompoundButton argument.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                listener.onCheckedChanged(SwitchView.this, isChecked);
            }
        });
    }
}
