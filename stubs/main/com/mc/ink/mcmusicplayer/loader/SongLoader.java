package com.mc.ink.mcmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.mc.ink.mcmusicplayer.domain.Song;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the music player library's loader: the songs of the device's media store, by title. */
public class SongLoader {

	public List<Song> getSongList(Context context) {
		List<Song> songs = new ArrayList<Song>();
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null,
				MediaStore.Audio.Media.TITLE);
		if (c != null) {
			while (c.moveToNext()) {
				Song song = new Song();
				song.setTitle(c.getString(0));
				song.setData(c.getString(1));
				songs.add(song);
			}
			c.close();
		}
		return songs;
	}
}
