/*
 * Shows the details page for one catalogue entity inside a pager, and lets the user edit it when
 * editing is on. The entity is looked up by the id stored in the fragment arguments. It comes from
 * the grandparent CatalogueFragment, and this fragment registers with it to receive change
 * callbacks. display fills every section of the view. Each edit dialog changes a field on the
 * shared entity object, sends a one-field change map for this id to
 * CatalogueFragment.updateEntities, and then redraws only that section. Poster access goes through
 * a lazily created PremiumHelper, and a refresh reloads the entity by its TMDb id on a background
 * task.
 */
package ca.elnoren.catalogue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.EntityType;
import ca.elnoren.catalogue.model.Format;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.omertron.themoviedbapi.model.PersonCast;
import com.omertron.themoviedbapi.model.Trailer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the view for one entity and as a callback target. CatalogueFragment uses it for
 * editability and entity changes, the pager uses it for titles, and PremiumHelper uses it for
 * purchase and inventory results.
 */
public class ShowFragment extends Fragment implements EditabilityListener, EntityChanged,
        ShowPagerFragment.GetTitleInterface, PremiumHelper.PremiumListener {

    public final static String TAG = "ShowFragment";

    /**
     * The same object CatalogueFragment.getEntity returned, so the dialogs write to it directly
     * before sending the change. It stays null until onActivityCreated finds the entity, and the
     * dialogs and update methods assume it is set.
     */
    private Entity movie;
    /**
     * Copied from CatalogueFragment in onActivityCreated and later changed through setEditable. It
     * decides which rows get click listeners and which menu items are visible.
     */
    private boolean isEditable;
    /**
     * Remembers where the first poster request came from while PremiumHelper is still querying
     * inventory. queryInventoryFinished then passes it on to showRegisterDialog.
     */
    private String premiumFrom = "";

    /**
     * Null until the first poster click creates it. While it is null, poster clicks start a new
     * inventory query. After that, its premium status is used directly.
     */
    private PremiumHelper premiumHelper = null;
    /**
     * Shared by the premium loading spinner and the refresh spinner. Whichever path finishes first
     * dismisses it and sets it back to null, and onPause does the same.
     */
    private ProgressDialog progressDialog = null;


    /**
     * The CatalogueFragment is the grandparent: this fragment sits inside a pager fragment that
     * sits inside it. If the hierarchy differs, the cast throws. Null once this page is detached.
     */
    private CatalogueFragment getCatalogueFragment() {
        return getParentFragment() == null ? null : (CatalogueFragment) getParentFragment().getParentFragment();
    }

    /**
     * The id goes into the arguments Bundle rather than a field, so it is kept when the system
     * recreates the fragment; getMovieId reads it back from there.
     */
    public static ShowFragment newInstance(String id) {
        ShowFragment fragment = new ShowFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);

        return fragment;
    }

    public String getMovieId() {
        return getArguments().getString("id");
    }

    /**
     * Every alert dialog in this class is built on this wrapper so they all share DialogTheme.
     */
    public Context getDialogContext() {
        return new ContextThemeWrapper(getActivity(), R.style.DialogTheme);
    }

    /**
     * Uses the same update pattern as the edit dialogs: the local entity is changed first, then
     * CatalogueFragment gets a single-id set and a map from field name to JSON value, here
     * "posterPath". After that the poster is reloaded at the large width, with the small-width URL
     * passed as the last argument.
     */
    public void changePoster(String path) {
        movie.posterPath = path;
        CatalogueFragment catalogueFragment = getCatalogueFragment();
        Set<String> ids = new HashSet<>();
        ids.add(getMovieId());
        Map<String, JsonNode> change = new HashMap<>();
        change.put("posterPath", new TextNode(path));
        catalogueFragment.updateEntities(ids, change);

        ImageView posterView = (ImageView) getView().findViewById(R.id.posterView);
        // If the new path yields no URL, the old image and its visibility stay as they were.
        if (posterView != null) {
            CatalogueApplication app = (CatalogueApplication) getActivity().getApplicationContext();
            String url = app.getPoster(movie, app.largePosterWidth);
            if (url != null) {
                app.getImageLoader().DisplayImage(url, posterView, app.largePosterWidth, app.getPoster(movie, app.smallPosterWidth));
                posterView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The lookup waits until here because it needs the grandparent fragment to be attached. If no
     * entity matches the id, nothing is displayed and no listener is registered. The registration
     * is undone in onDestroyView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        CatalogueFragment catalogueFragment = getCatalogueFragment();
        if (catalogueFragment != null) {
            isEditable = catalogueFragment.isEditable();
            movie = catalogueFragment.getEntity(getMovieId());
            if (movie != null) {
                display(movie);
                catalogueFragment.registerEntityListener(this, movie.id);
            }
        } else {
            Log.d(TAG, "CatalogueFragment null");
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * CatalogueFragment calls this when the registered entity changes. The view is redrawn from
     * the argument, but the field movie is not reassigned here.
     */
    @Override
    public void entityChanged(Entity entity) {
        Log.d(TAG, "entity changed");
        if (entity != null) {
            display(entity);
        }
    }

    /**
     * Fills every section from the given entity. A section with no data is hidden along with its
     * header, and shown again once it has data. The parameter shadows the field, but
     * updateLocationDisplay, updateRatingDisplay and the dialogs read the field instead.
     */
    public void display(final Entity movie) {
        // Without a view, for example when onCreateView returned null, the whole method does
        // nothing.
        if (getView() != null) {
            View container = getView().findViewById(R.id.container);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            TextView titleLabel = (TextView) getView().findViewById(R.id.titleLabel);
            if (titleLabel != null) {
                titleLabel.setText(movie.getDisplayName());
            }
            TextView dateLabel = (TextView) getView().findViewById(R.id.dateLabel);
            // When the release date is null, the label keeps whatever text it already had.
            if (dateLabel != null && movie.releaseDate != null) {
                dateLabel.setText(movie.getDateString());
            }

            TextView summaryLabel = (TextView) getView().findViewById(R.id.summaryLabel);
            // Both null and an empty string count as no summary, so the label and its header are
            // hidden.
            if (summaryLabel != null && movie.summary != null && movie.summary.length() > 0) {
                summaryLabel.setText(movie.summary);
                summaryLabel.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.summaryHeader).setVisibility(View.VISIBLE);
            } else {
                summaryLabel.setVisibility(View.GONE);
                getView().findViewById(R.id.summaryHeader).setVisibility(View.GONE);
            }

            TextView taglineLabel = (TextView) getView().findViewById(R.id.taglineLabel);
            if (taglineLabel != null && movie.tagline != null && movie.tagline.length() > 0) {
                taglineLabel.setText(movie.tagline);
                taglineLabel.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.taglineHeader).setVisibility(View.VISIBLE);
            } else {
                taglineLabel.setVisibility(View.GONE);
                getView().findViewById(R.id.taglineHeader).setVisibility(View.GONE);
            }

            TextView format = (TextView) getView().findViewById(R.id.format);
            if (format != null) {
                // With no format set, the layout's default text stays in place.
                if (movie.format != null) {
                    format.setText(Format.formatToReadableString(movie.format));
                }
                if (isEditable) {
                    format.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showFormatDialog();
                        }
                    });
                } else {
                    // In read-only mode, the drawables around the text are removed so the row no
                    // longer shows an edit affordance, and taps do nothing. The same is done for
                    // comment, rating and location.
                    format.setOnClickListener(null);
                    format.setCompoundDrawables(null, null, null, null);
                }
            }

            updateLocationDisplay();

            TextView comment = (TextView) getView().findViewById(R.id.comment);
            if (comment != null) {
                // An empty comment leaves the layout's default text in place here.
                // updateCommentDisplay, used after editing, is what writes the italic "Add
                // Comment" placeholder.
                if (movie.comment != null && movie.comment.length() > 0) {
                    comment.setText(movie.comment);
                    comment.setTypeface(Typeface.DEFAULT);
                }
                if (isEditable) {
                    comment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showCommentDialog();
                        }
                    });
                } else {
                    comment.setOnClickListener(null);
                    comment.setCompoundDrawables(null, null, null, null);
                }
            }
            // Set to true when any detail row below is shown, and used to show or hide
            // detailsHeader. For example, if only runtime is above 0, the header shows; if every
            // detail is zero or empty, the header is hidden too.
            boolean displayDetails = false;

            TextView runtime = (TextView) getView().findViewById(R.id.runtime);
            // Each detail row is shown or hidden through the value's parent view, so the label and
            // the value disappear together.
            if (runtime != null && movie.runtime > 0) {
                runtime.setText(movie.runtimeString());
                ((View)runtime.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)runtime.getParent()).setVisibility(View.GONE);
            }

            TextView budget = (TextView) getView().findViewById(R.id.budget);
            if (budget != null && movie.budget > 0) {
                budget.setText(movie.budgetString());
                ((View)budget.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)budget.getParent()).setVisibility(View.GONE);
            }

            TextView revenue = (TextView) getView().findViewById(R.id.revenue);
            if (revenue != null && movie.revenue > 0) {
                revenue.setText(movie.revenueString());
                ((View)revenue.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)revenue.getParent()).setVisibility(View.GONE);
            }

            TextView webpage = (TextView) getView().findViewById(R.id.webpage);
            if (webpage != null && movie.homepage != null && movie.homepage.length() > 0) {
                webpage.setText(movie.homepage);
                ((View)webpage.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)webpage.getParent()).setVisibility(View.GONE);
            }

            TextView genres = (TextView) getView().findViewById(R.id.genres);
            if (genres != null && movie.genres != null && movie.genres.size() > 0) {
                genres.setText(movie.genreString());
                ((View)genres.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)genres.getParent()).setVisibility(View.GONE);
            }

            TextView companies = (TextView) getView().findViewById(R.id.companies);
            if (companies != null && movie.companies != null && movie.companies.size() > 0) {
                companies.setText(movie.companiesString());
                ((View)companies.getParent()).setVisibility(View.VISIBLE);
                displayDetails = true;
            } else {
                ((View)companies.getParent()).setVisibility(View.GONE);
            }

            TextView directors = (TextView) getView().findViewById(R.id.directors);
            // The label follows the count, so one director gives "Director" and two give
            // "Directors". The writers row below works the same way.
            if (directors != null && movie.directors().size() > 0) {
                directors.setText(TextUtils.join(", ", movie.directors()));
                ((View)directors.getParent()).setVisibility(View.VISIBLE);
                TextView directorsLabel = (TextView) getView().findViewById(R.id.directorsLabel);
                if (directorsLabel != null) {
                    directorsLabel.setText(movie.directors().size() > 1 ? "Directors" : "Director");
                }
                displayDetails = true;
            } else {
                ((View)directors.getParent()).setVisibility(View.GONE);
            }

            TextView writers = (TextView) getView().findViewById(R.id.writers);
            if (writers != null && movie.writers().size() > 0) {
                writers.setText(TextUtils.join(", ", movie.writers()));
                ((View)writers.getParent()).setVisibility(View.VISIBLE);
                TextView writersLabel = (TextView) getView().findViewById(R.id.writersLabel);
                if (writersLabel != null) {
                    writersLabel.setText(movie.writers().size() > 1 ? "Writers" : "Writer");
                }
                displayDetails = true;
            } else {
                ((View)writers.getParent()).setVisibility(View.GONE);
            }

            getView().findViewById(R.id.detailsHeader).setVisibility(displayDetails ? View.VISIBLE : View.GONE);

            // Reads the field movie, not the parameter.
            updateRatingDisplay();
            View rate = getView().findViewById(R.id.ratingRow);
            // Only the click listener depends on editability here; the row's drawables are left
            // unchanged.
            if (rate != null && isEditable) {
                rate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showRateDialog();
                    }
                });
            } else if (rate != null) {
                rate.setOnClickListener(null);
            }

            RatingBar otherRating = (RatingBar) getView().findViewById(R.id.otherRating);
            // A rating of 0 or less counts as not rated, and the row is hidden.
            if (otherRating != null && movie.otherRating > 0) {
                otherRating.setRating(movie.otherRating);
                ((View)otherRating.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)otherRating.getParent()).setVisibility(View.GONE);
            }

            View contentEdit = getView().findViewById(R.id.content_edit);
            if (contentEdit != null) {
                contentEdit.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            }

            ImageView posterView = (ImageView) getView().findViewById(R.id.posterView);
            if (posterView != null) {
                CatalogueApplication app = (CatalogueApplication) getActivity().getApplicationContext();
                // Without a large-width URL, the poster view is hidden entirely.
                String poster = app.getPoster(movie, app.largePosterWidth);
                if (poster != null) {
                    app.getImageLoader().DisplayImage(poster, posterView, app.largePosterWidth, app.getPoster(movie, app.smallPosterWidth));
                    posterView.setVisibility(View.VISIBLE);
                } else {
                    posterView.setVisibility(View.GONE);
                }

                // Only movies get a poster click handler. For other types no listener is set here.
                if (movie.getEntityType() == EntityType.MOVIE) {
                    posterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPosterClick("Poster");

                        }
                    });
                }
            }

            TableLayout trailers = (TableLayout) getView().findViewById(R.id.trailers);
            // addTrailers and addCast remove all existing rows first, so calling display again
            // does not duplicate them.
            if (trailers != null && movie.trailers != null && movie.trailers.size() > 0) {
                addTrailers(trailers, movie.trailers);
                trailers.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.trailersHeader).setVisibility(View.VISIBLE);
            } else {
                trailers.setVisibility(View.GONE);
                getView().findViewById(R.id.trailersHeader).setVisibility(View.GONE);
            }

            TableLayout cast = (TableLayout) getView().findViewById(R.id.cast);
            if (cast != null && movie.cast != null && movie.cast.size() > 0) {
                addCast(cast, movie.cast);
                cast.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.castHeader).setVisibility(View.VISIBLE);
            } else {
                cast.setVisibility(View.GONE);
                getView().findViewById(R.id.castHeader).setVisibility(View.GONE);
            }

        }
    }

    /**
     * The bar starts at the current myRating. On Save the float rating is rounded with Math.round,
     * so 3.5 becomes 4 and 2.4 becomes 2. The result is stored and sent as "myRating". Cancel
     * changes nothing.
     */
    private void showRateDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rate_dialog, null);
        final RatingBar rate = (RatingBar) dialogView.findViewById(R.id.ratingBar);
        rate.setRating(movie.myRating);
        AlertDialog dialog = new AlertDialog.Builder(getDialogContext())
                .setTitle("Rate")
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                movie.myRating = Math.round(rate.getRating());
                                CatalogueFragment catalogueFragment = getCatalogueFragment();
                                Set<String> ids = new HashSet<>();
                                ids.add(getMovieId());
                                Map<String, JsonNode> change = new HashMap<>();
                                change.put("myRating", new IntNode(movie.myRating));

                                catalogueFragment.updateEntities(ids, change);
                                updateRatingDisplay();
                            }
                        }
                )
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A myRating of 0 or less counts as unrated. In that case the bar is hidden and the add-rating
     * prompt is shown instead.
     */
    private void updateRatingDisplay() {
        RatingBar yourRating = (RatingBar) getView().findViewById(R.id.yourRating);
        TextView addRating = (TextView) getView().findViewById(R.id.addRating);
        if (yourRating != null) {
            if (movie.myRating > 0) {
                yourRating.setVisibility(View.VISIBLE);
                yourRating.setRating(movie.myRating);
                addRating.setVisibility(View.GONE);
            } else {
                yourRating.setVisibility(View.GONE);
                addRating.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Save stores the text exactly as typed, including an empty string, and sends it as "comment".
     * updateCommentDisplay then shows the placeholder for an empty comment.
     */
    private void showCommentDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.comment_dialog, null);
        final EditText comment = (EditText) dialogView.findViewById(R.id.comment);
        comment.setText(movie.comment);
        AlertDialog dialog = new AlertDialog.Builder(getDialogContext())
                .setTitle("Comment")
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                movie.comment = comment.getText().toString();
                                CatalogueFragment catalogueFragment = getCatalogueFragment();
                                Set<String> ids = new HashSet<>();
                                ids.add(getMovieId());
                                Map<String, JsonNode> change = new HashMap<>();
                                change.put("comment", new TextNode(movie.comment));

                                catalogueFragment.updateEntities(ids, change);
                                updateCommentDisplay();
                            }
                        }
                )
                .setNegativeButton("Cancel", null)
                .create();
        // A tap outside the dialog does not close it, so typed text is not lost that way; the back
        // key can still cancel it because the dialog is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The current format is preselected by its index, or -1 when none is set so that no item is
     * checked. The chosen format is stored and sent by its enum name().
     */
    private void showFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
        builder.setTitle("Format").
                setCancelable(true).
                setSingleChoiceItems(
                        Format.getStringList(),
                        (movie.format == null ? -1 : Format.formatToIndex(movie.format)),
                        null
                ).
                setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the checked row from the dialog's own list, because no item
                        // listener was given. It is -1 when nothing was ever checked, and then
                        // Save does nothing.
                        int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (selected >= 0) {
                            movie.format = Format.indexToFormat(selected);
                            CatalogueFragment catalogueFragment = getCatalogueFragment();
                            Set<String> ids = new HashSet<String>();
                            ids.add(getMovieId());
                            Map<String, JsonNode> change = new HashMap<>();
                            change.put("format", new TextNode(movie.format.name()));

                            catalogueFragment.updateEntities(ids, change);
                            updateFormatDisplay();
                        }

                    }
                }).
                setNegativeButton("Cancel", null).
                show();
    }

    /**
     * Redraws only the format text. With no format, the label is left as it was.
     */
    private void updateFormatDisplay() {
        TextView format = (TextView) getView().findViewById(R.id.format);
        if (format != null && movie.format != null) {
            format.setText(Format.formatToReadableString(movie.format));
        }
    }

    /**
     * The location is edited in a dialog titled "Lend". The field suggests entries from
     * CatalogueFragment.getAllLocations when that fragment is reachable. Save stores the typed
     * text and Clear stores null. Either way updateLocationDisplay then hides the row if the
     * result is null or empty.
     */
    private void showLocationDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.location_dialog, null);
        final AutoCompleteTextView location = (AutoCompleteTextView) dialogView.findViewById(R.id.location);
        location.setText(movie.locationString());
        CatalogueFragment catalogueFragment = getCatalogueFragment();
        if (catalogueFragment != null) {
            location.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, catalogueFragment.getAllLocations()));
        }
        AlertDialog dialog = new AlertDialog.Builder(getDialogContext())
                .setTitle("Lend")
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                movie.location = location.getText().toString();
                                CatalogueFragment catalogueFragment = getCatalogueFragment();
                                Set<String> ids = new HashSet<String>();
                                ids.add(getMovieId());
                                Map<String, JsonNode> change = new HashMap<>();
                                change.put("location", new TextNode(movie.location));

                                catalogueFragment.updateEntities(ids, change);
                                updateLocationDisplay();
                            }
                        }
                )
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                movie.location = null;
                                CatalogueFragment catalogueFragment = getCatalogueFragment();
                                Set<String> ids = new HashSet<String>();
                                ids.add(getMovieId());
                                Map<String, JsonNode> change = new HashMap<>();
                                change.put("location", new TextNode(movie.location));

                                catalogueFragment.updateEntities(ids, change);
                                updateLocationDisplay();
                            }
                        }
                )
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * The row and its header appear only for a non-empty location, and only a visible row gets the
     * edit click listener. When there is no location, the menu_lend item is the way to open the
     * dialog.
     */
    private void updateLocationDisplay() {
        TextView locationView = (TextView) getView().findViewById(R.id.location);
        View header = getView().findViewById(R.id.locationHeader);
        if (locationView != null && header != null) {
            if (movie.location != null && !movie.location.isEmpty()) {
                locationView.setText(movie.location);
                locationView.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                if (isEditable) {
                    locationView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showLocationDialog();
                        }
                    });
                } else {
                    locationView.setOnClickListener(null);
                    locationView.setCompoundDrawables(null, null, null, null);
                }
            } else {
                locationView.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike display, this also handles the empty case. It writes "Add Comment" in italics, so the
     * row still offers a way to add a comment.
     */
    private void updateCommentDisplay() {
        TextView comment = (TextView) getView().findViewById(R.id.comment);
        if (comment != null) {
            if (movie.comment != null && movie.comment.length() > 0) {
                comment.setText(movie.comment);
                comment.setTypeface(Typeface.DEFAULT);
            } else {
                comment.setText("Add Comment");
                comment.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }
        }
    }

    /**
     * Sorts the given list in place by billing order, so the caller's list is reordered, and then
     * adds at most the first 5. For example, 8 cast members with orders 0 to 7 produce rows for
     * orders 0 to 4. The bold name and the optional "as" character line are rendered through
     * Html.fromHtml.
     */
    public void addCast(TableLayout castLayout, List<PersonCast> cast) {
        castLayout.removeAllViews();

        Collections.sort(cast, new Comparator<PersonCast>() {
            @Override
            public int compare(PersonCast lhs, PersonCast rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });

        int count = 0;
        for (PersonCast actor : cast) {
            if (count >= 5) break;
            TableRow row = new TableRow(getActivity());
            TextView name = new TextView(getActivity());
            String nameText = "<b>" + actor.getName() + "</b>";
            String character = actor.getCharacter();
            if (character != null && character.length() > 0) {
                nameText += "<br/>as " + actor.getCharacter();
            }
            name.setText(Html.fromHtml(nameText));
            name.setPadding(2, 4, 2, 4);
            row.addView(name);
            castLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            count++;
        }
    }


    public void addTrailers(TableLayout trailers, List<Trailer> trailerList) {
        trailers.removeAllViews();

        for (Trailer trailer : trailerList) {
            if (trailer.getWebsite().equalsIgnoreCase("youtube")) {
                TableRow row = new TableRow(getActivity());
                TextView link = new TextView(getActivity());
                link.setAutoLinkMask(Linkify.WEB_URLS);
                String url = "http://youtube.com/watch?v=" + trailer.getSource();
                if (trailer.getSize().equalsIgnoreCase("HD")) {
                    url += "&hd=1";
                }
                link.setText(url);
                link.setPadding(2, 4, 2, 4);
                row.addView(link);
                trailers.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }


    /**
     * Redrawing swaps the click listeners and shows or hides the edit views. Invalidating the menu
     * makes onCreateOptionsMenu run again with the new flag.
     */
    @Override
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        if (movie != null) {
            display(movie);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Null until onActivityCreated has found the entity.
     */
    @Override
    public String getActionbarTitle() {
        return (movie != null ? movie.name : null);
    }

    @Override
    public void alert(String s) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getDialogContext());
        alertDialogBuilder.setMessage(s);
        alertDialogBuilder.setNeutralButton("OK", null);
        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * When there is no container, null is returned and getView stays null, so display and the
     * other view code do nothing. The layout is inflated without a root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;
        if (container != null) {

            v = inflater.inflate(R.layout.show, null);
            ImageView posterView = ((ImageView) v.findViewById(R.id.posterView));
            if (posterView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, the poster's transition name is the entity id, so a
                    // shared-element transition can match this poster to the one for the same
                    // entity elsewhere.
                    posterView.setTransitionName(getMovieId());
                }
            }
        }
        return v;
    }

    @Override
    public void startPurchase() {

    }

    /**
     * A successful purchase opens the poster picker straight away.
     */
    @Override
    public void OnIabPurchaseFinished(boolean result) {
        if (result) {
            showPosterDialog();
        }
    }

    /**
     * Runs after the PremiumHelper created in onPosterClick finishes its inventory query. It
     * closes the loading spinner, then either opens the poster picker or shows the register dialog
     * using the premiumFrom saved on that first click.
     */
    @Override
    public void queryInventoryFinished() {
        Log.d(TAG, "queryInventoryFinished");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (premiumHelper.isPremium()) {
            showPosterDialog();
        } else {
            premiumHelper.showRegisterDialog(premiumFrom);
        }
    }

    /**
     * The dialog is looked up by the TMDb id and shown through the child fragment manager, so it
     * belongs to this fragment. An analytics event with no parameters is logged each time it
     * opens.
     */
    public void showPosterDialog() {
        PosterDialog posterDialog = PosterDialog.newInstance(movie.tmdbId);
        posterDialog.show(getChildFragmentManager(), "dialog");
        Bundle params = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent("PosterDialog", params);
    }

    /**
     * The first call only starts the premium check: it shows a spinner, creates the helper and
     * saves from, and the answer arrives later in queryInventoryFinished. Later calls decide at
     * once. from is "Poster" for a tap on the image and "Poster Menu" for the menu item.
     */
    public void onPosterClick(String from) {
        Log.d(TAG, "onPosterClick");
        if (premiumHelper == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", "Loading..", true);
            premiumHelper = new PremiumHelper(getActivity(), this);
            premiumFrom = from;
        } else {
            if (premiumHelper.isPremium()) {
                showPosterDialog();
            } else {
                premiumHelper.showRegisterDialog(from);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper only exists if a poster was ever requested, so the null check is needed.
        if (premiumHelper != null) {
            premiumHelper.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flow results go to the helper first, and super only gets the ones the helper
        // does not handle. While no helper exists, results are not forwarded anywhere.
        if (premiumHelper != null) {
            boolean handled = premiumHelper.handleActivityResult(requestCode, resultCode, data);
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Edit needs a manually added entity. Update needs a non-zero tmdbId, because refreshClicked
     * looks the entity up by that id. Delete and lend need only editing mode. The poster item is
     * not touched here, so it keeps the visibility set in the menu resource.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.show, menu);
        MenuItem item = menu.findItem(R.id.menu_edit);
        item.setVisible(isEditable && movie != null && movie.isManual());
        menu.findItem(R.id.menu_delete).setVisible(isEditable);
        menu.findItem(R.id.menu_lend).setVisible(isEditable);
        menu.findItem(R.id.menu_update).setVisible(isEditable && movie != null && movie.tmdbId != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true; only the default branch replaces it, with the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getDialogContext());
                alertDialogBuilder.setMessage("Are you sure you want to delete this movie?");
                // The confirmation cannot be dismissed by back or an outside tap, so only Yes or
                // No closes it. Yes passes a one-element id list to deleteEntities.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CatalogueFragment fragment = getCatalogueFragment();
                                List<String> ids = new ArrayList<>();
                                ids.add(getMovieId());
                                fragment.deleteEntities(ids);
                            }
                        }
                );
                alertDialogBuilder.setNegativeButton("No", null);
                alertDialogBuilder.show();
                break;
            }
            case R.id.menu_edit: {
                Intent intent = new Intent(getActivity(), EditActivity.class);
                intent.putExtra("entity", movie);
                CatalogueFragment catalogueFragment = getCatalogueFragment();
                if (catalogueFragment != null) {
                    // Started through the CatalogueFragment, so UPDATE_MOVIE_RESULT is delivered to
                    // that fragment's onActivityResult rather than to this one.
                    catalogueFragment.startActivityForResult(intent, CatalogueFragment.UPDATE_MOVIE_RESULT);
                }
                break;
            }
            case R.id.menu_update: {
                refreshClicked();
                break;
            }
            case R.id.menu_poster:
                onPosterClick("Poster Menu");
                break;
            case R.id.menu_lend: {
                showLocationDialog();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The language is read from the "settings" preferences and falls back to "en" when it is
     * missing or empty. The background task fetches a fresh entity by tmdbId and keeps the current
     * format.
     */
    public void refreshClicked() {
        progressDialog = ProgressDialog.show(new ContextThemeWrapper(getActivity(), R.style.DialogTheme), "", "Refreshing information. Please Wait...");
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String tempLanguage = prefs.getString("language", null);
        if (tempLanguage == null || tempLanguage.isEmpty()) {
            tempLanguage = "en";
        }
        final String language = tempLanguage;
        final CatalogueApplication app = (CatalogueApplication) getActivity().getApplication();

        AsyncTask<Void, Void, Entity> addTask = new AsyncTask<Void, Void, Entity>() {

            @Override
            protected Entity doInBackground(Void... params) {
                AddMovieAsyncTask task = new AddMovieAsyncTask(null, app);
                return task.addMovieFromTmdbId(movie.tmdbId, movie.format, language, null);
            }

            @Override
            protected void onPostExecute(Entity newEntity) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (newEntity != null) {
                    Map<String, JsonNode> changes = movie.refreshInfo(newEntity);
                    CatalogueFragment fragment = getCatalogueFragment();
                    Set<String> ids = new HashSet<>();
                    ids.add(getMovieId());
                    if (fragment != null) {
                        fragment.updateEntities(ids, changes);
                    }
                    display(movie);
                }
            }
        };
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor.
        // The thread pool lets this refresh run without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            addTask.execute((Void) null);
        }

    }

    @Override
    public void onDestroyView() {
        CatalogueFragment catalogueFragment = getCatalogueFragment();
        // Undoes the listener registration from onActivityCreated. The check matches that method,
        // which registers only when both the fragment and the entity are present.
        if (catalogueFragment != null && movie != null) {
            catalogueFragment.deregisterEntityListener(this, movie.id);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the spinner from staying open over a paused fragment. Later
        // callbacks then find progressDialog null and skip their own dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
