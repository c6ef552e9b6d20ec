/*
 * Shows a city picker. Hot cities come from a bundled asset, and the full list is fetched from the
 * server, given a pinyin spelling, sorted by first letter and shown below four header rows: search
 * bar, located city, hot-city grid and all-cities title. A side letter bar jumps the list through
 * positionIndex and briefly shows the touched letter in a window overlay. Picks from the list, the
 * grid, the located city or the search screen all end in toResultActivity, which returns the city
 * name and id to the caller. The full list is kept in a static field so the search screen can read
 * it.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.CityHotGridAdapter;
import com.cyvolor.dongdongshou.adapter.CityListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.CityEntry;
import com.cyvolor.dongdongshou.util.CharacterParser;
import com.cyvolor.dongdongshou.view.LetterListView;
import com.cyvolor.dongdongshou.view.NoScrollGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市列表页
 */
public class CityListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so CitySearchActivity can search it; replaced whole by each successful server load
     * and then sorted in place by setData.
     */
    public static List<CityEntry> AllCitylistData = new ArrayList<CityEntry>();
    /**
     * City name from the last usable location fix; stays null until one arrives, and taps on the
     * located-city row do nothing until then.
     */
    private String MapCityName = null;
    /**
     * Filled from the asset before the server call; its pinyin is set in the server success
     * handler, together with the full list.
     */
    private List<CityEntry> HotCitylistData = new ArrayList<CityEntry>();

    /**
     * Request code for CitySearchActivity, matched again in onActivityResult.
     */
    public static final int REQUSETCODE_SEARCH_CITY = 0;

    private LetterListView letterListView;

    private ListView mListView;
    private TextView mLocationCity;

    private CityListAdapter mAdapter;
    private CityHotGridAdapter mCityHotGridAdapter;

    /**
     * Maps a letter, or one of the three fixed keys, to where the list should jump; letter values
     * are indexes into AllCitylistData, not list rows, so the letter bar adds the header count.
     */
    private HashMap<String, Integer> positionIndex;

    private OverlayThread overlayThread;
    private TextView overlay;
    private WindowManager windowManager;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_city_list);
        initView();
        initOverlay();
        // initView must run before loadData, because the network callback's setData uses
        // mListView.
        loadData();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        letterListView = (LetterListView) findViewById(R.id.letterListView);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        mListView.setOnItemClickListener(new ListItemClickListener());

        findViewById(R.id.back).setOnClickListener(this);

        positionIndex = new HashMap<String, Integer>();
        handler = new Handler();
        overlayThread = new OverlayThread();
    }

    private void loadData() {
        // 加载本地热门城市
        try {
            // getJson returns an empty string if the asset can't be read; the JSONObject
            // constructor then throws, and the catch leaves HotCitylistData as the empty list.
            JSONObject jsonObject = new JSONObject(getJson("cityTest.txt"));

            JSONArray hotarr = jsonObject.getJSONArray("HotCity");

            Gson g = new Gson();

            HotCitylistData = g.fromJson(hotarr.toString(), new TypeToken<List<CityEntry>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 加载服务器"全部城市"列表
        showProgressDialog("正在同步服务器城市列表...");

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        // The response handler is created on the UI thread, so its callbacks update views
        // directly.
        client.post(BuildConfig.CITY_API + "/synth_do_action/city", rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = null;
                try {
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                System.out.println("城市列表查询数据=" + result);
                try {
                    JSONObject respJson = new JSONObject(result);
                    // Any errcode other than 0 shows the server's errmsg and skips setData, so no
                    // headers or list rows are built.
                    if (respJson.getInt("errcode") == 0) {
                        try {
                            JSONArray arr = respJson.getJSONArray("data");
                            Gson g = new Gson();
                            AllCitylistData = g.fromJson(arr.toString(), new TypeToken<List<CityEntry>>() {
                            }.getType());

                            // Each city's pinyin is computed from its name here; sorting, the
                            // letter index and the search screen all read it, so this must finish
                            // before setData.
                            CharacterParser characterParser = CharacterParser.getInstance();

                            // 求出拼音
                            for (int i = 0; i < AllCitylistData.size(); i++) {
                                String cityname = AllCitylistData.get(i).getCatname();
                                // 设置拼音
                                AllCitylistData.get(i).setPingyi(characterParser.getSelling(cityname));
                            }

                            // 求出拼音
                            for (int i = 0; i < HotCitylistData.size(); i++) {
                                String cityname = HotCitylistData.get(i).getCatname();
                                // 设置拼音
                                HotCitylistData.get(i).setPingyi(characterParser.getSelling(cityname));
                            }

                            if (AllCitylistData.size() > 0) {
                                System.out.println("AllCitylistData=" + AllCitylistData.get(0).getCatname() + "," + AllCitylistData.get(0).getPingyi());
                            }

                            // The list and its headers are built only after a successful response;
                            // on failure the screen keeps an empty list.
                            setData();
                            hideProgressDialog();
                        } catch (JSONException e) {
                            hideProgressDialog();
                            e.printStackTrace();
                        }

                    } else {
                        hideProgressDialog();
                        Toast.makeText(CityListActivity.this, respJson.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e2) {
                    hideProgressDialog();
                    e2.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                hideProgressDialog();
            }
        });
    }

    private void setData() {
        // Sorting and indexing are skipped for an empty list, but the headers and the adapter are
        // still set up.
        if (AllCitylistData != null && AllCitylistData.size() > 0) {
            Collections.sort(AllCitylistData, comparator);
            initPosition();
        }

        // Headers must be added before setAdapter; the fixed count of four header rows is built
        // into the letter bar and list click offsets.
        addItemView();
        // The located-city TextView exists only after addItemView, so location starts here rather
        // than in onCreate.
        refreshLocation();

        mAdapter = new CityListAdapter(this, AllCitylistData);
        mListView.setAdapter(mAdapter);
    }

    private void addItemView() {
        // 搜索栏
        View view1 = LayoutInflater.from(this).inflate(R.layout.activity_city_list_item_searchbar, null);
        view1.findViewById(R.id.search).setOnClickListener(this);
        mListView.addHeaderView(view1);
        // 定位城市
        View view2 = LayoutInflater.from(this).inflate(R.layout.activity_city_list_item_location, null);
        mLocationCity = (TextView) view2.findViewById(R.id.item_location);
        mLocationCity.setOnClickListener(this);

        view2.findViewById(R.id.refresh_location).setOnClickListener(this);
        mListView.addHeaderView(view2);
        // 热门城市列表
        View view3 = LayoutInflater.from(this).inflate(R.layout.activity_city_list_item_hotcity, null);
        NoScrollGridView gridView = (NoScrollGridView) view3.findViewById(R.id.gridView);
        mCityHotGridAdapter = new CityHotGridAdapter(this, HotCitylistData);
        gridView.setAdapter(mCityHotGridAdapter);
        gridView.setOnItemClickListener(new HotGridItemClickListener());
        mListView.addHeaderView(view3);
        // 全部城市标题
        View view4 = LayoutInflater.from(this).inflate(R.layout.activity_city_list_item_allcity, null);
        mListView.addHeaderView(view4);
    }

    private void initPosition() {
        // 数据列表中字母索引位置
        positionIndex = new HashMap<String, Integer>();
        positionIndex.put("定位", 1);// 定位索引
        positionIndex.put("热门", 2);// 热门索引
        positionIndex.put("全部", 3);// 全部索引
        for (int i = 0; i < AllCitylistData.size(); i++) {

            String currentStr = getAlpha(AllCitylistData.get(i).getPingyi());
            // A blank for i = 0 makes the first city always record its letter, since getAlpha
            // never returns a blank.
            String previousStr = (i - 1) >= 0 ? getAlpha(AllCitylistData.get(i - 1).getPingyi()) : " ";
            if (!previousStr.equals(currentStr)) {
                positionIndex.put(currentStr, i);
            }
        }
    }

    /**
     * Hands name and id back to the activity that started this one for a result and closes this
     * screen; the overridden finish also removes the overlay.
     */
    public void toResultActivity(String cityName, int cityId) {
        Intent intent = new Intent(CityListActivity.this, MainActivity.class);
        intent.putExtra("cityName", cityName);
        intent.putExtra("cityId", cityId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Adds a hidden letter bubble straight to the window manager, so it floats over the list
     * without taking touches or focus; if addView throws, the exception is only printed.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.activity_city_list_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.addView(overlay, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the upper-cased first character of the trimmed string when it is A–Z or a–z,
     * otherwise &. Example: " shanghai" gives S, "1x" gives &, and "-" or blank input gives &.
     */
    private String getAlpha(String str) {
        String sortStr = "&";
        if (str.equals("-") || str == null || str.trim().length() == 0) {
            return sortStr;
        }
        String myStr = str.trim().substring(0, 1);
        char c = myStr.charAt(0);
        Pattern pat = Pattern.compile("^[A-Za-z]+$");
        Matcher mat = pat.matcher(String.valueOf(c));
        if (mat.matches()) {
            sortStr = String.valueOf(c).toUpperCase();
        } else {
            sortStr = "&";
        }
        return sortStr;
    }

    private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no cities are not in the map and are ignored.
            if (positionIndex.get(s) != null) {
                int position = positionIndex.get(s);
                if (TextUtils.equals(s, "定位")) {
                    mListView.setSelection(1);
                } else if (TextUtils.equals(s, "热门")) {
                    mListView.setSelection(2);
                } else if (TextUtils.equals(s, "全部")) {
                    mListView.setSelection(3);
                } else {
                    // Shifts the data index past the four header rows; for example, B at index 0
                    // selects row 4.
                    mListView.setSelection(position + 4);
                }// 存在该索引，则让其滚动到对应位置
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide first restarts the delay on each new letter, so the
                // bubble stays up while the finger moves.
                handler.removeCallbacks(overlayThread);
                // 延迟1.5秒后，执行overlayThread的run方法
                handler.postDelayed(overlayThread, 1500);
            }
        }
    }

    /**
     * A Runnable posted on the UI handler, not a separate thread.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    private class HotGridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid positions index HotCitylistData directly because the grid has no headers.
            toResultActivity(HotCitylistData.get(position).getCatname(), HotCitylistData.get(position).getCatid());
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0 to 3 are the header rows, so position 4 is AllCitylistData index 0.
            if (position > 3) {
                toResultActivity(AllCitylistData.get(position - 4).getCatname(), AllCitylistData.get(position - 4).getCatid());
            }
        }
    }

    // 拼音排序类
    Comparator comparator = new Comparator<CityEntry>() {
        // Orders by the first pinyin character only; cities with the same first letter keep their
        // server order, since Collections.sort is stable.
        public int compare(CityEntry o1, CityEntry o2) {
            String py1 = o1.getPingyi().substring(0, 1);
            String py2 = o2.getPingyi().substring(0, 1);
            // 先比较首字母
            int flag = py1.compareTo(py2);
            if (flag == 0) {
                flag = py1.compareTo(py2);
            }
            return flag;
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.refresh_location:
                refreshLocation();
                break;
            case R.id.item_location:
                // 定位城市点击事件
                if (!TextUtils.isEmpty(MapCityName)) {
                    // If no loaded city name equals the located name, the id stays 0; if several
                    // match, the last one wins.
                    int CityId = 0;
                    for (int i = 0; i < AllCitylistData.size(); i++) {
                        if (AllCitylistData.get(i).getCatname().equals(MapCityName)) {
                            CityId = AllCitylistData.get(i).getCatid();
                        }
                    }
                    toResultActivity(MapCityName, CityId);
                }
                break;
            case R.id.search:
                Intent intent = new Intent(CityListActivity.this, CitySearchActivity.class);
                startActivityForResult(intent, REQUSETCODE_SEARCH_CITY);
                break;
        }

    }

    private void refreshLocation() {
        mLocationCity.setText("正在定位中...");
        position();
    }

    /**
     * 百度定位的相关
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    public void position() {
        // Stops any earlier client before making a new one, so a refresh does not leave the
        // previous client scanning.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        // 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());
        // 注册监听函数
        mLocationClient.registerLocationListener(myListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
        option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
        option.setOpenGps(true);
        option.setScanSpan(500); // 设置发起定位请求的间隔时间为500ms
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        option.setNeedDeviceDirect(true); // 返回的定位结果包含手机机头的方向

        mLocationClient.setLocOption(option);

        mLocationClient.requestLocation();
        mLocationClient.start();
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            System.out.println("接收定位信息");
            // 非空判断
            if (location != null && location.getLocType() != BDLocation.TypeCriteriaException && location.getLocType() != BDLocation.TypeNetWorkException) {
                double longitude = location.getLongitude(); // 获取经度
                double latitude = location.getLatitude(); // 获取纬度
                String locAddress = location.getAddrStr(); // 获取地址信息
                if (longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE
                        && !(TextUtils.isEmpty(locAddress))) {
                    MapCityName = location.getCity();
                    mLocationCity.setText("定位城市：" + MapCityName);
                    // Stopping after the first usable fix turns the 500 ms periodic scan into a
                    // one-time lookup.
                    mLocationClient.stop();
                } else {
                    mLocationClient.stop();
                    mLocationCity.setText("定位失败，请刷新！");
                }
            } else {
                System.out.println("定位失败");
                mLocationClient.stop();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUSETCODE_SEARCH_CITY:
                // A city picked on the search screen is passed straight on to this activity's own
                // caller.
                if (resultCode == RESULT_OK && data != null) {
                    String cityName = data.getExtras().getString("cityName");
                    int cityId = data.getExtras().getInt("cityId");
                    if (!TextUtils.isEmpty(cityName)) {
                        toResultActivity(cityName, cityId);
                    }
                }
                break;
        }
    }

    @Override
    public void finish() {
        // The overlay was added to the WindowManager directly, so it must be removed before the
        // activity goes away. Every exit path, including result delivery, goes through finish;
        // a destroy without finish (a rotation) removes it in onDestroy.
        windowManager.removeView(overlay);
        super.finish();
    }

    @Override
    public void onDestroy() {
        // After finish the overlay is already removed, and removing it a second time would throw.
        if (!isFinishing()) {
            windowManager.removeView(overlay);
        }
        // Also stops location updates if the screen closes before a fix arrives.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Joins the asset's lines with no separator, which suits JSON; on an IOException it returns
     * whatever was read so far, possibly nothing.
     */
    private String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

}
