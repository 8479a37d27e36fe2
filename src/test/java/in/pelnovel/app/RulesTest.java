/*
 * Focused tests of the classes behind the screens: Api, ResultLogic, TablePreferences,
 * ContrastPolicy, MediaLoader and AppUpdater. Pure rules are checked with fixed inputs. Network
 * paths run against SiteStub through Site.address, and fails pins each error's exact user-facing
 * message.
 */
package in.pelnovel.app;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules and error paths that the jobs rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * Requires the call to throw an Exception whose message is exactly the given one. The
	 * AssertionError from fail is an Error, so the catch does not swallow it.
	 */
	private static void fails(String message, Callable<?> call)
	{
		try{call.call(); fail("no error, expected " + message);}
		catch(Exception e){assertEquals(message, e.getMessage());}
	}

	@Test
	public void apiTakesOnlyAnHttpsSiteAndReportsEachFailure() throws Exception
	{
		// Surrounding spaces and trailing slashes are removed, and the path is kept.
		assertEquals("https://example.com/blog", Api.normalize(" https://example.com/blog// "));
		// Rejected: plain http, user info, a query, a fragment and an empty host.
		for(String wrong : List.of("http://example.com", "https://user@example.com", "https://example.com?a=1", "https://example.com#top", "https:///path"))
		{
			fails("Enter your WordPress site URL, starting with https://", () -> Api.normalize(wrong));
		}
		String site = Site.address();
		assertTrue(Api.get(site, "app").has("theme"));
		fails("Website returned HTTP 404. Check that the Last Digit Daily Manager plugin is active.", () -> Api.get(site, "missing"));
		// "today" is not a yyyy-MM-dd date, so SiteStub answers 400.
		fails("Website returned HTTP 400. Check that the Last Digit Daily Manager plugin is active.", () -> Api.get(site, "results?from=today&to=today"));
		// SiteStub's /redirect answers 302, which Api reports rather than follows.
		fails("Website redirects. Use its final HTTPS address in Connect website.", () -> Api.get(site + "/redirect?to=https://example.com&path=", "app"));
		// A PNG comes back with status 200 but is not the API's JSON.
		fails("Website did not return the app API. Check WordPress permalinks and the plugin.", () -> Api.get(site + "/files/royal-sheet.png?path=", "app"));
	}

	@Test
	public void datesDrawsAndCountdowns()
	{
		// Hours become 12-hour form: 00 is 12 AM, and ":00" minutes are dropped.
		assertEquals("12:30 AM", ResultLogic.label("00:30"));
		assertEquals("12 PM", ResultLogic.label("12:00"));
		assertEquals("1 PM", ResultLogic.label("13:00"));
		assertEquals("2027-01-01", ResultLogic.shift("2026-12-31", 1));
		// An invalid date like month 13 falls back to today.
		assertEquals(ResultLogic.today(), ResultLogic.shift("2026-13-01", 1));
		// 2028 is a leap year, so February has 29 days.
		assertEquals(29, ResultLogic.monthDays("2028-02-10"));
		assertEquals("February 2028", ResultLogic.monthLabel("2028-02-10"));
		long draw = ZonedDateTime.of(2026, 1, 1, 14, 0, 0, 0, ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli();
		// The draw is at 14:00 India time. 1.5 s before it counts as 2 s, and after it the count
		// stays at 0.
		assertEquals(2, ResultLogic.remainingSeconds("2026-01-01", "14:00", draw - 1500));
		assertEquals(0, ResultLogic.remainingSeconds("2026-01-01", "14:00", draw + 1));
		// Dates and times must be zero-padded and valid; otherwise IllegalArgumentException is
		// thrown.
		assertThrows(IllegalArgumentException.class, () -> ResultLogic.remainingSeconds("2026-1-1", "14:00", draw));
		assertThrows(IllegalArgumentException.class, () -> ResultLogic.remainingSeconds("2026-01-01", "25:00", draw));
	}

	@Test
	public void historyCoversTheLast35DaysThisMonthAWholePastMonthAndNoFutureOne()
	{
		String today = "2026-03-10";
		// The current month shows 35 rows, from today minus 34 (2026-02-04) up to today.
		assertEquals(35, ResultLogic.historyRowCount("2026-03-01", today));
		assertEquals("2026-02-04", ResultLogic.historyStart("2026-03-01", today));
		assertEquals(today, ResultLogic.historyEnd("2026-03-01", today));
		// A past month shows every day: February 2026 has 28.
		assertEquals(28, ResultLogic.historyRowCount("2026-02-01", today));
		assertEquals("2026-02-01", ResultLogic.historyStart("2026-02-01", today));
		assertEquals("2026-02-28", ResultLogic.historyEnd("2026-02-01", today));
		// A future month has no rows.
		assertEquals(0, ResultLogic.historyRowCount("2026-04-01", today));
		assertEquals(ResultLogic.today(), ResultLogic.requestEnd(ResultLogic.today()));
		// Requests end at today for the current month and at the last day for a past one.
		assertEquals("2026-02-28", ResultLogic.requestEnd("2026-02-01"));
	}

	@Test
	public void lastDigitsAndCombinations()
	{
		assertEquals("445", ResultLogic.suffix("42445", 3));
		assertEquals("42", ResultLogic.suffix("42", 4));
		// A shorter value is kept whole, and an empty one shows as "—".
		assertEquals("—", ResultLogic.suffix("", 2));
		// The repeated 1 in "112" yields 3 distinct orderings, not 6, in sorted order.
		assertEquals(List.of("112", "121", "211"), List.copyOf(ResultLogic.combinations("112")));
		for(String wrong : List.of("", "12345", "1a"))
		{
			fails("Enter 1 to 4 digits.", () -> ResultLogic.combinations(wrong));
		}
	}

	@Test
	public void tableSizesAndFamiliesStayInRange()
	{
		// The minimum is clamped to 12..40.
		assertEquals(12, TablePreferences.minimum(5));
		assertEquals(40, TablePreferences.minimum(50));
		assertEquals(20, TablePreferences.maximum(14, 20));
		assertEquals(18, TablePreferences.size(-1, 18, 12, 30));
		// A stored size of 35 is clamped to the maximum of 30.
		assertEquals(30, TablePreferences.size(35, 18, 12, 30));
		assertEquals("serif", TablePreferences.family("serif", "monospace"));
		assertEquals("sans-serif", TablePreferences.family("comic", "sans-serif"));
		// An unknown family gives the fallback if that one is allowed, otherwise monospace.
		assertEquals("monospace", TablePreferences.family("comic", "fantasy"));
	}

	@Test
	public void contrastKeepsReadableTextOrPicksBlackOrWhite()
	{
		// Dark blue stays readable on white; light grey on white becomes black; dark grey on dark
		// blue becomes white.
		assertEquals(0xff1b4f72, ContrastPolicy.readable(0xff1b4f72, 0xffffffff));
		assertEquals(0xff000000, ContrastPolicy.readable(0xffdddddd, 0xffffffff));
		assertEquals(0xffffffff, ContrastPolicy.readable(0xff222222, 0xff1b4f72));
	}

	@Test
	public void sheetsComeOnlyOverHttpsAndAreCachedForAMinute() throws Exception
	{
		Activity context = Robolectric.setupActivity(Activity.class);
		String site = Site.address();
		// Plain http is refused, and so is a redirect that leads to plain http.
		fails("HTTPS required.", () -> MediaLoader.download(context, "http://localhost/files/royal-sheet.png"));
		fails("Insecure redirect.", () -> MediaLoader.download(context, site + "/redirect?to=http://localhost/files/royal-sheet.png"));
		fails("Document returned HTTP 404.", () -> MediaLoader.download(context, site + "/files/none.png"));
		String sheet = site + "/redirect?to=" + site + "/files/royal-sheet.png";
		File file = MediaLoader.download(context, sheet);
		byte[] png = Files.readAllBytes(new File("stubs/files/royal-sheet.png").toPath());
		assertArrayEquals(png, Files.readAllBytes(file.toPath()));
		Files.write(file.toPath(), new byte[]{1});
		// Within a minute, the cached file is returned as is, even the one-byte overwrite.
		assertEquals(1, MediaLoader.download(context, sheet).length());
		file.setLastModified(System.currentTimeMillis() - 61000);
		// An age of 61 s makes the cache stale, so the sheet is downloaded again.
		assertArrayEquals(png, Files.readAllBytes(MediaLoader.download(context, sheet).toPath()));
	}

	@Test
	public void anUpdateIsOfferedOnlyWhenNewerVerifiableAndHttps() throws Exception
	{
		AppUpdater updater = new AppUpdater(Robolectric.setupActivity(Activity.class));
		// org.json accepts unquoted keys and single quotes. The sha256 is 64 lowercase hex
		// characters.
		String valid = "{enabled: true, version_code: 2, sha256: '" + "ab".repeat(32) + "', url: 'https://example.com/app.apk'}";
		assertTrue(updater.available(new JSONObject(valid)));
		// Each variant changes one field: disabled, version 1, uppercase hex or http. Each must
		// not be offered.
		for(String wrong : List.of(valid.replace("true", "false"), valid.replace(": 2", ": 1"), valid.replace("ab", "AB"), valid.replace("https", "http")))
		{
			assertFalse(wrong, updater.available(new JSONObject(wrong)));
		}
		assertFalse(updater.available(null));
	}
}
