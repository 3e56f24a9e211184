package com.sellevel.orgenremixoffline;

final class Audioplayer_1625489003_28fcfff119$16
    implements TrackInfoRequest.ResultListener
{

    final Audioplayer_1625489003_28fcfff119 this$0;
    final AudioItem val$a;

    Audioplayer_1625489003_28fcfff119$16(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }

    @Override
    public final void onResult(TrackInfoResponse response)
    {
        Audioplayer_1625489003_28fcfff119.access$3300(this$0, val$a, response);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only these two codes keep the message
        if (code == -3 || code == -1)
        {
            this$0.trackInfoMessage = message;
        }
    }
}
