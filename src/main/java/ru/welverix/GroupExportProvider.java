/*
 * Serves one pending export at a time, through static state set by StartExport. Only a URI equal
 * to the last one given is answered. query reports a display name and byte size, and openFile
 * streams the bytes through a pipe. Both build the whole export in memory with SaveToStream, which
 * picks the content by the first path segment: mobile, win, or text/<group index>. insert, update
 * and delete change nothing.
 */
package ru.welverix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import ru.welverix.util.StreamThread;
import ru.welverix.util.Util;

public class GroupExportProvider extends ContentProvider
{
    /**
     * These static fields are shared between StartExport and the provider, and must be set before
     * query or openFile is called.
     */
    private static Groups s_Groups;
    private static Uri s_LastURI;
    private static String s_FileName;

    public static void StartExport(Groups groups, Uri uri, String FileName)
    {
        s_Groups = groups;
        s_LastURI = uri;
        s_FileName = FileName;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if(!uri.equals(s_LastURI))
            return null;

        int cols = 2;
        String names[] = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        // The SIZE column reports the length of the export that openFile serves, or null when it
        // cannot be built.
        Object values[] = { s_FileName, null };
        try
        {
            // The size is found by building the whole export once. openFile builds it again when
            // the data is read.
            values[1] = SaveToMemory(uri).length;
        }
        catch(IOException e)
        {
        }

        // The requested columns are packed to the front in their fixed order. For example, a
        // projection of {SIZE} gives cols 1, names {SIZE} and values {size}. A null projection
        // keeps both columns.
        if(projection != null)
        {
            cols = 0;
            for (int i = 0; i < 2; i++)
                if (Util.ArrayContains(projection, names[i]))
                {
                    names[cols] = names[i];
                    values[cols] = values[i];
                    cols++;
                }
            if (cols < 2)
            {
                names = Arrays.copyOf(names, cols);
                values = Arrays.copyOf(values, cols);
            }
        }

        MatrixCursor mc = new MatrixCursor(names, 1);
        mc.addRow(values);

        return mc;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal)
    {
        // This overload ignores queryArgs and delegates to the classic query.
        return query(uri, projection, null, null, null);
    }

    @Override
    public String getType(Uri uri)
    {
        // The same types as the share intents: a group's text ("text/<group>") is plain text, the
        // group files are octet streams.
        return uri.getPath().startsWith("/text/") ? "text/plain" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    private byte[] SaveToMemory(Uri uri) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SaveToStream(baos, uri);
        byte[] ba = baos.toByteArray();
        baos.close();
        return ba;
    }

    private void SaveToStream(OutputStream s, Uri uri) throws IOException
    {
        // An unknown first segment writes nothing, which yields an empty export.
        String first = uri.getPathSegments().get(0);
        if(first.equals("mobile"))
            s_Groups.ExportMobile(s);
        else if(first.equals("win"))
            s_Groups.ExportWin(s);
        else if(first.equals("text"))
        {
            // For text exports, the second segment must be a decimal group index.
            int iGroup = Integer.parseInt(uri.getPathSegments().get(1));
            s_Groups.ExportGroup(s, iGroup);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if(!uri.equals(s_LastURI))
            return null;

        try
        {
            // The export is written to pfds[1] by a StreamThread, so the caller can read pfds[0]
            // without the provider blocking on a full pipe.
            ParcelFileDescriptor pfds[] = ParcelFileDescriptor.createPipe();
            StreamThread s = new StreamThread((App)getContext().getApplicationContext(), SaveToMemory(uri), pfds[1]);
            s.start();
            return pfds[0];
        }
        catch(IOException e)
        {
            // If building the export fails, no descriptor is returned.
            return null;
        }
    }
}
