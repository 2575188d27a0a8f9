package com.galdarix.soundpop;

// Artist, title and album read from a display name of the form "Artist - Title"
class SongInfo {
    private String artist, title, album;

    SongInfo(String displayName) {
        String[] parts = displayName.split("\\s+[-\u2013\u2014]\\s+", 2);
        if (parts.length == 2) {
            artist = parts[0].trim();
            title = parts[1].trim();
            album = title;
        }
    }

    boolean hasInfo() {
        return artist != null && !artist.isEmpty() && !title.isEmpty();
    }

    String getArtist() {
        return artist;
    }

    String getTitle() {
        return title;
    }

    String getAlbum() {
        return album;
    }
}
