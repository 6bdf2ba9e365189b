/*
 * Removes the media store row for a file that DeleteAudioAsyncTask has already deleted from disk.
 * The row is found by the record id.
 */
package ixlevel.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;

public final class DeleteMediaStoreAudioAsyncTask extends DeleteAudioAsyncTask
  {

    public DeleteMediaStoreAudioAsyncTask(@NonNull final Context context, @NonNull final List<AudioRecordMetadata> items)
      {
        super(context, items);
      }

    @Override
    void deleteDatabaseRecord(@NonNull final AudioRecordMetadata recordMetadata)
      {
        // The record id is appended to the external audio URI. For example, id 42 addresses row 42
        // of the external audio media table.
        final Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, recordMetadata.id);
        appContext.getContentResolver().delete(deleteUri, null, null);
      }
  }
