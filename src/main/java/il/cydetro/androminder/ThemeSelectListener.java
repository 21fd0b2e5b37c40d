/*
 * Callback that receives the theme the user picked and its index.
 */
package il.cydetro.androminder;

interface ThemeSelectListener {
    void onThemeSelected(int index, Theme theme);
}
