package in.pelnovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the site stand-in (stubs/SiteStub.java), started once, and reading and driving the screens that MainActivity builds. */
final class Site
{
	private static String address;
	/** The lifecycle of the activity that connect started last. */
	static ActivityController<MainActivity> controller;

	/** The address of the stand-in, started on a free port at the first call. */
	static synchronized String address() throws Exception
	{
		if(address != null) return address;
		Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SiteStub.java", "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		for(String line; address == null && (line = output.readLine()) != null;) if(line.startsWith("https://")) address = line;
		if(address == null) throw new IllegalStateException("the site stand-in did not start");
		Thread drain = new Thread(() -> {try{output.transferTo(Writer.nullWriter());} catch(IOException ignored){}});
		drain.setDaemon(true);
		drain.start();
		return address;
	}

	/** Runs the main looper until done holds, for at most 20 seconds. */
	static void until(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while(!done.getAsBoolean())
		{
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out on " + texts(root(controller.get())) + (ShadowDialog.getLatestDialog() == null ? "" : " " + texts(dialog())));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts MainActivity as a user does and connects it to the given address. */
	static MainActivity connect(String site) throws Exception
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View root = root(activity);
		((EditText)views(root).stream().filter(view -> view instanceof EditText).findFirst().get()).setText(site);
		click(root, "Connect");
		return activity;
	}

	/** Connects to the stand-in and waits until the day's results are shown. */
	static MainActivity loaded() throws Exception
	{
		MainActivity activity = connect(address());
		until(() -> !texts(root(activity)).contains("Loading…"));
		return activity;
	}

	static View root(MainActivity activity)
	{
		return activity.getWindow().getDecorView();
	}

	/** The window of the dialog shown last. */
	static View dialog()
	{
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static List<View> views(View view)
	{
		List<View> list = new ArrayList<>();
		list.add(view);
		if(view instanceof ViewGroup) for(int index = 0; index < ((ViewGroup)view).getChildCount(); index++) list.addAll(views(((ViewGroup)view).getChildAt(index)));
		return list;
	}

	/** The text of each shown TextView. */
	static List<String> texts(View root)
	{
		List<String> texts = new ArrayList<>();
		for(View view : views(root)) if(view instanceof TextView && view.isShown()) texts.add(((TextView)view).getText().toString());
		return texts;
	}

	private static boolean named(View view, String text)
	{
		return text.equals(view.getContentDescription() + "") || view instanceof TextView && text.equals(((TextView)view).getText().toString());
	}

	/** The view whose text or description is the given one. */
	static View find(View root, String text)
	{
		return views(root).stream().filter(view -> named(view, text)).findFirst().orElseThrow(() -> new AssertionError("no view " + text + " in " + texts(root)));
	}

	/** Clicks the first view of that text or description that is, or lies in, a clickable view. */
	static void click(View root, String text)
	{
		for(View view : views(root)) if(named(view, text)) for(Object each = view; each instanceof View; each = ((View)each).getParent())
		{
			if(((View)each).hasOnClickListeners()){((View)each).performClick(); return;}
		}
		throw new AssertionError("nothing to click as " + text + " in " + texts(root));
	}
}
