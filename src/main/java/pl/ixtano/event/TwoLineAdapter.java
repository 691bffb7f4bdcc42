/*
 * Supplies list rows that each show a title, an optional subtitle, an arrow, a star or chalice
 * icon and normal or greyed text, with word search over the rows. Two lists are kept: items is
 * what getView, getCount, getItem and getPosition read, and sourceItems is the full set. A search
 * builds a new list from sourceItems that becomes items when published, while an empty search
 * points items back at sourceItems. addAll appends to sourceItems, so while a search result is
 * shown, new rows appear only after the filter runs again.
 */
package pl.ixtano.event;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.ixtano.event.kfepta.R;

public class TwoLineAdapter extends ArrayAdapter<TwoLineAdapter.TwoLine> implements Filterable {

  /**
   * Rows currently shown; replaced by each published filter result.
   */
  private List<TwoLine> items;
  /**
   * This starts as the same list object as items. Additions go to it, and every filter searches it.
   */
  private List<TwoLine> sourceItems;

  private final boolean useHtml;
  /**
   * Row layout, which must contain the firstLine, secondLine, arrow and ivLeft views that getView
   * looks up.
   */
  int layoutResourceId;
  int greyedTextColor = 0;
  int normalTextColor = 0;

  private Filter mFilter = new Filter() {
    private Object lock = new Object();

    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      List<TwoLine> filteredItems;


      boolean found;
      if(constraint == null || constraint.length() == 0) {
        // roll back.
        synchronized (lock) {
          // An empty query restores the full list when the result is published.
          results.values = sourceItems;
          results.count = sourceItems.size();
        }
      } else {
        filteredItems = new ArrayList<TwoLine>();
        // Both sides are upper-cased, so matching ignores case, and the query is split on single
        // spaces; an item matches if any one word occurs in its title, subtitle or keywords.
        // Example: "jazz night" matches a row titled "Jazz Brunch". Consecutive spaces give an
        // empty word, which matches any item with a non-empty field.
        String[] words = constraint.toString().toUpperCase().split(" ");
        // The search runs over sourceItems, not the currently shown items.
        for (TwoLine item : sourceItems) {
          found = false;
          for (String word : words) {
            if ((!TextUtils.isEmpty(item.title) && item.title.toUpperCase().contains(word)) ||
                (!TextUtils.isEmpty(item.subtitle) && item.subtitle.toUpperCase().contains(word)) ||
                (!TextUtils.isEmpty(item.keywords) && item.keywords.toUpperCase().contains(word)))

              found = true;
          }
          if(found) {
            filteredItems.add(item);
          }
        }
        results.values = filteredItems;
        results.count = filteredItems.size();
      }
      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // With no matches, items becomes the empty result and observers are told the data is invalid.
      items = (List<TwoLine>) results.values;
      if (results.count == 0) {
        notifyDataSetInvalidated();
      } else {
        notifyDataSetChanged();
      }

    }
  };

  public TwoLineAdapter(Context context, int layoutResourceId, List<TwoLine> data) {
    this(context, layoutResourceId, data, false);
  }
  
  public TwoLineAdapter(Context context,
      int layoutResourceId, List<TwoLine> data, boolean useHtml) {
    // The same list is passed to ArrayAdapter, but the overridden accessors below read items.
    super(context, layoutResourceId, data);
    this.items = data;
    this.sourceItems = items;
    this.layoutResourceId = layoutResourceId;
    this.greyedTextColor = context.getResources().getColor(
        R.color.body_text_2);
    this.normalTextColor = context.getResources().getColor(
        R.color.body_text_1);
    this.useHtml = useHtml;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    TwoLineHolder holder = null;

    if (row == null) {
      // The adapter's context must be an Activity, since its inflater is reached through a cast.
      LayoutInflater inflater = ((Activity) super.getContext())
          .getLayoutInflater();
      row = inflater.inflate(layoutResourceId, parent, false);

      holder = new TwoLineHolder();
      holder.txtText = (TextView)row.findViewById(R.id.firstLine);
      holder.txtSubtitle = (TextView)row.findViewById(R.id.secondLine);
      holder.ivArrow = (ImageView)row.findViewById(R.id.arrow);
      holder.ivLeftImage = (ImageView)row.findViewById(R.id.ivLeft);

      row.setTag(holder);
    } else {
      holder = (TwoLineHolder) row.getTag();
    }

    TwoLine text = items.get(position);
    if(useHtml) {
      holder.txtText.setText(Html.fromHtml(text.title));
    } else {
      holder.txtText.setText(text.title);
    }

    if(!TextUtils.isEmpty(text.subtitle)) {
      if(useHtml) {
        holder.txtSubtitle.setText(Html.fromHtml(text.subtitle));
      } else {
        holder.txtSubtitle.setText(text.subtitle);
      }
      holder.txtSubtitle.setVisibility(View.VISIBLE);
    } else {
      holder.txtSubtitle.setVisibility(View.GONE);
    }


    holder.ivArrow.setVisibility(text.hasArrow ? View.VISIBLE : View.GONE);

    // A star takes precedence over a chalice when both flags are set.
    if (text.hasStar) {
      holder.ivLeftImage.setVisibility(View.VISIBLE);
      holder.ivLeftImage.setImageResource(R.drawable.btn_star_on_normal);
    } else if (text.hasChalice) {
      holder.ivLeftImage.setVisibility(View.VISIBLE);
      holder.ivLeftImage.setImageResource(R.drawable.ic_chalice);
    } else {
      holder.ivLeftImage.setVisibility(View.GONE);
    }

    if (text.isGreyed) {
      holder.txtText.setTextColor(greyedTextColor);
      holder.txtSubtitle.setTextColor(greyedTextColor);
    } else {
      holder.txtText.setTextColor(normalTextColor);
      holder.txtSubtitle.setTextColor(normalTextColor);
    }

    return row;
  }

  public int getCount() {
    return items.size();
  }

  public TwoLine getItem(int position) {
    return items.get(position);
  }

  /**
   * TwoLine does not override equals, so this finds the row by identity in the currently shown
   * list, or returns -1.
   */
  public int getPosition(TwoLine t) {
    return items.indexOf(t);
  }

  public void addAll(Collection<? extends TwoLine> items) {
    // Items are appended to the unfiltered list, then observers are notified.
    for (TwoLine item : items) {
      this.sourceItems.add(item);
    }
    notifyDataSetChanged();
  }

  public Filter getFilter() {
    return mFilter;
  }

  /**
   * Caches a row's child views so getView does not look them up again on reuse.
   */
  public static class TwoLineHolder {
    TextView txtText;
    TextView txtSubtitle;
    ImageView ivArrow;
    ImageView ivLeftImage;
  }

  public static class TwoLine {

    public String title;
    public String subtitle;

    public boolean isGreyed;
    public boolean hasArrow;
    public boolean hasStar;
    public boolean hasChalice;
    /**
     * Caller data carried with the row; nothing in the adapter reads it.
     */
    public Object tag;
    public String keywords;

    public TwoLine(String title) {
      // A title-only row: arrow shown, no subtitle, tag, icon or grey text, and empty keywords.
      this(title, null, true, null, false, false, false, "");
    }

    public TwoLine(String title, String subtitle, boolean hasArrow,
                   Object tag, boolean hasStar, boolean hasChalice, boolean isGreyed, String keywords) {
      this.title = title;
      this.subtitle = subtitle;
      this.hasArrow = hasArrow;
      this.tag = tag;
      this.hasStar = hasStar;
      this.hasChalice = hasChalice;
      this.isGreyed = isGreyed;
      this.keywords = keywords;
    }

  }

}
