/*
 * Backs a grid of albums: each position becomes a freshly built PhotoAlbum view for that album,
 * and setAlbumsList swaps the backing list and tells the attached view to redraw.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.widgets.PhotoAlbum;

import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {
    private final Context mContext;
    private List<Album> mAlbums;

    public AlbumGridAdapter(Context context, List<Album> albumsList) {
        mContext = context;
        mAlbums = albumsList;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Album album = mAlbums.get(position);

        // A new view is built on every call and convertView is ignored, so no cell views are
        // recycled.
        return new PhotoAlbum(this.mContext, album);
    }

    public void setAlbumsList(List<Album> albums) {
        this.mAlbums = albums;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        // A null list counts as zero items, so the grid shows nothing until setAlbumsList supplies
        // a list.
        return mAlbums == null ? 0 : mAlbums.size();
    }

    public Object getItem(int i) {
        return mAlbums.get(i);
    }

    public long getItemId(int i) {
        // Every item reports the same id, 0.
        return 0;
    }
}
