/*
 * Feeds one category's content headers to a GridView as TextView cells, each with an image drawn
 * above optional title text. The cell size in pixels, and whether titles show, are fixed at
 * construction from the caller's values and the category's title row count. getView styles a newly
 * inflated cell once, then sets or blanks its title. It then either starts an image load through
 * Utils.setDrawable, whose callback checks the cell's tag before applying the result, or falls
 * back to a built-in icon picked from the header's content data type.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesGridAdapter extends BaseAdapter {
    /**
     * True only when the category has at least one title text row; without titles each cell shows
     * blank text and is forced to the item height.
     */
    private boolean showTitles = true;
    /**
     * The header list is obtained from the category content; grid positions index straight into
     * it.
     */
    private ArrayList<ContentHeader> headers;
    private LayoutInflater inflater;
    private ApplicationConfiguration ac;
    /**
     * This pixel size is used as the bounds of loaded images and, when titles are hidden, as the
     * cell height.
     */
    private int itemWidth;
    private int itemHeight;
    // Log TAG
    private static String TAG = "CategoriesGridAdapter";
    private Activity activity;


    public CategoriesGridAdapter(Activity activity, LayoutInflater inflater, ApplicationConfiguration ac, CategoryContent categoryContent, int w, int h) {
        this.activity = activity;
        this.ac = ac;
        this.inflater = inflater;
        this.headers = categoryContent.getHeaders();
        this.itemHeight = h;
        this.itemWidth = w;
        showTitles = (categoryContent.getTitleTextRows()>0);
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public ContentHeader getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentHeader header = getItem(position);
        Log.i(TAG, "ContentDataType = " + header.getContentDataType());
        final TextView view;
        // Text color, typeface and size are applied only when a cell is first inflated. A recycled
        // cell keeps the ones it got then, since every cell uses the same configuration values.
        if (convertView != null)
            view = (TextView) convertView;
        else {
            view = (TextView) inflater.inflate(R.layout.category_item_grid_item, parent, false);
            view.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
            Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
            // A null typeface leaves the layout's own font in place.
            if (tf != null)
                view.setTypeface(tf);
            // A font size of 0 leaves the layout's own text size in place.
            if (ac.getTableCellPrimaryFontPoints() != 0)
                view.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }

        if (showTitles) {
            view.setText(header.getTitle());
        } else {
            // Without titles the text is cleared and the height pinned to the item height, so the
            // cell still takes up the image's space.
            view.setText("");
            view.setHeight(itemHeight);
        }

        final String imageValue = header.getImage();
        // The cell remembers its image, so a late load for a header it no longer shows is dropped.
        view.setTag(imageValue);
        // Null and empty image values both take the built-in icon path below.
        if (imageValue != null && imageValue.length() > 0) {
            // The loader reports back through one of two callbacks. fastAction applies the
            // drawable on the calling thread, while action posts the same work to the UI thread
            // with runOnUiThread.
            Utils.setDrawable(imageValue, itemWidth, itemHeight, new Utils.Action() {
                @Override
                public void fastAction(Drawable d) {
                    // The tag is set above even when there is no image. So a load still pending
                    // for the cell's previous header fails this check and is ignored.
                    if (!imageValue.equals(view.getTag())) {
                        return;
                    }
                    // Loaded images are forced to itemWidth x itemHeight before being placed above
                    // the text.
                    d.setBounds(0, 0, itemWidth, itemHeight);
                    view.setCompoundDrawables(null, d, null, null);
                }

                @Override
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fastAction(d);
                        }
                    });
                }
            });
        } else {
            // Without an image, the icon is chosen by content data type, drawn at its own size;
            // "List" and unknown types show none, whatever a recycled cell had.
            String contentDataType = header.getContentDataType();
            // Clearing first removes any image or icon that a recycled cell still shows.
            view.setCompoundDrawables(null, null, null, null);

            // LIST (no icon) ////////////////////////////////////////
            if ("List".equals(contentDataType)) {
                // HTML //////////////////////////////////////////
            } else if ("HTML".equals(contentDataType)) {
                // Built-in icons keep their intrinsic size rather than the item size; GeoPosition
                // and GeoList share the globe icon below.
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.item), null, null);
                // EMAIL /////////////////////////////////////////
            } else if ("Email".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.mail), null, null);
                // PHONE /////////////////////////////////////////
            } else if ("Phone".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.phone), null, null);
                // DOCUMENT //////////////////////////////////////
            } else if ("Document".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.document), null, null);
                // AUDIO /////////////////////////////////////////
            } else if ("Audio".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.audio), null, null);
                // VIDEO /////////////////////////////////////////
            } else if ("Video".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.video), null, null);
                // GEO POSITION / GEO LIST ///////////////////////
            } else if ("GeoPosition".equals(contentDataType) || "GeoList".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.globe), null, null);
                // QR ////////////////////////////////////////////
            } else if ("QR".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.qr_code), null, null);
                // SMS ////////////////////////////////////////
            } else if ("SMS".equals(contentDataType)) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, this.activity.getResources().getDrawable(R.drawable.sms), null, null);
            }
        }
        return view;
    }
}
