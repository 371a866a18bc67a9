package com.taldato.songs.ikhits;

import android.widget.Toast;

final class Audio505412$19 implements Runnable {
    final Audio505412 owner;
    Audio505412$19(Audio505412 owner) {
    	this.owner = owner;
    }
    @Override
    public final void run() {
    	// Dismisses dialog 3, then tells the user the track info could not be fetched.
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
