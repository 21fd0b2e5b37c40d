package il.cydetro.androminder;

/**
 * The six resource ids of one theme in ThemeManager.THEMES. The callers read each id under
 * several names, so every name of a group holds the same constructor argument.
 */
final class Theme {
    final int titleRes;
    final int styleRes, styleResId, themeResId;
    final int primaryColor, primaryColorRes, actionBarColor, headerColorRes, textColor, textColorRes;
    final int accentColor;
    final int addItemIconResId, addTaskIconResId, addTaskImageResId, addDrawable, addIconRes;
    final int iconRes, dialogStyle, largeIconRes, placeholderResId, headerImageRes;

    Theme(int title, int style, int primary, int accent, int addIcon, int droid) {
        titleRes = title;
        styleRes = styleResId = themeResId = style;
        primaryColor = primaryColorRes = actionBarColor = headerColorRes = textColor = textColorRes = primary;
        accentColor = accent;
        addItemIconResId = addTaskIconResId = addTaskImageResId = addDrawable = addIconRes = addIcon;
        iconRes = dialogStyle = largeIconRes = placeholderResId = headerImageRes = droid;
    }
}
