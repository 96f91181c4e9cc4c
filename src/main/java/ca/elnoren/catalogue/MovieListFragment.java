/*
 * Shows the catalogue's entities in a RecyclerView list, narrowed by a search term or by
 * per-option filters and ordered by a chosen sort, with a contextual multi-select mode for
 * lending, deleting or editing several entries at once. The parent CatalogueFragment pushes each
 * new entity list through entitiesChanged, which stores it and calls updateAdapter. updateAdapter
 * builds a fresh EntityAdapter, swaps it in, sends the visible ids back to the parent and tells
 * the parent which entity to show. Menu taps go through onOptionsItemSelected to either a filter
 * dialog or a sort change, and both end in updateAdapter. The sort choice is written to the
 * "config" shared preferences, while sort, filters, selected id and search term go into the saved
 * instance state.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ca.elnoren.catalogue.adapters.EntityAdapter;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.FilterOption;
import ca.elnoren.catalogue.model.FilterProperty;
import ca.elnoren.catalogue.model.SortOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MovieListFragment extends Fragment implements
        SearchView.OnCloseListener, TextView.OnEditorActionListener,
        EditabilityListener, EntitiesChanged, EntityAdapter.ListClickListener {

    public static String TAG = "MovieListFragment";

    /**
     * Pairs an entity with its search score so search results can be sorted. compareTo orders by
     * score ascending, so scores 7, 0, 3 end up as 0, 3, 7.
     */
    class Score implements Comparable<Score> {
        int score;
        Entity entity;
        public Score(int score, Entity entity) {
            this.score = score;
            this.entity = entity;
        }
        @Override
        public int compareTo(Score another) {
            if (score < another.score) return -1;
            if (score > another.score) return 1;
            return 0;
        }
    }

    /**
     * Returns a new instance with an empty argument bundle.
     */
    public static MovieListFragment newView() {
        MovieListFragment movieListFragment = new MovieListFragment();
        Bundle args = new Bundle();
        movieListFragment.setArguments(args);
        return movieListFragment;
    }

    private RecyclerView mRecyclerView;
    private EntityAdapter mAdapter;
    private Handler handler;

    /**
     * Id of the entity currently shown. null means none, and updateAdapter then hands the parent
     * the first visible entity.
     */
    private String selected = null;
    /**
     * A non-empty value puts updateAdapter into search mode, where filters and the chosen sort are
     * ignored. null and "" both mean no search.
     */
    private String searchFilter = "";

    /**
     * null until the user picks a sort or one is restored. updateAdapter replaces null with
     * DATEADDED.
     */
    public SortOption sortOption = null; // DEFAULT
    /**
     * Holds at most one FilterProperty per option. updateAdapter drops every entity whose value
     * the property contains, so each property lists values to hide.
     */
    public Map<FilterOption, FilterProperty> filters = new HashMap<FilterOption, FilterProperty>();
    /**
     * When true, updateAdapter sorts with the reverse of the sort comparator.
     */
    public boolean sortReversed = true;

    private SwipeRefreshLayout swipe = null;

    @SuppressWarnings("unchecked")
    private void showFilterPropertyDialog(final FilterProperty filterProperty) {
        boolean byName;
        // Dialog builder: title, cancelable
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext(), R.style.AppCompatDialogTheme)
        .setTitle(filterProperty.filterOption.readableString)
        .setCancelable(true);
        // Numeric options such as runtime or budget take a pair of bounds instead of a value list.
        if (filterProperty.filterOption.isNumeracle()) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.filter_numeracle_dialog, null);
            final TextView lessValue = (TextView) view.findViewById(R.id.less_value);
            lessValue.setHint(filterProperty.filterOption.hint);
            final TextView greaterValue = (TextView) view.findViewById(R.id.greater_value);
            greaterValue.setHint(filterProperty.filterOption.hint);
            // Content view and positive button
            builder.setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Blank or non-numeric text makes Integer.valueOf throw, so that bound
                        // becomes -1. For example, "" gives -1 and "90" gives 90.
                        filterProperty.min = Integer.valueOf(lessValue.getText().toString());
                    } catch (NumberFormatException e) {
                        filterProperty.min = -1;
                    }
                    try {
                        filterProperty.max = Integer.valueOf(greaterValue.getText().toString());
                    } catch (NumberFormatException e) {
                        filterProperty.max = -1;
                    }
                    // The property is stored even when both bounds are -1. Clearing selected lets
                    // updateAdapter pick the first matching entity.
                    filters.put(filterProperty.filterOption, filterProperty);
                    selected = null;
                    updateAdapter(true);
                }
            });
        } else {
            // Left empty in the genre and location branches, which work with strings rather than
            // enum constants.
            Enum[] enums = new Enum[0];
            String[] strs;
            boolean[] selectedF;
            final CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
            // Genres and locations come from the parent, so without one no dialog is shown.
            if (catalogue == null) {
                return;
            }
            // A box is checked when its genre is not excluded. With stringValues = {"Horror"},
            // only "Horror" starts unchecked.
            if (filterProperty.filterOption == FilterOption.GENRE) {
                List<String> strings = catalogue.getAllGenres();
                strs = strings.toArray(new String[strings.size()]);
                selectedF = new boolean[strings.size()];
                byName = true;

                int i=0;
                for (String str : strs) {
                    selectedF[i] = !filterProperty.stringValues.contains(str);
                    i++;
                }
            } else if (filterProperty.filterOption == FilterOption.LOCATION) {
                List<String> strings = catalogue.getAllLocations();
                strs = strings.toArray(new String[strings.size()]);
                selectedF = new boolean[strings.size()];
                byName = true;

                int i=0;
                for (String str : strs) {
                    selectedF[i] = !filterProperty.stringValues.contains(str);
                    i++;
                }
            } else {
                // Any other option lists the constants of its enum class, checking those that are
                // absent from the excluded values set.
                enums = (Enum[]) filterProperty.filterOption.clss.getEnumConstants();
                strs = new String[enums.length];
                selectedF = new boolean[enums.length];
                byName = false;

                int i=0;
                for (Enum en : enums) {
                    selectedF[i] = !filterProperty.values.contains(en);
                    strs[i] = en.toString();
                    i++;
                }
            }
            // Checkbox toggles go into this copy, and filters only sees it when OK is pressed.
            final FilterProperty newFilterProperty = filterProperty.clone();
            // Final copies so the anonymous listeners below can capture these values.
            final boolean byNameF = byName;
            final Enum[] enumsF = enums;
            final boolean[] selectedFF = selectedF;
            final String[] strsF = strs;

            // Multi-choice items and positive button
            builder.setMultiChoiceItems(strs, selectedF, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Checking a box removes the value from the exclusions so its entities show
                    // again. Unchecking adds the value, which hides them.
                    selectedFF[which] = isChecked;
                    if (isChecked) {
                        if (byNameF) {
                            newFilterProperty.stringValues.remove(strsF[which]);
                        } else {
                            newFilterProperty.values.remove(enumsF[which]);
                        }
                    } else {
                        if (byNameF) {
                            newFilterProperty.stringValues.add(strsF[which]);
                        } else {
                            newFilterProperty.values.add(enumsF[which]);
                        }

                    }
                }
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int size;
                    if (byNameF) {
                        size = newFilterProperty.stringValues.size();
                    } else {
                        size = newFilterProperty.values.size();
                    }
                    // A property that excludes nothing is removed, so filters only holds active
                    // filters. Its size decides whether "Clear filters" is visible.
                    if (size > 0) {
                        filters.put(newFilterProperty.filterOption, newFilterProperty);
                    } else {
                        filters.remove(newFilterProperty.filterOption);
                    }
                    updateAdapter(true);
                }
            });
        }
        // Negative button, create and show
        builder.setNegativeButton("Cancel", null)
                .create()
            .show();
    }

    /**
     * Set in onCreateActionMode and reset to null in onDestroyActionMode. onClick relies on it
     * being non-null while multi-select is on.
     */
    private android.support.v7.view.ActionMode mMode = null;
    private boolean isMultiSelectable = false;
    /**
     * Ids of the entries checked in multi-select mode. setMultiSelectable clears it whenever the
     * mode changes.
     */
    private Set<String> multiSelected = new HashSet<>();
    /**
     * Drives the contextual action bar shown during multi-select: Lend, Delete and Edit all act on
     * multiSelected.
     */
    private final android.support.v7.view.ActionMode.Callback modeCallback = new android.support.v7.view.ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
            // The Edit action is hidden when the parent is in dual-pane layout.
            menu.findItem(R.id.menu_edit).setVisible(!catalogue.isDualPane());
            return false; // Return false if nothing is done
        }

        // Shows the lend dialog. The entities array is only used for the count in the title, and
        // Save writes the typed location to the ids in multiSelected. Cancel finishes the action
        // mode, while Save leaves it open.
        private void showLocationDialog(String[] entities, final android.support.v7.view.ActionMode mode) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.location_dialog, null);
            final AutoCompleteTextView locationTextView = (AutoCompleteTextView) view.findViewById(R.id.location);
            CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
            if (catalogue != null) {
                ArrayAdapter<String> locationsAdapter = new
                    ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, catalogue.getAllLocations());
                locationTextView.setAdapter(locationsAdapter);
            }
            // One entity gives "Lend 1 movie" and three give "Lend 3 movies".
            String message = "Lend "+entities.length+" movie";
            if (entities.length > 1) {
                message += "s";
            }
            // Title, view, cancelable, positive and negative buttons, then create
            AlertDialog alertDialog = new AlertDialog.Builder(getDialogContext(), R.style.AppCompatDialogTheme)
                    .setTitle(message)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String location = locationTextView.getText().toString();
                            CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
                            // Read when Save is pressed, so it reflects the selection at that
                            // moment.
                            Set<String> entities = multiSelected;
                            Map<String, JsonNode> changes = new HashMap<>();
                            // Each selected entity gets its "location" field set to the typed
                            // text, even if that text is empty.
                            changes.put("location", new TextNode(location));
                            catalogue.updateEntities(entities, changes);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mode.finish();
                        }
                    }).create();
            // Only Cancel, Save or back dismiss the dialog, so a stray touch cannot lose the typed
            // location.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Aliases multiSelected rather than copying it, so later changes to the selection show
            // through.
            final Set<String> entities = multiSelected;
            switch (item.getItemId()) {
            case R.id.menu_lend:
                showLocationDialog(entities.toArray(new String[entities.size()]), mode);
                return true;
            case R.id.menu_delete:
                // Two selected give "Are you sure you want to delete the selected 2 movies?".
                String message = "Are you sure you want to delete the selected "+entities.size()+" movie";
                if (entities.size() > 1) {
                    message += "s";
                }
                message += "?";
                // Message, not cancelable, positive and negative buttons
                AlertDialog.Builder alert = new AlertDialog.Builder(getDialogContext(), R.style.AppCompatDialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
                        // Copies the selected ids into a list for deleteEntities, then ends the
                        // action mode.
                        List<String> ids = new ArrayList<>();
                        for (String id : multiSelected) {
                            ids.add(id);
                        }
                        catalogue.deleteEntities(ids);
                        if (mMode != null) {
                            mMode.finish();
                        }
                    }
                })
                .setNegativeButton("No", null);
                alert.create().show();
                return true;
            case R.id.menu_edit:
                CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
                // Opens the selected entities in the parent with the flag set to true, then leaves
                // multi-select.
                catalogue.showEntities(entities, true);
                mode.finish();
                return true;
            default:
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Clears mMode only if the ending mode is the stored one, so a newer mode is not
            // forgotten.
            if (mode == mMode) {
                mMode = null;
            }
            // With mMode now null, setMultiSelectable takes its else branch: it resets selected
            // and rebuilds the list without checkboxes.
            setMultiSelectable(false);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "MOVIELISTFRAGMENT OnActivityCreated");
        if (savedInstanceState != null) {
            sortOption = (SortOption) savedInstanceState.getSerializable("sortOption");
            // A missing "filters" entry falls back to an empty map, so later code can use filters
            // without null checks.
            filters = (HashMap<FilterOption, FilterProperty>) savedInstanceState.getSerializable("filters");
            if (filters == null) {
                filters = new HashMap<FilterOption, FilterProperty>();
            }
            selected = savedInstanceState.getString("selected");
            searchFilter = savedInstanceState.getString("searchFilter");
        } else {
            SharedPreferences settings = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            String str = settings.getString("sortOption", null);
            try {
                // valueOf throws for a null or unknown name, and the empty catch then leaves
                // sortOption null and sortReversed true. sortReversed is only read from
                // preferences when a valid option was stored.
                SortOption opt = SortOption.valueOf(str);
                if (opt != null) {
                    sortReversed = settings.getBoolean("sortReversed", false);
                    sortOption = opt;
                }
            } catch (Exception e) {

            }
        }

        // specify an empty adapter until the entities arrive
        mAdapter = new EntityAdapter(new ArrayList<Entity>(), SortOption.DATEADDED, (CatalogueApplication) getActivity().getApplication(), this, false, null);
        mRecyclerView.setAdapter(mAdapter);
        // Registering makes the parent call entitiesChanged. onDestroyView removes the
        // registration.
        Fragment parent = getParentFragment();
        if (parent instanceof CatalogueFragment) {
            CatalogueFragment catalogue = (CatalogueFragment) parent;
            catalogue.registerEntityListener(this);
        } else {
            Log.d(TAG, "No Parent Fragment");
        }
        // Runs on the main looper and is used to delay showing the keyboard when search expands.
        handler = new Handler(getActivity().getMainLooper());
        CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
        if (catalogue != null) {
            // Shows the add button only when the parent reports it is editable.
            setEditable(catalogue.isEditable());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(String id, View view) {
        if (isMultiSelectable) {
            if (multiSelected.contains(id)) {
                multiSelected.remove(id);
            } else {
                multiSelected.add(id);
            }

            CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
            if (catalogue != null) {
                catalogue.showEntities(multiSelected, false);
            }
            mAdapter.setSelected(multiSelected);
            mMode.setTitle(multiSelected.size() + " selected");
        } else {
            CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
            if (catalogue != null) {
                catalogue.selectedChanged(id, view, true);
            }
        }
    }

    @Override
    public boolean onClose() {
        Log.d(TAG, "onClose");
        selected = null;
        searchFilter = null;
        updateAdapter(false);
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.list_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem!= null) {
            final EditText searchView = (EditText) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setHint("Search by name, genre, actor ...");
                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchView.setOnEditorActionListener(this);
                if (searchFilter != null && !searchFilter.isEmpty()) {
                    MenuItemCompat.expandActionView(searchItem);
                    searchView.setText(searchFilter);
                }
            }
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    Log.d(TAG, "onMenuItemActionExpand");
                    // The 100 ms delay posted on handler lets the expanded view settle before it
                    // takes focus and the soft keyboard is requested. The keyboard is only shown
                    // when the field is empty.
                    if (searchView.getText().length() == 0) {
                        final Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run");
                                searchView.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        };
                        handler.postDelayed(task, 100);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search clears the text, the term and the selection, then
                    // rebuilds the full list without a count toast.
                    if (searchView != null) {
                        searchView.setText("");
                    }
                    searchFilter = null;
                    selected = null;
                    Log.d(TAG, "onMenuItemActionCollapse");
                    updateAdapter(false);
                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.list, null);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        // Tells RecyclerView that item changes never change its own size, so it can skip some
        // layout passes.
        mRecyclerView.setHasFixedSize(true);

        swipe = (SwipeRefreshLayout)layout.findViewById( R.id.swiperefresh );
        swipe.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Fragment parent = getParentFragment();
                if (parent instanceof CatalogueFragment) {
                    CatalogueFragment catalogue = (CatalogueFragment) parent;
                    catalogue.refresh();
                }
            }
        });
        layout.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment parent = getParentFragment();
                if (parent instanceof CatalogueFragment) {
                    CatalogueFragment catalogue = (CatalogueFragment) parent;
                    catalogue.showAddDialog();
                }
            }
        });

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return layout;
    }

    @Override
    public void onDestroyView() {
        Fragment parent = getParentFragment();
        if (parent instanceof CatalogueFragment) {
            CatalogueFragment catalogue = (CatalogueFragment) parent;
            catalogue.deregisterEntityListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
        String str = v.getText().toString();
        Log.d(TAG, "onEditorAction: "+str);
        if (!str.equals(searchFilter)) {
            searchFilter = str;

            Bundle bundle = new Bundle();
            bundle.putString("search_term", searchFilter);
            FirebaseAnalytics.getInstance(getActivity()).logEvent("search", bundle);

            updateAdapter(true);
        }
        return false;
    }

    @Override
    public void onLongClick(String id) {
        CatalogueFragment catalogue = (CatalogueFragment) getParentFragment();
        if (catalogue != null && !catalogue.isEditable()) return;

        setMultiSelectable(true);
        onClick(id, null);
    }

    public boolean sortOptionSelected(MenuItem item) {
        // Choosing the current sort again flips its direction. A new sort starts ascending for
        // NAME and reversed for the others. For example, from DATEADDED reversed, tapping
        // DATEADDED gives ascending, and tapping NAME twice gives ascending then reversed.
        // commit() writes the choice to preferences synchronously before the list is rebuilt.
        Log.d(TAG, "sortOptionsSelected");
        SortOption lastSortOption = sortOption;
        switch (item.getItemId()) {
        case R.id.menu_sort_by_name:
            sortOption = SortOption.NAME;
            break;
        case R.id.menu_sort_by_added:
            sortOption = SortOption.DATEADDED;
            break;
        case R.id.menu_sort_by_release:
            sortOption = SortOption.RELEASEDATE;
            break;
        case R.id.menu_sort_by_budget:
            sortOption = SortOption.BUDGET;
            break;
        case R.id.menu_sort_by_runtime:
            sortOption = SortOption.RUNTIME;
            break;
        case R.id.menu_sort_by_revenue:
            sortOption = SortOption.REVENUE;
            break;
        case R.id.menu_sort_by_your_rating:
            sortOption = SortOption.MYRATING;
            break;
        case R.id.menu_sort_by_other_rating:
            sortOption = SortOption.OTHERRATING;
            break;
        case R.id.menu_sort_by_location:
            sortOption = SortOption.LOCATION;
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        if (lastSortOption == sortOption) {
            sortReversed = !sortReversed; // Toggle the reverse sort
        } else {
            // Always reset the sortReverse
            if (sortOption == SortOption.NAME) {
                sortReversed = false;
            } else {
                sortReversed = true;
            }
        }
        SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("sortReversed", sortReversed).putString("sortOption", sortOption.name()).commit();

        selected = null;
        updateAdapter(false);

        return true;
    }

    /**
     * Last list received in entitiesChanged, null until the first one arrives.
     */
    private List<Entity> entities;
    /**
     * The list as currently displayed. getList turns it into ids.
     */
    private List<Entity> filteredEntities;

    /**
     * Rebuilds the visible list from entities and installs a new adapter each time. A search keeps
     * entities with a score of 0 or more, orders them by ascending score and skips filters and
     * sort. Otherwise each filter is applied in turn and the result is sorted with sortOption. The
     * result then goes to the parent, along with which entity to show. When feedback is true, a
     * toast shows the count.
     */
    public void updateAdapter(boolean feedback) {
        Log.d(TAG, "updateAdapter");
        final CatalogueFragment parent = (CatalogueFragment) getParentFragment();
        boolean dualPane = false;
        if (parent != null) {
            dualPane = parent.isDualPane();
        }
        // Before any entities arrive, an empty adapter is installed and the parent is not
        // notified.
        if (entities == null) {
            Log.d(TAG, "Entities null");
            filteredEntities = new ArrayList<>();
            mAdapter = new EntityAdapter(filteredEntities, SortOption.DATEADDED, (CatalogueApplication) getActivity().getApplication(), this, dualPane, null);
            mRecyclerView.swapAdapter(mAdapter, false);

        } else {
            if (sortOption == null) {
                sortOption = SortOption.DATEADDED;
            }

            SortOption sort = sortOption;
            boolean reverse = sortReversed;
            List<Entity> entitiesF = entities;

            // Filter the search

            if (searchFilter != null && searchFilter.length() > 0) {
                List<Score> scores = new ArrayList<Score>();
                for (Entity entity : entitiesF) {
                    int score = entity.score(searchFilter);
                    if (score >= 0) {
                        scores.add(new Score(score, entity));
                    }
                }
                Collections.sort(scores);
                entitiesF = new ArrayList<>();
                for (Score score : scores) {
                    entitiesF.add(score.entity);
                }
                // Search results keep their score order. This only changes the sort value passed
                // to the adapter.
                sort = SortOption.RELEASEDATE;

            } else {
                for (FilterProperty filterProperty : filters.values()) {
                    FilterOption filterOption = filterProperty.filterOption;
                    // Each pass keeps the entities whose mapped value the property does not
                    // contain, so several filters narrow the list one after another.
                    List<Entity> kept = new ArrayList<>();
                    for (Entity entity : entitiesF) {
                        Object value = filterOption.entityToObject(entity);
                        if (!filterProperty.contains(value)) {
                            kept.add(entity);
                        }
                    }
                    entitiesF = kept;
                }

                // With no filters, entitiesF is still the list passed to entitiesChanged, so
                // sorting reorders that list itself.
                if (reverse) {
                    Collections.sort(entitiesF, Collections.reverseOrder(sort));
                } else {
                    Collections.sort(entitiesF, sort);
                }
            }

            // The adapter never receives NAME; it gets RELEASEDATE in its place.
            if (sort == SortOption.NAME) {
                sort = SortOption.RELEASEDATE;
            }

            mAdapter = new EntityAdapter(entitiesF, sort, (CatalogueApplication) getActivity().getApplication(), this, dualPane, searchFilter);
            // The new adapter carries over the shown entity, the checkbox mode and the checked
            // ids, since each rebuild starts from a fresh adapter.
            mAdapter.setShowing(selected);
            mAdapter.setSelectable(isMultiSelectable);
            if (isMultiSelectable) {
                mAdapter.setSelected(multiSelected);
            }
            // false keeps the existing views for RecyclerView to reuse instead of removing and
            // recycling them all.
            mRecyclerView.swapAdapter(mAdapter, false);
            filteredEntities = entitiesF;
            if (feedback) {
                Toast.makeText(getActivity(), filteredEntities.size() + " matching filter", Toast.LENGTH_SHORT).show();
            }
            String[] list = getList();
            if (parent instanceof CatalogueFragment) {
                CatalogueFragment catalogue = parent;
                catalogue.setListChanged(list);

                // Checks whether the selected entity survived filtering. If it did, it is shown
                // again. If not, the first visible entity is shown instead: with selected "x"
                // filtered out and the list [a, b], the parent gets "a". An empty list leaves the
                // parent's selection untouched.
                boolean isIn = false;
                if (selected != null) {
                    for (Entity entity : filteredEntities) {
                        if (entity.id.equals(selected)) {
                            isIn = true;
                            break;
                        }
                    }
                }
                Log.d(TAG, "selected: "+(selected == null ? "null" : selected) + " selectedIN: "+(isIn ? "true" : "false"));
                if (isIn) {
                    // Keep the same one selected
                    catalogue.selectedChanged(selected, null, false);
                } else if (!filteredEntities.isEmpty()) {
                    // Choose the first item on the list
                    catalogue.selectedChanged(filteredEntities.get(0).id, null, false);
                }
            }

        }
    }

    @Override
    public void entitiesChanged(List<Entity> entities) {
        Log.d(TAG, "entitiesChanged");
        this.entities = entities;
        updateAdapter(false);
    }

    /**
     * Stops the pull-to-refresh spinner. It does nothing before the view is created.
     */
    public void refreshed() {
        if (swipe != null) {
            swipe.setRefreshing(false);
        }
    }

    /**
     * Returns the visible ids in display order, or null if no list has been built yet.
     */
    public String[] getList() {
        String[] list = null;
        if (filteredEntities == null) {
            list = null;
        } else {
            list = new String[filteredEntities.size()];
            for (int i=0; i<list.length; i++) {
                list[i] = filteredEntities.get(i).id;
            }
        }
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        int group = item.getGroupId();
        if (item.getItemId() == R.id.menu_filter) {
            Log.d(TAG, "menu filter");
            SubMenu filterMenu = item.getSubMenu();
            MenuItem clearFiltersItem = filterMenu.findItem(R.id.menu_clear_filters);
            clearFiltersItem.setVisible(filters.size() > 0);
            return true;
        }

        switch (group) {
        case R.id.group_filter:
            return filterOptionSelected(item);
        case R.id.group_sort:
            return sortOptionSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a menu item to a filter option and opens its dialog. "Clear filters" instead empties
     * the map and rebuilds with a count toast.
     */
    public boolean filterOptionSelected(MenuItem item) {
        FilterOption filterOption = null;
        switch (item.getItemId()) {
        case R.id.menu_filter_by_genre:
            filterOption = FilterOption.GENRE;
            break;

        case R.id.menu_filter_by_format:
            filterOption = FilterOption.FORMAT;
            break;

        case R.id.menu_filter_by_type:
            filterOption = FilterOption.ENTITYTYPE;
            break;

        case R.id.menu_filter_by_location:
            filterOption = FilterOption.LOCATION;
            break;

        case R.id.menu_filter_by_runtime:
            filterOption = FilterOption.RUNTIME;
            break;

        case R.id.menu_filter_by_budget:
            filterOption = FilterOption.BUDGET;
            break;

        case R.id.menu_filter_by_revenue:
            filterOption = FilterOption.REVENUE;
            break;

        case R.id.menu_filter_by_your_rating:
            filterOption = FilterOption.MYRATING;
            break;

        case R.id.menu_filter_by_other_rating:
            filterOption = FilterOption.OTHERRATING;
            break;
        case R.id.menu_clear_filters:
            filters.clear();
            selected = null;
            updateAdapter(true);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

        // Reuses the stored property so the dialog opens with the current exclusions. A new
        // property means nothing is excluded yet.
        FilterProperty filterProperty = null;
        if (filters.containsKey(filterOption)) {
            filterProperty = filters.get(filterOption);
        } else {
            filterProperty = new FilterProperty(filterOption);
        }

        showFilterPropertyDialog(filterProperty);

        return true;
    }

    /**
     * Dialogs are built on the hosting activity.
     */
    public Context getDialogContext() {
        return getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("sortOption", sortOption);
        outState.putSerializable("filters", (HashMap<FilterOption, FilterProperty>) filters);
        outState.putString("selected", selected);
        outState.putString("searchFilter", searchFilter);
    }

    @Override
    public void setEditable(boolean editable) {
        Log.d(TAG, "setEditable");
        if (getView() != null) {
            getView().findViewById(R.id.fab).setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the mode actually changes. Entering starts the contextual action bar. Leaving
     * finishes it, which ends in onDestroyActionMode calling back into this method; without a
     * mode, the list is rebuilt directly so checkboxes disappear. Both directions clear
     * multiSelected.
     */
    public void setMultiSelectable(boolean multiSelectable) {
        if (this.isMultiSelectable != multiSelectable) {
            if (multiSelectable) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.startSupportActionMode(modeCallback);
            } else {
                if (mMode != null) {
                    mMode.finish();
                } else { // Force update of the adapter
                    selected = null;
                    updateAdapter(false);
                }
            }
            isMultiSelectable = multiSelectable;
            multiSelected.clear();
            mAdapter.setSelectable(multiSelectable);
        }
    }

    /**
     * Records the selected id. In dual-pane layout it also marks that entry in the adapter and
     * scrolls to the position setShowing returns.
     */
    public void setSelected(String id) {
        Log.d(TAG, "setSelected");
        selected = id;
        if (mAdapter != null) {
            CatalogueFragment catalog = (CatalogueFragment) getParentFragment();
            boolean dualPane = false;

            if (catalog != null) {
                dualPane = catalog.isDualPane();
            }
            if (dualPane) {
                int pos = mAdapter.setShowing(id);
                mRecyclerView.scrollToPosition(pos);
            }
        }
    }
}
