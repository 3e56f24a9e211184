package com.sellevel.orgenremixoffline;

final class Audioplayer_1625489003_28fcfff119$17
    implements InfoCallback
{
    final Audioplayer_1625489003_28fcfff119 this$0;
    final AudioItem val$a;

    Audioplayer_1625489003_28fcfff119$17(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }

    @Override
    public final void onInfo(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 opens with the track details.
        this$0.removeDialog(3);
        Audioplayer_1625489003_28fcfff119.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // With no details, artist, album and year become empty strings, not the values of an
        // earlier track.
        if (details != null)
        {
            this$0.infoArtist = details.artist;
            this$0.infoAlbum = details.album;
            this$0.infoYear = details.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1625489003_28fcfff119.access$5100(this$0);
        // Set before showDialog so the flag is already true when the dialog is built.
        this$0.infoDialogVisible = true;
        Audioplayer_1625489003_28fcfff119.access$5500(this$0);
        this$0.showDialog(2);
    }
}
