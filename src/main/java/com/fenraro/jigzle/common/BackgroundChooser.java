/*
 * Shows a dialog with a grid of background images read from one resource array, plus a cancel
 * button. The constructor inflates the dialog layout and attaches an adapter that reads each
 * cell's image and its name from the same array index. setBackgroundListener then hooks grid
 * clicks. A click hands the chosen drawable and its name to the listener and closes the dialog.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BackgroundChooser extends AlertDialog {
    public interface BackgroundListener {
        void onBackgroundSelected(Drawable drawable, String name);
    }

    /**
     * Adapter over the typed array. Position n maps to the n-th drawable for display and for
     * getItem, and to the n-th string for the name, so the item id is simply the position.
     */
    private static class BackgroundAdapter extends BaseAdapter {
        private Context context;
        private TypedArray backgrounds;

        public BackgroundAdapter(Context context) {
            this.context = context;
            backgrounds = context.getResources().obtainTypedArray(R.array.gameBackgrounds);
        }

        @Override
        public int getCount() {
            return backgrounds.length();
        }

        @Override
        public Object getItem(int position) {
            return backgrounds.getDrawable(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemLayout = (LinearLayout)convertView;

            // Reuses the recycled cell when the grid passes one and inflates a new one only when
            // it doesn't. Both casts expect the item layout's root to be a LinearLayout.
            if (convertView == null) {
                itemLayout = (LinearLayout)View.inflate(context, R.layout.background_item, null);
            }

            ImageView imageView = (ImageView)itemLayout.findViewById(R.id.imageView);
            imageView.setImageDrawable(backgrounds.getDrawable(position));

            return itemLayout;
        }

        /**
         * Reads the same array entry as a string, so the name and image for a position come from
         * one entry.
         */
        public String getBackgroundName(int position) {
            return backgrounds.getString(position);
        }
    }

    private GridView backgroundGrid;
    private BackgroundAdapter adapter;

    protected BackgroundChooser(Context context) {
        super(context);

        setTitle(R.string.choose_background);

        // With a null listener the button only dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener)null);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.background_dialog, null);
        setView(dialogView);
        backgroundGrid = (GridView)dialogView.findViewById(R.id.gridView);
        adapter = new BackgroundAdapter(context);
        backgroundGrid.setAdapter(adapter);
    }

    public void setBackgroundListener(final BackgroundListener listener) {
        // Replaces any earlier click handler. The listener is captured by the anonymous class, so
        // changing it means calling this method again.
        backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null listener, clicks are ignored and the dialog stays open.
                if (listener != null) {
                    listener.onBackgroundSelected(
                            (Drawable)adapter.getItem(position),
                            adapter.getBackgroundName(position));
                    dismiss();
                }
            }
        });
    }
}
