/*
 * Fetches a sheet over HTTPS into the app cache and turns it into one Bitmap. load calls download,
 * which names the cached file by the SHA-256 of the URL, reuses it for a minute and otherwise
 * streams a fresh copy through a temp file. load then checks the file's first bytes and either
 * decodes it as an image or renders one PDF page. Both paths return a Page holding the bitmap and
 * the page count.
 */
package in.pelnovel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

final class MediaLoader {
    /**
     * Rendered bitmap plus the document's page count, which is 1 for an image, so a caller can
     * keep its page index in range.
     */
    static class Page {
        final Bitmap bitmap;
        final int pages;

        Page(Bitmap bitmap, int pages) {
            this.bitmap = bitmap;
            this.pages = pages;
        }
    }

    /**
     * The class-level lock keeps concurrent calls from evicting, writing or renaming in the cache
     * directory at the same time. Every URL must be HTTPS, redirect targets included; any other
     * scheme throws IOException.
     */
    static synchronized File download(Context context, String source) throws Exception {
        URL url = new URL(source);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("HTTPS required.");
        StringBuilder builder = new StringBuilder();
        // Lowercase hex of the SHA-256 of the original URL string, so one URL always maps to one
        // file even when it redirects elsewhere.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"))) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        File directory = new File(context.getCacheDir(), "sheets");
        directory.mkdirs();
        File target = new File(directory, builder.toString());
        // A copy modified less than 60000 ms ago is reused without any request.
        if (target.isFile() && System.currentTimeMillis() - target.lastModified() < 60000) return target;
        File[] files = directory.listFiles();
        long total = 0;
        if (files != null) for (File file : files) total += file.length();
        // Once the files together pass 40,000,000 bytes, every cached file is deleted before
        // downloading, the target included.
        if (total > 40000000 && files != null) for (File file : files) file.delete();
        File tempFile = File.createTempFile("download", ".part", directory);
        try {
            // Redirects are followed by hand: at most four requests are made, so no more than
            // three redirects can come before the final 200 response.
            for (int redirect = 0; redirect < 4; redirect++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(false);
                try {
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("Invalid redirect.");
                        url = new URL(url, location);
                        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("Insecure redirect.");
                        continue;
                    }
                    if (status != HttpURLConnection.HTTP_OK) throw new IOException("Document returned HTTP " + status + ".");
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[16384];
                        int read;
                        int size = 0;
                        while ((read = input.read(buffer)) != -1) {
                            size += read;
                            // Aborts once the body passes 20,000,000 bytes.
                            if (size > 20000000) throw new IOException("Document exceeds 20 MB.");
                            output.write(buffer, 0, read);
                        }
                    }
                    // Renaming only after a complete body means a failed or oversized download
                    // never leaves a truncated target. The outer finally removes the temp file on
                    // failure, and it is already gone after a successful rename.
                    if (target.exists()) target.delete();
                    if (!tempFile.renameTo(target)) throw new IOException("Cannot store preview.");
                    return target;
                } finally {
                    connection.disconnect();
                }
            }
            throw new IOException("Too many redirects.");
        } finally {
            tempFile.delete();
        }
    }

    static Bitmap image(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Unsupported image.");
        // Doubles inSampleSize until the longer side fits within 2400. For 5000 x 3000 the longer
        // side is 5000, then 2500 at size 2, then 1250 at size 4, so the image decodes to 1250 x
        // 750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2400) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IOException("Cannot read image.");
        return bitmap;
    }

    static Page load(Context context, String source, boolean declaredPdf, int requestedPage) throws Exception {
        File file = download(context, source);
        boolean pdf;
        try (InputStream input = new FileInputStream(file)) {
            byte[] signature = new byte[5];
            // The %PDF- signature decides, whatever was declared; declaredPdf is used only when
            // fewer than five bytes could be read.
            pdf = input.read(signature) == signature.length
                ? new String(signature, "US-ASCII").equals("%PDF-")
                : declaredPdf;
        }
        if (!pdf) return new Page(image(file), 1);
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int pages = renderer.getPageCount();
            if (pages == 0) throw new IOException("Empty PDF.");
            // Clamps the index, so -1 opens the first page and any index past the end opens the
            // last.
            int index = Math.max(0, Math.min(requestedPage, pages - 1));
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                // Makes the longer side 2000 px: a 612 x 792 page scales by about 2.525 to 1545 x
                // 2000. Math.max keeps each side at least 1.
                float scale = 2000f / Math.max(page.getWidth(), page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                    Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // The renderer draws over the existing pixels, so the white fill keeps areas of
                // the page with no content from staying transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return new Page(bitmap, pages);
            }
        }
    }
}
