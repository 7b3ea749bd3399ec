/*
 * Serves three fixed files through content URIs under one authority: a text report and a ZIP from
 * the assets' review folder, and the installed package file from the app's source directory.
 * shareIntent builds a send intent for one of them with a read grant. The receiving app then
 * resolves that URI through getType, query and openAssetFile, and each of these looks up the last
 * path segment in the same name table. An unknown name throws in shareIntent, becomes
 * FileNotFoundException when opening, and gives null from getType and query.
 */
package com.alrenex.chromalink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the App review files: the review text and ZIP from the assets, and the installed package
 * file. Nothing else is served.
 */
public final class ReviewProvider extends ContentProvider {
    static final String AUTHORITY = "com.alrenex.chromalink.review";
    /**
     * NAMES and TYPES are parallel arrays, so the MIME type of a file sits at the same index as
     * its name.
     */
    private static final String[] NAMES = {"report.txt", "review.zip", "app.apk"};
    private static final String[] TYPES = {"text/plain", "application/zip",
        "application/vnd.android.package-archive"};

    /** A chooser-ready share of one served file, with read access granted. */
    static Intent shareIntent(Context context, String name) {
        // index throws IllegalArgumentException for any other name, so callers can only share the
        // three listed files.
        String type = TYPES[index(name)];
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, "Chromalink " + PatchNotes.VERSION + " " + name);
        // Without this grant the receiving app could not open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    private static int index(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        throw new IllegalArgumentException("Not a review file: " + name);
    }

    /**
     * Turns an unknown name into FileNotFoundException, the exception the provider's open methods
     * declare.
     */
    private static String name(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        try {
            index(name);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return name;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        try {
            // Uses the same lookup as the open path, so a URI without a known type also cannot be
            // opened.
            return TYPES[index(uri.getLastPathSegment())];
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain read, including "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Review files are read-only");
        String name = name(uri);
        if (name.equals("app.apk")) {
            File apk = new File(getContext().getApplicationInfo().sourceDir);
            // The APK is opened read-only from offset 0 with UNKNOWN_LENGTH, so the descriptor
            // covers the whole file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(apk,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        try {
            return getContext().getAssets().openFd("review/" + name);
        } catch (IOException e) {
            // An IOException from the asset manager is rethrown as FileNotFoundException so the
            // caller sees a missing file.
            throw new FileNotFoundException("Missing review file " + name);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        String name;
        try {
            name = name(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // Only the display name is returned, whatever projection is asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {name});
        return cursor;
    }

    /**
     * The provider is read-only: insert returns null, and delete and update change nothing and
     * report 0.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) {
        return 0;
    }
}
