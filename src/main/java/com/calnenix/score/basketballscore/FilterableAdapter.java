/*
 * Extends SimpleAdapter with in-place filtering of its map rows on a background AsyncTask. The
 * list passed to the constructor is kept and edited directly: it is cleared and refilled with each
 * filter result. The first filter run copies all rows into mUnfilteredData, and later runs work
 * from that copy, so rows hidden by one filter can come back under another. add keeps both lists
 * in step, and a new filter or setData cancels any running task.
 */
package com.calnenix.score.basketballscore;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterableAdapter extends SimpleAdapter{
  /**
   * While null, mData holds every row; once set, it is the full set that filters are applied to.
   */
  private ArrayList<Map<String,?>> mUnfilteredData;

  /**
   * The same list object the SimpleAdapter displays, so it must be modifiable for clear and addAll
   * to work.
   */
  private final List<? extends Map<String, ?>> mData;

  private AsyncTask<Void, Integer, ?> filterTask;

  public FilterableAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
    super(context, data, resource, from, to);
    mData = data;
  }
  /**
   * Clears the saved full list so the next filter starts from the new data, and cancels a running
   * filter so that its result cannot replace the new data.
   */
  public void setData(List<? extends Map<String, ?>> data) {
    if (filterTask != null) {
      filterTask.cancel(true);
      filterTask = null;
    }
    mData.clear();
    if(data != null) {
      ((List<Map<String, ?>>) (List) mData).addAll(data);
    }
    mUnfilteredData = null;
    notifyDataSetChanged();
  }  public List<Map<String, Object>> getData() {
    return (List<Map<String, Object>>) (List) mData;
  }

  public void add(Map<String, Object> obj) {
    getData().add(obj);
    // Also appends to the saved full list, if there is one, so the row survives when the filter is
    // cleared. The new row is shown even if it would fail the current filter.
    if (mUnfilteredData != null) {
      mUnfilteredData.add(obj);
    }
    notifyDataSetChanged();
  }

  /**
   * Returns the full set when a filter has run, otherwise the displayed list, which then holds
   * every row.
   */
  public  List<Map<String, Object>>getUnfilteredData(){
    return mUnfilteredData!=null?(List<Map<String, Object>>) (List) mUnfilteredData:(List<Map<String, Object>>) (List) mData;
  }

  /**
   * A row matches only if every filter key matches. CharSequence values match as case-insensitive
   * substrings, Numbers by comparing toString forms, and anything else by equals. For example,
   * {name:"ta"} keeps name "Tanaka", and {no:5} keeps 5 or "5" but not 5.0.
   */
  public synchronized void filter(final Map<String, ?> mapFilter) {
    if (filterTask != null) {
      filterTask.cancel(true);
      filterTask = null;
    }

    filterTask = new AsyncTask<Void, Integer, List<? extends Map<String, ?>>>() {
      @Override
      protected List<? extends Map<String, ?>> doInBackground(Void... params) {
        ArrayList<Map<String, ?>> results;
        if (mUnfilteredData == null) {
          // The snapshot is taken once, on the first run, so later runs filter the full set rather
          // than the previous result.
          mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
        }

        // A null or empty filter restores every saved row.
        if (mapFilter == null || mapFilter.isEmpty()) {
          results = mUnfilteredData;
        } else {

          int len = mapFilter.keySet().size();
          String[] ks = mapFilter.keySet().toArray(new String[len]);
          Object[] vs = mapFilter.values().toArray();
          ArrayList<Map<String, ?>> values = mUnfilteredData;
          int count = values.size();

          results = new ArrayList<Map<String, ?>>(count);

          for (int i = 0; i < count; i++) {
            Map<String, ?> map = values.get(i);
            if (map != null) {
              boolean isMatch = true;
              for (int j = 0; j < len; j++) {
                Object o = map.get(ks[j]);
                String keyValIgnoreCase;
                // A row without the filtered key does not match.
                if (o == null) {
                  isMatch = false;
                  break;
                }
                if (vs[j] instanceof CharSequence) {
                  keyValIgnoreCase = vs[j].toString().toLowerCase();
                  if (!(o.toString().toLowerCase().contains(keyValIgnoreCase))) {
                    isMatch = false;
                    break;
                  }
                } else if (vs[j] instanceof Number) {
                  if (!(o.toString().equals(vs[j].toString()))) {
                    isMatch = false;
                    break;
                  }
                } else {
                  if (!o.equals(vs[j])) {
                    isMatch = false;
                    break;
                  }
                }
              }
              if (isMatch) {
                results.add(map);
              }
            }
          }
        }

        // A cancelled run yields null, so it can never replace the list set by a newer call.
        if (isCancelled()) {
          results = null;
        }
        return results;
      }

      @Override
      protected void onPostExecute(List<? extends Map<String, ?>> newData) {
        super.onPostExecute(newData);
        if (newData != null) {
          filterTask = null;
          mData.clear();
          // An empty result leaves the list cleared and invalidates the adapter instead of
          // reporting a change.
          if (newData.size() > 0) {
            ((List<Map<String, ?>>) (List) mData).addAll(newData);
            notifyDataSetChanged();
          } else {
            notifyDataSetInvalidated();
          }
        }
      }
    };
    filterTask.execute();
  }
}
