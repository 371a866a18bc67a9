package com.taldato.songs.ikhits;

final class Audio505412$17 implements TrackInfoCallback {
	final Audio505412 owner;
    
	final AudioItem item;
    
    Audio505412$17(Audio505412 owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }
    
	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio505412.access$5300(owner);
        final String title = (item.title);
        owner.infoTitle = title;
        // Null metadata resets artist, album and year to empty strings, so values from a
        // previously shown track do not remain.
        if (metadata != null) {
            final String artist = (metadata.artist);
            owner.infoArtist = artist;
            final String album = (metadata.album);
            owner.infoAlbum = album;
            final String year = (metadata.year);
            owner.infoYear = year;
            
        }
        else {
            final String artist2 = ("");
            owner.infoArtist = artist2;
            final String album2 = ("");
            owner.infoAlbum = album2;
            final String year2 = ("");
            owner.infoYear = year2;
            
        }
        // The comment field is always cleared, whatever the metadata holds.
        final String comment = ("");
        owner.infoComment = comment;
        final String description = (item.description);
        owner.infoDescription = description;
        
        Audio505412.access$5100(owner);
        // The flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        Audio505412.access$5500(owner);
		owner.showDialog(2);
        
        return;
    }
    
}
