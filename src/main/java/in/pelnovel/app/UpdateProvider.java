/*
 * Hands the verified update, cacheDir/update.apk, to the package installer: AppUpdater.install
 * opens content://in.pelnovel.app.updates/update.apk with a read grant, and this serves that one
 * file read-only. It holds no table, so the other calls do nothing.
 */
package in.pelnovel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider
{
	@Override
	public boolean onCreate(){return true;}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		if(!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri){return "application/vnd.android.package-archive";}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order){return null;}

	@Override
	public Uri insert(Uri uri, ContentValues values){return null;}

	@Override
	public int delete(Uri uri, String selection, String[] arguments){return 0;}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments){return 0;}
}
