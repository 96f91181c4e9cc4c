/*
 * Lets the user map the columns of a delimited text file to catalogue fields, then hands the
 * import to a background service. When the activity is created it reads up to five preview rows.
 * It guesses whether the first row is a header and which mapping fits each column, and shows the
 * guesses in a list adapter the user can edit. Changing the delimiter rereads the file. Starting
 * the import sends the file, mappings and header flag to TouchDBService. Progress comes back as
 * local broadcasts while the fragment is resumed, or as saved preferences read on resume.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import ca.elnoren.catalogue.adapters.ImportListAdapter;
import ca.elnoren.catalogue.model.Converters;

import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for importing a file
 */
public class ImportFragment extends ListFragment {
  /**
   * Used to turn broadcast row indexes into file line numbers. startImport sets it; the header
   * guess in loadFile is a local variable and does not change this field.
   */
  public boolean hasHeader = false;
  /**
   * Passed to CSVReader when previewing and to the service when importing; the delimiter spinner
   * changes it and rereads the file.
   */
  public char delimiter = ',';
  /**
   * Source text for failed rows; a failure message quotes rows.get(row) only when this list is set
   * and long enough to hold that index.
   */
  public List<String> rows;

  /**
   * Receives local "import" broadcasts from the running import. A "done" broadcast swaps the
   * progress bar for the finished button and text. Any other broadcast carries running counts, and
   * a failed row with an index also adds a line to the error text.
   */
  private BroadcastReceiver onNotice = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("import", "onReceive called");
      if (intent.getBooleanExtra("done", false)) {
        Log.d("import", "Done");
        ((Button) getView().findViewById(R.id.finishedButton)).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.finishedText).setVisibility(View.VISIBLE);
        ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressbar);
        pb.setVisibility(View.GONE);
      } else {
        int successCount = intent.getIntExtra("successes",  0);
        int errorCount = intent.getIntExtra("errors",  0);
        if (!intent.getBooleanExtra("success", false)) {
          // A failure without a row index keeps the default of -1, so the error text is left alone
          // but the counts still update.
          int row = intent.getIntExtra("row", -1);
          if (row >= 0) {
            Log.d("import", "setting error text: " + row);
            String rowNum = hasHeader ? Integer.toString(row + 2) : Integer.toString(row + 1);
            TextView text = (TextView) getView().findViewById(R.id.errorsText);
            // Messages accumulate, each failure appending a new line to the text already shown.
            String message = text.getText() + "\nFailed to add line " + rowNum;
            if (rows != null && row < rows.size())
              message += ": " + rows.get(row);
            Log.d("import", message);
            text.setText(message);
          }
        }
        // A missing total defaults to 1, giving the bar a positive maximum. Progress counts every
        // handled row, successful or not: 7 successes and 3 errors of 20 show 10/20.
        int total = intent.getIntExtra("total", 1);
        setHowManyText(successCount, errorCount);
        ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressbar);
        pb.setIndeterminate(false);
        pb.setMax(total);
        pb.setProgress(errorCount + successCount);
      }
    }
  };

  /**
   * Assigns a guessed mapping to columns. For each entry of ImportMapping.values, columns are
   * scanned in order, and the first one that matches takes that mapping. A match is a matching
   * header, or data cells that fit the value pattern in more than 60% of cases. The scan then
   * moves to the next entry. A column can be reassigned by a later entry, so the last matching
   * entry in the array wins.
   */
  private void determineMappings(List<ImportColumn> columns, boolean hasHeader) {
    double confidence = 0.6;
    for (ImportMapping iv : ImportMapping.values) {
      for (ImportColumn ic : columns) {
        int offset = 0;
        if (hasHeader) {
          boolean headerMatches = iv.headerMatches(ic.lines.get(0));
          if (headerMatches) {
            ic.mapping = iv;
            break;
          }
          // Skips the header cell so it is not counted as data.
          offset++;
        }
          int matches = 0;
          int lineCount = 0;
          while (offset < ic.lines.size()) {
              if (iv.valueMatches(ic.lines.get(offset))) {
              matches++;
            }
            offset++;
            lineCount++;
          }
          // With a header the preview holds four data cells, so 3 matches (0.75) qualify and 2
          // (0.5) do not. Without one, five cells need 4 matches, since 3/5 equals 0.6 and is not
          // greater. A column with no data cells divides 0 by 0, giving NaN, which compares false.
          if (((double)matches / (double)lineCount) > confidence) {
            ic.mapping = iv;
            break;
          }
      }
    }
  }

  /**
   * Converts the account string stored by newFragment into an Account; startImport converts it
   * back to a string for the service.
   */
  private Account getAccount() {
    String accountString = getArguments().getString("account");
    return Converters.accountFromString(accountString);
  }

  private String getFileId() {
    return getArguments().getString("fileId");
  }

  private String getFilename() {
    return getArguments().getString("filename");
  }

  /**
   * Reads at most five rows with the current delimiter and pivots them into columns. The column
   * count comes from the first row. Shorter rows are padded with empty cells, and cells beyond the
   * first row's width are dropped. Returns null, after showing an error dialog, for an empty file
   * or any read error.
   */
  private List<ImportColumn> initColumns(String filename) {
    List<ImportColumn> columns = null;
    try (CSVReader reader = new CSVReader(new FileReader(filename), delimiter)) {
      // preview
      String[] nextLine;
      List<String[]> previewLines = new ArrayList<String[]>();
      int lineNum = 0;
      int columnCount = 0;
      // The row is read before the count is tested, so a sixth row may be consumed and discarded
      // before the loop stops.
      while ((nextLine = reader.readNext()) != null
              && lineNum < 5
              ) {
        columnCount = lineNum == 0 ? nextLine.length: columnCount; // number of columns in first row
        previewLines.add(nextLine);
        lineNum++;
      }
      reader.close();
      if (previewLines.size() < 1) {
        showErrorDialog("Invalid File");
        return columns;
      }
      columns = new ArrayList<ImportColumn>();

      for (int col = 0; col < columnCount; col++) {
        ImportColumn ic = new ImportColumn();
        // Column numbers start at 1.
        ic.number = col + 1;
        for (String[] values : previewLines) {
          if (col < values.length)
            ic.lines.add(values[col]);
          else {
            ic.lines.add("");
          }
        }
        columns.add(ic);
      }
    } catch (Exception e) {
      e.printStackTrace();
      showErrorDialog("Invalid csv file");
      columns = null;
    }
    return columns;
  }

  /**
   * Rebuilds the preview from scratch. It runs when the activity is created and again on each
   * delimiter change. It rereads the file, resets the header checkbox to the new guess and
   * replaces the list adapter, which drops any mappings the user had picked.
   */
  private void loadFile() {
    String filename = getFilename();
    if (filename == null)
      return;
    List<ImportColumn> columns = initColumns(filename);
    if (columns == null)
      return;

    // This local guess shadows the hasHeader field, which startImport sets.
    boolean hasHeader = potentialHeader(columns);
    try {
      CheckBox cb = (CheckBox) getView().findViewById(R.id.checkbox_header);
      // A missing view or checkbox is ignored so the preview still loads.
      if (cb != null)
        cb.setChecked(hasHeader);
    } catch (Exception e) {}
    determineMappings(columns, hasHeader);

    ImportListAdapter la = new ImportListAdapter(getActivity(), columns, hasHeader);
    setListAdapter(la);

  }

  /**
   * Stores the three strings in the arguments bundle, where getFilename, getFileId and getAccount
   * read them back; a null filename makes loadFile do nothing.
   */
  public static ImportFragment newFragment(String filename, String fileId, String accountString) {
    ImportFragment frag = new ImportFragment();
    Bundle args = new Bundle();
    args.putString("filename", filename);
    args.putString("fileId", fileId);
    args.putString("account", accountString);
    frag.setArguments(args);
    return frag;
  }

  /**
   * True when the first cell of any column matches the header pattern of any entry in
   * ImportMapping.headers; an entry without a header pattern never matches.
   */
  private boolean potentialHeader(List<ImportColumn> columns) {
    for (ImportMapping iv : ImportMapping.headers) {
      for (ImportColumn ic : columns) {
        if (iv.headerMatches(ic.lines.get(0)))
          return true;
      }
    }
    return false;
  }

  private void setHowManyText(int successCount, int errorCount) {
    TextView tv = (TextView) getView().findViewById(R.id.howManyText);
    tv.setText("Successfully Added: "
                    + Integer.toString(successCount)
                    + "     Errors: "
                    + Integer.toString(errorCount)
    );
  }

  private void showErrorDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message);
    builder.show();

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loading happens here, after onCreateView, because loadFile needs the inflated view for the
    // header checkbox and the activity for the adapter.
    loadFile();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.import_fragment, null);

    Button cancel = (Button)view.findViewById(R.id.cancel_button);
    if (cancel != null) {
      cancel.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View view) {
            getActivity().finish();
          }
        });
    }

    Button importButton = (Button)view.findViewById(R.id.import_button);
    if (importButton != null) {
      importButton.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View view) {
                  try {
                    // Reads the user's final choices from the adapter. Any failure, including a
                    // null adapter when the file could not be loaded, ends in the generic error
                    // dialog.
                    ImportListAdapter la = (ImportListAdapter)getListAdapter();
                    List<ImportMapping> mappings = la.getMappings();
                    startImport(mappings, la.hasHeader());
                  } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog("Unknown Error");
                  }
                }
              });

  }

    Button finishedButton = (Button)view.findViewById(R.id.finishedButton);
    if (finishedButton != null) {
      finishedButton.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View view) {
                  getActivity().finish();
                }
              });
  }

    CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox_header);
    if (cb != null) {
      cb.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View view) {
                  // Only the adapter's header flag changes; the file is not reread.
                  boolean checked = ((CheckBox) view).isChecked();
                  try {
                    ((ImportListAdapter) getListAdapter()).setHasHeader(checked);
                  } catch (Exception e) {}
                }
              });
    }

    Spinner delimitersSpinner = (Spinner)view.findViewById(R.id.delimiter_spinner);
    final ArrayAdapter<CharSequence> delimitersAdapter = ArrayAdapter.createFromResource(getActivity(),
            R.array.delimiter_array, android.R.layout.simple_spinner_item);
    delimitersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    delimitersSpinner.setAdapter(delimitersAdapter);
    // Position 0, and any position other than 1 or 2, means comma. When the choice equals the
    // current delimiter, as an initial selection of position 0 does with the default comma, the
    // file is not reread.
    delimitersSpinner.setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          // 44 = ',', 9 = tab, 59 = ';'
          int newDelimiter = 44;
          switch (pos) {
            case 1: newDelimiter = 9;
            break;
            case 2: newDelimiter = 59;
            break;
          }
          if (newDelimiter != delimiter) {
            delimiter = (char)newDelimiter;
            Log.d("IMPORT", "Delimiter changed to: " + delimiter);
            loadFile();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      }
    );
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The receiver is registered only between onResume and onPause, so broadcasts sent while the
    // fragment is paused are not seen by it.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Catches up on a finished import recorded in the "import" preferences. It shows that import's
    // counts and finished state, then removes the keys so the result is shown once.
    SharedPreferences prefs = getActivity().getSharedPreferences("import", Context.MODE_PRIVATE);
    if (prefs.getBoolean("Finished", false)) {
      int successCount = prefs.getInt("successes", 0);
      int errorCount = prefs.getInt("errors",  0);
      prefs.edit().remove("Finished").remove("errors").remove("successes").commit();

      setHowManyText(successCount, errorCount);
      Log.d("import", "Done");
      ((Button) getView().findViewById(R.id.finishedButton)).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.finishedText).setVisibility(View.VISIBLE);
      ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progressbar);
      pb.setVisibility(View.GONE);
    }
    IntentFilter filter = new IntentFilter("import");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice, filter);
  }

  /**
   * Refuses to start unless some column maps to imdbid or title. Names are compared in
   * getPropertyName's lowercased form, so "ImdbId" and "Title" qualify and the empty mapping,
   * whose name gives null, does not. It first clears any earlier finished result so onResume
   * cannot show it. It then swaps the mapping view for the result view and sends the file name,
   * delimiter, header flag, mappings and ids to TouchDBService with the "import" action.
   */
  public void startImport(List<ImportMapping> mappings, boolean hasHeader) {
    SharedPreferences prefs = getActivity().getSharedPreferences("import", Context.MODE_PRIVATE);
    prefs.edit().remove("Finished").remove("errors").remove("successes").commit();
    boolean hasMapping = false;
    for (ImportMapping m : mappings) {
      if ("imdbid".equals(m.getPropertyName()) || "title".equals(m.getPropertyName()))
        hasMapping = true;
    }
    if (!hasMapping)
      showErrorDialog("Error: imdbid or title is required");
    else {
      getView().findViewById(R.id.mappingViewGroup).setVisibility(View.GONE);
      getView().findViewById(R.id.resultViewGroup).setVisibility(View.VISIBLE);
      this.hasHeader = hasHeader;
      try {
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progressbar);
        pb.setIndeterminate(true);

        setHowManyText(0, 0);
        Intent i = new Intent(getActivity(), TouchDBService.class);
        i.putExtra("hasHeader", hasHeader);
        // The mapping list travels as a Serializable extra; each ImportMapping implements
        // Serializable.
        i.putExtra("mappings", (Serializable) mappings);
        i.putExtra("filename", getFilename());
        i.putExtra("delimiter", delimiter);
        i.putExtra("fileId", getFileId());
        SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        i.putExtra("account", Converters.accountToString(getAccount()));
        i.setAction("import");
        getActivity().startService(i);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
