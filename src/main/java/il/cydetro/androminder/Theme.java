/*
 * Immutable holder of one theme's resource ids and colours, filled by position in the order title,
 * style, primary, accent, add icon, droid.
 */
package il.cydetro.androminder;

/**
 * The six resource ids of one theme in ThemeManager.THEMES.
 */
final class Theme {
    final int titleRes;
    final int styleRes;
    final int primaryColor;
    final int accentColor;
    final int addIconRes;
    final int droidRes;

    Theme(int title, int style, int primary, int accent, int addIcon, int droid) {
        titleRes = title;
        styleRes = style;
        primaryColor = primary;
        accentColor = accent;
        addIconRes = addIcon;
        droidRes = droid;
    }
}
