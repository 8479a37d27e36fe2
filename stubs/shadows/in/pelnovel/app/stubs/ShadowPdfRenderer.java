/*
 * Stand-in: a Robolectric shadow of android.graphics.pdf.PdfRenderer, which Robolectric has none
 * of and whose PDF engine is native. It reads the page count and each page's MediaBox from the
 * PDF's own objects; rendering leaves the bitmap as it is (a blank page). Registered for tests and
 * the start in src/test/resources/robolectric.properties.
 */
package in.pelnovel.app.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page count and sizes come from scanning the PDF text for page objects and their MediaBox,
 * falling back to the file's first MediaBox and otherwise 612 by 792 points. Unlike Android, which
 * allows only one open page at a time, openPage here never checks for an open page.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
	/** Width and height of each page, in points. */
	private final List<int[]> sizes = new ArrayList<>();
	@RealObject private PdfRenderer real;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(InputStream stream = new FileInputStream(input.getFileDescriptor()))
		{
			stream.transferTo(bytes);
		}
		String text = bytes.toString(StandardCharsets.ISO_8859_1);
		if(!text.startsWith("%PDF-")) throw new IOException("not a PDF");
		int[] inherited = {612, 792};
		Matcher box = BOX.matcher(text);
		if(box.find()) inherited = size(box);
		for(String object : text.split("endobj"))
		{
			if(!PAGE.matcher(object).find()) continue;
			Matcher own = BOX.matcher(object);
			sizes.add(own.find() ? size(own) : inherited);
		}
	}

	private static int[] size(Matcher box)
	{
		return new int[]{
			Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
			Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
	}

	@Implementation
	protected int getPageCount()
	{
		return sizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index)
	{
		if(index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
			ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close()
	{
	}

	@Implementation
	protected void finalize()
	{
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage
	{
		private int[] size;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index)
		{
			size = ((ShadowPdfRenderer)Shadow.extract(renderer)).sizes.get(index);
		}

		@Implementation
		protected int getWidth()
		{
			return size[0];
		}

		@Implementation
		protected int getHeight()
		{
			return size[1];
		}

		@Implementation
		protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode)
		{
		}

		@Implementation
		protected void close()
		{
		}

		@Implementation
		protected void finalize()
		{
		}
	}
}
