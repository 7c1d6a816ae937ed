/*
 * Shows the theme previews in a grid and saves the tapped one as the app theme. The adapter is
 * attached only after the grid's first layout, because its column count and cell size come from
 * the grid width; a width of zero yields no items. A tap on the first two positions, or on any
 * position with premium, stores the index in preferences, sets CalActivity.backgroundColor from
 * its parity, clears themeInitialized and finishes with RESULT_OK. Any other tap opens
 * PurchaseActivity.
 */
package net.torbedex.cal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.torbedex.cal.Utils.ThemedActivity;

public class ThemePickerActivity extends ThemedActivity {

    private GridView gridView;
    /**
     * Cell side in pixels, computed once in getCount. Zero means the grid has not been measured
     * yet.
     */
    private int columnWidth;
    /**
     * Set in getCount. It is true when the usable width is under 512 pixels, which switches the
     * previews to FIT_CENTER.
     */
    private boolean compactLayout;
    /**
     * Index read from preferences in onCreate, defaulting to 1. Its cell gets a red frame.
     */
    private int selectedTheme;

    private void setupGrid(final ThemePickerActivity activity) {
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The adapter is set here rather than in onCreate because getCount needs
                        // the measured grid width.
                        gridView.setAdapter(new ThemeAdapter(activity));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view,
                                                    int position,
                                                    long id) {
                                // The first two positions are free and any later one requires
                                // premium. getView shows the pro badge for the same positions.
                                if (position > 1 && !LicenseCheckTask.isPremium(ThemePickerActivity.this)) {
                                    Intent intent = new Intent(ThemePickerActivity.this, PurchaseActivity.class);
                                    startActivity(intent);
                                } else {
                                    if (CalActivity.prefs == null) {
                                        CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    }
                                    SharedPreferences.Editor editor = CalActivity.prefs.edit();
                                    editor.putInt("29", position);
                                    editor.apply();
                                    // Even positions get a white background and odd positions
                                    // 0xFF303030, following the alternating order of
                                    // themeDrawables.
                                    CalActivity.backgroundColor = position % 2 == 0 ? 0xFFFFFFFF : 0xFF303030;
                                    CalActivity.themeInitialized = false;
                                    setResult(RESULT_OK);
                                    finish();
                                }

                            }
                        });
                        // The listener removes itself after the first layout, so the adapter is
                        // not recreated on every layout pass. API levels below 16 only have the
                        // older method name.
                        if (Build.VERSION.SDK_INT < 16) {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            removeListener(gridView);
                        }
                    }

                    // Kept separate so the API 16 call is confined to a method marked for that
                    // level.
                    @TargetApi(16)
                    private void removeListener(View view) {
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Preview images in position order. An entry's index is the value saved as the theme.
     */
    private static final int[] themeDrawables = {
            R.drawable.app_theme,
            R.drawable.app_theme_dark,
            R.drawable.app_theme2,
            R.drawable.app_theme_dark2,
            R.drawable.app_theme3,
            R.drawable.app_theme_dark3,
            R.drawable.app_theme4,
            R.drawable.app_theme_dark4,
            R.drawable.app_theme5,
            R.drawable.app_theme_dark5,
            R.drawable.app_theme6,
            R.drawable.app_theme_dark6,
            R.drawable.app_theme7,
            R.drawable.app_theme_dark7,
            R.drawable.app_theme8,
            R.drawable.app_theme_dark8,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density is set here when still zero, because getCount divides by a density-based width.
        if (CalActivity.density == 0.0f) {
            CalActivity.density = getResources().getDisplayMetrics().density;
        }
        setContentView(R.layout.activity_theme_choose);
        if (CalActivity.prefs == null) {
            CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        }
        selectedTheme = CalActivity.prefs.getInt("29", 1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        gridView = (GridView) findViewById(R.id.gridview);
        setupGrid(this);
    }

    public class ThemeAdapter extends BaseAdapter {
        private Context context;

        public ThemeAdapter(Context c) {
            context = c;
        }

        /**
         * Sizes the grid the first time a width is known, using at least two columns and always an
         * even number. Example: a width of 1080 px at density 2.0 gives 1080 / 320 = 3 columns,
         * rounded down to 2. The gap is 1080 - 2*2 = 1076, so each cell is 538 px and
         * compactLayout is false. notifyDataSetChanged then redraws at that size.
         */
        public int getCount() {
            if (columnWidth == 0) {
                int w = gridView.getWidth();
                if (w == 0) {
                    return 0;
                }
                int ncols = Math.max(w / (int) (160 * CalActivity.density), 2);
                if ((ncols & 1) != 0) {
                    ncols--;
                }
                int gap = (int) (w - ncols * CalActivity.density);
                columnWidth = gap / ncols;
                if (gap < 512) {
                    compactLayout = true;
                } else {
                    compactLayout = false;
                }
                gridView.setNumColumns(ncols);
                notifyDataSetChanged();
            }
            return themeDrawables.length;
        }

        /**
         * Items are identified only by position, so no item object or id is needed.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // Inflates or reuses a grid cell showing the theme at the given position
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (RelativeLayout) inflater.inflate(R.layout.theme_chooser_grid_item, parent,
                        false);
            } else {
                view = (RelativeLayout) convertView;
            }
            // Cells are square, with columnWidth on both sides.
            view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            View pro = view.findViewById(R.id.pro);
            if (position < 2) {
                pro.setVisibility(View.GONE);
            } else {
                pro.setVisibility(View.VISIBLE);
            }
            RelativeLayout frame = (RelativeLayout)view.findViewById(R.id.frame);
            if (position == selectedTheme) {
                frame.setBackgroundColor(0xFFD32F2F);
            } else {
                frame.setBackgroundColor(0xFFFFFFFF);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            if (compactLayout) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageView.setImageResource(themeDrawables[position]);
            return view;
        }

    }
}
