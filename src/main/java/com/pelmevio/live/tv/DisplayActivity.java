/*
 * Shows a list of channels and opens the one tapped, keeping each entry's display name, hidden
 * path and user agent in three parallel arrays indexed by list position. The list comes either
 * from a bundled asset or from JSON fetched with Volley, and only the fetched JSON also supplies
 * the Google and Facebook ad unit ids. A tap either fires a view intent, opens SubWebViewActivity,
 * or runs SportsTvLinks to resolve a stream string for GiraffePlayer. When a Google interstitial
 * is loaded it is shown first, and its onAdClosed resumes the same item through selVal and IS_WEB.
 * ITEM_FLAG decides whether a later loadFacebook call, including the one in onResume, shows a
 * Facebook interstitial.
 */
package com.pelmevio.live.tv;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

public class DisplayActivity extends ListActivity {

    /**
     * Ad unit ids, set only by the live response; on the bundled path they stay null, so
     * loadInterstitialAd and loadFacebook do nothing.
     */
    private String GOOGLE = null;
    private String FACEBOOK = null;
    /**
     * States: "FbAd" lets the next loadFacebook show one ad and resets to "", "" blocks ads, and
     * "InTransition" is turned into "FbAd" without showing one.
     */
    private String ITEM_FLAG = "";
    /**
     * Null until a loader fills them; hideValuesArry entries carry marker prefixes that choose how
     * onListItemClick handles a tap.
     */
    private String hideValuesArry[], dispValuesArry[], userAgntsArry[];
    /**
     * Replaced by every loadInterstitialAd call, so each shown ad is followed by a fresh load for
     * the next tap.
     */
    private InterstitialAd fullScreenAdGoogle;
    private ProgressDialog customDialog;
    /**
     * Position of the last tap, read again by openWebAct and by onAdClosed after the ad is
     * dismissed.
     */
    private int selVal;
    /**
     * Tells onAdClosed whether to resume with openWebAct or with SportsTvLinks.
     */
    private boolean IS_WEB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.displayactivity);
        String datetimeFormat = "dd-MM-yyyy HH:mm:ss";
        String datetimeValue = "20-09-2018 15:29:26";
        // Before the cutoff date the bundled channel list is used, afterwards it is fetched live
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datetimeFormat);
            // A negative compareTo means the current time is before the cutoff; a parse failure
            // falls into the catch and leaves the list empty.
            if (new Date().compareTo(simpleDateFormat.parse(datetimeValue)) < 0) {
                getDataStatic();
            } else {
                // Not cancelable, so it closes only through the dismiss calls in the Volley
                // callbacks.
                customDialog = new ProgressDialog(DisplayActivity.this);
                customDialog.setMessage("Loading...");
                customDialog.setCancelable(false);
                customDialog.show();
                backandDataLive();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void getDataStatic() {
        try {
            InputStream assetsInputStream = getAssets().open("sportsupdate.txt");
            // The buffer is sized from available() and filled with a single read before decoding
            // as UTF-8.
            int dataLength = assetsInputStream.available();
            byte[] bytesBuff = new byte[dataLength];
            assetsInputStream.read(bytesBuff);
            assetsInputStream.close();
            // Expects an object whose "sportstv" array holds objects with strnme, strpth and
            // stragt; a missing key throws before setListAdapter, so no list is shown.
            JSONArray sportstvAll = new JSONObject(new String(bytesBuff, "UTF-8")).getJSONArray("sportstv");
            dispValuesArry = new String[sportstvAll.length()];
            hideValuesArry = new String[sportstvAll.length()];
            userAgntsArry = new String[sportstvAll.length()];
            for (int j = 0; j < sportstvAll.length(); j++) {
                dispValuesArry[j] = sportstvAll.getJSONObject(j).getString("strnme");
                hideValuesArry[j] = sportstvAll.getJSONObject(j).getString("strpth");
                userAgntsArry[j] = sportstvAll.getJSONObject(j).getString("stragt");
            }
            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dispValuesArry);
            setListAdapter(stringArrayAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void backandDataLive() {
        String backandUrl = "https://streams.example/channels/1/ok.txt";
        RequestQueue liveDataQueue =
                Volley.newRequestQueue(this);
        // The response has the same sportstv layout as the asset, plus the googleid and facebook
        // keys.
        JsonObjectRequest liveDataRequest = new JsonObjectRequest
                (Request.Method.GET, backandUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject fetchedJson) {
                        try {
                            // If either ad key is missing this throws before the list is built, so
                            // the user sees an empty list and the error toast.
                            GOOGLE = fetchedJson.getString("googleid");
                            FACEBOOK = fetchedJson.getString("facebook");

                            JSONArray sportstvAll = fetchedJson.getJSONArray("sportstv");
                            dispValuesArry = new String[sportstvAll.length()];
                            hideValuesArry = new String[sportstvAll.length()];
                            userAgntsArry = new String[sportstvAll.length()];
                            for (int j = 0; j < sportstvAll.length(); j++) {
                                dispValuesArry[j] = sportstvAll.getJSONObject(j).getString("strnme");
                                hideValuesArry[j] = sportstvAll.getJSONObject(j).getString("strpth");
                                userAgntsArry[j] = sportstvAll.getJSONObject(j).getString("stragt");
                            }
                            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(DisplayActivity.this, android.R.layout.simple_list_item_1, dispValuesArry);
                            setListAdapter(stringArrayAdapter);
                            // Arms one Facebook ad, which the loadFacebook call just below
                            // consumes at once.
                            ITEM_FLAG = "FbAd";
                            loadInterstitialAd();
                            loadFacebook();
                            if (null != customDialog && customDialog.isShowing()) {
                                customDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (null != customDialog && customDialog.isShowing()) {
                                customDialog.dismiss();
                            }
                            Toast.makeText(DisplayActivity.this, "Internet Error!!!.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != customDialog && customDialog.isShowing()) {
                            customDialog.dismiss();
                        }
                        Toast.makeText(DisplayActivity.this, "Internet Error!!!", Toast.LENGTH_LONG).show();
                    }
                });
        liveDataQueue.add(liveDataRequest);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        selVal = position;
        // Markers are tested in order DIRENATIVEAPP_, SUBWEBACTIVITY_, then everything else;
        // contains matches anywhere and replace strips every occurrence.
        if (hideValuesArry[position].contains("DIRENATIVEAPP_")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hideValuesArry[position].replace("DIRENATIVEAPP_", ""))));
        } else if (hideValuesArry[position].contains("SUBWEBACTIVITY_")) {
            // Re-arms the Facebook ad so the next loadFacebook call, such as the one in onResume,
            // shows one.
            ITEM_FLAG = "FbAd";
            IS_WEB = true;
            // With an ad ready, opening waits for onAdClosed; a new ad starts loading for the next
            // tap.
            if (fullScreenAdGoogle != null && fullScreenAdGoogle.isLoaded()) {
                fullScreenAdGoogle.show();
                loadInterstitialAd();
            } else {
                // No ad ready, so one is loaded for later and the item opens right away.
                loadInterstitialAd();
                openWebAct();
            }
        } else {
            IS_WEB = false;
            if (fullScreenAdGoogle != null && fullScreenAdGoogle.isLoaded()) {
                fullScreenAdGoogle.show();
                loadInterstitialAd();
            } else {
                loadInterstitialAd();
                new SportsTvLinks().execute(position);
            }
        }
    }

    private void openWebAct() {
        Intent subactivityParam = new Intent(getBaseContext(), SubWebViewActivity.class);
        subactivityParam.putExtra("subactivityurl", hideValuesArry[selVal].replace("SUBWEBACTIVITY_", ""));
        startActivity(subactivityParam);
    }


    private void loadInterstitialAd() {
        // Needs a trimmed id longer than seven characters, so null, blank or short ids load
        // nothing and leave the previous ad object in place.
        if (GOOGLE != null && GOOGLE.trim().length() > 7) {
            fullScreenAdGoogle = new InterstitialAd(this);
            fullScreenAdGoogle.setAdUnitId(GOOGLE);
            fullScreenAdGoogle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    // Continue to the selected item once the ad is closed
                    if (IS_WEB) {
                        openWebAct();
                    } else {
                        new SportsTvLinks().execute(selVal);
                    }
                }
            });
            fullScreenAdGoogle.loadAd(new AdRequest.Builder().build());
        }
    }

    private void loadFacebook() {
        if (FACEBOOK != null && FACEBOOK.trim().length() > 6) {
            // After a playback "InTransition" only becomes "FbAd", so the first call skips the ad
            // and the following call shows it.
            if (ITEM_FLAG != null && ITEM_FLAG.equalsIgnoreCase("InTransition")) {
                ITEM_FLAG = "FbAd";
            } else if (ITEM_FLAG != null && ITEM_FLAG.equalsIgnoreCase("FbAd")) {
                ITEM_FLAG = "";
                final com.facebook.ads.InterstitialAd fbAd = new com.facebook.ads.InterstitialAd(this, FACEBOOK);
                fbAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Log.d("DisplayActivity", "AdError = " + adError.getErrorCode() + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad is shown as soon as it loads; load errors are only logged.
                        fbAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                    }
                });
                fbAd.loadAd();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the live response arrives FACEBOOK is null, so this call does nothing.
        loadFacebook();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the last entry's path with SUBWEBACTIVITY_ removed, whatever marker that entry
        // has.
        if (item.getItemId() == R.id.my_menu && hideValuesArry != null && hideValuesArry.length > 0) {
            Intent subactivityParam = new Intent(getBaseContext(), SubWebViewActivity.class);
            // The page is opened without any interstitial, unlike a list tap.
            subactivityParam.putExtra("subactivityurl", hideValuesArry[hideValuesArry.length - 1].replace("SUBWEBACTIVITY_", ""));
            startActivity(subactivityParam);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns a list position into the string passed to the player, or null on any failure.
     */
    private class SportsTvLinks extends AsyncTask<Integer, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared dialog; unlike the loading dialog this one can be cancelled.
            customDialog = new ProgressDialog(DisplayActivity.this);
            customDialog.setMessage("Connecting...");
            customDialog.setCancelable(true);
            customDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String tempStr = "http";
            try {
                // Example: "SportsTvLinks_P,a.x,2" fetches page P with a 35 second timeout,
                // selects elements matching "a.x" and takes the href of the third one.
                if (hideValuesArry[params[0]].contains("SportsTvLinks_")) {
                    // Entry format: page URL, CSS selector, index of the matching link
                    String[] linkParts = hideValuesArry[params[0]].replace("SportsTvLinks_", "").split(",");
                    tempStr = Jsoup.connect(linkParts[0]).timeout(35000).get()
                            .select(linkParts[1]).get(Integer.parseInt(linkParts[2])).attr("href");
                } else {
                    // Entries without this marker are passed on unchanged as the stream string.
                    tempStr = hideValuesArry[params[0]];
                }
                if (tempStr != null) {
                    tempStr = tempStr.trim();
                }
                // User agent and stream URL are handed to the player joined by a marker
                if (userAgntsArry[params[0]] != null && userAgntsArry[params[0]].trim().length() > 0) {
                    tempStr = userAgntsArry[params[0]] + "sportsangt" + tempStr;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Null tells onPostExecute to show the error toast instead of playing.
                tempStr = null;
            }
            return tempStr;
        }

        @Override
        protected void onPostExecute(String fetchedRes) {
            super.onPostExecute(fetchedRes);
            try {
                if (null != customDialog && customDialog.isShowing()) {
                    customDialog.dismiss();
                }
                if (fetchedRes == null) {
                    Toast.makeText(DisplayActivity.this, "Internet Error!!!", Toast.LENGTH_LONG).show();
                } else {
                    GiraffePlayerActivity.configPlayer(DisplayActivity.this).play(fetchedRes);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Set after every attempt, failed or not, so the next loadFacebook call only re-arms
            // the Facebook ad.
            ITEM_FLAG = "InTransition";
        }
    }

}
