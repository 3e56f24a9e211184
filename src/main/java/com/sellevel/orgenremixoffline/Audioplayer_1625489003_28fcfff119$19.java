package com.sellevel.orgenremixoffline;

import android.widget.Toast;

final class Audioplayer_1625489003_28fcfff119$19
    implements Runnable
{
    final Audioplayer_1625489003_28fcfff119 this$0;

    Audioplayer_1625489003_28fcfff119$19(Audioplayer_1625489003_28fcfff119 player)
    {
        this$0 = player;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shown for the long toast duration (1) after dialog 3 is removed, with no info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
