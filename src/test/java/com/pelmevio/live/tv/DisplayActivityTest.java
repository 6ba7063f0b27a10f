/*
 * Drives DisplayActivity end to end under Robolectric. One local HTTPS channel server runs for the
 * whole class, and each test rewrites the served channel list before launching the app's launcher
 * activity through Start. The assertions cover row names, the loading dialog, error toasts, what
 * tapping each kind of row starts, the menu action and which ad fields are set. The folder and
 * server are static and shared, so every test that needs a particular list writes or deletes
 * channels/1/ok.txt itself before launching.
 */
package com.pelmevio.live.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    /**
     * Four rows, one for each path form the tests use: a SportsTvLinks_ path naming a links page,
     * a selector and an index; a DIRENATIVEAPP_ path; a SUBWEBACTIVITY_ path; and a plain stream
     * address. Tap positions 0 to 3 refer to these rows in this order.
     */
    private static final String ROWS = "[{'strnme': 'Links', 'strpth': 'SportsTvLinks_https://streams.example/links.html,a.stream,1', 'stragt': 'Agent/1'},"
            + "{'strnme': 'Live', 'strpth': 'https://streams.example/live.m3u8', 'stragt': ''},"
            + "{'strnme': 'App', 'strpth': 'DIRENATIVEAPP_app://channel/7', 'stragt': ''},"
            + "{'strnme': 'Page', 'strpth': 'SUBWEBACTIVITY_https://streams.example/page.html', 'stragt': ''}]";
    /**
     * The temporary root the server serves, with links.html at its top and the channel list at
     * channels/1/ok.txt.
     */
    private static Path folder;
    private static Process server;

    @BeforeClass
    public static void serve() throws Exception {
        folder = Files.createTempDirectory("channels");
        Files.createDirectories(folder.resolve("channels/1"));
        // Two anchors of class stream. Row 0's index 1 picks the second one, and its href carries
        // surrounding spaces that streamRowsGoToThePlayer expects to be gone from the played
        // address.
        Files.writeString(folder.resolve("links.html"),
                "<a class=stream href=one.m3u8>1</a><a class=stream href=' https://streams.example/two.m3u8 '>2</a>");
        // Returns only after the server has printed its ready line, so the first launch finds it
        // listening.
        server = Start.serve(folder);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.destroy();
        // Waiting after destroy makes sure the process has exited before the class finishes.
        server.waitFor();
    }

    private static DisplayActivity launch(String body) throws Exception {
        // Bodies are written with single quotes for readability; swapping them for double quotes
        // makes the served text valid JSON, so {'a': 1} becomes {"a": 1}.
        Files.writeString(folder.resolve("channels/1/ok.txt"), body.replace('\'', '"'));
        return (DisplayActivity) Start.launch();
    }

    private static DisplayActivity launch(String googleId, String facebookId) throws Exception {
        // Tests pass "short" for both ids when they want no ads; adsFollowTheirIds shows this
        // leaves fullScreenAdGoogle null.
        return launch("{'googleid': '" + googleId + "', 'facebook': '" + facebookId + "', 'sportstv': " + ROWS + "}");
    }

    /**
     * Appends each row's text followed by ';', so four rows give "Links;Live;App;Page;" and an
     * empty adapter gives "".
     */
    private static String names(ListAdapter rows) {
        String names = "";
        for (int i = 0; i < rows.getCount(); i++) {
            names += rows.getItem(i) + ";";
        }
        return names;
    }

    private static Intent tap(DisplayActivity activity, int position) throws Exception {
        activity.getListView().performItemClick(null, position, position);
        // A row's target may only be started after background work, such as reading the links
        // page, so the main looper is idled until a start is recorded. getNextStartedActivity then
        // consumes that start, so each tap sees only its own intent.
        Start.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads a private field by reflection, so the ad state can be checked without accessors.
     */
    private static Object field(DisplayActivity activity, String name) throws Exception {
        Field field = DisplayActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void launchListsTheServedChannelsAndDismissesLoading() throws Exception {
        DisplayActivity activity = launch("short", "short");
        assertEquals("Links;Live;App;Page;", names(activity.getListAdapter()));
        // The latest dialog is the loading dialog; it must exist but be dismissed once the list
        // has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", ((ShadowProgressDialog) shadowOf(loading)).getMessage().toString());
        assertFalse(loading.isShowing());
    }

    @Test
    public void unreachableListOrMissingKeyToastsInternetError() throws Exception {
        // With the list file gone the fetch fails and no adapter is set.
        Files.deleteIfExists(folder.resolve("channels/1/ok.txt"));
        assertNull(((DisplayActivity) Start.launch()).getListAdapter());
        assertEquals("Internet Error!!!", ShadowToast.getTextOfLatestToast());

        // A list without googleid fails by another path: its toast ends with an extra period,
        // which tells the two failures apart.
        assertNull(launch("{'facebook': 'short', 'sportstv': " + ROWS + "}").getListAdapter());
        assertEquals("Internet Error!!!.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundledListComesFromTheAsset() throws Exception {
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        // getDataStatic is private, so it is invoked by reflection after setup; the expected names
        // come from the bundled asset, not the served list.
        Method getDataStatic = DisplayActivity.class.getDeclaredMethod("getDataStatic");
        getDataStatic.setAccessible(true);
        getDataStatic.invoke(activity);
        assertEquals("Sports One;Sports Two;Schedule;", names(activity.getListAdapter()));
    }

    @Test
    public void nativeAppRowOpensTheRestOfItsPath() throws Exception {
        // Row 2's path, minus its DIRENATIVEAPP_ prefix, becomes the data of a plain VIEW intent.
        Intent view = tap(launch("short", "short"), 2);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("app://channel/7", view.getDataString());
    }

    @Test
    public void webRowLoadsItsPageInTheWebView() throws Exception {
        Intent page = tap(launch("short", "short"), 3);
        assertEquals(SubWebViewActivity.class.getName(), page.getComponent().getClassName());

        // The started intent is fed into a fresh SubWebViewActivity to check what it does with the
        // address.
        SubWebViewActivity web = Robolectric.buildActivity(SubWebViewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.sub_activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals("https://streams.example/page.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // A true result means the client handles the link itself and loads it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://streams.example/next.html"));
        assertEquals("https://streams.example/next.html", shadowOf(webView).getLastLoadedUrl());
        // Finishing a page dismisses the wait dialog that was shown while it loaded.
        client.onPageFinished(webView, "https://streams.example/next.html");
        assertFalse(wait.isShowing());
    }

    @Test
    public void streamRowsGoToThePlayer() throws Exception {
        DisplayActivity activity = launch("short", "short");
        Intent linked = tap(activity, 0);
        assertEquals(GiraffePlayerActivity.class.getName(), linked.getComponent().getClassName());
        // The expected address is the row's agent, then the fixed text sportsangt, then the second
        // stream link from links.html with its spaces trimmed. Index 1 is zero-based, so one.m3u8
        // at index 0 is skipped.
        assertEquals("Agent/1sportsangthttps://streams.example/two.m3u8", linked.getStringExtra("url"));

        // Row 1 has an empty agent and a plain address, which is played unchanged.
        assertEquals("https://streams.example/live.m3u8", tap(activity, 1).getStringExtra("url"));
    }

    @Test
    public void menuOpensTheLastRowsPage() throws Exception {
        Files.deleteIfExists(folder.resolve("channels/1/ok.txt"));
        // Without a loaded list the menu has no row to open, so nothing is started.
        DisplayActivity failed = (DisplayActivity) Start.launch();
        shadowOf(failed).clickMenuItem(R.id.my_menu);
        assertNull(shadowOf(failed).getNextStartedActivity());

        DisplayActivity activity = launch("short", "short");
        shadowOf(activity).clickMenuItem(R.id.my_menu);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The menu opens the last row, Page, with the SUBWEBACTIVITY_ prefix removed from its
        // path.
        assertEquals("https://streams.example/page.html", page.getStringExtra("subactivityurl"));
    }

    @Test
    public void adsFollowTheirIds() throws Exception {
        DisplayActivity withAds = launch("google-unit", "facebook-id");
        // Non-"short" ids create the Google interstitial and leave ITEM_FLAG empty, and tapping a
        // row still plays its address.
        assertNotNull(field(withAds, "fullScreenAdGoogle"));
        assertEquals("", field(withAds, "ITEM_FLAG"));
        assertEquals("https://streams.example/live.m3u8", tap(withAds, 1).getStringExtra("url"));

        DisplayActivity withoutAds = launch("short", "short");
        // With "short" ids no Google interstitial exists and ITEM_FLAG is "FbAd".
        assertNull(field(withoutAds, "fullScreenAdGoogle"));
        assertEquals("FbAd", field(withoutAds, "ITEM_FLAG"));
    }
}
