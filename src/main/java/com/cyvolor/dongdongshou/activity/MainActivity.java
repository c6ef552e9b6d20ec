/*
 * Hosts three tab fragments in R.id.content. After a "BroadCast_Logout" local broadcast for a
 * logged-in user with no site account, it walks that user through picking a site. Tab clicks
 * highlight one icon and label, hide every fragment created so far, then add the chosen fragment
 * on first use or show it after that, so each fragment is built once and kept. The site path runs
 * getCityId, which matches the user's city in the bundled city.json, then getSiteList, which posts
 * the city id and fills mAdmin and SiteName, then showUpdateSiteDialog, whose confirm button calls
 * updateSite. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseFragmentActivity;
import com.cyvolor.dongdongshou.entry.Admin;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.SiteCityEntry;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity{
	
	private ImageView miv1;
	private ImageView miv2;
	private ImageView miv3;
	private TextView mtv1;
	private TextView mtv2;
	private TextView mtv3;
	private HomeFragment mHomeFragment;
	private GetOrderFragment mGetOrderFragment;
	private PersonFragment mPersonFragment;
	private FragmentManager fManager; 
	LoginEntry loginEntry = LoginEntry.Instance();
	private List<SiteCityEntry> mSiteCityEntry=new ArrayList<SiteCityEntry>();
	private         AlertDialog         mDialog;
	private List<Admin> mAdmin = new ArrayList<Admin>();
	/**
	 * Account names of mAdmin in the same order, so one list position picked in the dialog indexes
	 * both; rebuilt on every successful site fetch that returns at least one entry.
	 */
	private String[] SiteName;
	private SharedPreferencesUtil sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		PushManager.getInstance().initialize(this.getApplicationContext());
		initView();
		// Shows the home tab at start-up; none of the tab methods read their View argument, so
		// passing null is allowed.
		tab1_click(null);
		registerBoradcastReceiver();
	}
	
	private void initView() {
		fManager = getSupportFragmentManager();
		sp = new SharedPreferencesUtil(this);
		miv1=(ImageView) findViewById(R.id.iv1);
		miv2=(ImageView) findViewById(R.id.iv2);
		miv3=(ImageView) findViewById(R.id.iv3);
		mtv1=(TextView) findViewById(R.id.tv1);
		mtv2=(TextView) findViewById(R.id.tv2);
		mtv3=(TextView) findViewById(R.id.tv3);
	}
	
	public void tab1_click(View v){
		miv1.setImageResource(R.drawable.home_tab1_sel);
		miv2.setImageResource(R.drawable.home_tab2_nor);
		miv3.setImageResource(R.drawable.home_tab3_nor);
		mtv1.setTextColor(0xffDA231B);
		mtv2.setTextColor(0xff7E8894);
		mtv3.setTextColor(0xff7E8894);
		// Hiding every created fragment first leaves only the one added or shown below visible,
		// and doing both in one transaction swaps them in a single commit.
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);
		// The first click creates and adds the fragment; later clicks show the existing instance,
		// so it keeps its views and state between tab switches.
		if (mHomeFragment == null) {
			mHomeFragment = new HomeFragment();
			transaction.add(R.id.content, mHomeFragment);
	} else {
		transaction.show(mHomeFragment);
	}
		transaction.commit();
	}
	
	public void tab2_click(View v){
		// The order tab needs a login: without one it opens LoginActivity and leaves the current
		// tab, icons and label colors unchanged.
		if (!loginEntry.isLogin()) {
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
		}else {
			miv1.setImageResource(R.drawable.home_tab1_nor);
			miv2.setImageResource(R.drawable.home_tab2_sel);
			miv3.setImageResource(R.drawable.home_tab3_nor);
			mtv1.setTextColor(0xff7E8894);
			mtv2.setTextColor(0xffDA231B);
			mtv3.setTextColor(0xff7E8894);
			FragmentTransaction transaction = fManager.beginTransaction();
			hideFragments(transaction);
			if (mGetOrderFragment == null) {
				mGetOrderFragment = new GetOrderFragment();
				transaction.add(R.id.content, mGetOrderFragment);
		} else {
			transaction.show(mGetOrderFragment);
		}
			transaction.commit();
		}
	}
	public void tab3_click(View v){
		miv1.setImageResource(R.drawable.home_tab1_nor);
		miv2.setImageResource(R.drawable.home_tab2_nor);
		miv3.setImageResource(R.drawable.home_tab3_sel);
		mtv1.setTextColor(0xff7E8894);
		mtv2.setTextColor(0xff7E8894);
		mtv3.setTextColor(0xffDA231B);
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);
		if (mPersonFragment == null) {
			mPersonFragment = new PersonFragment();
			transaction.add(R.id.content, mPersonFragment);
		} else {
			transaction.show(mPersonFragment);
		}
		transaction.commit();
	}
	
	/**
	 * The null checks skip tabs that were never opened, because their fragments don't exist yet.
	 */
	private void hideFragments(FragmentTransaction transaction){
		if (mHomeFragment != null) {
			transaction.hide(mHomeFragment);
		}
		if (mGetOrderFragment != null) {
			transaction.hide(mGetOrderFragment);
		}
		if (mPersonFragment != null) {
			transaction.hide(mPersonFragment);
		}
	}

	/**
	 * Leaves out the super call, so no activity or fragment state is written to the bundle; after
	 * recreation the fragment fields start null and onCreate adds fresh fragments through
	 * tab1_click.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	
	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
	 * reach mBroadcastReceiver; onDestroy unregisters it.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("BroadCast_Logout");
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BroadCast_Logout")) {
				// Acts only for a logged-in user whose site account is empty, and starts the site
				// lookup from their located city.
				if (loginEntry.isLogin()&&TextUtils.isEmpty(loginEntry.getSiteAccount())) {
					getCityId(loginEntry.getLocCity());
				}
			}
		}
	};
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * Substring match: with locCity "Lin", an entry whose city is "Lindale" matches because
	 * indexOf returns 0. Only the first match in file order is used, and if no entry matches, no
	 * request is sent.
	 */
	protected void getCityId(String locCity) {
		try {
			// If getJson could not read the asset, the text it returns is not a valid array, so
			// this throws the JSONException caught below.
			JSONArray respJson = new JSONArray(getJson("city.json"));
			Gson gson=new Gson();
			mSiteCityEntry=gson.fromJson(respJson.toString(), new TypeToken<List<SiteCityEntry>>() {}.getType());
			for (int i = 0; i < mSiteCityEntry.size(); i++) {
				if (mSiteCityEntry.get(i).getCity().indexOf(locCity)!=-1) {
					String cityId=mSiteCityEntry.get(i).getCityid();
					getSiteList(cityId);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts cityId with a 15-second timeout. On state 0 it turns response_data_key into mAdmin and
	 * SiteName, and it opens the dialog only when at least one site came back.
	 */
	private void getSiteList(String cityId) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("cityId", cityId);
		httpClient.post(BuildConfig.SERVER + "/Arrive/accountController/getSiteByCityId", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						 String result = null;
						 try {
							result = new String(arg2,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("站点列表数据="+result);
						JSONObject respJson;
						try {
							respJson = new JSONObject(result);
							if(respJson.getInt("state")==0){
								try {
										// optJSONArray yields null when the key is absent; the
										// toString call then throws, the catch-all below takes it,
										// and no dialog opens.
										JSONArray arr=respJson.optJSONArray("response_data_key");
										Gson gson=new Gson();
										mAdmin=gson.fromJson(arr.toString(), new TypeToken<List<Admin>>() {}.getType());
										if (mAdmin!=null&&mAdmin.size()>0) {
											SiteName =new String[mAdmin.size()];
											for (int i = 0; i < mAdmin.size(); i++) {
												SiteName[i]=mAdmin.get(i).getAccount();
											}
											showUpdateSiteDialog();
										}
									
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						
					}
				});
	}
	/**
	 * The dialog is shown before its window content is replaced, because AlertDialog installs its
	 * own layout when first shown and would overwrite an earlier setContentView. Size and
	 * animation are then set on the same window.
	 */
	private void showUpdateSiteDialog() {
			mDialog = new AlertDialog.Builder(MainActivity.this)
					.create();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			mDialog.show();
			View view = this.getLayoutInflater().inflate(
					R.layout.dialog_site_update_tip, null);
			mDialog.getWindow().setContentView(view);
			mDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			mDialog.getWindow().setWindowAnimations(
					R.style.Animation_Dialog_center_enter_exit);
			TextView mSure = (TextView) view.findViewById(R.id.sure);
			TextView mCancel = (TextView) view.findViewById(R.id.cancel);
			final ListView mlistView = (ListView) view.findViewById(R.id.listView);
			
			// Single-choice rows over SiteName; the checked position the confirm button reads
			// indexes this same array.
			mlistView.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_single_choice, SiteName));
			
			mSure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int position =mlistView.getCheckedItemPosition();
					// nothing selected yet: keep the dialog open
					if (position < 0) {
						return;
					}
					// Closes the dialog as soon as the request is sent; the outcome of updateSite
					// is only logged and stored, not shown here.
					updateSite(SiteName[position]);
					mDialog.dismiss();
				}
			});
		
			
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
		}
	/**
	 * Posts the logged-in account id with the chosen siteAccount. On state 0 it stores true under
	 * "isUpdateSite" followed by the user's account, so the flag is kept per account: account "u1"
	 * gets the key "isUpdateSiteu1".
	 */
	protected void updateSite(final String siteAccount) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("siteAccount", siteAccount);
		httpClient.post(BuildConfig.SERVER + "/Arrive/accountController/updateAccountSite", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						 String result = null;
						 try {
							result = new String(arg2,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("更新站点="+result);
						JSONObject respJson;
						try {
							respJson = new JSONObject(result);
							if(respJson.getInt("state")==0){
								sp.saveBoolean("isUpdateSite"+loginEntry.getAccount(), true);
								System.out.println("更新站点信息成功！");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
	}

	/**
	 * Reads an asset line by line and joins the lines without separators, which suits JSON because
	 * newlines there are only whitespace. On IOException it returns whatever was appended before
	 * the failure.
	 */
	private String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
        	BufferedReader bf = new BufferedReader(new InputStreamReader(
                    getAssets().open(fileName)));
        	for (String line = bf.readLine(); line!= null; line = bf.readLine()) {
				stringBuilder.append(line);
			}
        	bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
