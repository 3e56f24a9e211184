/*
 * A checkbox preference whose title can wrap onto several lines instead of being held to one; the
 * four constructors only pass their arguments on to CheckBoxPreference.
 */
package com.sellevel.orgenremixoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder viewHolder)
    {
        super.onBindViewHolder(viewHolder);

        // The change runs after the base binding so that it applies to the view as bound, and it
        // is skipped when the layout has no view with the platform title id.
        final TextView title = (TextView) viewHolder.findViewById(android.R.id.title);
        if(title != null) {
            title.setSingleLine(false);
        }
    }
}
