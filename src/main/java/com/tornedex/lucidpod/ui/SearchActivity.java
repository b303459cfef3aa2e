/*
 * Hosts podcast search. openSearch opens it empty, while openSearchFor sends ACTION_SEARCH with a
 * "query" extra. handleIntent runs from both onCreate and onNewIntent. For ACTION_SEARCH intents
 * it stores the query and, if the network is available, replaces the fragment container with a
 * PodcastListFragment for that query. The toolbar's search view opens expanded and focused,
 * prefilled with the stored query.
 */
package com.tornedex.lucidpod.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.R;

public class SearchActivity extends BaseActivity
{
  private SearchView searchView;
  /**
   * Null until an ACTION_SEARCH intent arrives. onCreateOptionsMenu reads it to prefill the search
   * view.
   */
  private String query;

  public static void openSearch(Context context)
  {
    Intent intent = new Intent(context, SearchActivity.class);
    context.startActivity(intent);
  }

  public static void openSearchFor(Context context, String query)
  {
    Intent intent = new Intent(context, SearchActivity.class);
    intent.setAction(Intent.ACTION_SEARCH);
    intent.putExtra("query", query);
    context.startActivity(intent);
  }

  private void handleIntent(Intent intent)
  {
    final String action = intent.getAction();
    // Intents without an action, such as the one from openSearch, show no results.
    if (action != null && action.equals(Intent.ACTION_SEARCH)) {
      // SearchManager.QUERY is the string "query", so the same key reads queries from
      // openSearchFor and from a search view submission.
      query = intent.getStringExtra("query");
      Log.d("SearchActivity", query);
      showResults(query);
    }
  }

  private void showResults(String query)
  {
    // Without a network the current fragment is left in place and only a toast is shown.
    if (!AppConfig.isNetworkAvailable()) {
      Icons.showToastResource(R.string.network_unavailable);
      return;
    }
    PodcastListFragment fragment =
      PodcastListFragment.newInstance(1, query);
    FragmentTransaction transaction =
      getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, fragment);
    // replace drops any earlier results fragment, so only the latest search is shown.
    transaction.commit();
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.search_activity, false);
    handleIntent(getIntent());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_search, menu);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
    searchView.setSearchableInfo(
        searchManager.getSearchableInfo(getComponentName()));
    searchView.setFocusable(true);
    searchView.setIconified(false);
    searchView.requestFocusFromTouch();
    if (query != null) {
      // false fills in the text without submitting it again.
      searchView.setQuery(query, false);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onNewIntent(Intent intent)
  {
    // setIntent is not called, so getIntent still returns the launch intent after this.
    handleIntent(intent);
  }
}
