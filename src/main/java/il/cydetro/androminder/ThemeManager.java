/*
 * Holds the fixed set of app themes and remembers the chosen one. A choice is persisted as an
 * index into THEMES under the preference key "l", and 2 is the default and fallback. The current
 * theme is cached in a static field that getTheme fills on first use. saveThemeIndex writes only
 * the preference, so callers must run loadTheme before getTheme returns the new choice.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class ThemeManager {

    /**
     * Process-wide cache, filled lazily by getTheme or explicitly by loadTheme; saveThemeIndex
     * does not touch it.
     */
    private static Theme currentTheme;

    /**
     * Ten entries. An entry's position is the number stored in preferences, so new themes must be
     * appended to keep saved indices meaning the same theme.
     */
    public static final Theme[] THEMES = {
        new Theme(
            R.string.theme_classic_droid,
            R.style.classic_droid_style,
            R.color.theme_classic_color_primary,
            R.color.theme_classic_color_accent,
            R.drawable.classic_add_droid,
            R.drawable.classic_droid
        ),
        new Theme(
            R.string.theme_nature_droid,
            R.style.nature_droid_style,
            R.color.theme_nature_color_primary,
            R.color.theme_nature_color_accent,
            R.drawable.nature_add_droid,
            R.drawable.nature_droid
        ),
        new Theme(
            R.string.theme_smart_droid,
            R.style.smart_droid_style,
            R.color.theme_smart_color_primary,
            R.color.theme_smart_color_accent,
            R.drawable.smart_add_droid,
            R.drawable.smart_droid
        ),
        new Theme(
            R.string.theme_business_droid,
            R.style.business_droid_style,
            R.color.theme_business_color_primary,
            R.color.theme_business_color_accent,
            R.drawable.business_add_droid,
            R.drawable.business_droid
        ),
        new Theme(
            R.string.theme_winter_droid,
            R.style.winter_droid_style,
            R.color.theme_winter_color_primary,
            R.color.theme_winter_color_accent,
            R.drawable.winter_add_droid,
            R.drawable.winter_droid
        ),
        new Theme(
            R.string.theme_beach_droid,
            R.style.beach_droid_style,
            R.color.theme_beach_color_primary,
            R.color.theme_beach_color_accent,
            R.drawable.beach_add_droid,
            R.drawable.beach_droid
        ),
        new Theme(
            R.string.theme_space_droid,
            R.style.space_droid_style,
            R.color.theme_space_color_primary,
            R.color.theme_space_color_accent,
            R.drawable.space_add_droid,
            R.drawable.space_droid
        ),
        new Theme(
            R.string.theme_rock_droid,
            R.style.rock_droid_style,
            R.color.theme_rock_color_primary,
            R.color.theme_rock_color_accent,
            R.drawable.rock_add_droid,
            R.drawable.rock_droid
        ),
        new Theme(
            R.string.theme_fire_droid,
            R.style.fire_droid_style,
            R.color.theme_fire_color_primary,
            R.color.theme_fire_color_accent,
            R.drawable.fire_add_droid,
            R.drawable.fire_droid
        ),
        new Theme(
            R.string.theme_lady_droid,
            R.style.lady_droid_style,
            R.color.theme_lady_color_primary,
            R.color.theme_lady_color_accent,
            R.drawable.lady_add_droid,
            R.drawable.lady_droid
        )
    }; /* This is indexed by saved preferences, so don't delete lines! */

    public static void saveThemeIndex(Context context, int index) {
        // An index of 10 or more is dropped without error and the stored value stays as it was.
        // apply writes in the background.
        if (index < THEMES.length) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt("l", index)
                    .apply();
        }
    }

    public static Theme themeAt(int index) {
        // Maps a saved index to a theme. Example: 4 gives the winter entry, and 15 fails the check
        // and falls back to entry 2.
        if (index < THEMES.length) {
            return THEMES[index];
        }
        return THEMES[2]; /* Return default theme.*/
    }

    public static void loadTheme(Context context) {
        // Re-reads the saved index, replacing the cache; run it after saveThemeIndex so the new
        // theme takes effect.
        currentTheme = themeAt(getThemeIndex(context));
    }

    public static int getThemeIndex(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives 2 when nothing is saved, the same entry themeAt falls back to.
        return preferences.getInt("l", 2); /* Smart Droid */
    }

    public static Theme getTheme(Context context) {
        // Loads only on first use; later calls return the cached theme until loadTheme runs again.
        if (currentTheme == null) {
            loadTheme(context);
        }
        return currentTheme;
    }
}
