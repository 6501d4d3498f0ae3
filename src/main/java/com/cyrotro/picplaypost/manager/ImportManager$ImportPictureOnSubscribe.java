/*
 * Copies a picture from a content URI into a new media file and emits that file's absolute path. A
 * first decode reads only the bounds. A picture whose longer side fits
 * ImageRendererUtils.getMaxPictureSize is copied byte for byte. A larger one is decoded at a
 * power-of-two sample size, scaled so its longer side equals that maximum, and stored as JPEG at
 * quality 90. Any exception goes to onError.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.ImageRendererUtils;
import com.cyrotro.picplaypost.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;

/**
 * Copies the picture into the app's storage. A picture larger than the biggest picture the
 * cameras take (ImageRendererUtils.getMaxPictureSize) is scaled down to it first.
 */
class ImportManager$ImportPictureOnSubscribe implements Observable.OnSubscribe<String> {
    final ImportManager manager;
    final Context context;
    final Uri imageUri;

    ImportManager$ImportPictureOnSubscribe(ImportManager manager, Context context, Uri imageUri) {
        this.manager = manager;
        this.context = context;
        this.imageUri = imageUri;
    }

    @Override
    public void call(Subscriber<? super String> subscriber) {
        try {
            File file = ImageFileUtils.createMediaFile(context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // size check is cheap.
            options.inJustDecodeBounds = true;
            decode(options);
            int maxSize = ImageRendererUtils.getMaxPictureSize();
            int longest = Math.max(options.outWidth, options.outHeight);
            // Bounds of zero mean the stream did not decode as a picture.
            if (longest <= 0) {
                throw new IllegalArgumentException("Not a picture: " + imageUri);
            }
            if (longest <= maxSize) {
                StreamUtils.copy(context.getContentResolver().openInputStream(imageUri), new FileOutputStream(file));
            } else {
                options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size while the subsampled longer side stays at or above the
                // maximum, so the final scale only shrinks. With longest 5000 and max 1200, the
                // size goes 1 to 2 (2500) to 4 (1250) and stops, because 5000 / 8 = 625.
                while (longest / (options.inSampleSize * 2) >= maxSize) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = decode(options);
                // The scale uses the decoded bitmap's real size rather than the bounds: 1250 times
                // 0.96 gives 1200.
                float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            }
            subscriber.onNext(file.getAbsolutePath());
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
