/*
 * Shows each category group of an expandable list as one child row holding a GridView of that
 * group's content headers. On every bind, getChildView sizes the cells from the first header's
 * image, picks a column count from the list's width, and works out the grid's height from the rows
 * needed and the room left in the categoriesListView. It then hands the headers to a fresh
 * CategoriesGridAdapter. A tap on a grid cell is passed on, as the tapped ContentHeader, to the
 * listener given at construction.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesContentListGridAdapter extends CategoriesContentListAdapter {
    // Log TAG
    private static String TAG = "CategoriesContentListGridAdapter";

    public interface ContentHeaderClickListener {
        public void onContentHeaderClick(ContentHeader contentHeader);
    }

    private ContentHeaderClickListener contentHeaderClickListener;

    public CategoriesContentListGridAdapter(Activity activity, ContentHeaderClickListener listener, ApplicationConfiguration ac, CategoryConfiguration cc) {
        super(activity, ac, cc);
        contentHeaderClickListener = listener;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the row that carries the whole grid, so getChildView
        // never looks at childPosition.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        RelativeLayout v;
        // A recycled row is reused as is; it keeps the grid's column count and height from its
        // last bind unless the branch below sets them again.
        if (convertView != null) {
            v = (RelativeLayout) convertView;
        } else {
            v = (RelativeLayout) inflater.inflate(R.layout.category_grid_item, parent, false);
        }
        final GridView g = (GridView) v.findViewById(R.id.dataGrid);

        // alpha color
        Double opacity = categoryConfiguration.getTableCellOpacity();
        // The background is the configured table cell color with the category's cell opacity
        // applied.
        int color = Utils.getColorValue(ac.getTableCellColor(), opacity);
        v.setBackgroundColor(color);
        int h;
        int w;
        CategoryContent categoryContent = getGroup(groupPosition);
        ArrayList<ContentHeader> headers = categoryContent.getHeaders();
        // With no headers the cell size is 0x0, and the grid's columns and layout params are left
        // untouched.
        if (headers.isEmpty()) w = h = 0;
        else {
            final ContentHeader firstHeader = headers.get(0);
            // Every cell is sized from the first header's image dimensions, converted from dp to
            // pixels.
            w = Utils.fromDipToPixels(activity, firstHeader.getImageWidth());
            h = Utils.fromDipToPixels(activity, firstHeader.getImageHeight());
            // At least one column even when the list is narrower than one item, e.g. parent 1000px
            // / item 300px gives 3 columns; an image width of zero pixels gives one column.
            int columns = w > 0 ? Math.max(1, parent.getWidth() / w) : 1;
            g.setNumColumns(columns);
            int cellHeight = h;
            // Titles add a fixed 30dp strip below each image, so a 200px image with titles makes a
            // cell of 200px plus 30dp.
            if (categoryContent.getTitleTextRows() > 0)
                cellHeight += Utils.fromDipToPixels(activity, 30);

            // This is ceiling division: 7 headers in 3 columns need (7 + 2) / 3 = 3 rows.
            int rows = (headers.size() + columns - 1) / columns;
            int gridHeight = rows * cellHeight;
            // The room for the grid starts at the full height of the activity's categories list.
            int availableHeight = activity.findViewById(R.id.categoriesListView).getHeight();

            // Subtract the height of the group header image.
            availableHeight -= Utils.fromDipToPixels(activity, categoryContent.getHeaderImageHeight());

            // If the header is displayed, subtract the space of its title.
            if (categoryContent.isDisplayHeader())
                availableHeight -= Utils.fromDipToPixels(activity, 30);

            // The grid is stretched to fill the remaining room when it is the only group, or when
            // the gap is under a fifth of the grid. For example, a 600px grid with 700px of room
            // leaves a 100px gap, which is under 120, so the grid becomes 700px.
            if (gridHeight < availableHeight && (this.getGroupCount() == 1 || availableHeight - gridHeight < gridHeight / 5))
                gridHeight = availableHeight;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridHeight);
            g.setLayoutParams(params);
        }
        Log.i("SubGroupsFragment", "s: " + w + "x" + h);
        // A new item adapter is made on every bind and given the pixel cell size, so its images
        // are scaled to match.
        final CategoriesGridAdapter categoriesGridAdapter = new CategoriesGridAdapter(activity, inflater, ac, categoryContent, w, h);

        g.setAdapter(categoriesGridAdapter);

        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // pos indexes the header list the grid adapter was built on, so getItem yields the
                // tapped header.
                contentHeaderClickListener.onContentHeaderClick(categoriesGridAdapter.getItem(pos));
            }
        });

        return v;
    }
}
