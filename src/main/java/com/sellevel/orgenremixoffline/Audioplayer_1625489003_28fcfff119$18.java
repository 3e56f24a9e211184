package com.sellevel.orgenremixoffline;

final class Audioplayer_1625489003_28fcfff119$18
    implements Runnable
{
    final Audioplayer_1625489003_28fcfff119 this$0;
    final AudioItem val$a;

    /**
     * Fallback that opens dialog 2 with only title and path; the other details are blanked.
     */
    Audioplayer_1625489003_28fcfff119$18(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Same steps as the info callback, but access$5500 runs before the fields are set.
        Audioplayer_1625489003_28fcfff119.access$5300(this$0);
        Audioplayer_1625489003_28fcfff119.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1625489003_28fcfff119.access$5100(this$0);
        this$0.infoDialogVisible = true;
        this$0.showDialog(2);
    }
}
