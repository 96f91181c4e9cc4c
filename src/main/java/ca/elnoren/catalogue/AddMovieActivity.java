/*
 * Shows a two-tab pager of AddMovieListFragment pages, Movie and TV Show, each built from the
 * activity's current query, barcode and language. onCreate takes the query from the launching
 * intent, strips a trailing "season N" to open on the TV tab, and takes the language from shared
 * preferences. It then installs a custom action bar holding a language spinner and an editable
 * query field. Both controls update the shared query and language fields and notify the pager,
 * whose getItemPosition compares those fields with each fragment so that stale pages are
 * recreated. Manual entry skips the pages and returns a new entity named after the query.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.elnoren.catalogue.model.Entity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddMovieActivity extends AppCompatActivity {
    /**
     * Read from the intent on every onCreate and never put in the saved state; it is passed to
     * each page.
     */
    String barcode;
    String language = "en";
    String query;
    /**
     * Null until near the end of onCreate, which is why both listeners check it before notifying.
     */
    MovieTvPager pagerAdapter = null;
    /**
     * Spinner choices; the initial selection is this list's indexOf the current language, which is
     * -1 for a language not listed.
     */
    private static final String[] languages = {"ar", "bg", "de", "el", "en", "es", "fa", "fi", "fr", "he", "hi", "hr", "hu", "is", "it", "ja", "ko", "nl", "no", "pa", "pl", "pt", "ro", "ru", "sv", "tr", "uk", "zh"};

    public void cancelClicked(View v) {
        finish();
    }

    /**
     * Builds an Entity with the current query as its name, the current time and a random UUID id.
     * It is serialized with the application's shared mapper and returned as a one-element
     * "results" array with RESULT_OK. If serialization throws, the trace is printed and the intent
     * is returned without the extra.
     */
    public void manualEntryClicked(View v) {
        Entity entity = new Entity();
        entity.dateAdded = new Date();
        entity.name = this.query;
        entity.id = UUID.randomUUID().toString();
        Intent returnIntent = new Intent();
        try {
            returnIntent.putExtra("results", new String[]{CatalogueApplication.mapper.writeValueAsString(entity)});
        } catch (IOException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int startPage = 0;
        if (savedInstanceState == null) {
            this.query = intent.getStringExtra("query");
            // Anchored at the end (\z) and case-insensitive: for "Firefly Season 2", m.start() is
            // the index of the leading space, so the query becomes "Firefly" and page 1, the TV
            // Show tab, is shown first.
            Matcher m = Pattern.compile(" season \\d+\\z", Pattern.CASE_INSENSITIVE).matcher(this.query);
            Log.d("AddMovie", this.query);
            if (m.find()) {
                this.query = this.query.substring(0, m.start());
                startPage = 1;
            }
            // The stored preference replaces the "en" default only on a fresh start; after
            // recreation the bundle's value is used instead.
            String lang = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);
            if (lang != null) {
                this.language = lang;
            }
        } else {
            // On restore, the query is used as saved, with no season stripping, and startPage
            // stays 0.
            this.query = savedInstanceState.getString("query");
            this.language = savedInstanceState.getString("language");
        }
        ActionBar ab = getSupportActionBar();
        // Inflating with the action bar's themed context gives the spinner and query field the
        // bar's theme.
        View view = ((LayoutInflater) ab.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_custom_view_add, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, languages);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(Arrays.asList(languages).indexOf(this.language));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each choice is written at once with commit, a synchronous write. Pages whose
                    // language no longer matches are then recreated through getItemPosition.
                    AddMovieActivity.this.language = (String) parent.getItemAtPosition(position);
                    SharedPreferences.Editor editor = AddMovieActivity.this.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    editor.putString("language", AddMovieActivity.this.language);
                    editor.commit();
                    if (AddMovieActivity.this.pagerAdapter != null) {
                        AddMovieActivity.this.pagerAdapter.notifyDataSetChanged();
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        // The mask covers both custom and title flags but only custom is set, so the title is
        // hidden and the custom view is shown.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setCustomView(view);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.admit_one);
        setContentView(R.layout.add_activity);
        final EditText queryView = (EditText) view.findViewById(R.id.query);
        if (queryView != null) {
            // Fills the field only when it is empty, so text already in it is kept.
            if (queryView.getText().toString().length() <= 0) {
                queryView.setText(this.query);
            }
            queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action is handled: it hides the keyboard, takes the field
                    // text as the new query and refreshes the pages. Any other action returns
                    // false so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ((InputMethodManager) AddMovieActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        AddMovieActivity.this.query = queryView.getText().toString();
                        if (AddMovieActivity.this.pagerAdapter != null) {
                            AddMovieActivity.this.pagerAdapter.notifyDataSetChanged();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        this.barcode = intent.getStringExtra("barcode");
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.pagerAdapter = new MovieTvPager(getSupportFragmentManager());
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setCurrentItem(startPage);
        ((TabLayout) findViewById(R.id.titles)).setupWithViewPager(viewPager);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP removes the activities above an existing CatalogueActivity in the task
                // instead of stacking a new one on top.
                Intent intent = new Intent(this, CatalogueActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("query", this.query);
        // The barcode is deliberately absent because onCreate reads it from the intent again.
        savedInstanceState.putString("language", this.language);
    }

    class MovieTvPager extends FragmentStatePagerAdapter {
        /**
         * The position doubles as the page type: getItem passes page == 0 as the movie flag, so
         * index 0 must stay "Movie".
         */
        private final String[] pages = new String[]{"Movie", "TV Show"};

        public MovieTvPager(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return this.pages.length;
        }

        public Fragment getItem(int page) {
            // Each call builds a fresh fragment from the activity's fields as they are now, so
            // pages recreated after notifyDataSetChanged get the latest query and language.
            return AddMovieListFragment.newQuery(AddMovieActivity.this.query, AddMovieActivity.this.barcode, AddMovieActivity.this.language, page == 0);
        }

        // POSITION_UNCHANGED keeps a page that already shows the current query and language;
        // POSITION_NONE has it recreated
        public int getItemPosition(Object object) {
            AddMovieListFragment frag = (AddMovieListFragment) object;
            return (AddMovieActivity.this.language.equals(frag.getLanguage()) && AddMovieActivity.this.query.equals(frag.getQuery())) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        public CharSequence getPageTitle(int position) {
            return this.pages[position];
        }
    }
}
