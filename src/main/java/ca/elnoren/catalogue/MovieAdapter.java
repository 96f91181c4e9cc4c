package ca.elnoren.catalogue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.elnoren.catalogue.model.Entity;

import java.text.SimpleDateFormat;
import java.util.List;

public class MovieAdapter extends ArrayAdapter<Entity> {

	private SimpleDateFormat formatYear;
	
	/**
	 * One year formatter per adapter, reused for every row. For example, a release date in 1999
	 * shows "1999".
	 */
	public MovieAdapter(Context context, int resource,
			List<Entity> objects) {
		super(context, resource, objects);
		formatYear = new SimpleDateFormat("yyyy");
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Recycled row views are reused and only inflated when none is given.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item, null);
        }
        
        Entity e = getItem(position);

        if (e != null) {
        	
        	TextView tv = (TextView)v.findViewById(R.id.label);
        	if (tv != null) {
        		tv.setText(e.name);
        	}
        	
        	tv = (TextView)v.findViewById(R.id.secondLabel);
        	if (tv != null) {
        		tv.setText(e.releaseDate != null ? formatYear.format(e.releaseDate) : null);
        	}
        	
        	ImageView im = (ImageView)v.findViewById(R.id.posterView);
						// The poster loads only when the entity has a poster path and the
						// application returns a URL for the small width. A reused row first drops
						// its old poster, and the load still pending for it (keyed by the tag).
						if (im != null) {
							im.setTag(null);
							im.setImageDrawable(null);
						}
						if (e.posterPath != null && im != null) {
							CatalogueApplication app = (CatalogueApplication) getContext().getApplicationContext();
							String url = app.getPoster(e, app.smallPosterWidth);
							if (url != null) {
								app.getImageLoader().DisplayImage(url, im, app.smallPosterWidth);
							}
						}
					}

        return v;
	}
	
}
