/*
 * Robolectric tests that drive MainActivity through the Site helpers as a user would. Each test
 * starts from connect or loaded, then finds views by text, hint or content description, and
 * asserts on shown texts, dialogs, started intents and saved preferences. Network work completes
 * through the main looper, so every step that loads data is followed by until before its result is
 * read. The expected digits, dates and file sizes come from the SiteStub fixtures: results.json,
 * app.json, stubs/files and target/update.apk.
 */
package in.pelnovel.app;

import static in.pelnovel.app.Site.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** One test a job of MainActivity, run as a user runs it, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
	/**
	 * Returns the first EditText whose hint equals the given text. Appending "" turns a missing
	 * hint into "null" instead of throwing, and get() fails the test when no field matches.
	 */
	private static EditText field(View root, String hint)
	{
		return (EditText)views(root).stream().filter(view -> view instanceof EditText && hint.equals(((EditText)view).getHint() + "")).findFirst().get();
	}

	/**
	 * Moves the day screen back by one. It waits both for yesterday's date, which shows the click
	 * took effect, and for "Loading…" to vanish, which shows that day's fetch finished.
	 */
	private static void yesterday(MainActivity activity) throws Exception
	{
		click(root(activity), "Previous day");
		until(() -> texts(root(activity)).contains(ResultLogic.shift(ResultLogic.today(), -1)) && !texts(root(activity)).contains("Loading…"));
	}

	/** A touch event whose fingers, with ids from first on, each stand at (x, x) for an x given. */
	private static MotionEvent touch(int action, int first, float... xs)
	{
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = first + i;
			at[i] = new MotionEvent.PointerCoords();
			// Each finger sits at the same x and y, so only the x translation needs checking.
			at[i].x = at[i].y = xs[i];
		}
		// Both timestamps are 0 and the pointer count is xs.length, so pointer index i carries id
		// first + i.
		return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void connectChecksTheAddressSavesItAndReopens() throws Exception
	{
		// The plain-http address is refused, so the connect prompt with its https rule must show.
		MainActivity activity = connect("http://localhost");
		assertTrue(texts(root(activity)).contains("Enter your WordPress site URL, starting with https://"));
		// The trailing slashes are stripped before saving, so the stored value equals the bare
		// address.
		field(root(activity), "https://example.com").setText(address() + "//");
		click(root(activity), "Connect");
		String site = address();
		assertEquals(site, activity.getSharedPreferences("settings", 0).getString("site", ""));
		until(() -> texts(root(activity)).contains("Results from " + site));
		// Reopening the connect screen prefills the field with the saved site.
		click(root(activity), "Connect website");
		assertEquals(address(), field(root(activity), "https://example.com").getText().toString());
	}

	@Test
	public void dayResultsShowLastDigitsAndPendingDraws() throws Exception
	{
		MainActivity activity = loaded();
		yesterday(activity);
		List<String> texts = texts(root(activity));
		// The 14 texts after "Royal" are each draw's label and the last digit of its result. Royal
		// 2 PM's result 70239 gives "9", and Dear 8 PM's 66510 gives "0".
		assertEquals(List.of("Royal", "2 PM", "9", "7 PM", "7", "9 PM", "1", "Dear", "1 PM", "7", "6 PM", "2", "8 PM", "0"), texts.subList(texts.indexOf("Royal"), texts.indexOf("Royal") + 14));
		click(root(activity), "1 digit");
		// List position 2 picks three digits, so 70239 is then shown as "239".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertTrue(texts(root(activity)).contains("239"));
		click(root(activity), "Previous day");
		click(root(activity), "Previous day");
		until(() -> texts(root(activity)).contains(ResultLogic.shift(ResultLogic.today(), -3)) && !texts(root(activity)).contains("Loading…"));
		// Three days back, six draws have no result yet and each shows "Pending".
		assertEquals(6, texts(root(activity)).stream().filter("Pending"::equals).count());
		click(root(activity), "Next day");
		// "140" has three digits, so the digit choice carries over when the day changes.
		until(() -> texts(root(activity)).contains("140"));
	}

	@Test
	public void sheetsPreviewImagesAndPdfPages() throws Exception
	{
		MainActivity activity = loaded();
		yesterday(activity);
		click(root(activity), "Royal 2 PM sheet");
		until(() -> texts(dialog()).contains("Page 1 / 1"));
		Bitmap image = ReflectionHelpers.getField(views(dialog()).stream().filter(view -> view instanceof ZoomImageView).findFirst().get(), "bitmap");
		// Reads the decoded sheet through reflection; 120 is the width of the royal-sheet.png
		// fixture.
		assertEquals(120, image.getWidth());
		click(dialog(), "Original");
		// "Original" opens the sheet's own URL, which SiteStub has rewritten onto its own address.
		assertEquals(address() + "/files/royal-sheet.png", shadowOf(activity).getNextStartedActivity().getDataString());
		click(dialog(), "Close");
		click(root(activity), "Dear 1 PM sheet");
		until(() -> texts(dialog()).contains("Page 1 / 2"));
		click(dialog(), "Next page");
		until(() -> texts(dialog()).contains("Page 2 / 2"));
		View zoom = views(dialog()).stream().filter(view -> view instanceof ZoomImageView).findFirst().get();
		Bitmap page = ReflectionHelpers.getField(zoom, "bitmap");
		// Page 2 of the PDF is rendered as a 1545 by 2000 bitmap.
		assertEquals(1545, page.getWidth());
		assertEquals(2000, page.getHeight());
		// After a pinch the first finger lifts and the second pans on: it moves the page 10 px.
		Matrix matrix = ReflectionHelpers.getField(zoom, "matrix");
		float[] before = new float[9], after = new float[9];
		matrix.getValues(before);
		zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
		// The second finger goes down as pointer index 1, which is shifted into the action bits.
		zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 300));
		// With no index bits, ACTION_POINTER_UP lifts index 0, the first finger.
		zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 100, 300));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 310));
		matrix.getValues(after);
		// The expected 10 is 310 minus the second finger's last x of 300. Measuring from the
		// lifted first finger at 100 would give 210.
		assertEquals(10, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01);
	}

	@Test
	public void historyShowsTheMonthWithLuckyMatches() throws Exception
	{
		MainActivity activity = loaded();
		click(root(activity), "Combinations");
		// The digits "93" give the combinations 93 and 39, and the table highlights any result
		// that ends in one of them.
		field(root(activity), "Enter 1 to 4 digits").setText("93");
		click(root(activity), "History");
		String today = ResultLogic.today();
		until(() -> texts(dialog()).contains(ResultLogic.shift(today, -1)) && !texts(dialog()).contains("Loading…"));
		List<String> texts = texts(dialog());
		assertTrue(texts.contains(ResultLogic.monthLabel(today)));
		// The first row under the header is today minus 34, the start of the 35-day window.
		assertEquals(ResultLogic.shift(today, -34), texts.get(texts.indexOf("9 PM") + 1));
		TextView match = (TextView)find(dialog(), "70239");
		// 70239 ends in 39, so its cell takes the table_match_bg colour.
		assertEquals(MainActivity.color("table_match_bg"), ((ColorDrawable)match.getBackground()).getColor());
		click(dialog(), "Dear");
		assertTrue(texts(dialog()).contains("76387"));
		click(dialog(), "A+");
		// Size -1 stands for nothing stored, so the default clamped to 12..40 is used. A+ then
		// saves that value plus 2.
		assertEquals(TablePreferences.size(-1, MainActivity.number("table_default"), 12, 40) + 2, activity.getSharedPreferences("settings", 0).getInt("table_size", 0));
		click(dialog(), "Next month");
		until(() -> texts(dialog()).contains("No results for this month yet."));
		click(dialog(), "Previous month");
		click(dialog(), "Previous month");
		// Example: for today 2026-03-10, monthStart gives 2026-03-01 and shift -1 gives
		// 2026-02-28, so month is 2026-02-01.
		String month = ResultLogic.monthStart(ResultLogic.shift(ResultLogic.monthStart(today), -1));
		until(() -> texts(dialog()).contains(ResultLogic.monthLabel(month)) && !texts(dialog()).contains("Loading…"));
		// A past month's rows begin at its first day.
		assertTrue(texts(dialog()).contains(month));
	}

	@Test
	public void combinationsListPermutationsOrTheInputError() throws Exception
	{
		MainActivity activity = loaded();
		click(root(activity), "Combinations");
		field(root(activity), "Enter 1 to 4 digits").setText("12");
		assertTrue(texts(root(activity)).containsAll(List.of("12", "21")));
		click(root(activity), "Dear");
		// Switching to the Dear tab keeps the same combinations.
		assertTrue(texts(root(activity)).containsAll(List.of("12", "21")));
		field(root(activity), "Enter 1 to 4 digits").setText("1-");
		// "1-" is not all digits, so the list gives way to the input error.
		assertTrue(texts(root(activity)).contains("Enter 1 to 4 digits."));
	}

	@Test
	public void themeFromTheSiteColoursTheScreen() throws Exception
	{
		MainActivity activity = loaded();
		assertEquals("#1b4f72", ThemeDefaults.get("hero_bg"));
		View hero = (View)find(root(activity), "Daily results").getParent();
		assertEquals(Color.parseColor("#1b4f72"), ((ColorDrawable)hero.getBackground()).getColor());
		TextView day = (TextView)find(root(activity), ResultLogic.today() + " · Today");
		// The day label is coloured by ContrastPolicy.readable from a light tint on the hero
		// background, not by the tint itself.
		assertEquals(ContrastPolicy.readable(Color.parseColor("#d6eaf8"), Color.parseColor("#1b4f72")), day.getCurrentTextColor());
		ImageView icon = (ImageView)((android.view.ViewGroup)find(root(activity), "Share")).getChildAt(0);
		// The Share button's first child is an ImageView loaded from the share drawable resource.
		assertEquals(R.drawable.ic_lucide_share_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(views(root(activity)).stream().anyMatch(view -> view instanceof IconView));
	}

	@Test
	public void actionsStartTheirIntents() throws Exception
	{
		MainActivity activity = loaded();
		yesterday(activity);
		click(root(activity), "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser, and the text sits in the wrapped send intent's EXTRA_TEXT.
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// Both results are yesterday's, matching the digits 9 and 0 checked in the day test.
		assertTrue(text, text.contains("Royal 2 PM: 70239") && text.contains("Dear 8 PM: 66510"));
		click(root(activity), "Rate");
		assertEquals("market://details?id=in.pelnovel.app", shadowOf(activity).getNextStartedActivity().getDataString());
		click(root(activity), "YouTube");
		assertEquals("https://www.youtube.com/@lastdigitdaily", shadowOf(activity).getNextStartedActivity().getDataString());
		click(root(activity), "Website");
		// The website action opens the saved site address.
		assertEquals(address(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void updateDownloadsVerifiesAndInstallsThroughTheProvider() throws Exception
	{
		MainActivity activity = loaded();
		// The update is offered because SiteStub puts the served APK's url, SHA-256 and size into
		// app.json.
		until(() -> ShadowDialog.getLatestDialog() != null && texts(dialog()).contains("Update available"));
		// The installed app is signed with the update's key, as on a phone.
		PackageManager manager = activity.getPackageManager();
		// Copies the APK's signatures onto the installed package so the signer comparison matches.
		shadowOf(manager).getInternalMutablePackageInfo(activity.getPackageName()).signatures = manager.getPackageArchiveInfo("target/update.apk", PackageManager.GET_SIGNATURES).signatures;
		click(dialog(), "Update Now");
		until(() -> !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Downloading update"));
		// Installs are not yet allowed, so the dialog after the download must ask for that
		// permission. The message is included to explain a failure.
		assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "", "Allow app updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(manager).setCanRequestPackageInstalls(true);
		// Pausing and resuming lets the activity check the permission again and go on to the
		// install.
		controller.pause().resume();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("content://in.pelnovel.app.updates/update.apk"), install.getData());
		try(InputStream apk = activity.getContentResolver().openInputStream(install.getData()))
		{
			// Reading through the content URI must yield the whole downloaded APK, byte count for
			// byte count.
			assertEquals(new File("target/update.apk").length(), apk.readAllBytes().length);
		}
	}

	@Test
	public void footerShowsTheIconLicence() throws Exception
	{
		MainActivity activity = loaded();
		click(root(activity), "Icons: Lucide licence");
		// The footer link opens a dialog with the icon set's licence text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ISC License"));
	}
}
