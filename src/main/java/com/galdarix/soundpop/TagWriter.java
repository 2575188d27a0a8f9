/*
 * Sets the title, album, artist, an optional comment and an optional cover in an audio file's tag
 * through jaudiotagger, then commits them to the same file. Missing tags are created with the
 * library's default. The constructor keeps nothing, so instances hold no state between calls.
 */
package com.galdarix.soundpop;

import android.content.Context;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

// Writes the title, album, artist, cover and comment of an audio file (the m4a files DownloadWorker saves)
class TagWriter {

    TagWriter(Context context) {
    }

    void writeTags(String path, String title, String album, String artist, byte[] cover, String comment) {
        try {
            // Sets a process-wide jaudiotagger option before the read; it stays set for every
            // later use of the library.
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile f = AudioFileIO.read(new File(path));
            Tag tag = f.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.ARTIST, artist);
            // An empty comment leaves any comment already in the tag as it is.
            if (!comment.isEmpty())
                tag.setField(FieldKey.COMMENT, comment);
            if (cover != null) {
                Artwork artwork = ArtworkFactory.getNew();
                artwork.setBinaryData(cover);
                // Removing the old artwork first makes the given cover the only picture in the
                // tag.
                tag.deleteArtworkField();
                tag.setField(artwork);
            }
            f.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
