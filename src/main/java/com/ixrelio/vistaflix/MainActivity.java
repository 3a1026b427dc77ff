/*
 * Hosts the app's main screen, built entirely in code: a top bar, an offline banner, a search row
 * with suggestions, and one content frame that stacks the home scroll, a poster grid and the
 * feature views, plus a floating bottom nav and a sidebar drawer. showTab is the single switch
 * that decides which stacked view is visible and starts its loading. The home feed is fetched once
 * through MovieBox.homeFeed, parsed into Title.HomeData, rendered into shelves by renderHome, and
 * flattened into a deduplicated pool. The Movies, TV, Discover, Short TV, Animation and Kids tabs
 * filter that pool without another request. Network replies arrive through callbacks that first
 * check the activity is still alive, and downloads can be played with sibling episodes and audio
 * variants or copied to phone storage on a shared background pool.
 */
package com.ixrelio.vistaflix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main app shell: top bar, tab content, floating bottom nav and sidebar drawer.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra holding a tab index. tabFrom accepts it only in the range 0 to TAB_NAMES.length
     * - 1 and otherwise falls back.
     */
    public static final String EX_TAB = "tab";
    /**
     * When true, back on the Downloads tab finishes this activity instead of returning to the
     * earlier tab. It is read on create and on every new intent, and kept in saved state.
     */
    public static final String EX_RETURN_TO_PREVIOUS_ACTIVITY = "return_to_previous_activity";
    /**
     * Tab constants double as indices into TAB_NAMES, TAB_ICONS and drawerRows. Those arrays must
     * keep this order and all 13 entries.
     */
    public static final int TAB_HOME = 0, TAB_MOVIES = 1, TAB_TV = 2, TAB_DISCOVER = 3,
            TAB_LIST = 4, TAB_DOWNLOADS = 5, TAB_FOOTBALL = 6, TAB_MUSIC = 7, TAB_NOVELS = 8,
            TAB_SHORT_TV = 9, TAB_ANIMATION = 10, TAB_KIDS = 11,
            TAB_SPORT_STREAM = 12;
    /**
     * Contact targets opened by the sidebar's support rows through openLink and sendEmail.
     */
    private static final String WHATSAPP =
            "https://chat.whatsapp.com/EXAMPLEINVITE?s=cl&p=a&iam=2";
    private static final String EMAIL = "support@app.example";
    private static final String GITHUB = "https://github.com/example-developer";
    /**
     * Indexed by tab constant. showTab also copies the entry into the top bar's page title.
     */
    private static final String[] TAB_NAMES = {
            "Home", "Movies", "TV Shows", "Discover", "My List", "Downloads", "Football", "Music",
            "Novels", "Short TV", "Animation", "Kids", "Sport Stream"
    };
    /**
     * Static, so it is shared by every MainActivity instance and outlives any one of them. At most
     * 15 phone exports copy at the same time, and any further tasks wait in the executor's queue.
     */
    private static final ExecutorService PHONE_EXPORTS =
            Executors.newFixedThreadPool(15);

    /**
     * Order of the tab rows in the sidebar's Browse section. It lists all 13 tabs, which fills
     * every slot of drawerRows; selectTab dereferences each slot, so dropping a tab here would
     * leave a null row.
     */
    private static final int[] SIDE_ORDER = {
            TAB_HOME, TAB_MOVIES, TAB_TV, TAB_SHORT_TV, TAB_ANIMATION, TAB_KIDS,
            TAB_MUSIC, TAB_NOVELS, TAB_FOOTBALL, TAB_SPORT_STREAM, TAB_DISCOVER, TAB_LIST, TAB_DOWNLOADS
    };
    /**
     * Indexed by tab constant, not by nav or sidebar position. Several tabs share the same
     * drawable.
     */
    private static final int[] TAB_ICONS = {
            R.drawable.ic_home, R.drawable.ic_movie, R.drawable.ic_tv, R.drawable.ic_explore,
            R.drawable.ic_bookmark, R.drawable.ic_download, R.drawable.ic_football, R.drawable.ic_music,
            R.drawable.ic_novels, R.drawable.ic_tv, R.drawable.ic_movie, R.drawable.ic_movie,
            R.drawable.ic_sport_stream
    };
    /**
     * Tabs given a slot in the floating bottom nav, left to right; navSlots and navIcons run
     * parallel to this array. Short TV, Animation, Kids and Discover are reachable only from the
     * sidebar.
     */
    private static final int[] NAV_TABS = {
            TAB_HOME, TAB_MOVIES, TAB_TV, TAB_FOOTBALL, TAB_SPORT_STREAM, TAB_MUSIC,
            TAB_NOVELS, TAB_LIST, TAB_DOWNLOADS
    };

    /**
     * Indexed by tab constant, filled by buildSidebar and restyled by selectTab.
     */
    private final LinearLayout[] drawerRows = new LinearLayout[TAB_NAMES.length];
    private final FrameLayout[] navSlots = new FrameLayout[NAV_TABS.length];
    private final ImageView[] navIcons = new ImageView[NAV_TABS.length];
    private DrawerLayout drawer;
    private ViewPager2 heroPager;
    /**
     * Starts empty, so updateDots does nothing before the hero carousel is first built.
     */
    private View[] heroDots = new View[0];
    /**
     * Page count of the current hero carousel; the ticker wraps its page index modulo this value.
     */
    private int heroCount;
    private RecyclerView grid;
    private Cards.PosterAdapter gridAdapter;
    private ProgressBar progress;
    private TextView message;
    private TextView pageTitle;
    private LinearLayout searchRow;
    private EditText searchInput;
    private LinearLayout suggestionBox;
    private TextView offlineBanner;
    private DownloadsView downloadsView;
    private FootballView footballView;
    private SportStreamView sportStreamView;
    private MusicView musicView;
    private MiniMusicPlayer miniMusicPlayer;
    private NovelView novelView;
    private FavoritesView favoritesView;
    private ScrollView homeScroll;
    private LinearLayout homeContent;
    /**
     * Tab the content area belongs to, even while search results cover it. onCreate restores it
     * from saved state.
     */
    private int currentTab = TAB_HOME;
    /**
     * Tab to return to when back is pressed on Downloads. It is set only when Downloads is entered
     * from a different tab, so showing Downloads again does not overwrite it with Downloads
     * itself.
     */
    private int tabBeforeDownloads = TAB_HOME;
    /**
     * True from doSearch until the next showTab. While it is set, hero rotation skips its moves
     * and suggestion replies are dropped.
     */
    private boolean searching = false;
    private boolean returnToPreviousActivity = false;
    private MovieBox.Handle updateCheck;
    /**
     * Home feed requests, all cancelled in onDestroy. Entries are never removed, so one handle
     * accumulates per loadHome call.
     */
    private final List<MovieBox.Handle> handles = new ArrayList<>();
    private MovieBox.Handle searchCall;
    private MovieBox.Handle suggestionCall;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Latest typed query. A suggestion reply for any other text is discarded.
     */
    private String suggestionQuery = "";
    /**
     * Every distinct title from the hero list and all home sections, deduplicated by id through
     * poolIds. The grid tabs filter it and Continue Watching scans it.
     */
    private final List<Title> pool = new ArrayList<>();
    private final Set<String> poolIds = new HashSet<>();
    /**
     * homeLoaded means homeData has been rendered. homeLoading blocks a second feed request while
     * one is in flight.
     */
    private boolean homeLoaded = false;
    private boolean homeLoading = false;
    private Title.HomeData homeData;
    /**
     * Y position of the last touch-down on the home scroll, used to measure a pull-to-refresh
     * gesture.
     */
    private float refreshDownY;
    private Runnable heroTicker;
    private TextView updateBadge, updateSub;
    private UpdateDialog updateDialog;
    private AppUpdater.Info updateInfo;
    /**
     * A save parked while the storage permission prompt is up. The launcher callback below
     * consumes it and then clears it.
     */
    private DownloadItem pendingSave;
    private List<DownloadItem> pendingSaveItems;
    private boolean pendingSaveIncludeSubtitles;
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. When permission is granted, parked items are saved, and the list wins
     * over the single item. A denial, or a grant with nothing parked, shows the permission toast.
     * The parked state is cleared in every case.
     */
    private final ActivityResultLauncher<String> storagePerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted && (pendingSave != null || pendingSaveItems != null)) {
                    if (pendingSaveItems != null)
                        saveToPhone(pendingSaveItems, pendingSaveIncludeSubtitles);
                    else
                        saveToPhone(pendingSave, pendingSaveIncludeSubtitles);
                }
                else Toast.makeText(this, "Storage permission is needed to save to your phone.",
                        Toast.LENGTH_LONG).show();
                pendingSave = null;
                pendingSaveItems = null;
                pendingSaveIncludeSubtitles = false;
            });
    /**
     * Wall-clock time of the last real stop, with configuration changes excluded. onStart uses it
     * to repeat the open notification only after more than a minute away.
     */
    private long stoppedAt;
    /**
     * Retry action run when the centred message is tapped; null makes the tap do nothing.
     */
    private Runnable lastAction;
    /**
     * Kept so onDestroy can unregister it. It stays null when registration was skipped or threw.
     */
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * One click handler shared by the grid, every poster shelf and the Top 10 row.
     */
    private final Cards.OnTitle openTitle = this::openDetail;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The theme is applied before any view is constructed, so all views built below are
        // created after it.
        AppSettings.applyTheme(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        updateDialog = new UpdateDialog(this);

        // The first child becomes the drawer's main content. The second child, given START
        // gravity, becomes the sliding sidebar, and DrawerLayout expects the content view to be
        // added first.
        drawer = new DrawerLayout(this);
        drawer.setBackgroundColor(Ui.BG);
        drawer.setScrimColor(0x99000000);
        drawer.addView(buildMain(), new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));
        DrawerLayout.LayoutParams side = new DrawerLayout.LayoutParams(
                Ui.dp(this, 300), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START);
        // An 8 dp margin on every side keeps the 300 dp sidebar away from the screen edges.
        int inset = Ui.dp(this, 8);
        side.setMargins(inset, inset, inset, inset);
        drawer.addView(buildSidebar(), side);
        setContentView(drawer);
        // Both background schedulers are called on every creation, including re-creation after a
        // rotation.
        MovieNotificationReceiver.schedule(this);
        LiveFootballJobService.ensureScheduled(this);
        returnToPreviousActivity = getIntent().getBooleanExtra(
                EX_RETURN_TO_PREVIOUS_ACTIVITY, false);
        // From Android 13, posting notifications needs a runtime grant. The request is posted 1200
        // ms later on the main handler, and its answer comes back in onRequestPermissionsResult
        // under code 4203.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ui.postDelayed(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4203), 1200);
        }

        // Back order: an open drawer closes first. Then Downloads is left, either by finishing
        // when opened for that purpose or by going to tabBeforeDownloads. Then any other tab or
        // search returns to Home. Only on Home with no search does the press reach the system.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (drawer.isDrawerOpen(Gravity.START)) { drawer.closeDrawer(Gravity.START); return; }
                if (currentTab == TAB_DOWNLOADS) {
                    if (returnToPreviousActivity) { finish(); return; }
                    closeSearch(); showTab(tabBeforeDownloads); return;
                }
                if (searching || currentTab != TAB_HOME) { closeSearch(); showTab(TAB_HOME); return; }
                // Home is the root screen: hand the back press on to the system. The callback is
                // enabled again after, for when the system only moves the task to the back.
                setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true);
            }
        });

        // The start tab comes from the intent, or Home when the extra is missing or out of range.
        // Saved state overrides it so a rotation keeps the tab.
        int first = tabFrom(getIntent(), TAB_HOME);
        // currentTab is set before showTab runs. If the restored tab is Downloads, showTab then
        // sees no change of tab and keeps the restored tabBeforeDownloads instead of overwriting
        // it.
        if (saved != null) { first = saved.getInt("main_current_tab", first); currentTab = first;
            tabBeforeDownloads = saved.getInt("main_tab_before_downloads", TAB_HOME);
            returnToPreviousActivity = saved.getBoolean(
                    "main_return_to_previous_activity", returnToPreviousActivity); }
        // Runs before the first showTab so the banner is right from the first frame. offlineBanner
        // already exists because buildMain ran during the drawer setup above.
        updateOfflineBanner();
        // Opened offline on Home with finished downloads: start on Downloads instead.
        if (saved == null && first == TAB_HOME && !Net.isOnline(this) && hasFinishedDownloads()) {
            Toast.makeText(this, "You're offline — showing your downloads",
                    Toast.LENGTH_LONG).show();
            first = TAB_DOWNLOADS;
        }
        showTab(first);
        // Only on a fresh start; re-creation from saved state does not repeat the open
        // notification.
        if (saved == null) MovieNotificationReceiver.notifyOnOpen(this);

        // Registered after the first showTab, so the callback's check of homeLoaded and currentTab
        // sees the initial screen.
        registerNetworkCallback();
        // The automatic check passes manual = false, so it stays silent unless there is an update.
        // It is skipped when offline and otherwise runs 1500 ms after create.
        if (Net.isOnline(this)) ui.postDelayed(() -> checkForUpdate(false), 1500);
    }

    /** Checks whether a newer build exists; a manual check also reports the outcome. */
    private void checkForUpdate(boolean manual) {
        if (manual) Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show();
        // The previous request is cancelled first, so only one check is in flight. A slower
        // automatic check therefore cannot open a dialog after a manual one has started.
        if (updateCheck != null) updateCheck.cancel();
        updateCheck = AppUpdater.check(this, new MovieBox.Callback<AppUpdater.Info>() {
            @Override public void onSuccess(AppUpdater.Info info) {
                // The reply may arrive after the activity is finishing or destroyed; its views and
                // dialog are then left alone.
                if (isFinishing() || isDestroyed()) return;
                updateInfo = info;
                refreshUpdateRow();
                // mustUpdate opens the dialog even when hasUpdate is false. The up-to-date toast
                // appears only for manual checks.
                if (info.hasUpdate || info.mustUpdate) updateDialog.show(info);
                else if (manual) Toast.makeText(MainActivity.this,
                        "You're up to date (v" + info.current + ")", Toast.LENGTH_SHORT).show();
            }
            // Failures of the automatic check are silent; a manual check reports the error text.
            @Override public void onError(String errorMessage) {
                if (manual && !isFinishing() && !isDestroyed())
                    Toast.makeText(MainActivity.this, "Couldn't check for updates: "
                            + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Reflects a pending update in the sidebar row and its badge. */
    public void refreshUpdateRow() {
        // Returns early until buildSidebar has created the row's views. updateSub and updateBadge
        // are assigned together there, so checking one covers both.
        if (updateSub == null) return;
        // Before any check completes, updateInfo is null and the row shows the installed version
        // as up to date.
        if (updateInfo != null && updateInfo.hasUpdate) {
            updateSub.setText("Version " + updateInfo.latest + " is available");
            updateSub.setTextColor(0xFFFFC83D);
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateSub.setText("v" + AppUpdater.currentVersion(this) + "  ·  up to date");
            updateSub.setTextColor(Ui.MUTED);
            updateBadge.setVisibility(View.GONE);
        }
    }

    /** Whether anything finished downloading and is still on this device. */
    private boolean hasFinishedDownloads() {
        // Counts COMPLETED items whose final file still exists on the device.
        for (DownloadItem item : DownloadStore.all(this))
            if (item.status == DownloadItem.COMPLETED && Downloads.finalFile(this, item).exists()) return true;
        return false;
    }

    /** Shows the offline banner while there is no connection. */
    public void updateOfflineBanner() {
        // Reads Net.isOnline each time instead of caching it, so callers simply call this whenever
        // connectivity may have changed.
        offlineBanner.setVisibility(Net.isOnline(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the offline banner current and, when the network returns while the
     * home feed never loaded, retries it.
     */
    private void registerNetworkCallback() {
        // registerDefaultNetworkCallback exists from API 24 (N). Older devices get only the banner
        // checks in onCreate and onResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            // The callbacks run off the main thread, so each one hops to the UI thread before
            // touching views or fields.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    runOnUiThread(() -> {
                        updateOfflineBanner();
                        // Retries the feed only if it never loaded, nothing is loading, and Home
                        // is on screen. Other tabs start the load themselves when shown.
                        if (!homeLoaded && !homeLoading && currentTab == TAB_HOME) loadHome();
                    });
                }

                @Override public void onLost(Network network) {
                    runOnUiThread(MainActivity.this::updateOfflineBanner);
                }
            };
            // Any exception here leaves netCallback null, so onDestroy does not try to unregister
            // it.
            connectivityManager.registerDefaultNetworkCallback(netCallback);
        } catch (Exception e) { netCallback = null; }
    }

    /**
     * Returns the intent's tab extra when it is a valid index and fallback otherwise. For example,
     * an extra of 13, a missing extra (read as -1) or a null intent all give fallback.
     */
    private int tabFrom(Intent intent, int fallback) {
        int tab = intent == null ? -1 : intent.getIntExtra(EX_TAB, -1);
        return tab >= 0 && tab < TAB_NAMES.length ? tab : fallback;
    }

    /**
     * Runs when the activity is brought forward with a new intent. setIntent makes later getIntent
     * calls see it. The return flag is reset from every new intent, but only a valid tab extra
     * switches the screen; without one the current tab stays.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        returnToPreviousActivity = intent.getBooleanExtra(EX_RETURN_TO_PREVIOUS_ACTIVITY, false);
        int tab = tabFrom(intent, -1);
        if (tab >= 0) { closeSearch(); showTab(tab); }
    }

    /**
     * Builds the main column: top bar, offline banner, search row, suggestion box, then a weighted
     * content frame whose children are stacked and toggled only by visibility. It also creates
     * every feature view, so showTab and the other visibility helpers depend on it having run.
     */
    private View buildMain() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG);
        col.setPadding(0, Ui.dp(this, 12), 0, 0);

        LinearLayout topbar = new LinearLayout(this);
        topbar.setOrientation(LinearLayout.HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        topbar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        topbar.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 10)));

        ImageView menu = icon(R.drawable.ic_menu, 24, Ui.ACCENT);
        menu.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        menu.setOnClickListener(v -> drawer.openDrawer(Gravity.START));
        topbar.addView(menu, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo);
        topbar.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));

        SpannableString brand = new SpannableString("BlizzFlix");
        // Characters 5 to 9 of "BlizzFlix" are "Flix", so only that part takes the accent.
        brand.setSpan(new ForegroundColorSpan(Ui.ACCENT), 5, 9, 0);
        TextView brandText = Ui.text(this, "", 19, Color.WHITE, true); brandText.setTypeface(Typeface.DEFAULT, Typeface.BOLD); brandText.setText(brand); brandText.setLetterSpacing(0.06f);
        // Zero width with weight 1 gives the brand all the space left between the logo and the
        // page title.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        titleLp.leftMargin = Ui.dp(this, 10);
        topbar.addView(brandText, titleLp);

        // showTab updates this label with the current tab's name.
        pageTitle = Ui.text(this, "Home", 12, Ui.MUTED, true); pageTitle.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 6), 0);
        topbar.addView(pageTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView search = icon(R.drawable.ic_search, 22, Ui.ACCENT);
        search.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        search.setOnClickListener(v -> toggleSearch());
        topbar.addView(search, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topLp.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 4));
        col.addView(topbar, topLp);

        offlineBanner = Ui.text(this,
                "⚠  You're offline — your downloads still play", 12.5f, 0xFFFFC83D, true);
        offlineBanner.setGravity(Gravity.CENTER);
        offlineBanner.setBackgroundColor(0x33FFC83D);
        offlineBanner.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        offlineBanner.setVisibility(View.GONE);
        // Tapping the banner jumps to Downloads, closing any open search first.
        offlineBanner.setOnClickListener(v -> { closeSearch(); showTab(TAB_DOWNLOADS); });
        col.addView(offlineBanner);

        searchRow = new LinearLayout(this); searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL); searchRow.setVisibility(View.GONE);
        searchInput = new EditText(this); searchInput.setHint("Search movies & series");
        searchInput.setHintTextColor(Ui.MUTED); searchInput.setTextColor(Color.WHITE); searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 12))); searchInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // Every keystroke is passed to updateSuggestions. That includes the clearing done by
        // closeSearch, which then hides the box because the query is shorter than two characters.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { updateSuggestions(s.toString().trim()); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The keyboard's search action runs a full search; other actions are returned unhandled.
        searchInput.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
            return false;
        });
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchLp.setMargins(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 8)); col.addView(searchRow, searchLp);
        suggestionBox = new LinearLayout(this); suggestionBox.setOrientation(LinearLayout.VERTICAL);
        suggestionBox.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        suggestionBox.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 12)));
        suggestionBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxLp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8)); col.addView(suggestionBox, boxLp);

        // Every content view is stacked in this one FrameLayout, and which one shows is decided
        // only by visibility. Children added later draw on top.
        FrameLayout content = new FrameLayout(this);
        homeScroll = new ScrollView(this);
        homeScroll.setVerticalScrollBarEnabled(false);
        // Pulling down from the top of the home page reloads the home feed.
        homeScroll.setOnTouchListener((scroll, e) -> {
            // A release more than 80 dp below the touch-down counts as a pull, but only with the
            // scroll at its very top and no load running. A pull clears the cached feed, reloads
            // it, and consumes the release by returning true. refreshDownY must be positive, so a
            // touch that began at y = 0 never counts.
            if (e.getAction() == MotionEvent.ACTION_DOWN) refreshDownY = e.getY();
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                if (refreshDownY > 0f && e.getY() - refreshDownY > Ui.dp(this, 80)
                        && homeScroll.getScrollY() == 0 && !homeLoading) {
                    homeLoaded = false; homeData = null; loadHome(); return true;
                }
            }
            // All other touches pass through, so the ScrollView still scrolls normally.
            return false;
        });
        homeContent = new LinearLayout(this);
        homeContent.setOrientation(LinearLayout.VERTICAL);
        // 120 dp of bottom padding leaves room under the last shelf, where the floating nav and
        // mini player overlay the frame.
        homeContent.setPadding(0, 0, 0, Ui.dp(this, 120));
        homeScroll.addView(homeContent); content.addView(homeScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Column count is the screen width in dp divided by 120, with a minimum of 3. A 1080 px
        // screen at density 3 is 360 dp and gives 3 columns. An 800 dp wide tablet gives 6.
        int columns = Math.max(3, (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density / 120));
        // Card width shares the width minus 24 dp of padding across the columns, then subtracts 8
        // dp per card. At 1080 px, density 3 and 3 columns this is (1080 - 72) / 3 - 24 = 312 px.
        int cardWidth = (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24)) / columns - Ui.dp(this, 8);
        gridAdapter = new Cards.PosterAdapter(cardWidth, true, openTitle);
        grid = new RecyclerView(this); grid.setLayoutManager(new GridLayoutManager(this, columns));
        grid.setAdapter(gridAdapter); grid.setClipToPadding(false);
        grid.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 120)); grid.setVisibility(View.GONE);
        content.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FootballView only reports what was tapped, and this host turns each tap into an activity
        // launch. News gets its link, title and cover as extras. A clip gets its URL, a fixed
        // referer and its title for the player.
        footballView = new FootballView(this, new FootballView.Host() {
            @Override public void openMatch(Sport.Match match) { MatchActivity.open(MainActivity.this, match); }
            @Override public void openNews(Sport.NewsItem item) {
                Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                intent.putExtra("href", item.href); intent.putExtra("title", item.title);
                intent.putExtra("cover", item.coverUrl); startActivity(intent);
            }
            @Override public void playClip(Sport.Clip clip) {
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                intent.putExtra("url", clip.url); intent.putExtra("referer", "https://goalnivo.com/");
                intent.putExtra("title", clip.title); startActivity(intent);
            }
        });
        // Download actions route back into this activity: playback, saving to the phone through
        // the subtitle and permission flow, and queued local audio through the shared MusicPlayer.
        downloadsView = new DownloadsView(this, new DownloadsView.Actions() {
            @Override public void onPlay(DownloadItem item) { playDownloaded(item); }
            @Override public void onSave(DownloadItem item) { requestSave(item); }
            @Override public void onSaveMany(List<DownloadItem> items) { requestSave(items); }
            @Override public void onPlayQueue(List<DownloadItem> items, int index) {
                MusicPlayer.get(MainActivity.this).playLocalQueue(items, index);
            }
        });
        musicView = new MusicView(this);
        sportStreamView = new SportStreamView(this, new SportStreamView.Host() {
            @Override public void play(SportStreamApi.Event event, SportStreamApi.Channel channel) {
                playSportStream(event, channel);
            }
        });
        miniMusicPlayer = new MiniMusicPlayer(this);
        novelView = new NovelView(this);
        // Favorites hand their taps back here: movies open the detail screen, novels open inside
        // the novel view, and tracks play through the shared MusicPlayer.
        favoritesView = new FavoritesView(this, new FavoritesView.Host() {
            @Override public void openMovie(Title title) { openDetail(title); }
            @Override public void openNovel(NovelApi.Novel novel) { novelView.openFromFavorites(novel); }
            @Override public void playMusic(MusicApi.Track track) {
                MusicPlayer.get(MainActivity.this).playAudio(track);
            }
        });
        downloadsView.view().setVisibility(View.GONE); footballView.view().setVisibility(View.GONE);
                musicView.view().setVisibility(View.GONE);
        downloadsView.view().setVisibility(View.GONE);
        footballView.view().setVisibility(View.GONE);
        musicView.view().setVisibility(View.GONE);
        sportStreamView.view().setVisibility(View.GONE);
        novelView.view().setVisibility(View.GONE);
        // Each feature view fills the whole frame. Only one is made visible at a time, and the
        // mini player, spinner, message and nav are added after them so they draw above.
        content.addView(downloadsView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        footballView.view().setVisibility(View.GONE);
        content.addView(footballView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(sportStreamView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(musicView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(novelView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        favoritesView.view().setVisibility(View.GONE);
        content.addView(favoritesView.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The mini player sits 70 dp above the bottom of the frame, over the floating nav's area.
        FrameLayout.LayoutParams miniPlayerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        miniPlayerLp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 70));
        content.addView(miniMusicPlayer.view(), miniPlayerLp);

        // The spinner and the message are both centred over whichever content view lies beneath
        // them.
        progress = new ProgressBar(this); progress.getIndeterminateDrawable().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        progress.setVisibility(View.GONE); content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        message = Ui.text(this, "", 15, Ui.MUTED, false); message.setGravity(Gravity.CENTER); message.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0); message.setVisibility(View.GONE);
        // A tap reruns lastAction, the retry stored by showMessage. When the message was shown
        // with a null action, the tap does nothing.
        message.setOnClickListener(v -> { if (lastAction != null) lastAction.run(); });
        content.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, so the floating nav draws over everything else in the frame.
        content.addView(buildFloatingNav());
        // Zero height with weight 1 makes the content frame fill all the height left below the top
        // bar, banner and search views.
        col.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return col;
    }

    /**
     * Creates an icon tinted with SRC_IN at sizeDp square. The layout params set here are replaced
     * whenever a caller passes its own to addView.
     */
    private ImageView icon(int drawable, int sizeDp, int tint) {
        ImageView image = new ImageView(this); image.setImageResource(drawable);
        image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        image.setLayoutParams(new ViewGroup.LayoutParams(Ui.dp(this, sizeDp), Ui.dp(this, sizeDp))); return image;
    }

    /** Floating bottom nav. */
    private View buildFloatingNav() {
        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER); nav.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        GradientDrawable navBg = new GradientDrawable();
        navBg.setColor(0xF2181820); navBg.setCornerRadius(Ui.dp(this, 34)); navBg.setStroke(Ui.dp(this, 1), 0x33FFFFFF);
        nav.setBackground(navBg); nav.setBackgroundResource(R.drawable.bg_nav_glass_bar);
        nav.setElevation(Ui.dp(this, 12));
        // One equal-weight slot per NAV_TABS entry. The slot and its icon are stored at the same
        // index so selectTab can restyle them, while the icon itself is looked up by tab constant.
        for (int navIndex = 0; navIndex < NAV_TABS.length; navIndex++) {
            final int tab = NAV_TABS[navIndex];
            FrameLayout slot = new FrameLayout(this); slot.setBackgroundResource(R.drawable.bg_nav_glass_button);
            slot.setFocusable(true); slot.setElevation(Ui.dp(this, 4));
            ImageView img = icon(TAB_ICONS[tab], 20, Ui.MUTED);
            slot.addView(img, new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
            // A nav tap closes any search before switching tab.
            slot.setOnClickListener(v -> { closeSearch(); showTab(tab); });
            navSlots[navIndex] = slot; navIcons[navIndex] = img;
            nav.addView(slot, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The nav is pinned to the bottom of the content frame with 8 dp side margins and a 6 dp
        // gap below.
        lp.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 6)); nav.setLayoutParams(lp); return nav;
    }

    /**
     * Builds the drawer's scrollable card: a brand header, one row per tab in SIDE_ORDER, then
     * settings, legal, appearance and contact rows and a credit line. It also assigns updateSub
     * and updateBadge, which refreshUpdateRow needs.
     */
    private View buildSidebar() {
        ScrollView scroll = new ScrollView(this);
        GradientDrawable sideBg = new GradientDrawable(); sideBg.setColor(Ui.CARD);
        sideBg.setCornerRadius(Ui.dp(this, 18)); scroll.setBackground(sideBg); scroll.setClipToOutline(true);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 16), Ui.dp(this, 28), Ui.dp(this, 16), Ui.dp(this, 24));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_logo);
        GradientDrawable logoBg = new GradientDrawable(); logoBg.setShape(GradientDrawable.RECTANGLE);
        logoBg.setColor(Ui.CARD); logoBg.setCornerRadius(Ui.dp(this, 9)); logo.setBackground(logoBg);
        logo.setClipToOutline(true);
        head.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Ui.dp(this, 12), 0, 0, 0);
        SpannableString brand = new SpannableString("BlizzFlix");
        brand.setSpan(new ForegroundColorSpan(Ui.ACCENT), 5, 9, 0);
        TextView appName = Ui.text(this, "", 20, Color.WHITE, true); appName.setTypeface(Typeface.DEFAULT, Typeface.BOLD); appName.setText(brand);
        names.addView(appName); names.addView(Ui.label(this, "Movies • Series • More"));
        head.addView(names); col.addView(head);

        col.addView(sectionLabel("Browse"));
        // Each tab row closes the drawer, closes any search, then shows its tab. drawerRows is
        // indexed by tab, not by the row's position in the list.
        for (final int tab : SIDE_ORDER) {
            LinearLayout r = row(TAB_ICONS[tab], TAB_NAMES[tab], null);
            r.setOnClickListener(v -> { drawer.closeDrawer(Gravity.START); closeSearch(); showTab(tab); });
            drawerRows[tab] = r; col.addView(r);
        }

        col.addView(sectionLabel("Settings"));
        LinearLayout autoRow = row(R.drawable.ic_refresh, "Auto-rotate banner", null);
        SwitchCompat rotate = new SwitchCompat(this);
        // In each state list, the first entry applies when the switch is checked and the empty
        // state set applies otherwise.
        rotate.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Ui.ACCENT, 0xFF73737D}));
        rotate.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Ui.ACCENT, 0xFF393941}));
        rotate.setChecked(Prefs.autoRotate(this));
        rotate.setOnCheckedChangeListener((b, on) -> {
            // The preference is stored first because startHeroTicker reads it back and returns
            // early when it is off.
            Prefs.setAutoRotate(this, on);
            if (on) startHeroTicker();
            else stopHeroTicker();
        });
        autoRow.addView(rotate);
        // A tap anywhere on the row flips the switch, which fires the listener above.
        autoRow.setOnClickListener(v -> rotate.toggle());
        col.addView(autoRow);

        LinearLayout cacheRow = row(R.drawable.ic_refresh, "App cache",
                "View size or clear temporary files");
        cacheRow.setOnClickListener(v -> {
            drawer.closeDrawer(Gravity.START);
            AppCacheManager.show(this, null);
        });
        col.addView(cacheRow);

        // In-app update row: installed version, a badge for a newer build, and a manual check.
        LinearLayout updateRow = row(R.drawable.ic_download, "App update",
                "v" + AppUpdater.currentVersion(this) + "  ·  tap to check");
        // row() puts the icon at child 0 and a label column at child 1 holding the title and then
        // the subtitle, so this reaches the subtitle TextView. It depends on row() keeping that
        // layout and on a subtitle being passed.
        updateSub = (TextView) ((LinearLayout) updateRow.getChildAt(1)).getChildAt(1);
        updateBadge = Ui.text(this, "NEW", 10, 0xFFFFFFFF, true);
        updateBadge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        updateBadge.setBackground(Ui.rounded(Ui.ACCENT, Ui.dp(this, 8)));
        updateBadge.setVisibility(View.GONE);
        // Added after the weighted label column, so the badge sits at the row's right end.
        updateRow.addView(updateBadge);
        updateRow.setOnClickListener(v -> {
            drawer.closeDrawer(Gravity.START);
            // A manual check reports every outcome with a toast.
            checkForUpdate(true);
        });
        col.addView(updateRow);

        col.addView(sectionLabel("Legal & privacy"));
        LinearLayout termsRow = row(R.drawable.ic_code, "Terms of Service",
                "Last updated: 15 November 2026");
        // LegalActivity.open gets 0 here and 1 for the privacy row; the number chooses which page
        // it opens.
        termsRow.setOnClickListener(v -> { drawer.closeDrawer(Gravity.START);
            LegalActivity.open(this, 0); });
        col.addView(termsRow);
        LinearLayout privacyRow = row(R.drawable.ic_bookmark, "Privacy Policy",
                "Last updated: 15 November 2026");
        privacyRow.setOnClickListener(v -> { drawer.closeDrawer(Gravity.START);
            LegalActivity.open(this, 1); });
        col.addView(privacyRow);

        col.addView(sectionLabel("Appearance"));
        LinearLayout themeRow = row(R.drawable.ic_refresh, "Color theme", AppSettings.themeName(this));
        // AppSettings.OpenClick gets 0 for the theme row and 1 for the orientation row below.
        themeRow.setOnClickListener(new AppSettings.OpenClick(this, 0));
        col.addView(themeRow);
        LinearLayout orientationRow = row(R.drawable.ic_refresh, "Video orientation",
                AppSettings.orientationName(this));
        orientationRow.setOnClickListener(new AppSettings.OpenClick(this, 1));
        col.addView(orientationRow);

        col.addView(sectionLabel("Support & contact"));
        col.addView(linkRow(R.drawable.ic_code, "GitHub", "github.com/example-developer",
                () -> openLink(GITHUB)));
        col.addView(linkRow(R.drawable.ic_whatsapp, "WhatsApp group",
                "chat.whatsapp.com/EXAMPLEINVITE", () -> openLink(WHATSAPP)));
        // Email uses sendEmail rather than openLink, so a device with no mail app shows the
        // address in a toast.
        col.addView(linkRow(R.drawable.ic_mail, "Email", EMAIL, this::sendEmail));

        // Credit line: app name and version, then the maker's name in the accent; tapping opens its site.
        String creditPrefix = "Created by ";
        String company = "Sample Studio";
        SpannableString mark = new SpannableString(
                "BlizzFlix  ·  v" + AppUpdater.currentVersion(this) + "\n" + creditPrefix + company);
        // indexOf locates the start of the maker's name, so the accent span runs from there to the
        // end of the text.
        int nameStart = mark.toString().indexOf(company);
        mark.setSpan(new ForegroundColorSpan(Ui.ACCENT), nameStart, mark.length(), 0);
        TextView credit = Ui.text(this, "", 11.5f, Ui.MUTED, false);
        credit.setText(mark);
        credit.setOnClickListener(v -> openLink("https://studio.example"));
        credit.setPadding(Ui.dp(this, 4), Ui.dp(this, 28), 0, 0);
        credit.setLineSpacing(0, 1.3f);
        col.addView(credit);

        scroll.addView(col);
        return scroll;
    }

    /**
     * Adds a 26 dp top gap that separates each settings section from the rows above it.
     */
    private TextView sectionLabel(String text) {
        TextView t = Ui.label(this, text);
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 26), 0, Ui.dp(this, 8));
        return t;
    }

    /**
     * Builds a focusable sidebar row with a fixed layout that other code reaches into by index.
     * Child 0 is the icon. Child 1 is a vertical column holding the title and, only when subtitle
     * is non-null, the subtitle. selectTab, linkRow and the update row all rely on these
     * positions.
     */
    private LinearLayout row(int icon, String title, String subtitle) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        r.setFocusable(true);
        r.addView(icon(icon, 22, Ui.ACCENT));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(Ui.dp(this, 1), 0, 0, 0);
        labels.addView(Ui.text(this, title, 15, Color.WHITE, true));
        if (subtitle != null) labels.addView(Ui.text(this, subtitle, 12, Ui.MUTED, false));
        r.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return r;
    }

    /**
     * Like row(), but the icon is tinted again and the subtitle is drawn in the accent colour. A
     * tap closes the drawer before running action.
     */
    private LinearLayout linkRow(int iconRes, String title, String subtitle, Runnable action) {
        LinearLayout r = row(iconRes, title, subtitle);
        ((ImageView) r.getChildAt(0)).setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout labels = (LinearLayout) r.getChildAt(1);
        // Index 0 is the title and stays white; any later label, here the subtitle, takes the
        // accent.
        for (int i = 0; i < labels.getChildCount(); i++)
            ((TextView) labels.getChildAt(i)).setTextColor(i == 0 ? Color.WHITE : Ui.ACCENT);
        r.setOnClickListener(v -> { drawer.closeDrawer(Gravity.START); action.run(); });
        return r;
    }

    /**
     * Any failure to start a viewer, such as no app handling the URL, becomes a short toast
     * instead of an exception.
     */
    private void openLink(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * ACTION_SENDTO with a mailto URI is the standard way to reach mail apps, and the support
     * subject is pre-filled. With no handler, the address is shown in a long toast.
     */
    public void sendEmail() {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL));
        email.putExtra(Intent.EXTRA_SUBJECT, "BlizzFlix support");
        try { startActivity(email); }
        catch (Exception e) { Toast.makeText(this, "No email app found. Write to " + EMAIL, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Highlights tab in both the sidebar and the bottom nav. Passing -1, as doSearch does, clears
     * every highlight because no row or slot matches. It dereferences every drawerRows entry, so
     * each tab needs a sidebar row.
     */
    private void selectTab(int tab) {
        for (int i = 0; i < drawerRows.length; i++) {
            LinearLayout row = drawerRows[i]; boolean on = i == tab;
            // Keeps the RGB of Ui.ACCENT and sets alpha to 0x33, about 20 percent. & binds tighter
            // than |, so no parentheses are needed.
            row.setBackground(on ? Ui.rounded(Ui.ACCENT & 0x00FFFFFF | 0x33000000, Ui.dp(this, 12)) : null);
            ((ImageView) row.getChildAt(0)).setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
            LinearLayout labels = (LinearLayout) row.getChildAt(1);
            if (labels.getChildCount() > 0) ((TextView) labels.getChildAt(0)).setTextColor(on ? Ui.ACCENT : Color.WHITE);
        }
        for (int slotIndex = 0; slotIndex < NAV_TABS.length; slotIndex++) {
            // Tabs missing from NAV_TABS, such as Kids or Discover, leave every nav slot
            // unselected.
            boolean on = NAV_TABS[slotIndex] == tab; FrameLayout slot = navSlots[slotIndex];
            slot.setSelected(on); if (on) slot.setBackgroundTintList(ColorStateList.valueOf(Ui.ACCENT));
            else slot.setBackgroundTintList(null);
            // The selected icon takes the background colour so it stands out against the accent slot
            // tint.
            navIcons[slotIndex].setColorFilter(on ? Ui.BG : Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rejects a null event or channel, or a channel with a blank link, with a toast. When
     * streamOptions is blank, the link itself is sent in its place, and a blank referer is
     * replaced by a fixed default. The player also gets the whole event as JSON, its links, and
     * the channel's DRM api, scheme and name.
     */
    private void playSportStream(SportStreamApi.Event event, SportStreamApi.Channel channel) {
        if (event == null || channel == null || channel.link == null || channel.link.trim().isEmpty()) {
            Toast.makeText(this, "This event has no playable stream.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", channel.link);
        intent.putExtra("streamOptions", channel.streamOptions != null && !channel.streamOptions.trim().isEmpty()
                ? channel.streamOptions : channel.link);
        intent.putExtra("referer", channel.referer == null || channel.referer.trim().isEmpty()
                ? "https://123movienow.cc/" : channel.referer);
        intent.putExtra("title", event.displayName());
        intent.putExtra("sportMode", true);
        intent.putExtra("sportEvent", event.toJsonString());
        intent.putExtra("sportEventLinks", event.links);
        intent.putExtra("drmApi", channel.api);
        intent.putExtra("drmScheme", channel.scheme);
        intent.putExtra("sportChannelName", channel.name);
        startActivity(intent);
    }

    /**
     * Central switch for the content area. It records the tab, resets search mode and pending
     * search calls, hides the message and spinner, then makes one content view visible and starts
     * its loading. The order matters: tabBeforeDownloads must be captured before currentTab is
     * overwritten.
     */
    public void showTab(int tab) {
        AppLoader.hide();
        // Only a move into Downloads from another tab records the return tab. For example, Movies
        // then Downloads stores Movies, and showing Downloads again keeps Movies.
        if (tab == TAB_DOWNLOADS && currentTab != TAB_DOWNLOADS) tabBeforeDownloads = currentTab;
        currentTab = tab; if (pageTitle != null && tab >= 0 && tab < TAB_NAMES.length) pageTitle.setText(TAB_NAMES[tab]);
        // Any search or suggestion request still in flight is cancelled on each tab switch.
        searching = false; selectTab(tab); if (searchCall != null) searchCall.cancel(); if (suggestionCall != null) suggestionCall.cancel();
        suggestionBox.setVisibility(View.GONE); message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        downloadsView.view().setVisibility(tab == TAB_DOWNLOADS ? View.VISIBLE : View.GONE);
        footballView.view().setVisibility(tab == TAB_FOOTBALL ? View.VISIBLE : View.GONE);
        sportStreamView.view().setVisibility(tab == TAB_SPORT_STREAM ? View.VISIBLE : View.GONE);
        musicView.view().setVisibility(tab == TAB_MUSIC ? View.VISIBLE : View.GONE);
        novelView.view().setVisibility(tab == TAB_NOVELS ? View.VISIBLE : View.GONE);
        if (favoritesView != null)
            favoritesView.view().setVisibility(tab == TAB_LIST ? View.VISIBLE : View.GONE);
        // My List starts the favorites view each time the tab is shown, which is also how onResume
        // refreshes it.
        if (tab == TAB_LIST) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            stopHeroTicker(); favoritesView.start(); return;
        }
        if (tab == TAB_MUSIC || tab == TAB_NOVELS) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            stopHeroTicker();
            // Music and novels are asked to load through ensureLoaded each time their tab is
            // shown.
            if (tab == TAB_MUSIC) musicView.ensureLoaded(); else novelView.ensureLoaded();
            return;
        }
        if (tab == TAB_FOOTBALL) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            stopHeroTicker(); footballView.ensureLoaded(); return;
        }
        if (tab == TAB_SPORT_STREAM) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            stopHeroTicker(); sportStreamView.ensureLoaded(); return;
        }
        if (tab == TAB_DOWNLOADS) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            // The Downloads list is refreshed each time its tab is shown.
            stopHeroTicker(); downloadsView.refresh(true); return;
        }
        // These three tabs have no feed of their own and filter the home pool by keyword. If the
        // feed is not loaded yet it is fetched, and finishHome calls showTab(currentTab) again to
        // fill this grid.
        if (tab == TAB_SHORT_TV || tab == TAB_ANIMATION || tab == TAB_KIDS) {
            homeScroll.setVisibility(View.GONE); grid.setVisibility(View.GONE);
            stopHeroTicker();
            if (!homeLoaded) { loadHome(); return; }
            // A title matches when any needle word occurs in its lower-cased section, genre and
            // title joined by spaces. For example, a title whose genre is Family matches Kids,
            // because family is one of that needle's words. Matching is by substring, so short
            // also matches inside longer words.
            List<Title> matches = new ArrayList<>(); String needle = tab == TAB_SHORT_TV
                    ? "short" : tab == TAB_ANIMATION ? "animation" : "kids children family cartoon";
            for (Title item : pool) {
                String haystack = (item.section + " " + item.genre + " " + item.title)
                        .toLowerCase(Locale.ROOT);
                for (String word : needle.split(" ")) if (haystack.contains(word)) {
                    matches.add(item); break; }
            }
            showGrid(matches, "No " + (tab == TAB_SHORT_TV ? "Short TV"
                    : tab == TAB_ANIMATION ? "Animation" : "Kids") + " titles found yet.");
            return;
        }
        // Home reuses the content already rendered and only restarts hero rotation. The feed is
        // fetched only when it has not loaded.
        if (tab == TAB_HOME) {
            grid.setVisibility(View.GONE);
            if (homeLoaded) { homeScroll.setVisibility(View.VISIBLE); startHeroTicker(); }
            else { homeScroll.setVisibility(View.GONE); loadHome(); }
            return;
        }

        // The remaining tabs (Movies, TV and Discover) filter the pool by isSeries: Movies drops
        // series, TV keeps only series, and Discover keeps every title.
        stopHeroTicker(); homeScroll.setVisibility(View.GONE);
        if (!homeLoaded) { loadHome(); return; }
        List<Title> filtered = new ArrayList<>();
        for (Title t : pool) {
            if (tab == TAB_MOVIES && t.isSeries) continue;
            if (tab == TAB_TV && !t.isSeries) continue; filtered.add(t);
        }
        showGrid(filtered, "Nothing here yet.");
    }

    /**
     * Hides every other content view, then either shows the grid scrolled back to the top or, for
     * an empty list, shows the empty text as a message with no retry.
     */
    public void showGrid(List<Title> items, String empty) {
        AppLoader.hide();
        progress.setVisibility(View.GONE); homeScroll.setVisibility(View.GONE); downloadsView.view().setVisibility(View.GONE);
        footballView.view().setVisibility(View.GONE); sportStreamView.view().setVisibility(View.GONE); musicView.view().setVisibility(View.GONE); novelView.view().setVisibility(View.GONE);
        if (favoritesView != null) favoritesView.view().setVisibility(View.GONE);
        if (items.isEmpty()) { grid.setVisibility(View.GONE); showMessage(empty, null); return; }
        message.setVisibility(View.GONE); gridAdapter.setItems(items); grid.setVisibility(View.VISIBLE); grid.scrollToPosition(0);
    }

    /**
     * Replaces the content with the centred message. action becomes the tap-to-retry handler, and
     * null disables the tap.
     */
    public void showMessage(String text, Runnable action) {
        AppLoader.hide();
        progress.setVisibility(View.GONE); grid.setVisibility(View.GONE); homeScroll.setVisibility(View.GONE); downloadsView.view().setVisibility(View.GONE);
        footballView.view().setVisibility(View.GONE); sportStreamView.view().setVisibility(View.GONE); musicView.view().setVisibility(View.GONE); novelView.view().setVisibility(View.GONE);
        if (favoritesView != null) favoritesView.view().setVisibility(View.GONE);
        lastAction = action; message.setText(text); message.setVisibility(View.VISIBLE);
    }

    /**
     * Starts one home feed request; a call while one is running returns at once. Both callbacks
     * fill a fresh HomeState and pass it to finishHome, which clears homeLoading and the loader.
     */
    public void loadHome() {
        if (homeLoading) return;
        homeLoading = true; AppLoader.show(this, "Loading…");
        message.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        final HomeState state = new HomeState();
        // The handle is kept so onDestroy can cancel the request.
        handles.add(MovieBox.homeFeed(new MovieBox.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) {
                if (isFinishing() || isDestroyed()) return;
                state.home = Title.parseHome(data);
                finishHome(state);
            }
            @Override public void onError(String error) {
                if (isFinishing() || isDestroyed()) return;
                state.error = error;
                finishHome(state);
            }
        }));
    }

    /**
     * Treats a missing feed, or one with neither hero nor sections, as a failure. A failure either
     * diverts to Downloads or shows the error with a retry. On success it caches the data, renders
     * the shelves, and shows the current tab again, so grid tabs waiting on the feed get filled.
     */
    public void finishHome(HomeState state) {
        AppLoader.hide();
        homeLoading = false;
        progress.setVisibility(View.GONE);
        if (state.home == null || (state.home.hero.isEmpty() && state.home.sections.isEmpty())) {
            String error = state.error != null ? state.error : "Nothing to show yet.";
            // Offline on Home with finished downloads: switch to Downloads instead of an error.
            if ((!Net.isOnline(this) || error.contains("internet")
                    || error.contains("Network problem")) && currentTab == TAB_HOME
                    && hasFinishedDownloads()) {
                // The error text is checked for internet and Network problem as well as the live
                // connectivity state, so a network failure reported while the device still counts
                // as online also diverts to Downloads.
                Toast.makeText(this, "No internet — showing your downloads",
                        Toast.LENGTH_LONG).show();
                showTab(TAB_DOWNLOADS);
                return;
            }
            // When there is no diversion, the message points to Downloads whenever finished files
            // exist.
            if (hasFinishedDownloads())
                error = error + "\n\nYour downloaded movies still work: open Downloads.";
            // Retry hides the message and calls loadHome again. A feed that arrived empty with no
            // error uses Nothing to show yet. as its text.
            showMessage(error + "\n\nTap to retry",
                    () -> { message.setVisibility(View.GONE); loadHome(); });
            return;
        }
        // homeLoaded is set before showTab, so showTab shows the rendered content instead of
        // starting another load.
        homeLoaded = true; homeData = state.home; renderHome(state.home); showTab(currentTab);
    }

    /**
     * poolIds.add returns false for an id already present, so each title is pooled once, in
     * first-seen order: hero first, then sections.
     */
    private void addToPool(List<Title> items) {
        for (Title item : items) if (poolIds.add(item.id)) pool.add(item);
    }

    /**
     * Clears the home column and the pool, then rebuilds in this order: hero carousel, Continue
     * Watching, Top 10, one shelf per section, and Hot Movies. refreshHomeWatchProgress runs it
     * again with the same data, which also builds a new hero pager starting at page 0.
     */
    private void renderHome(Title.HomeData data) {
        homeContent.removeAllViews(); pool.clear(); poolIds.clear();
        List<Title> heroItems = new ArrayList<>(data.hero);
        // When the feed has no hero list, up to five titles from the first section stand in for
        // it.
        if (heroItems.isEmpty() && !data.sections.isEmpty()) {
            for (Title item : data.sections.get(0).items) {
                if (heroItems.size() >= 5) break;
                heroItems.add(item);
            }
        }
        // The hero carousel shows at most seven titles.
        if (heroItems.size() > 7) heroItems = new ArrayList<>(heroItems.subList(0, 7));
        // The pool is filled before Continue Watching is built, because that row scans the pool.
        addToPool(heroItems);
        for (Title.Section section : data.sections) addToPool(section.items);
        if (!heroItems.isEmpty()) addHero(heroItems);
        addContinueWatching();

        // Top 10 Today: interleaves the first five titles of the first two sections.
        List<Title> top10 = new ArrayList<>(); Set<String> topIds = new HashSet<>();
        if (!data.sections.isEmpty()) {
            List<Title> first = data.sections.get(0).items;
            List<Title> second = data.sections.size() > 1
                    ? data.sections.get(1).items : new ArrayList<Title>();
            // Takes first[i] and then second[i] for i from 0 to 4, skipping ids already taken, for
            // at most ten titles. For example, first A,B,C and second B,D give A, B, then D (B is
            // a duplicate), then C.
            for (int i = 0; i < 5 && top10.size() < 10; i++) {
                if (i < first.size() && topIds.add(first.get(i).id)) top10.add(first.get(i));
                if (i < second.size() && topIds.add(second.get(i).id)) top10.add(second.get(i));
            }
        }
        // The Top 10 row and the closing Hot Movies row both appear only with at least three
        // titles.
        if (top10.size() >= 3) { addHeader("THE WEEK'S MOST WATCHED", "Top 10 Today"); addTop10(top10); }

        for (Title.Section section : data.sections) {
            // Items without a section take the title of the shelf they came from.
            for (Title item : section.items)
                if (item.section.isEmpty()) item.section = section.title;
            // Coming-soon sections get a kicker line above their title; other sections show the
            // title alone.
            addHeader(section.comingSoon ? "PLANNED RELEASES" : "", section.title);
            addPosterRow(section.items);
        }

        // The Top 10 list appears again at the end as Hot Movies.
        if (top10.size() >= 3) addHotMovies(top10);
    }

    /**
     * Builds the watch-progress key. Movies use season and episode 0. Series use the last episode
     * WatchProgress recorded, or 0 and 0 when none is recorded.
     */
    private String progressKeyFor(Title item) {
        int season = 0, episode = 0;
        if (item.isSeries) {
            int[] last = WatchProgress.lastEpisode(this, item.id);
            if (last != null) { season = last[0]; episode = last[1]; }
        }
        return WatchProgress.key(item.id, season, episode);
    }

    /** Adds the titles that were started but not finished. */
    private void addContinueWatching() {
        List<Title> active = new ArrayList<>();
        for (Title item : pool) {
            int percent = WatchProgress.percent(this, progressKeyFor(item));
            // Only 1 to 94 percent counts. 0 means not started, and 95 or more is left out, so a
            // title at 96 percent does not appear.
            if (percent > 0 && percent < 95) active.add(item);
        }
        if (active.isEmpty()) return;
        addHeader("PICK UP WHERE YOU LEFT OFF", "Continue Watching");
        addPosterRow(active);
    }

    /**
     * Adds a shelf heading to the home column; an empty kicker skips the small label line.
     */
    private void addHeader(String kicker, String title) {
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 6));
        if (!kicker.isEmpty()) head.addView(Ui.label(this, kicker));
        head.addView(Ui.text(this, title, 17, Color.WHITE, true)); homeContent.addView(head);
    }

    /**
     * Adds a heading whose View all link jumps to the Movies tab, followed by a poster row of the
     * given titles.
     */
    private void addHotMovies(List<Title> items) {
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 6));
        head.addView(Ui.text(this, "HOT MOVIES", 17, Color.WHITE, true), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView more = Ui.text(this, "View all  ›", 12.5f, Ui.ACCENT, true);
        more.setOnClickListener(v -> showTab(TAB_MOVIES));
        head.addView(more); homeContent.addView(head); addPosterRow(items);
    }

    /**
     * Adds a horizontally scrolling list to the home column and returns it for the caller to fill.
     * With clipToPadding off, cards scroll through the 12 dp side padding instead of being cut at
     * it.
     */
    private RecyclerView horizontalRow() {
        RecyclerView recycler = new RecyclerView(this);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recycler.setClipToPadding(false); recycler.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        homeContent.addView(recycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return recycler;
    }

    /**
     * Each shelf gets its own adapter with 118 dp cards and the shared openTitle handler.
     */
    private void addPosterRow(List<Title> items) {
        RecyclerView recycler = horizontalRow();
        Cards.PosterAdapter adapter = new Cards.PosterAdapter(Ui.dp(this, 118), false, openTitle);
        recycler.setAdapter(adapter); adapter.setItems(items);
    }

    private void addTop10(List<Title> items) {
        RecyclerView recycler = horizontalRow();
        recycler.setAdapter(new Cards.Top10Adapter(items, openTitle));
    }

    /**
     * Builds a 500 dp pager of hero cards with a dot indicator in the bottom-right corner. Play
     * and info from a card go to playNow and openDetail. heroCount, heroPager and heroDots are
     * replaced on each render, so the ticker and the dots follow the newest carousel.
     */
    private void addHero(List<Title> items) {
        heroCount = items.size(); FrameLayout wrap = new FrameLayout(this);
        heroPager = new ViewPager2(this); heroPager.setAdapter(new HeroAdapter(items, new HeroAdapter.Listener() {
            @Override public void onPlay(Title item) { playNow(item); }
            @Override public void onInfo(Title item) { openDetail(item); }
        })); wrap.addView(heroPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout dots = new LinearLayout(this); dots.setOrientation(LinearLayout.HORIZONTAL);
        heroDots = new View[heroCount];
        for (int index = 0; index < heroCount; index++) { View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6)); lp.leftMargin = Ui.dp(this, 5);
            dots.addView(dot, lp); heroDots[index] = dot; }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        // The dots start with the first page shown as active.
        lp.setMargins(0, 0, Ui.dp(this, 20), Ui.dp(this, 18)); wrap.addView(dots, lp); updateDots(0);
        heroPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) { updateDots(position); }
        });
        homeContent.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 500)));
    }

    /**
     * The active dot widens from 6 dp to 20 dp and turns fully white; the others stay 6 dp and
     * translucent. An index outside the range, such as -1, leaves every dot inactive.
     */
    public void updateDots(int active) {
        for (int index = 0; index < heroDots.length; index++) { boolean on = index == active;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) heroDots[index].getLayoutParams();
            lp.width = Ui.dp(this, on ? 20 : 6); heroDots[index].setLayoutParams(lp);
            heroDots[index].setBackground(Ui.rounded(on ? Color.WHITE : 0x66FFFFFF, Ui.dp(this, 3))); }
    }

    /**
     * Stops first, so at most one ticker is ever posted. Nothing is scheduled when auto-rotate is
     * off, no pager exists, or there is only one page.
     */
    private void startHeroTicker() {
        stopHeroTicker();
        if (!Prefs.autoRotate(this) || heroPager == null || heroCount < 2) return;
        // Every 5.5 s the pager moves one page forward and wraps after the last; with 4 pages it
        // goes 0, 1, 2, 3, 0. While another tab or a search is shown the move is skipped, but the
        // runnable keeps rescheduling itself until stopHeroTicker removes it.
        heroTicker = new Runnable() { @Override public void run() {
            if (heroPager != null && heroCount > 1 && currentTab == TAB_HOME && !searching)
                heroPager.setCurrentItem((heroPager.getCurrentItem() + 1) % heroCount, true);
            ui.postDelayed(this, 5500); } };
        ui.postDelayed(heroTicker, 5500);
    }

    /**
     * Removes the posted runnable and forgets it. When no ticker is running, it does nothing.
     */
    private void stopHeroTicker() {
        if (heroTicker != null) ui.removeCallbacks(heroTicker);
        heroTicker = null;
    }

    /**
     * Opens the search row with focus and the soft keyboard, or closes it. Closing while results
     * are shown calls showTab, which puts the current tab back in their place.
     */
    private void toggleSearch() {
        if (searchRow.getVisibility() == View.GONE) { searchRow.setVisibility(View.VISIBLE); searchInput.requestFocus();
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT); }
        else { closeSearch(); if (searching) showTab(currentTab); }
    }

    /**
     * Hides and empties the search UI without leaving search mode; callers that must leave the
     * results call showTab afterwards. Clearing suggestionQuery makes any late suggestion reply
     * for the old text be dropped.
     */
    public void closeSearch() {
        searchRow.setVisibility(View.GONE); suggestionBox.setVisibility(View.GONE); searchInput.setText("");
        suggestionQuery = ""; hideKeyboard();
    }

    /**
     * Focus is cleared after the keyboard is hidden, so the field does not keep focus with the
     * keyboard closed.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Each call cancels the previous suggestion request. For a query of two or more characters,
     * with the search row on screen and no search running, it shows a placeholder and asks for up
     * to eight matches. Replies for any other query, or arriving after a search started, are
     * ignored. An error hides the box only if it belongs to the latest query.
     */
    public void updateSuggestions(String text) {
        final String query = text.trim(); suggestionQuery = query;
        if (suggestionCall != null) suggestionCall.cancel();
        if (query.length() < 2 || !searchRow.isShown() || searching) {
            suggestionBox.setVisibility(View.GONE); return; }
        suggestionBox.setVisibility(View.VISIBLE); suggestionBox.removeAllViews();
        suggestionBox.addView(Ui.text(this, "Searching for " + query + "…", 12, Ui.MUTED, false));
        suggestionCall = MovieBox.search(query, 1, 8, new MovieBox.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) {
                if (!query.equals(suggestionQuery) || searching) return; List<Title> items = new ArrayList<>();
                Title.collect(data, items, new HashSet<>());
                suggestionBox.removeAllViews(); int shown = 0;
                for (final Title item : items) {
                    // At most eight rows are shown, each with the title plus the year when one
                    // exists. Tapping a row puts the title in the field, moves the cursor to its
                    // end, and runs a full search.
                    if (shown++ >= 8) break; TextView row = Ui.text(MainActivity.this, item.title + (item.year.isEmpty() ? "" : "  ·  " + item.year), 14, Color.WHITE, true);
                    row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END);
                    row.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 11),
                            Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 11));
                    row.setOnClickListener(v -> { searchInput.setText(item.title);
                        searchInput.setSelection(searchInput.length()); doSearch(); });
                    // A reply with no titles hides the box instead of leaving the placeholder
                    // showing.
                    suggestionBox.addView(row); } suggestionBox.setVisibility(shown == 0 ? View.GONE : View.VISIBLE); }
            @Override public void onError(String error) { if (query.equals(suggestionQuery))
                suggestionBox.setVisibility(View.GONE); }
        });
    }

    /**
     * Runs a full search for the trimmed field text, up to 30 results, into the grid. An empty
     * query only closes the keyboard and suggestions. selectTab(-1) clears the tab highlights
     * while results show. The retry message reruns doSearch with whatever text the field then
     * holds.
     */
    public void doSearch() {
        final String query = searchInput.getText().toString().trim(); hideKeyboard(); suggestionBox.setVisibility(View.GONE);
        if (query.isEmpty()) return; searching = true; AppLoader.show(this, "Searching…"); selectTab(-1); stopHeroTicker();
        if (searchCall != null) searchCall.cancel(); homeScroll.setVisibility(View.GONE);
        // Only some content views are hidden here; showGrid or showMessage hides the rest when the
        // reply arrives.
        grid.setVisibility(View.GONE); downloadsView.view().setVisibility(View.GONE); footballView.view().setVisibility(View.GONE);
        message.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
        searchCall = MovieBox.search(query, 1, 30, new MovieBox.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) { if (isFinishing() || isDestroyed()) return;
                List<Title> items = new ArrayList<>(); Title.collect(data, items, new HashSet<>());
                showGrid(items, "No results for \"" + query + "\"."); }
            @Override public void onError(String error) { if (isFinishing() || isDestroyed()) return;
                showMessage(error + "\n\nTap to retry", MainActivity.this::doSearch); }
        });
    }

    /**
     * Opens the detail screen with the title's id, name and cover as extras.
     */
    public void openDetail(Title item) {
        Intent intent = new Intent(this, DetailActivity.class); intent.putExtra("id", item.id);
        intent.putExtra("title", item.title); intent.putExtra("cover", item.cover); startActivity(intent);
    }

    /**
     * A title without a playable resource only gets a toast. Series start at season 1, episode 1;
     * movies pass 0 for both, and the path is always empty.
     */
    public void playNow(Title item) {
        if (!item.hasResource) { Toast.makeText(this, "Not available to watch yet.", Toast.LENGTH_SHORT).show(); return; }
        Intent intent = new Intent(this, PlayerActivity.class); intent.putExtra("id", item.id); intent.putExtra("path", "");
        intent.putExtra("title", item.title); intent.putExtra("se", item.isSeries ? 1 : 0);
        intent.putExtra("ep", item.isSeries ? 1 : 0); startActivity(intent);
    }

    /**
     * Plays a finished download. A missing file gives a toast. Audio-only items and .m4a files go
     * to the shared music player. Everything else opens the player with the local file URI,
     * subtitles, its progress key, the title's other downloaded episodes, and any alternate audio
     * versions.
     */
    public void playDownloaded(DownloadItem item) {
        File file = Downloads.finalFile(this, item); if (!file.exists()) {
            Toast.makeText(this, "The file is missing. Delete it and download again.", Toast.LENGTH_LONG).show(); return; }
        if (item.audioOnly || file.getName().toLowerCase(Locale.ROOT).endsWith(".m4a")) {
            MusicPlayer.get(this).playLocalAudio(file, item.title);
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class); intent.putExtra("url", Uri.fromFile(file).toString());
        intent.putExtra("title", item.title); intent.putExtra("id", item.subjectId);
        intent.putExtra("se", item.se); intent.putExtra("ep", item.ep);
        intent.putExtra("subs", Downloads.subsForPlayback(item));
        intent.putExtra("progressKey", WatchProgress.key(item.subjectId, item.se, item.ep));
        intent.putExtra("offlineQueue", offlineEpisodeQueue(item));
        intent.putExtra("audioVariants", offlineAudioVariants(item));
        startActivity(intent);
    }

    /**
     * Returns a JSON array of every completed, non-audio, still-present episode of the same title,
     * sorted by season and then episode, with the current item included. Movies (season or episode
     * 0) and items with no subject id get an empty array. For example, downloads S2E1, S1E3 and
     * S1E1 come out as S1E1, S1E3, S2E1.
     */
    private String offlineEpisodeQueue(DownloadItem current) {
        JSONArray queue = new JSONArray();
        if (current == null || current.se <= 0 || current.ep <= 0 || current.subjectId.isEmpty()) return queue.toString();
        List<DownloadItem> episodes = new ArrayList<>();
        for (DownloadItem item : DownloadStore.all(this))
            if (item.status == DownloadItem.COMPLETED && item.se > 0 && item.ep > 0
                    && item.subjectId.equals(current.subjectId) && !item.audioOnly
                    && Downloads.finalFile(this, item).exists()) episodes.add(item);
        episodes.sort((a, b) -> Integer.compare(a.se, b.se) != 0
                ? Integer.compare(a.se, b.se) : Integer.compare(a.ep, b.ep));
        // When an entry's JSON fails to build it is skipped, and the remaining episodes are still
        // added.
        for (DownloadItem item : episodes)
            try {
                File file = Downloads.finalFile(this, item);
                queue.put(new JSONObject()
                        .put("id", item.subjectId)
                        .put("url", Uri.fromFile(file).toString())
                        .put("title", item.title)
                        .put("subs", Downloads.subsForPlayback(item))
                        .put("progressKey", WatchProgress.key(item.subjectId, item.se, item.ep))
                        .put("se", item.se).put("ep", item.ep));
            } catch (Exception ignored) { }
        return queue.toString();
    }

    /**
     * Collects every completed, non-audio, present download that shares the current item's
     * audioGroup, the current item included. Each entry carries a label (Audio when none is set)
     * and its own episode queue. An empty group gives an empty array.
     */
    private String offlineAudioVariants(DownloadItem current) {
        JSONArray variants = new JSONArray();
        if (current == null || current.audioGroup.isEmpty()) return variants.toString();
        for (DownloadItem item : DownloadStore.all(this))
            if (current.audioGroup.equals(item.audioGroup)
                    && item.status == DownloadItem.COMPLETED
                    && !item.audioOnly
                    && Downloads.finalFile(this, item).exists()) {
                try {
                    File file = Downloads.finalFile(this, item);
                    variants.put(new JSONObject()
                            .put("id", item.subjectId)
                            .put("url", Uri.fromFile(file).toString())
                            .put("title", item.title)
                            .put("subs", Downloads.subsForPlayback(item))
                            .put("progressKey", WatchProgress.key(item.subjectId, item.se, item.ep))
                            .put("se", item.se).put("ep", item.ep)
                            .put("audioLabel", item.audioLabel.isEmpty() ? "Audio" : item.audioLabel)
                            .put("episodeQueue", offlineEpisodeQueue(item)));
                } catch (Exception ignored) { }
            }
        return variants.toString();
    }

    /**
     * The single-item entry runs through the same checks and dialog as a multi-selection.
     */
    public void requestSave(DownloadItem item) { requestSave(Collections.singletonList(item)); }

    /**
     * Filters the selection down to items that can be saved. It asks about subtitles only when at
     * least one of them has subtitles to export; otherwise it saves video only. Cancel in the
     * dialog drops the whole request.
     */
    private void requestSave(List<DownloadItem> selected) {
        if (selected == null || selected.isEmpty()) return;
        List<DownloadItem> ready = new ArrayList<>();
        // Only COMPLETED items that are not yet saved and not currently saving are offered.
        for (DownloadItem item : selected)
            if (item != null && item.status == DownloadItem.COMPLETED
                    && item.savedPath.isEmpty() && !item.saving)
                ready.add(item);
        if (ready.isEmpty()) {
            Toast.makeText(this, "No unsaved completed downloads selected.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean hasSubtitle = false;
        for (DownloadItem item : ready)
            if (Downloads.hasSubtitlesToExport(item)) { hasSubtitle = true; break; }
        if (!hasSubtitle) {
            continueSaveToPhone(ready, false);
            return;
        }
        // The wording depends on whether one or several downloads are being saved; the choice made
        // applies to all of them.
        String message = ready.size() == 1
                ? "Subtitles are available for this video. Choose whether to "
                + "copy them to your phone. In-app subtitles will remain available either way."
                : "Subtitles are available for some selected videos. Choose whether "
                + "to copy available subtitle files with the videos. This choice applies "
                + "to all selected downloads. In-app subtitles will remain available either way.";
        new AlertDialog.Builder(this)
                .setTitle("Save subtitles to phone?")
                .setMessage(message)
                .setPositiveButton("Video + subtitles", (dialog, which) ->
                        continueSaveToPhone(ready, true))
                .setNeutralButton("Video only", (dialog, which) ->
                        continueSaveToPhone(ready, false))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE. Without that
     * grant, the items and the subtitle choice are parked and the permission launcher resumes the
     * save. From Android 10 onward no check is made here.
     */
    private void continueSaveToPhone(List<DownloadItem> items, boolean includeSubtitles) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingSave = null; pendingSaveItems = items;
            pendingSaveIncludeSubtitles = includeSubtitles;
            storagePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        saveToPhone(items, includeSubtitles);
    }

    /**
     * The overloads wrap a single item in a list and skip a null item. Subtitles are off unless
     * includeSubtitles is passed.
     */
    private void saveToPhone(DownloadItem item) {
        if (item != null) saveToPhone(Collections.singletonList(item), false);
    }

    private void saveToPhone(List<DownloadItem> selected) {
        saveToPhone(selected, false);
    }

    private void saveToPhone(DownloadItem item, boolean includeSubtitles) {
        if (item != null) saveToPhone(Collections.singletonList(item), includeSubtitles);
    }

    /**
     * Marks each savable item as saving, with zero progress and its file size as the total,
     * refreshes the store once, then queues one export per item on PHONE_EXPORTS. Items that are
     * already saved, already saving, or not completed are skipped, so a repeated tap does not
     * start a second copy. Counters shared by the tasks produce one summary toast when the last
     * task ends.
     */
    private void saveToPhone(List<DownloadItem> selected, boolean includeSubtitles) {
        List<DownloadItem> ready = new ArrayList<>();
        for (DownloadItem item : selected) {
            if (item == null || item.status != DownloadItem.COMPLETED
                    || !item.savedPath.isEmpty() || item.saving) continue;
            // The flags are set on the UI thread before any task is queued, so an immediate second
            // call already sees these items as saving.
            item.saving = true; item.savingBytes = 0;
            item.savingTotal = Downloads.finalFile(this, item).length();
            item.savingSpeed = 0; ready.add(item);
        }
        if (ready.isEmpty()) return;
        DownloadStore.touch(this, false);
        Toast.makeText(this, (ready.size() == 1 ? "Saving to your phone"
                : "Saving " + ready.size() + " downloads")
                + " — progress is shown on each download.",
                Toast.LENGTH_SHORT).show();
        // The background tasks use the application context for the export and for store updates.
        final Context context = getApplicationContext();
        // pending counts down as tasks finish in any order, and whichever task reaches 0 posts the
        // toast. For example, 3 items with one failure give 2 saved to your phone; 1 failed.
        AtomicInteger pending = new AtomicInteger(ready.size());
        AtomicInteger saved = new AtomicInteger(0), failed = new AtomicInteger(0);
        for (DownloadItem item : ready) PHONE_EXPORTS.execute(() -> {
            // Speed is sampled at most every 0.4 s; the store is refreshed at most every 0.3 s
            // until the copy completes.
            long[] lastMark = {0}, lastBytes = {0}, lastTouch = {0};
            try {
                // The progress callback updates the item in place. One-element arrays hold this
                // task's timing state because lambdas can only capture effectively final
                // variables.
                item.savedPath = Downloads.exportToPhone(context, item, (done, total) -> {
                    item.savingBytes = done; item.savingTotal = total;
                    long now = System.nanoTime(); if (lastMark[0] == 0) {
                        lastMark[0] = now; lastBytes[0] = done; }
                    else if (now - lastMark[0] >= 400_000_000L) {
                        // Speed is the bytes since the last sample divided by the elapsed seconds;
                        // 8,000,000 bytes over 0.5 s gives 16,000,000 bytes per second. The first
                        // callback only sets the baseline.
                        item.savingSpeed = (done - lastBytes[0])
                                / ((now - lastMark[0]) / 1_000_000_000d);
                        lastMark[0] = now; lastBytes[0] = done; }
                    // Besides the 0.3 s throttle, the first callback and any callback where done
                    // reaches total also refresh the store.
                    if (lastTouch[0] == 0 || now - lastTouch[0] >= 300_000_000L
                            || done >= total) {
                        lastTouch[0] = now; DownloadStore.touch(context, false); }
                }, includeSubtitles);
                // savedPath is assigned only when exportToPhone returns. After an exception it
                // keeps its earlier empty value, so the item can be offered for saving again.
                saved.incrementAndGet();
            } catch (Exception e) { failed.incrementAndGet(); }
            finally {
                // Runs after success and after failure: it clears the saving state and refreshes
                // the store with true, unlike the throttled updates above.
                item.saving = false; item.savingSpeed = 0;
                DownloadStore.touch(context, true);
                if (pending.decrementAndGet() == 0) runOnUiThread(() -> Toast.makeText(this,
                        saved.get() + " saved to your phone"
                        + (failed.get() > 0 ? "; " + failed.get() + " failed" : ""),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Restarts the download list updates and the update dialog's resume handling and rechecks
     * connectivity. My List is refreshed. On Home, rows are rebuilt for changed watch progress and
     * the hero rotation stopped in onPause is restarted.
     */
    @Override protected void onResume() {
        super.onResume(); downloadsView.start(); updateDialog.onResume(); updateOfflineBanner();
        if (currentTab == TAB_LIST && !searching) showTab(TAB_LIST);
        else if (currentTab == TAB_HOME && homeLoaded && !searching) {
            // Watch progress may have changed while away; rebuild the home rows.
            if (homeData != null) refreshHomeWatchProgress();
            startHeroTicker();
        }
    }

    /** Rebuilds the home rows in place, keeping the scroll position, so changed progress appears. */
    private void refreshHomeWatchProgress() {
        if (homeData == null || homeContent == null) return;
        // The scroll offset is read before renderHome replaces the content. It is restored in a
        // posted runnable so that it applies after the new views are laid out.
        final int top = homeScroll.getScrollY();
        renderHome(homeData);
        homeScroll.post(new Runnable() {
            @Override public void run() { homeScroll.scrollTo(0, top); } });
    }

    /**
     * Checks live football notifications on every start. The open notification repeats only after
     * a stop more than 60 s ago; a stoppedAt of 0 means there was no earlier stop.
     */
    @Override protected void onStart() {
        super.onStart(); LiveFootballNotifications.checkNow(this);
        if (stoppedAt != 0 && System.currentTimeMillis() - stoppedAt > 60_000L)
            MovieNotificationReceiver.notifyOnOpen(this);
    }
    /**
     * A stop caused by a rotation or other configuration change is not counted as leaving.
     */
    @Override protected void onStop() { if (!isChangingConfigurations()) stoppedAt = System.currentTimeMillis();
        super.onStop(); }
    /**
     * Handles only the notification request made in onCreate with code 4203. Once it is granted,
     * it runs the open notification and the live football check right away.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4203 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MovieNotificationReceiver.notifyOnOpen(this);
            LiveFootballNotifications.checkNow(this);
        }
    }
    /**
     * Stops the download list updates and the hero rotation while the screen is not in front.
     */
    @Override protected void onPause() { downloadsView.stop(); stopHeroTicker(); super.onPause(); }
    /**
     * Saves the three values onCreate restores, under the same keys.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("main_current_tab", currentTab);
        outState.putInt("main_tab_before_downloads", tabBeforeDownloads);
        outState.putBoolean("main_return_to_previous_activity",
                returnToPreviousActivity); super.onSaveInstanceState(outState); }
    /**
     * Releases the feature views and the update dialog, cancels the update check, and unregisters
     * the network callback while ignoring errors. It then stops the ticker and cancels the home
     * feed and search requests. Phone exports run on the static pool with the application context.
     */
    @Override protected void onDestroy() { if (miniMusicPlayer != null) miniMusicPlayer.release();
        footballView.release(); sportStreamView.release(); novelView.release();
        updateDialog.release(); if (updateCheck != null) updateCheck.cancel();
        if (netCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ((ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) { } }
        stopHeroTicker(); for (MovieBox.Handle call : handles) call.cancel();
        if (searchCall != null) searchCall.cancel(); super.onDestroy(); }
    /**
     * Holds the outcome of one home feed request: parsed data on success or the error text on
     * failure. finishHome reads both.
     */
    private static final class HomeState { Title.HomeData home; String error; }
}
