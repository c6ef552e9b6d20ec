/*
 * Filters cities as the user types. Each text change rebuilds listData from CityListActivity's
 * static AllCitylistData and replaces the list adapter. Tapping a row returns that city's name and
 * id as the result, which CityListActivity forwards to its own caller; cancel closes without a
 * result.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.CitySearchListAdapter;
import com.cyvolor.dongdongshou.entry.CityEntry;

import java.util.ArrayList;
import java.util.List;

public class CitySearchActivity extends Activity implements View.OnClickListener {

    private ListView mListView;
    private AutoCompleteTextView mSearchText;
    private CitySearchListAdapter mAdapter;
    /**
     * Cleared and refilled on every search; list row positions index it directly.
     */
    private List<CityEntry> listData = new ArrayList<CityEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_city_search);

        initView();
    }

    private void initView() {
        findViewById(R.id.cancel).setOnClickListener(this);
        mSearchText = (AutoCompleteTextView) findViewById(R.id.search);
        mSearchText.addTextChangedListener(new SearchTextChangedListener());

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(new ListItemClickListener());
    }

    /**
     * Matches the key case-insensitively as a substring of the pinyin, then of the city name. An
     * empty key leaves the list empty. Example: "bei" matches beijing through its pinyin. If the
     * city list has not loaded, nothing matches.
     */
    public void toSearchData(String searchKey) {
        listData.clear();
        if (!TextUtils.isEmpty(searchKey)) {
            for (int i = 0; i < CityListActivity.AllCitylistData.size(); i++) {
                if (CityListActivity.AllCitylistData.get(i).getPingyi().toLowerCase().indexOf(searchKey.toLowerCase()) != -1) {
                    listData.add(CityListActivity.AllCitylistData.get(i));
                }
            }

            for (int i = 0; i < CityListActivity.AllCitylistData.size(); i++) {
                if (CityListActivity.AllCitylistData.get(i).getCatname().toLowerCase().indexOf(searchKey.toLowerCase()) != -1) {
                    listData.add(CityListActivity.AllCitylistData.get(i));
                }
            }
        }
        // Runs even for an empty key, so clearing the box also clears the results.
        setData();
    }

    private void setData() {
        // A new adapter is made on each keystroke rather than refreshing the old one.
        mAdapter = new CitySearchListAdapter(this, listData);
        mListView.setAdapter(mAdapter);
    }

    private class SearchTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            toSearchData(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the extras matter here; CityListActivity reads cityName and cityId in its
            // onActivityResult.
            Intent intent = new Intent(CitySearchActivity.this, CityListActivity.class);
            intent.putExtra("cityName", listData.get(position).getCatname());
            intent.putExtra("cityId", listData.get(position).getCatid());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
        }
    }

}
