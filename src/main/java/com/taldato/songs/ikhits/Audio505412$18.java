package com.taldato.songs.ikhits;

final class Audio505412$18 implements Runnable {
	final Audio505412 owner;
    
    final AudioItem item;
    
    Audio505412$18(Audio505412 owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }
    @Override
    public final void run() {
    	// Same result as the info callback with null metadata. Here access$5500 runs before the
    	// fields are filled, not after access$5100.
    	owner.removeDialog(3);
        Audio505412.access$5300(owner);
    	Audio505412.access$5500(owner);
        final String title = (item.title);
        owner.infoTitle = title;
        final String artist = ("");
        owner.infoArtist = artist;
        final String album = ("");
        owner.infoAlbum = album;
        final String year = ("");
        owner.infoYear = year;
        final String comment = ("");
        owner.infoComment = comment;
        final String description = (item.description);
        owner.infoDescription = description;
        
        Audio505412.access$5100(owner);
        owner.showingTrackInfo = true;
		owner.showDialog(2);

        return;
    }
}
