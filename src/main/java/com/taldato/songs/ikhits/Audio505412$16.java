package com.taldato.songs.ikhits;

final class Audio505412$16 implements TrackRequest.TrackListener {
	final Audio505412 owner;
	
    final AudioItem item;
    
    Audio505412$16(Audio505412 owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Audio505412.access$3300(owner, item, trackResult);
    }
    
    @Override
    public final void onError(final String errorText, final int errorCode) {
        // Only error codes -3 and -1 store their text in trackErrorMessage; other codes are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            final String message = (errorText);
            owner.trackErrorMessage = message;
        }
        return;
    }
}
