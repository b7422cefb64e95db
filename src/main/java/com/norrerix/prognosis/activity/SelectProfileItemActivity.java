/*
 * Lets the user pick one item from a JSON resource grouped under headings, narrow the list with a
 * filter box, and return the choice to the caller. The caller supplies a title, a raw resource id
 * and two keys. One key names an array of headings. The other names an object whose fields, named
 * by those headings, each hold an array of objects with "text" and "key". onCreate loads these
 * into headings and jsonData. updateSearchResults then rebuilds a flat list of header rows
 * followed by their matching items, first at start and again on every filter edit. Tapping a row
 * sends its name and key back with RESULT_OK and closes the screen.
 */
package com.norrerix.prognosis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.ProfileItemsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectProfileItemActivity extends BaseActivity {

    /**
     * Callers put the title, the resource id and the two JSON keys under these extra names, and
     * read the selection back under the two return names.
     */
    public static String TITLE_NAME_INTENT_EXTRA = "title_name_intent_extra";

    public static String JSON_RESOURCE_INTENT_EXTRA = "json_resource_intent_extra";
    public static String HEADINGS_KEY_INTENT_EXTRA = "headings_key_intent_extra";
    public static String CONTENT_KEY_INTENT_EXTRA = "content_key_intent_extra";

    public static String SELECTED_ITEM_KEY_RETURN_INTENT_EXTRA = "selected_item_key_return_intent_extra";
    public static String SELECTED_ITEM_NAME_RETURN_INTENT_EXTRA = "selected_item_name_return_intent_extra";

    private ProfileItemsAdapter adapter;

    /**
     * Heading names in resource order; they set the order of the groups and name the fields read
     * from jsonData.
     */
    private List<String> headings;
    private JSONObject jsonData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_profile_item);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getExtras().getString(TITLE_NAME_INTENT_EXTRA));
        ListView listView = (ListView) findViewById(R.id.items_list);

        // Starts empty; the real rows are filled in by updateSearchResults further down.
        List<ProfileItem> items = new ArrayList<>();

        try {
            int resource = getIntent().getExtras().getInt(JSON_RESOURCE_INTENT_EXTRA);
            String headingsKey = getIntent().getExtras().getString(HEADINGS_KEY_INTENT_EXTRA);
            String contentKey = getIntent().getExtras().getString(CONTENT_KEY_INTENT_EXTRA);

            JSONObject data = NorreRixAPI.getSharedInstance().readJSONObject(resource);
            JSONArray headingsJSON = data.getJSONArray(headingsKey);
            headings = new ArrayList<>(headingsJSON.length());
            for (int i = 0; i < headingsJSON.length(); i++) {
                headings.add(headingsJSON.getString(i));
            }
            jsonData = data.getJSONObject(contentKey);
        }
        catch (Exception e) {
            // A load failure is logged and reported but does not stop the screen. headings or
            // jsonData may then stay null, which makes updateSearchResults throw inside its own
            // try and show an empty list.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        adapter = new ProfileItemsAdapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileItem item = (ProfileItem) adapter.getItem(position);

                // The caller reads the chosen row's display name and key from these extras once
                // this activity finishes.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(SELECTED_ITEM_NAME_RETURN_INTENT_EXTRA, item.name);
                returnIntent.putExtra(SELECTED_ITEM_KEY_RETURN_INTENT_EXTRA, item.key);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // Shows every item at once, because an empty term is below the two-character threshold.
        updateSearchResults("");

        EditText searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters after each edit; the other two callbacks have nothing to do.
                updateSearchResults(s.toString());
            }
        });
    }

    protected void updateSearchResults(String search) {
        // Trimmed and lower-cased so matching ignores case and surrounding spaces; for example "
        // Ab " becomes "ab", which matches "Tablet".
        String term = search.trim().toLowerCase();
        List<ProfileItem> items = new ArrayList<>();

        try {
            for (String heading : headings) {

                // Items for one heading are collected apart, so that heading's row is added only
                // when at least one of its items matches.
                List<ProfileItem> tempItems = new ArrayList<>();
                JSONArray subItems = jsonData.getJSONArray(heading);

                for (int i = 0; i < subItems.length(); i++) {
                    JSONObject subItem = subItems.getJSONObject(i);
                    // Every item object must hold "text" and "key" strings. A missing one throws
                    // and ends the rebuild, and the list keeps only the groups finished before it.
                    String subItemText = subItem.getString("text");

                    // Terms shorter than two characters show every item
                    if (term.length() < 2 || subItemText.toLowerCase().contains(term)) {
                        ProfileItem item = new ProfileItem(subItemText, subItem.getString("key"), false);
                        tempItems.add(item);
                    }
                }

                if (!tempItems.isEmpty()) {
                    // Header rows carry the heading as name and no key.
                    items.add(new ProfileItem(heading, null, true));
                    items.addAll(tempItems);
                }
            }
        } catch (Exception e) {
            Log.e("Prognosis", "Error parsing json data", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Reached even after a parse error, so the adapter gets whatever was built, possibly an
        // empty list.
        adapter.update(items);
    }

    public void searchClicked(View view) {
        // Reveals the filter field and hides the title.
        findViewById(R.id.search_input).setVisibility(View.VISIBLE);
        findViewById(R.id.title).setVisibility(View.GONE);
    }

    /**
     * One list row: either a heading (isHeader true, key null) or a selectable item holding its
     * text and key.
     */
    public class ProfileItem {
        public String name;
        public String key;
        public boolean isHeader;

        public ProfileItem(String name, String key, boolean isHeader) {
            this.name = name;
            this.key = key;
            this.isHeader = isHeader;
        }
    }
}
