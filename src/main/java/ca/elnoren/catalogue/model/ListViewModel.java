/*
 * Keeps CatalogueActivity's Drive catalogue state as LiveData and reloads it when its inputs
 * change. Setting the account lists that account's catalogue files into filesData. Setting the
 * file downloads it, applies the file's stored revisions in order and posts the result to
 * listData. A local FILES_CHANGED_ACTION broadcast lists the current account's files again. All
 * Drive and database work runs in AsyncTasks that post back with postValue.
 */
package ca.elnoren.catalogue.model;

import android.accounts.Account;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ca.elnoren.catalogue.CatalogueActivity;
import ca.elnoren.catalogue.CatalogueApplication;
import ca.elnoren.catalogue.TouchDBService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity-scoped state of CatalogueActivity: the signed-in account, its catalogue files, the open
 * file and that file's entities with its pending revisions applied.
 */
public class ListViewModel extends AndroidViewModel {
    /**
     * Only Drive files of this MIME type that are not in the trash are listed as catalogues.
     */
    public static final String MIME_TYPE = "application/vnd.example.catalogue";

    private final MutableLiveData<Account> account = new MutableLiveData<>();
    private final MutableLiveData<MovieDBFile> file = new MutableLiveData<>();
    private final MutableLiveData<List<MovieDBFile>> filesData = new MutableLiveData<>();
    private final MutableLiveData<List<Entity>> listData = new MutableLiveData<>();
    /**
     * Kept in fields so onCleared can remove the same observer instances that observeForever
     * registered.
     */
    private final Observer<Account> accountObserver = this::loadFiles;
    private final Observer<MovieDBFile> fileObserver = this::loadFile;
    private final BroadcastReceiver filesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored until an account has been set; otherwise that account's files are listed
            // again.
            if (account.getValue() != null) loadFiles(account.getValue());
        }
    };

    public ListViewModel(Application application) {
        super(application);
        // observeForever has no lifecycle owner, so these observers and the receiver stay
        // registered until onCleared removes them. Until then every later setValue or postValue on
        // account or file starts a load.
        account.observeForever(accountObserver);
        file.observeForever(fileObserver);
        LocalBroadcastManager.getInstance(application).registerReceiver(filesChanged,
                new IntentFilter(CatalogueActivity.FILES_CHANGED_ACTION));
    }

    /**
     * The account and file are exposed as mutable so the activity can set them. The two lists are
     * read-only outside, and only this class posts them.
     */
    public MutableLiveData<Account> getAccount() { return account; }
    public MutableLiveData<MovieDBFile> getFile() { return file; }
    public LiveData<List<MovieDBFile>> getFilesData() { return filesData; }
    public LiveData<List<Entity>> getListData() { return listData; }

    @Override
    protected void onCleared() {
        account.removeObserver(accountObserver);
        file.removeObserver(fileObserver);
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(filesChanged);
    }

    /** Lists the account's catalogue files; the one in config "currentFile" comes first. */
    private void loadFiles(final Account account) {
        final Application app = getApplication();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // On an IOException the list posted is whatever was built before the failure,
                // often empty, so observers always get an answer.
                List<MovieDBFile> files = new ArrayList<>();
                try {
                    List<File> items = driveService(app, account).files().list()
                            .setQ("mimeType = '" + MIME_TYPE + "' and trashed = false").execute().getItems();
                    // Read from the private "config" preferences. It is null when never set, and
                    // then no file is moved to the front.
                    String current = app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentFile", null);
                    for (File item : items) {
                        MovieDBFile f = new MovieDBFile();
                        f.id = item.getId();
                        f.title = item.getTitle();
                        f.isEditable = Boolean.TRUE.equals(item.getEditable());
                        f.account = account;
                        f.downloadUrl = item.getDownloadUrl();
                        // The file named by currentFile goes to index 0; the others keep the order
                        // Drive returned.
                        if (f.id.equals(current)) files.add(0, f);
                        else files.add(f);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                filesData.postValue(files);
                return null;
            }
        }.execute();
    }

    /**
     * Shows the "Loading" placeholder, then the file's entities with its pending revisions applied.
     * An older file format is handed to TouchDBService to upgrade.
     */
    private void loadFile(final MovieDBFile file) {
        // A null file clears the list without touching Drive.
        if (file == null) {
            listData.postValue(new ArrayList<>());
            return;
        }
        Entity loading = new Entity();
        loading.name = "Loading";
        // Posted first so the list shows a single "Loading" row while the download runs; the later
        // postValue replaces it.
        listData.postValue(Collections.singletonList(loading));
        final Application app = getApplication();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                List<Entity> entities = new ArrayList<>();
                try {
                    FileHeader header = readFile(driveService(app, file.account), file.downloadUrl, entities);
                    // Revisions are applied after the download and in loadByFile order. Each one
                    // edits the entities left by the file and by the revisions before it.
                    for (FileRevision rev : AppDatabase.getAppDatabase(app).fileRevisionDao().loadByFile(file.id)) {
                        rev.apply(entities);
                    }
                    // A header version below CatalogueApplication.latestFileVersion starts the
                    // service with the file id, the account and the version found, while the
                    // entities are still shown as read. An empty file gives a null header and
                    // never starts it.
                    if (header != null && header.version < CatalogueApplication.latestFileVersion) {
                        app.startService(new Intent(app, TouchDBService.class).setAction("upgrade")
                                .putExtra("fileId", file.id)
                                .putExtra("account", Converters.accountToString(file.account))
                                .putExtra("version", header.version));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // On failure this posts the entities gathered so far.
                listData.postValue(entities);
                return null;
            }
        }.execute();
    }

    /** Drive REST v2 for a Google account. */
    public static Drive driveService(Context context, Account account) {
        // Credentials use the Drive file scope for the given account; a new client is built on
        // each call.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singletonList(com.google.android.gms.drive.Drive.SCOPE_FILE.toString()));
        credential.setSelectedAccount(account);
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName("Movie Catalog").build();
    }

    /**
     * Downloads a catalogue file (a FileHeader line, then one Entity per line) and adds its
     * entities to the list. Returns the header, or null for an empty file. Lines that do not parse
     * are skipped, as the other readers of the format do.
     */
    public static FileHeader readFile(Drive service, String downloadUrl, List<Entity> entities) throws IOException {
        ObjectMapper mapper = CatalogueApplication.mapper;
        // The download goes through the given service's authorised request factory, and the body
        // is read as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute().getContent(), "UTF-8"));
        try {
            String line = reader.readLine();
            if (line == null) return null;
            // Unlike the entity lines, a header that fails to parse is not caught: the
            // JsonProcessingException, an IOException, reaches the caller.
            FileHeader header = mapper.readValue(line, FileHeader.class);
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing one, are skipped before parsing.
                if (line.isEmpty()) continue;
                try {
                    entities.add(mapper.readValue(line, Entity.class));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
            return header;
        } finally {
            // Closing in finally releases the response stream whether the method returns early,
            // finishes or throws.
            reader.close();
        }
    }
}
