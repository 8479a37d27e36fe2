/*
 * Clamps table font settings. Sizes stay within 12..40 and the maximum never falls below the
 * minimum. A negative size means use the fallback. A family must be one of FAMILIES, otherwise the
 * fallback, otherwise monospace.
 */
package in.pelnovel.app;

public final class TablePreferences {
  public static final String[] FAMILIES = {"sans-serif", "sans-serif-medium", "sans-serif-condensed", "serif", "monospace"};

  public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
  public static int minimum(int value) { return clamp(value, 12, 40); }
  public static int maximum(int value, int minimum) { return clamp(value, minimum, 40); }
  public static int size(int value, int fallback, int minimum, int maximum) { return clamp(value < 0 ? fallback : value, minimum, maximum); }
  public static String family(String value, String fallback) {
    for (String family : FAMILIES) if (family.equals(value)) return family;
    for (String family : FAMILIES) if (family.equals(fallback)) return family;
    return "monospace";
  }
}
