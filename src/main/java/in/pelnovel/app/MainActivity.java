/*
 * The launcher screen, built in code. It keeps the connected site in SharedPreferences, loads the
 * app settings and one day's results through Api on a worker thread, puts the site's theme into
 * ThemeDefaults and rebuilds the whole screen from it: day results with countdowns, result sheet
 * previews, lucky-number combinations, a month history table, the action buttons and the in-app
 * update prompt.
 */
package in.pelnovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity
{
	/**
	 * Game keys in display order, which sets the order of the day boxes, sheet rows, lucky tabs,
	 * history tabs and shared lines; title() maps any key other than "dear" to "Royal".
	 */
	static final String[] GAMES = {"royal", "dear"};
	/**
	 * Runs the once-a-second tick on the main thread; onDestroy clears every callback on it, which
	 * stops the tick.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Countdown labels of the draws still ahead, each with its draw time. */
	private final Map<TextView, String> countdowns = new LinkedHashMap<>();
	/**
	 * The "settings" file holds the connected site, the chosen digit count and the history table
	 * text size.
	 */
	private SharedPreferences prefs;
	private AppUpdater updater;
	/**
	 * Empty until a site is connected; while empty, build() shows only the connect form.
	 */
	private String site;
	/**
	 * The day on screen; refresh() and its worker compare against this field to drop answers for a
	 * day the user has already left.
	 */
	private String date = ResultLogic.today();
	/**
	 * Site settings from the last successful load; only the "youtube" key is read here, for the
	 * optional button.
	 */
	private JSONObject app = new JSONObject();
	private JSONArray results = new JSONArray();
	/**
	 * Shown in the connect form or under the hero; cleared on a successful load and on a valid
	 * connect.
	 */
	private String error = "";
	private boolean loading;
	/**
	 * True while the user re-enters an address: the connect form shows even though a site is
	 * stored, prefilled with it.
	 */
	private boolean connecting;
	/**
	 * Count of trailing digits shown per result, 1 to 4 from the dialog, stored under "digits".
	 */
	private int digits;
	private String luckyGame = "royal";
	/**
	 * Kept outside the views because build() recreates the lucky field, and luckySection()
	 * restores its text from here.
	 */
	private String luckyInput = "";
	/**
	 * These three are reassigned on each build(), so showLucky() always reaches the views
	 * currently on screen.
	 */
	private ScrollView scroll;
	private View luckySection;
	private EditText luckyField;

	/**
	 * Posted once from onCreate and re-posted by itself each second until onDestroy removes it.
	 */
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			// build() clears the countdown map and digitsSection() registers only draws with time
			// left, so a draw that just fell due reappears as a "Pending" chip and stops
			// triggering rebuilds.
			if(countdown()) build();
			handler.postDelayed(this, 1000);
		}
	};

	/** Shows the time left to each draw still ahead; true once one of them is due. */
	private boolean countdown()
	{
		// Each label with time left gets fresh text; a zero only sets the flag and leaves that
		// label as it was until the caller rebuilds.
		boolean due = false;
		for(Map.Entry<TextView, String> entry : countdowns.entrySet())
		{
			long seconds = ResultLogic.remainingSeconds(date, entry.getValue(), System.currentTimeMillis());
			// For 3725 seconds: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, shown as
			// 01:02:05.
			if(seconds == 0) due = true;
			else entry.getKey().setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
		}
		return due;
	}

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		site = prefs.getString("site", "");
		// One digit unless the user has chosen more.
		digits = prefs.getInt("digits", 1);
		updater = new AppUpdater(this);
		// Draws the screen right away from stored values; without a site this is the connect form
		// and no request is made.
		build();
		if(!site.isEmpty()) refresh();
		// Starts the countdown loop; with no countdowns registered it only re-posts itself.
		handler.post(tick);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updater.resume();
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses the update prompt first, then drops the pending tick, so nothing runs against
		// a destroyed activity.
		updater.dismissPrompt();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Site and day are copied into locals so both requests hit one consistent pair and each
	 * callback can tell whether the user has since moved on. Settings are fetched first, then that
	 * day's results; if either throws, the message is shown instead.
	 */
	void refresh()
	{
		String base = site;
		String day = date;
		// Rebuilding at once shows "Loading…" while the worker runs.
		loading = true;
		build();
		new Thread(() -> {
			try
			{
				JSONObject settings = Api.get(base, "app");
				// The range runs from the day to the same day, so only one date's results come
				// back; a missing "results" array arrives as null and loaded() turns it into an
				// empty list.
				JSONArray list = Api.get(base, "results?from=" + day + "&to=" + day).optJSONArray("results");
				// Answers are dropped if the activity is gone or the site or day changed
				// meanwhile, so a slow reply for an older day cannot overwrite the newer one.
				runOnUiThread(() -> {if(!isDestroyed() && base.equals(site) && day.equals(date)) loaded(settings, list);});
			}
			catch(Exception e)
			{
				// A failure is ignored under the same staleness test; otherwise its message
				// becomes the error line.
				runOnUiThread(() -> {if(isDestroyed() || !base.equals(site) || !day.equals(date)) return; loading = false; error = e.getMessage(); build();});
			}
		}).start();
	}

	/**
	 * Merges the site's theme into ThemeDefaults before rebuilding, so every later color() and
	 * number() call sees the site's values; keys the theme leaves out keep their earlier values.
	 */
	private void loaded(JSONObject settings, JSONArray list)
	{
		app = settings;
		JSONObject theme = settings.optJSONObject("theme");
		if(theme != null) for(Iterator<String> keys = theme.keys(); keys.hasNext();)
		{
			String key = keys.next();
			ThemeDefaults.VALUES.put(key, theme.optString(key));
		}
		// A null list becomes empty, so find() can always loop over it.
		results = list == null ? new JSONArray() : list;
		loading = false;
		error = "";
		build();
		// The update prompt is offered only after the screen shows the fresh results.
		updater.show(settings.optJSONObject("update"));
	}

	/**
	 * If normalizing throws, site keeps its old value and nothing is saved; the message shows in
	 * the form.
	 */
	private void connect(String value)
	{
		try{site = Api.normalize(value);}
		catch(Exception e){error = e.getMessage(); build(); return;}
		prefs.edit().putString("site", site).apply();
		connecting = false;
		error = "";
		refresh();
	}

	private void day(int days)
	{
		// Results of the previous day stay in the list until the load finishes, but find() also
		// matches on date, so none of them show under the new day.
		date = ResultLogic.shift(date, days);
		refresh();
	}

	// Building blocks.

	private int dp(float value)
	{
		// Converts dp to pixels; at density 2.75, dp(10) is 27.5, rounded to 28.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	static int color(String key)
	{
		// Color.parseColor throws IllegalArgumentException for a value it cannot parse.
		return Color.parseColor(ThemeDefaults.get(key));
	}

	static int number(String key)
	{
		// Any value that is not a plain integer gives -1 instead of an exception.
		try{return Integer.parseInt(ThemeDefaults.get(key));}
		catch(NumberFormatException e){return -1;}
	}

	private GradientDrawable shape(int fill, int radius)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		// Radius is in dp; 99 dp on the digit menu rounds its ends fully.
		shape.setCornerRadius(dp(radius));
		return shape;
	}

	private LinearLayout layout(int orientation)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(orientation);
		return layout;
	}

	private TextView text(String value, int sp, boolean bold, int color)
	{
		TextView label = new TextView(this);
		label.setText(value);
		label.setTextSize(sp);
		label.setTextColor(color);
		// Every label uses the font family named by the "app_family" theme key.
		label.setTypeface(Typeface.create(ThemeDefaults.get("app_family"), bold ? Typeface.BOLD : Typeface.NORMAL));
		return label;
	}

	/** Text on the <prefix>_bg colour, in <prefix>_text made readable against it. */
	private TextView chip(String value, int sp, boolean bold, String prefix)
	{
		int background = color(prefix + "_bg");
		// The text colour goes through ContrastPolicy.readable against the chip's own fill.
		TextView label = text(value, sp, bold, ContrastPolicy.readable(color(prefix + "_text"), background));
		label.setBackground(shape(background, 10));
		label.setGravity(Gravity.CENTER);
		label.setPadding(dp(10), dp(6), dp(10), dp(6));
		return label;
	}

	/** An input on input_bg, its text and hint in the input_* colours. */
	private void input(EditText input)
	{
		int inputBg = color("input_bg");
		input.setBackground(shape(inputBg, 12));
		input.setTextColor(ContrastPolicy.readable(color("input_text"), inputBg));
		input.setHintTextColor(color("input_hint"));
		input.setPadding(dp(12), dp(10), dp(12), dp(10));
	}

	private LinearLayout.LayoutParams weighted()
	{
		// Zero width with weight 1 splits a row evenly among all weighted children, however many
		// there are.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
		params.setMargins(dp(4), dp(4), dp(4), dp(4));
		return params;
	}

	/** An action button: the ic_lucide drawable named by icon, tinted key_icon_color, and the label where key_text is set. */
	private LinearLayout button(String key, String icon, String label, Runnable onClick)
	{
		LinearLayout button = layout(LinearLayout.HORIZONTAL);
		int background = color(key + "_bg");
		button.setBackground(shape(background, 12));
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(10), dp(8), dp(10), dp(8));
		button.setMinimumHeight(dp(44));
		// The label always becomes the content description, so a button themed as icon-only still
		// carries it.
		button.setContentDescription(label);
		// Dashes in the icon name turn into underscores, so "chevron-right" looks up
		// ic_lucide_chevron_right; getIdentifier gives 0 when no such drawable exists, and then no
		// icon is added.
		int id = getResources().getIdentifier("ic_lucide_" + icon.replace('-', '_'), "drawable", getPackageName());
		if(id != 0)
		{
			ImageView image = new ImageView(this);
			image.setImageResource(id);
			image.setColorFilter(color(key + "_icon_color"));
			int size = dp(number("icon_size"));
			button.addView(image, new LinearLayout.LayoutParams(size, size));
		}
		// A blank "_text" colour key for a button hides its text, leaving only the icon.
		if(!ThemeDefaults.get(key + "_text").isEmpty())
		{
			TextView text = text(label, 14, true, ContrastPolicy.readable(color(key + "_text"), background));
			text.setPadding(dp(6), 0, 0, 0);
			button.addView(text);
		}
		button.setOnClickListener(view -> onClick.run());
		return button;
	}

	private LinearLayout button(String key, String label, Runnable onClick)
	{
		// The icon name comes from the theme key "<key>_icon".
		return button(key, ThemeDefaults.get(key + "_icon"), label, onClick);
	}

	/** A section card: IconView on section_<name>_icon_bg and the title, on section_<name>_bg. */
	private LinearLayout section(LinearLayout parent, String name, int kind, String title)
	{
		// The header is the card's first child; digitsSection() relies on this to add its digit
		// menu there.
		LinearLayout card = layout(LinearLayout.VERTICAL);
		int background = color("section_" + name + "_bg");
		card.setBackground(shape(background, 18));
		card.setElevation(dp(number("card_shadow")));
		card.setPadding(dp(14), dp(14), dp(14), dp(14));
		LinearLayout header = layout(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		// The icon box is the theme's card icon size plus 10 dp.
		int size = dp(number("card_icon_size") + 10);
		header.addView(new IconView(this, kind, color("section_" + name + "_icon_bg")), new LinearLayout.LayoutParams(size, size));
		TextView heading = text(title, 18, true, ContrastPolicy.readable(color("section_" + name + "_text"), background));
		heading.setPadding(dp(10), 0, 0, 0);
		header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		card.addView(header);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.setMargins(dp(12), dp(8), dp(12), dp(8));
		parent.addView(card, params);
		return card;
	}

	private void open(Intent intent)
	{
		// When no installed app handles the intent, a short toast appears instead of a crash.
		try{startActivity(intent);}
		catch(ActivityNotFoundException e){Toast.makeText(this, "No app can open this.", Toast.LENGTH_SHORT).show();}
	}

	private void open(String address)
	{
		open(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}

	static String title(String game)
	{
		return game.equals("dear") ? "Dear" : "Royal";
	}

	/** The result of one game and draw on one date, or null. */
	static JSONObject find(JSONArray list, String day, String game, String draw)
	{
		for(int index = 0; index < list.length(); index++)
		{
			JSONObject result = list.optJSONObject(index);
			if(result != null && day.equals(result.optString("date")) && game.equals(result.optString("game")) && draw.equals(result.optString("draw"))) return result;
		}
		return null;
	}

	// The screen.

	void build()
	{
		// The previous tree's labels are about to be discarded, so their countdown entries go with
		// them.
		countdowns.clear();
		int surface = color("surface");
		LinearLayout root = layout(LinearLayout.VERTICAL);
		root.setBackgroundColor(surface);
		int toolbarBg = color("toolbar_bg");
		int toolbarText = ContrastPolicy.readable(color("toolbar_text"), toolbarBg);
		LinearLayout toolbar = layout(LinearLayout.HORIZONTAL);
		toolbar.setBackgroundColor(toolbarBg);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setPadding(dp(14), dp(10), dp(14), dp(10));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.ic_app);
		toolbar.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
		TextView name = text("Last Digit Daily", 20, true, toolbarText);
		name.setPadding(dp(10), 0, 0, 0);
		toolbar.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		// The toolbar link shows only when a site is stored and the form is not already open.
		if(!site.isEmpty() && !connecting)
		{
			TextView change = text("Connect website", 14, true, toolbarText);
			// Opens the form without clearing the site, so cancelling is not needed: the stored
			// site stays until a new one is accepted.
			change.setOnClickListener(view -> {connecting = true; error = ""; build();});
			toolbar.addView(change);
		}
		root.addView(toolbar);
		scroll = new ScrollView(this);
		LinearLayout content = layout(LinearLayout.VERTICAL);
		content.setPadding(0, 0, 0, dp(12));
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		if(site.isEmpty() || connecting) connectForm(content);
		else
		{
			hero(content);
			digitsSection(content);
			faxSection(content);
			luckySection(content);
			footer(content);
		}
		// Replaces the whole content view on every rebuild.
		setContentView(root);
	}

	private void connectForm(LinearLayout content)
	{
		LinearLayout form = layout(LinearLayout.VERTICAL);
		form.setPadding(dp(20), dp(24), dp(20), dp(20));
		form.addView(text("Connect website", 22, true, color("heading")));
		TextView hint = text("Enter the address of the WordPress site that runs the Last Digit Daily Manager plugin.", 14, false, color("muted"));
		hint.setPadding(0, dp(6), 0, dp(14));
		form.addView(hint);
		EditText input = new EditText(this);
		input.setText(site);
		input.setHint("https://example.com");
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		input(input);
		form.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		int buttonBg = color("button_bg");
		TextView connect = text("Connect", 16, true, ContrastPolicy.readable(color("button_text"), buttonBg));
		connect.setGravity(Gravity.CENTER);
		connect.setBackground(shape(buttonBg, 12));
		connect.setPadding(dp(12), dp(12), dp(12), dp(12));
		// The typed text is read at click time, not when the form is built.
		connect.setOnClickListener(view -> connect(input.getText().toString()));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.topMargin = dp(12);
		form.addView(connect, params);
		// Errors from connect() or a failed load appear under the Connect button.
		if(!error.isEmpty()) form.addView(text(error, 14, false, color("error_text")));
		content.addView(form);
	}

	private void hero(LinearLayout content)
	{
		LinearLayout hero = layout(LinearLayout.VERTICAL);
		int heroBg = color("hero_bg");
		hero.setBackgroundColor(heroBg);
		hero.setPadding(dp(16), dp(16), dp(16), dp(16));
		hero.addView(text("Daily results", 24, true, ContrastPolicy.readable(color("hero_text"), heroBg)));
		// " · Today" is appended only when the shown date equals ResultLogic.today().
		hero.addView(text(date + (date.equals(ResultLogic.today()) ? " · Today" : ""), 15, false, ContrastPolicy.readable(color("hero_subtitle"), heroBg)));
		LinearLayout nav = layout(LinearLayout.HORIZONTAL);
		// Both day buttons use the "back" style; the next-day button overrides only the icon with
		// chevron-right.
		nav.addView(button("back", "Previous day", () -> day(-1)), weighted());
		nav.addView(button("back", "chevron-right", "Next day", () -> day(1)), weighted());
		nav.addView(button("refresh", "Refresh", this::refresh), weighted());
		hero.addView(nav);
		content.addView(hero);
		if(loading) content.addView(text("Loading…", 14, false, color("muted")));
		if(!error.isEmpty())
		{
			TextView message = text(error, 14, false, color("error_text"));
			message.setPadding(dp(16), dp(8), dp(16), 0);
			content.addView(message);
		}
		LinearLayout first = layout(LinearLayout.HORIZONTAL);
		first.addView(button("calendar", "History", this::history), weighted());
		first.addView(button("combination", "Combinations", this::showLucky), weighted());
		first.addView(button("share", "Share", this::share), weighted());
		LinearLayout second = layout(LinearLayout.HORIZONTAL);
		// A market: address; if no app handles it, open() shows the toast.
		second.addView(button("rate", "Rate", () -> open("market://details?id=" + getPackageName())), weighted());
		String youtube = app.optString("youtube");
		// The button appears only when the site settings supply this address.
		if(!youtube.isEmpty()) second.addView(button("youtube", "YouTube", () -> open(youtube)), weighted());
		second.addView(button("website", "Website", () -> open(site)), weighted());
		for(LinearLayout row : new LinearLayout[]{first, second})
		{
			row.setPadding(dp(8), dp(4), dp(8), 0);
			content.addView(row);
		}
	}

	private void digitsSection(LinearLayout content)
	{
		// The kind numbers passed to section() and IconView select icons inside IconView.
		LinearLayout card = section(content, "digits", 4, "Last digits");
		int menuBg = color("digit_menu_bg");
		LinearLayout menu = layout(LinearLayout.HORIZONTAL);
		menu.setGravity(Gravity.CENTER_VERTICAL);
		menu.setBackground(shape(menuBg, 99));
		menu.setPadding(dp(4), dp(4), dp(12), dp(4));
		menu.addView(new IconView(this, 2, color("digit_menu_icon_bg")), new LinearLayout.LayoutParams(dp(28), dp(28)));
		TextView count = text(digits + (digits == 1 ? " digit" : " digits"), 14, true, ContrastPolicy.readable(color("digit_menu_text"), menuBg));
		count.setPadding(dp(8), 0, 0, 0);
		menu.addView(count);
		// Dialog positions 0 to 3 map to 1 to 4 digits; the choice is saved and the screen rebuilt
		// with it.
		menu.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("Show last").setItems(new String[]{"1 digit", "2 digits", "3 digits", "4 digits"}, (dialog, which) -> {digits = which + 1; prefs.edit().putInt("digits", digits).apply(); build();}).show());
		((LinearLayout)card.getChildAt(0)).addView(menu);
		// Taken once so every draw in both boxes is judged against the same instant.
		long now = System.currentTimeMillis();
		for(String game : GAMES)
		{
			int background = color("digits_" + game + "_bg");
			int foreground = ContrastPolicy.readable(color("digits_" + game + "_text"), background);
			LinearLayout box = layout(LinearLayout.VERTICAL);
			box.setBackground(shape(background, 14));
			box.setPadding(dp(12), dp(10), dp(12), dp(10));
			LinearLayout header = layout(LinearLayout.HORIZONTAL);
			header.setGravity(Gravity.CENTER_VERTICAL);
			ImageView logo = new ImageView(this);
			logo.setImageResource(game.equals("dear") ? R.drawable.dear_logo : R.drawable.royal_logo);
			header.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
			TextView name = text(title(game), 17, true, foreground);
			name.setPadding(dp(8), 0, 0, 0);
			header.addView(name);
			box.addView(header);
			for(String draw : ResultLogic.draws(game))
			{
				LinearLayout row = layout(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(0, dp(6), 0, 0);
				row.addView(text(ResultLogic.label(draw), 15, false, foreground), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
				JSONObject result = find(results, date, game, draw);
				TextView value;
				// Each draw takes one of three forms: a published number cut to the chosen digit
				// count, a countdown chip while time remains, or a "Pending" chip once the time
				// has passed with no result.
				if(result != null) value = text(ResultLogic.suffix(result.optString("number"), digits), 24, true, foreground);
				else if(ResultLogic.remainingSeconds(date, draw, now) > 0)
				{
					value = chip("", 15, true, "upcoming");
					// Registered so the tick updates this chip's text every second.
					countdowns.put(value, draw);
				}
				else value = chip("Pending", 15, true, "pending");
				row.addView(value);
				box.addView(row);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			params.topMargin = dp(10);
			card.addView(box, params);
		}
		// Fills the new countdown chips at once, so they are not blank until the next tick.
		countdown();
	}

	private void faxSection(LinearLayout content)
	{
		// Lists only results of the shown date whose "sheet" field is non-empty; the "pdf" flag
		// picks the icon and how preview() loads the sheet.
		LinearLayout card = section(content, "fax", 1, "Result sheets");
		boolean any = false;
		for(String game : GAMES) for(String draw : ResultLogic.draws(game))
		{
			JSONObject result = find(results, date, game, draw);
			if(result == null || result.optString("sheet").isEmpty()) continue;
			any = true;
			boolean pdf = result.optBoolean("pdf");
			int background = color("fax_" + game + "_bg");
			int foreground = ContrastPolicy.readable(color("fax_" + game + "_text"), background);
			LinearLayout row = layout(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackground(shape(background, 12));
			row.setPadding(dp(12), dp(10), dp(12), dp(10));
			ImageView icon = new ImageView(this);
			icon.setImageResource(pdf ? R.drawable.ic_lucide_file_text : R.drawable.ic_lucide_file_image);
			icon.setColorFilter(foreground);
			row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
			TextView label = text(title(game) + " " + ResultLogic.label(draw) + " sheet", 15, true, foreground);
			label.setPadding(dp(10), 0, 0, 0);
			row.addView(label);
			// Reads the sheet from the captured result, so the row keeps working after later
			// rebuilds.
			row.setOnClickListener(view -> preview(result.optString("sheet"), pdf));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			params.topMargin = dp(8);
			card.addView(row, params);
		}
		int background = color("section_fax_bg");
		// Fallback when no draw of either game had a sheet.
		if(!any) card.addView(text("No result sheets for this day yet.", 14, false, ContrastPolicy.readable(color("section_fax_text"), background)));
	}

	private void luckySection(LinearLayout content)
	{
		LinearLayout card = section(content, "lucky", 7, "Lucky numbers");
		// Kept so showLucky() can scroll to this card after a rebuild.
		luckySection = card;
		LinearLayout tabs = layout(LinearLayout.HORIZONTAL);
		for(String game : GAMES)
		{
			TextView tab = chip(title(game), 15, true, game.equals(luckyGame) ? "lucky_active" : "lucky");
			// The tab rebuilds first, so showLucky() then scrolls to and focuses the new card and
			// field.
			tab.setOnClickListener(view -> {luckyGame = game; build(); showLucky();});
			tabs.addView(tab, weighted());
		}
		card.addView(tabs);
		EditText input = new EditText(this);
		luckyField = input;
		input.setHint("Enter 1 to 4 digits");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Matches the hint: at most four digits can be typed.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		input(input);
		card.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		LinearLayout list = layout(LinearLayout.VERTICAL);
		card.addView(list);
		// Text is restored before the watcher is attached, so the restore does not re-enter the
		// watcher; the list is filled by the explicit call that follows.
		input.setText(luckyInput);
		combinations(list);
		input.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after){}
			@Override public void onTextChanged(CharSequence text, int start, int before, int count){}
			// Only the list under the field is redrawn, not the screen, so the field keeps its
			// focus and keyboard while typing.
			@Override public void afterTextChanged(Editable text){luckyInput = text.toString(); combinations(list);}
		});
	}

	/** The lucky combinations of the typed digits, six a row, or the reason there are none. */
	private void combinations(LinearLayout list)
	{
		list.removeAllViews();
		// Empty input shows nothing, neither combinations nor an error.
		if(luckyInput.isEmpty()) return;
		SortedSet<String> combinations;
		// Input that ResultLogic rejects with IllegalArgumentException shows that exception's
		// message in place of the list.
		try{combinations = ResultLogic.combinations(luckyInput);}
		catch(IllegalArgumentException e)
		{
			list.addView(text(e.getMessage(), 14, false, color("error_text")));
			return;
		}
		LinearLayout row = null;
		for(String combination : combinations)
		{
			// Starts a new row on the first item and after each six; 14 combinations make rows of
			// 6, 6 and 2.
			if(row == null || row.getChildCount() == 6)
			{
				row = layout(LinearLayout.HORIZONTAL);
				list.addView(row);
			}
			row.addView(chip(combination, 15, true, "lucky_" + luckyGame), weighted());
		}
	}

	private void showLucky()
	{
		// Posted so the scroll runs after layout, when the card's top position is known.
		scroll.post(() -> scroll.smoothScrollTo(0, luckySection.getTop()));
		luckyField.requestFocus();
	}

	private void footer(LinearLayout content)
	{
		LinearLayout footer = layout(LinearLayout.VERTICAL);
		int background = color("footer_bg");
		footer.setBackgroundColor(background);
		footer.setPadding(dp(16), dp(14), dp(16), dp(14));
		footer.addView(text("Results from " + site, 13, false, ContrastPolicy.readable(color("footer_text"), background)));
		TextView link = text("Icons: Lucide licence", 13, true, color("link"));
		link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		link.setOnClickListener(view -> licence());
		footer.addView(link);
		content.addView(footer);
	}

	private void licence()
	{
		String text;
		// Reads the bundled licence text as UTF-8; if reading fails, the dialog shows the
		// exception message instead.
		try(InputStream input = getResources().openRawResource(R.raw.lucide_license)){text = new String(input.readAllBytes(), "UTF-8");}
		catch(Exception e){text = e.getMessage();}
		new AlertDialog.Builder(this).setTitle("Lucide icons").setMessage(text).setPositiveButton("OK", null).show();
	}

	private void share()
	{
		StringBuilder text = new StringBuilder("Last Digit Daily results for " + date);
		for(String game : GAMES) for(String draw : ResultLogic.draws(game))
		{
			JSONObject result = find(results, date, game, draw);
			// One line per game and draw in GAMES order; a draw with no result of the shown date
			// is written as "Pending".
			text.append('\n').append(title(game)).append(' ').append(ResultLogic.label(draw)).append(": ").append(result == null ? "Pending" : result.optString("number"));
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		// Wrapping in a chooser lets the user pick the target app; open() covers the case with
		// none.
		open(Intent.createChooser(send, "Share results"));
	}

	// The sheet preview.

	private void preview(String sheet, boolean pdf)
	{
		// A full-screen dialog per preview; its page state lives in the arrays below, so lambdas
		// can change it.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
		LinearLayout layout = layout(LinearLayout.VERTICAL);
		layout.setBackgroundColor(color("preview_bg"));
		LinearLayout bar = layout(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		FrameLayout body = new FrameLayout(this);
		// page[0] is the current index, page[1] the page count from the last load.
		int[] page = {0, 1};
		TextView count = text("", 14, true, ContrastPolicy.readable(color("heading"), color("preview_bg")));
		count.setGravity(Gravity.CENTER);
		// A one-element holder lets the page buttons, built before it, call the loader defined
		// after them.
		Runnable[] load = new Runnable[1];
		LinearLayout previous = button("back", "Previous page", () -> {page[0]--; load[0].run();});
		LinearLayout next = button("back", "chevron-right", "Next page", () -> {page[0]++; load[0].run();});
		load[0] = () -> {
			body.removeAllViews();
			body.addView(text("Loading…", 15, false, color("muted")), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
			// Both buttons stay disabled until the page arrives, so clicks cannot start another
			// load meanwhile.
			previous.setEnabled(false);
			next.setEnabled(false);
			// Copied so the worker loads the page asked for even if page[0] changes later.
			int requested = page[0];
			new Thread(() -> {
				try
				{
					MediaLoader.Page shown = MediaLoader.load(this, sheet, pdf, requested);
					runOnUiThread(() -> {
						// A dismissed dialog drops the result instead of filling detached views.
						if(!dialog.isShowing()) return;
						// Clamped into the real page range: asking for page 5 of a three-page
						// sheet shows index 2 as "Page 3 / 3", and -1 becomes 0.
						page[0] = Math.max(0, Math.min(requested, shown.pages - 1));
						page[1] = shown.pages;
						count.setText("Page " + (page[0] + 1) + " / " + shown.pages);
						previous.setEnabled(page[0] > 0);
						next.setEnabled(page[0] < shown.pages - 1);
						// With one page, both arrows are hidden.
						previous.setVisibility(shown.pages > 1 ? View.VISIBLE : View.GONE);
						next.setVisibility(shown.pages > 1 ? View.VISIBLE : View.GONE);
						body.removeAllViews();
						body.addView(new ZoomImageView(this, shown.bitmap, color("preview_bg")), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
					});
				}
				catch(Exception e)
				{
					runOnUiThread(() -> {
						if(!dialog.isShowing()) return;
						body.removeAllViews();
						body.addView(text(e.getMessage(), 15, false, color("error_text")), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
					});
				}
			}).start();
		};
		bar.addView(button("close", "Close", dialog::dismiss), weighted());
		bar.addView(previous, weighted());
		bar.addView(count, weighted());
		bar.addView(next, weighted());
		// Opens the sheet address in another app rather than the built-in viewer.
		bar.addView(button("original", "Original", () -> open(sheet)), weighted());
		layout.addView(bar);
		layout.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		dialog.setContentView(layout);
		dialog.show();
		// The first load asks for page index 0.
		load[0].run();
	}

	// The month history.

	private void history()
	{
		// Each opening starts fresh at the month of the shown date, on the royal tab.
		new History().show();
	}

	private final class History
	{
		/**
		 * Month, game, loaded list and status live on this object, so closing and reopening
		 * history starts from the defaults.
		 */
		final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_Material_Light_NoActionBar);
		final LinearLayout layout = layout(LinearLayout.VERTICAL);
		String month = ResultLogic.monthStart(date);
		String game = "royal";
		JSONArray list = new JSONArray();
		String status = "";

		void show()
		{
			layout.setBackgroundColor(color("surface"));
			dialog.setContentView(layout);
			dialog.show();
			load();
		}

		/**
		 * The list is emptied before rendering, so the previous month's numbers never show under
		 * the new label; a month with zero rows sends no request.
		 */
		void load()
		{
			String requested = month;
			String today = ResultLogic.today();
			boolean none = ResultLogic.historyRowCount(requested, today) == 0;
			status = none ? "No results for this month yet." : "Loading…";
			list = new JSONArray();
			render();
			if(none) return;
			String base = site;
			new Thread(() -> {
				try
				{
					// The request runs from historyStart to requestEnd with no game filter; find()
					// later picks the game, so switching tabs needs no new request.
					JSONArray answer = Api.get(base, "results?from=" + ResultLogic.historyStart(requested, today) + "&to=" + ResultLogic.requestEnd(requested)).optJSONArray("results");
					// An answer is used only if the user has not moved to another month; render()
					// itself ignores a closed dialog.
					runOnUiThread(() -> {if(requested.equals(month)){list = answer == null ? new JSONArray() : answer; status = ""; render();}});
				}
				catch(Exception e)
				{
					runOnUiThread(() -> {if(requested.equals(month)){status = e.getMessage(); render();}});
				}
			}).start();
		}

		void render()
		{
			// Rebuilds the whole dialog from fields; nothing happens once it is dismissed.
			if(!dialog.isShowing()) return;
			layout.removeAllViews();
			LinearLayout top = layout(LinearLayout.HORIZONTAL);
			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(button("close", "Close", dialog::dismiss), weighted());
			// Shifting the month start back one day lands in the previous month, whose start
			// becomes the new month.
			top.addView(button("back", "Previous month", () -> {month = ResultLogic.monthStart(ResultLogic.shift(month, -1)); load();}), weighted());
			TextView label = text(ResultLogic.monthLabel(month), 17, true, color("heading"));
			label.setGravity(Gravity.CENTER);
			top.addView(label, weighted());
			// One day after the month end is the first day of the next month.
			top.addView(button("back", "chevron-right", "Next month", () -> {month = ResultLogic.shift(ResultLogic.monthEnd(month), 1); load();}), weighted());
			layout.addView(top);
			LinearLayout tabs = layout(LinearLayout.HORIZONTAL);
			for(String each : GAMES)
			{
				TextView tab = chip(title(each), 15, true, each.equals(game) ? "tab_active" : "tab");
				// A tab switch only re-renders from the list already loaded.
				tab.setOnClickListener(view -> {game = each; render();});
				tabs.addView(tab, weighted());
			}
			int minimum = TablePreferences.minimum(number("table_min"));
			int maximum = TablePreferences.maximum(number("table_max"), minimum);
			// A stored size of -1 means none saved, so TablePreferences falls back to the theme's
			// default within the minimum and maximum.
			int size = TablePreferences.size(prefs.getInt("table_size", -1), number("table_default"), minimum, maximum);
			for(int step : new int[]{-2, 2})
			{
				int secondary = color("button_secondary_bg");
				TextView zoom = text(step < 0 ? "A−" : "A+", 15, true, ContrastPolicy.readable(color("button_secondary_text"), secondary));
				zoom.setGravity(Gravity.CENTER);
				zoom.setBackground(shape(secondary, 10));
				zoom.setPadding(dp(6), dp(6), dp(6), dp(6));
				// Each press moves 2 from the size used for this render, clamped to the range,
				// saved, and re-read on render.
				zoom.setOnClickListener(view -> {prefs.edit().putInt("table_size", TablePreferences.clamp(size + step, minimum, maximum)).apply(); render();});
				tabs.addView(zoom, weighted());
			}
			layout.addView(tabs);
			// The loading text is muted; any other status is a message in the error colour.
			if(!status.isEmpty()) layout.addView(text(status, 14, false, status.equals("Loading…") ? color("muted") : color("error_text")));
			// Nested scroll views let a wide table scroll sideways inside a vertical scroll.
			ScrollView vertical = new ScrollView(MainActivity.this);
			HorizontalScrollView horizontal = new HorizontalScrollView(MainActivity.this);
			vertical.addView(horizontal);
			horizontal.addView(table(size));
			layout.addView(vertical, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		}

		TableLayout table(int size)
		{
			String today = ResultLogic.today();
			Typeface family = Typeface.create(TablePreferences.family(ThemeDefaults.get("table_family"), "monospace"), Typeface.NORMAL);
			TreeSet<String> lucky = new TreeSet<>();
			// Invalid lucky input just leaves no cells highlighted.
			try{if(!luckyInput.isEmpty()) lucky.addAll(ResultLogic.combinations(luckyInput));}
			catch(IllegalArgumentException ignored){}
			TableLayout table = new TableLayout(MainActivity.this);
			table.setBackgroundColor(color("table_grid"));
			// The grid colour behind the table shows through 1-pixel padding and cell margins as
			// grid lines.
			table.setPadding(1, 1, 1, 1);
			String[] draws = ResultLogic.draws(game);
			TableRow header = new TableRow(MainActivity.this);
			header.addView(cell("Date", size, family, color("table_header_bg"), color("table_header_text")));
			for(String draw : draws) header.addView(cell(ResultLogic.label(draw), size, family, color("table_header_bg"), color("table_header_text")));
			table.addView(header);
			String start = ResultLogic.historyStart(month, today);
			// Row count and first day both come from ResultLogic, so the table covers the same
			// range that load() requested.
			int rows = ResultLogic.historyRowCount(month, today);
			for(int index = 0; index < rows; index++)
			{
				String day = ResultLogic.shift(start, index);
				// Rows alternate even and odd colours by index; highlighted and date cells keep
				// their own colours.
				int background = color(index % 2 == 0 ? "table_even" : "table_odd");
				TableRow row = new TableRow(MainActivity.this);
				row.addView(cell(day, size, family, color("table_date_bg"), color("table_date_text")));
				for(String draw : draws)
				{
					JSONObject result = find(list, day, game, draw);
					String number = result == null ? "" : result.optString("number");
					boolean match = false;
					// A cell matches when ResultLogic.suffix of its number, at the combination's
					// length, equals any lucky combination; empty cells never match.
					for(String combination : lucky) match |= !number.isEmpty() && ResultLogic.suffix(number, combination.length()).equals(combination);
					// A missing result shows as a dash in the row colour.
					row.addView(match ? cell(number, size, family, color("table_match_bg"), color("table_match_text")) : cell(number.isEmpty() ? "—" : number, size, family, background, color("table_number")));
				}
				table.addView(row);
			}
			return table;
		}

		TextView cell(String value, int size, Typeface family, int background, int foreground)
		{
			TextView cell = new TextView(MainActivity.this);
			cell.setText(value);
			// Size is in sp, taken from the table size chosen in render().
			cell.setTextSize(size);
			cell.setTypeface(family);
			cell.setTextColor(ContrastPolicy.readable(foreground, background));
			cell.setBackgroundColor(background);
			cell.setGravity(Gravity.CENTER);
			// Padding comes from the theme's table padding numbers, scaled by dp().
			cell.setPadding(dp(number("table_padding_horizontal")), dp(number("table_padding_vertical")), dp(number("table_padding_horizontal")), dp(number("table_padding_vertical")));
			TableRow.LayoutParams params = new TableRow.LayoutParams(MATCH_PARENT, MATCH_PARENT);
			// These margins leave the 1-pixel gaps that show the table's grid colour.
			params.setMargins(1, 1, 1, 1);
			cell.setLayoutParams(params);
			return cell;
		}
	}
}
