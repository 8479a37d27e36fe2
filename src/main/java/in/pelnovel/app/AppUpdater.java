/*
 * Offers, downloads, verifies and hands off an in-app APK update described by a JSON manifest.
 * available() gates every step on the manifest's enabled flag, a version_code above the installed
 * one, a 64-character lowercase hex sha256 and an https url. show() builds the prompt, and its
 * Update Now button calls start(), which runs download() on a worker thread; after all checks
 * pass, the file is stored in ready and install() runs on the UI thread. The busy, ready and
 * updateDialog fields are shared across these steps so only one prompt or download is active at a
 * time, and resume() retries install() once install permission is granted.
 */
package in.pelnovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class AppUpdater
{
	private static final int ACCENT = 0xFF7800BD;
	private static final int MUTED = 0xFF6F5C82;
	private static final int BORDER = 0xFFD9C5EB;
	private static final int SUBTLE = 0xFFF3EAFB;
	private static final int INK = 0xFF36134F;
	private final Activity activity;
	/**
	 * True from the moment download() begins until its UI-thread callback runs; while true, show()
	 * and start() do nothing.
	 */
	private boolean busy = false;
	/**
	 * The verified update.apk waiting to be installed; while it is non-null, show() refuses to
	 * prompt again.
	 */
	private File ready;
	/**
	 * The prompt currently open, if any, so show() does not stack a second one and dismissPrompt()
	 * can close it.
	 */
	private Dialog updateDialog;
	AppUpdater(Activity activity){this.activity = activity;}

	@SuppressWarnings("deprecation")
	long installed()
	{
		// If the lookup throws, Long.MAX_VALUE makes available() false, since no version_code can
		// exceed it.
		try{return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;}
		catch(Exception ignored){return Long.MAX_VALUE;}
	}
	boolean available(JSONObject manifest)
	{
		// optString returns an empty string for a missing key, which fails both the hex pattern
		// and the https prefix.
		return manifest != null && manifest.optBoolean("enabled") && manifest.optLong("version_code") > installed() && manifest.optString("sha256").matches("[a-f0-9]{64}") && manifest.optString("url").startsWith("https://");
	}

	private int dp(float value)
	{
		// Converts dp to pixels, so at density 2.0, dp(24) is 48.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private GradientDrawable shape(int fill, int stroke, int radius)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(dp(radius));
		// A transparent stroke means no border; the primary button relies on this.
		if(stroke != Color.TRANSPARENT) shape.setStroke(dp(1), stroke);
		return shape;
	}

	private LinearLayout column()
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private TextView text(String value, int sp, boolean bold, int color)
	{
		TextView label = new TextView(activity);
		label.setText(value);
		label.setTextSize(sp);
		label.setTextColor(color);
		label.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		return label;
	}

	private void gap(LinearLayout parent, int height)
	{
		parent.addView(new Space(activity), new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
	}

	private TextView action(String label, boolean primary, Runnable onClick)
	{
		TextView button = text(label, 14, true, primary ? Color.WHITE : ACCENT);
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(dp(48));
		button.setPadding(dp(8), dp(10), dp(8), dp(10));
		button.setBackground(shape(primary ? ACCENT : Color.WHITE, primary ? Color.TRANSPARENT : BORDER, 12));
		// The white rounded shape serves as the ripple's mask, keeping the touch effect inside the
		// 12dp corners.
		button.setForeground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x227800BD), null, shape(Color.WHITE, Color.TRANSPARENT, 12)));
		button.setFocusable(true);
		button.setOnClickListener(view -> onClick.run());
		return button;
	}

	boolean show(JSONObject manifest)
	{
		// Returns false without showing anything when the manifest fails available(), a download
		// is running, an APK is waiting to install, or the activity is going away.
		if(!available(manifest) || busy || ready != null || activity.isFinishing() || activity.isDestroyed()) return false;
		if(updateDialog != null && updateDialog.isShowing()) return false;
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateDialog = dialog;
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The field is cleared only if it still points at this dialog, so a later dialog is not
		// forgotten.
		dialog.setOnDismissListener(value -> {if(updateDialog == dialog) updateDialog = null;});

		LinearLayout content = column();
		content.setPadding(dp(22), dp(22), dp(22), dp(20));
		content.setBackground(shape(Color.WHITE, BORDER, 24));
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView icon = new ImageView(activity);
		icon.setImageResource(R.drawable.ic_lucide_refresh_cw);
		icon.setColorFilter(Color.WHITE);
		icon.setPadding(dp(15), dp(15), dp(15), dp(15));
		icon.setBackground(shape(ACCENT, Color.TRANSPARENT, 18));
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		content.addView(icon, new LinearLayout.LayoutParams(dp(58), dp(58)));
		gap(content, 14);
		TextView badge = text("NEW UPDATE", 11, true, ACCENT);
		badge.setLetterSpacing(0.08f);
		badge.setPadding(dp(11), dp(5), dp(11), dp(5));
		badge.setBackground(shape(SUBTLE, Color.TRANSPARENT, 99));
		content.addView(badge, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		gap(content, 8);
		TextView title = text("Update available", 23, true, INK);
		title.setGravity(Gravity.CENTER);
		content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		gap(content, 6);
		TextView version = text("Version " + manifest.optString("version_name"), 13, true, ACCENT);
		version.setGravity(Gravity.CENTER);
		content.addView(version);
		gap(content, 10);
		TextView body = text("A new version of Last Digit Daily is ready to install.", 14, false, MUTED);
		body.setGravity(Gravity.CENTER);
		content.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		String notes = manifest.optString("notes", "").trim();
		if(!notes.isEmpty())
		{
			gap(content, 16);
			LinearLayout notesCard = column();
			notesCard.setPadding(dp(14), dp(12), dp(14), dp(14));
			notesCard.setBackground(shape(SUBTLE, Color.TRANSPARENT, 14));
			notesCard.addView(text("What's new", 13, true, INK));
			gap(notesCard, 5);
			TextView notesText = text(notes, 14, false, INK);
			notesText.setTextIsSelectable(false);
			notesCard.addView(notesText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			content.addView(notesCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
		gap(content, 20);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.setBaselineAligned(false);
		buttons.addView(action("Later", false, dialog::dismiss), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		buttons.addView(new Space(activity), new LinearLayout.LayoutParams(dp(10), 1));
		// The prompt closes first; start() then checks available() and busy again before
		// downloading.
		buttons.addView(action("Update Now", true, () -> {dialog.dismiss(); start(manifest);}), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.4f));
		content.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		ScrollView scroll = new ScrollView(activity);
		scroll.setBackground(shape(Color.WHITE, BORDER, 24));
		// Clipping to the rounded background keeps scrolled content inside the 24dp corners, and
		// the window background is made transparent below so those corners show.
		scroll.setClipToOutline(true);
		scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		dialog.setContentView(scroll);
		Window window = dialog.getWindow();
		if(window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(.56f);
		}
		dialog.show();
		if(window != null)
		{
			// Width is 400dp, capped to the screen minus 16dp per side and never below 240dp; at
			// density 1 on a 300px screen, min(400, 268) gives 268.
			int width = Math.min(dp(400), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
			window.setLayout(Math.max(dp(240), width), WRAP_CONTENT);
		}
		return true;
	}
	void dismissPrompt()
	{
		if(updateDialog != null)
		{
			updateDialog.dismiss();
			updateDialog = null;
		}
	}
	void start(JSONObject manifest)
	{
		if(!available(manifest) || busy) return;
		download(manifest);
	}
	private void download(JSONObject manifest)
	{
		// Set on the UI thread before the worker starts, so a second start() call returns early.
		busy = true;
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setTitle("Downloading update");
		progress.setMessage("Please keep the app open…");
		progress.setCancelable(false);
		progress.show();
		new Thread(() -> {
			// Bytes go to a .part file first, so update.apk only ever holds a download that passed
			// every check below.
			File partial = new File(activity.getCacheDir(), "update.part.apk");
			try
			{
				HttpURLConnection connection = (HttpURLConnection)new URL(manifest.getString("url")).openConnection();
				// Redirects are not followed, so a redirecting URL yields a non-200 code and fails
				// at the next check.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				long total = 0;
				try
				{
					if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download failed. Check the published APK URL.");
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
					{
						byte[] b = new byte[32768];
						for(int n; (n = in.read(b)) != -1;)
						{
							total += n;
							// The 100 MiB cap of 104,857,600 bytes is checked before the chunk is
							// hashed or written.
							if(total > 100L * 1024L * 1024L) throw new IOException("APK too large.");
							digest.update(b, 0, n);
							out.write(b, 0, n);
						}
					}
					StringBuilder actual = new StringBuilder();
					// Masking with 0xff stops sign extension, so byte -1 prints as ff rather than
					// ffffffff; the lowercase output matches the manifest pattern.
					for(byte d : digest.digest()) actual.append(String.format(Locale.US, "%02x", d & 0xff));
					// Both the hash and the exact byte count must match; a missing bytes key
					// throws and is reported through the catch below.
					if(!actual.toString().equals(manifest.getString("sha256")) || total != manifest.getLong("bytes")) throw new IOException("Download verification failed. Please retry.");
				}
				finally
				{
					connection.disconnect();
				}
				PackageManager pm = activity.getPackageManager();
				@SuppressWarnings("deprecation")
				PackageInfo archive = pm.getPackageArchiveInfo(partial.getPath(), PackageManager.GET_SIGNATURES);
				@SuppressWarnings("deprecation")
				PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
				// The APK must carry this package name, exactly the manifest's version_code, a
				// version above the installed one, and signatures equal in content and order to
				// the installed app's.
				if(archive == null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode != manifest.getInt("version_code") || archive.versionCode <= installed.versionCode || !Arrays.equals(archive.signatures, installed.signatures)) throw new IOException("This APK does not match the installed app, signature or published version.");
				File apk = new File(activity.getCacheDir(), "update.apk");
				// Any earlier update.apk is removed first because renameTo may not overwrite an
				// existing file.
				if(apk.exists() && !apk.delete()) throw new IOException("Cannot replace previous download.");
				if(!partial.renameTo(apk)) throw new IOException("Cannot save update.");
				// Set before posting to the UI thread, where install() reads it.
				ready = apk;
				// busy is cleared even if the activity was destroyed, but in that case the
				// progress dialog and installer are skipped.
				activity.runOnUiThread(() -> {busy = false; if(activity.isDestroyed()) return; progress.dismiss(); install();});
			}
			catch(Exception e)
			{
				// Removes the partial file on every failure, including hash, size, signature and
				// rename errors; the alert shows the exception's own message.
				partial.delete();
				activity.runOnUiThread(() -> {busy = false; if(activity.isDestroyed()) return; progress.dismiss(); new AlertDialog.Builder(activity).setTitle("Update not installed").setMessage(e.getMessage()).setPositiveButton("OK", null).show();});
			}
		}).start();
	}
	/**
	 * Installs only if a download is ready and permission is now granted, so calling it never
	 * raises the permission dialog.
	 */
	void resume(){if(ready != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()) install();}
	/**
	 * Without unknown-source permission on API 26+, ready is kept and the user is offered the
	 * settings screen. The content URI names update.apk under the package's .updates authority,
	 * and ready is cleared only after the installer opens, so any failure leaves the file for
	 * another attempt.
	 */
	private void install(){try{if(ready == null) return; if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()){new AlertDialog.Builder(activity).setTitle("Allow app updates").setMessage("Enable Allow from this source, then return here to install your downloaded update.").setNegativeButton("Later", null).setPositiveButton("Open permission", (d,w) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+activity.getPackageName())))).show(); return;} Uri uri = Uri.parse("content://"+activity.getPackageName()+".updates/update.apk"); Intent view = new Intent(Intent.ACTION_VIEW); view.setDataAndType(uri, "application/vnd.android.package-archive"); view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(view); ready = null;}catch(Exception e){new AlertDialog.Builder(activity).setMessage("Could not open Android installer. Please retry the update.").setPositiveButton("OK",null).show();}}
}
