/*
 * Shows an array of Theme entries in a RecyclerView, one inflated grid cell per theme with its
 * title and icon, and passes a tap on a cell to the ThemeSelectListener with that theme and its
 * index.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.ThemeViewHolder> {
    /**
     * getItemCount returns this array's length, and the indexes passed to the listener point into
     * it.
     */
    final Theme[] themes;
    final ThemeSelectListener listener;

    private final Context context;

    /**
     * Holds the cell's title, icon and clickable layout so binding does not repeat findViewById.
     */
    static final class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final LinearLayout layoutView;

        ThemeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.theme_text_view);
            iconView = view.findViewById(R.id.theme_image_view);
            layoutView = view.findViewById(R.id.theme_layout);
        }
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        // index is read from holder.getAdapterPosition(), not position. Each bind sets a new listener capturing it,
        // so a recycled holder never reports its previous item.
        final int index = holder.getAdapterPosition();

        // titleRes is a string resource resolved through the adapter's context, and droidRes is a
        // drawable id.
        holder.titleView.setText(context.getString(themes[index].titleRes));
        holder.iconView.setImageResource(themes[index].droidRes);
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onThemeSelected(index, themes[index]);
            }
        });
    }

    public ThemesAdapter(Context context, Theme[] themes, ThemeSelectListener listener) {
        this.themes = themes;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return themes.length;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself; parent only
        // supplies layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_themes_grid_view, parent, false);
        return new ThemeViewHolder(view);
    }
}
