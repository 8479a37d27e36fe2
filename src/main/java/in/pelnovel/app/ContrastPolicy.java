/*
 * Computes relative luminance and contrast ratio for packed RGB ints, ignoring alpha, and keeps a
 * foreground color only if it reaches 4.5:1 against the background.
 */
package in.pelnovel.app;

import android.graphics.Color;

/** Picks a readable text color for a background by contrast ratio. */
public final class ContrastPolicy
{
	private static double channel(int value)
	{
		double scaled = value / 255.0;
		// Linearizes one sRGB channel; values up to 0.04045 use the linear segment.
		return scaled <= 0.04045 ? scaled / 12.92 : Math.pow((scaled + 0.055) / 1.055, 2.4);
	}

	private static double luminance(int color)
	{
		return 0.2126 * channel((color >> 16) & 255) +
			0.7152 * channel((color >> 8) & 255) +
			0.0722 * channel(color & 255);
	}

	/** WCAG-style contrast ratio between two sRGB colors. */
	public static double ratio(int firstColor, int secondColor)
	{
		double first = luminance(firstColor);
		double second = luminance(secondColor);
		return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
	}

	public static int readable(int foreground, int background)
	{
		if(ratio(foreground, background) >= 4.5) return foreground;
		// Ties pick black; black on white gives (1.0 + 0.05) / (0 + 0.05) = 21.
		return ratio(Color.BLACK, background) >= ratio(Color.WHITE, background) ? Color.BLACK : Color.WHITE;
	}
}
