package in.pelnovel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric (see README): MainActivity connected to -Dsite, its first screen's text printed. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Site.connect(System.getProperty("site"));
		Site.until(() -> !Site.texts(Site.root(activity)).contains("Loading…"));
		for(String text : Site.texts(Site.root(activity))) if(!text.isEmpty()) System.out.println(text);
	}
}
