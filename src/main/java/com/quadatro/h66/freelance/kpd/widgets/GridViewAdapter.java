/*
 * Shows a grid of attachment thumbnails, one cell per AttachedFile, by loading each file path
 * through Picasso into the cell's ImageView. Cells are recycled through a ViewHolder kept in the
 * view's tag, so each getView call only redoes the image request.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public
class GridViewAdapter
    extends ArrayAdapter
{
    Context _context;
    /**
     * layoutResource is stored and passed to ArrayAdapter, but getView always inflates
     * item_attachment_grid instead.
     */
    int layoutResource;
    ArrayList<AttachedFile> gridList;

    public
    GridViewAdapter(
            Context context,
            int resource,
            ArrayList<AttachedFile> objects
    )
    {
        super( context, resource, objects );
        this._context = context;
        this.layoutResource = resource;
        this.gridList = objects;
    }

    @Override
    public
    View getView(int position, View convertView, ViewGroup parent)
    {
        // A holder is created on every call; in the reuse branch it is replaced by the one stored
        // in the tag.
        ViewHolder viewHolder = new ViewHolder();
        if( convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_attachment_grid, null);
            viewHolder.attachmentImage = (ImageView)convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String img = gridList.get(position).getFilePath();
        // A null or empty path shows bbg_scaled. That also replaces a thumbnail left on a reused
        // cell, whose pending load is cancelled.
        if(img != null && !img.equalsIgnoreCase("")) {
            // Each image is resized to 100x100 pixels, and photo_loading shows until it arrives.
            Picasso
                    .with(_context)
                    .load(img)
                    .placeholder(R.drawable.photo_loading)
                    .resize(100,100)
                    .into(viewHolder.attachmentImage);
        } else {
            Picasso.with(_context).cancelRequest(viewHolder.attachmentImage);
            viewHolder.attachmentImage.setImageResource(R.drawable.bbg_scaled);
        }
        return convertView;
    }

    static
    class ViewHolder {
        ImageView attachmentImage;
    }
}
