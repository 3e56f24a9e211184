package android.support.v7.preference;

import android.view.View;

/**
 * Stand-in for the support library's PreferenceViewHolder: looks views up in the bound
 * preference view.
 */
public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
