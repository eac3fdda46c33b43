/*
 * Robolectric tests that drive the app's schema screens against a stub HTTP server started for
 * each test. Each test seeds data through call, publish and signIn, then opens screens from the
 * intents the previous screen started (next, then open), and polls the main looper with waitFor
 * until an asynchronous answer shows on screen. The helpers find the schema tab's list, strip the
 * header/footer wrapper from adapters, build rows straight from an adapter, and stand in for
 * scrolls and finger taps. Some tests point the static HttpManager.SERVER at a dead or silent port
 * to force failures; each one sets it back to the stub server before the steps that must succeed.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.call;
import static com.norlador.microhealth.AppTestSupport.next;
import static com.norlador.microhealth.AppTestSupport.open;
import static com.norlador.microhealth.AppTestSupport.enc;
import static com.norlador.microhealth.AppTestSupport.signIn;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.norlador.microhealth.db.SchemaDAO;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.PrescriptionItemModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.AddDrugItemActivity;
import com.norlador.microhealth.ui.AllSchemaPlateActivity;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.LoginChooseActivity;
import com.norlador.microhealth.ui.MaterialDetailActivity;
import com.norlador.microhealth.ui.MaterialListActivity;
import com.norlador.microhealth.ui.PersonalHomeActivity;
import com.norlador.microhealth.ui.SchemaCoverActivity;
import com.norlador.microhealth.ui.SchemaCreator0Activity;
import com.norlador.microhealth.ui.SchemaCreator1Activity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SchemaManagerActivity;
import com.norlador.microhealth.ui.SchemaPlateActivity;
import com.norlador.microhealth.ui.SchemaUserListActivity;
import com.norlador.microhealth.ui.SendCommentActivity;
import com.norlador.microhealth.ui.SettingHomeActivity;
import com.norlador.microhealth.ui.ShowBigImage2Activity;
import com.norlador.microhealth.ui.SplashActivity;
import com.norlador.microhealth.ui.fragment.SchemaFragment;
import com.norlador.microhealth.ui.widget.ScrollChangedScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.MD5Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Issue 8: schemas on the home tab, by category, collected, created, managed, read; prescriptions. */
@RunWith(RobolectricTestRunner.class)
public class Issue8SchemasTest {
    /**
     * Started before and stopped after every test method; its port is what HttpManager.SERVER is
     * set back to after a forced failure.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /** The home screen with its schema tab shown, once the tab's first page is there. */
    private static HomeActivity schemaTab() {
        // Tapping skip on the chooser starts HomeActivity; next returns the intent that the tap
        // started, and open builds the activity from it.
        LoginChooseActivity choose = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        choose.findViewById(R.id.skip_btn).performClick();
        HomeActivity home = open(HomeActivity.class, next(choose));
        home.findViewById(R.id.tab_schema).performClick();
        // rows returns -1 until the container holds a SchemaFragment with a list, so this wait
        // ends only once the tab's first page has rows.
        waitFor(() -> rows(tab(home), R.id.list) > 0);
        return home;
    }

    private static View tab(HomeActivity home) {
        // Null while the home container shows another tab; rows turns that null into -1.
        Fragment tab = home.getFragmentManager().findFragmentById(R.id.home_container);
        return tab instanceof SchemaFragment ? tab.getView() : null;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The data rows of the list (the loading footer left out). */
    private static int rows(View root, int id) {
        // Returns -1 when the root or the list is missing. Otherwise it counts the unwrapped
        // adapter, so a list with 10 rows plus its loading footer gives 10, not 11.
        AdapterView<?> list = root == null ? null : (AdapterView<?>) root.findViewById(id);
        return list == null ? -1 : adapter(list).getCount();
    }

    private static Adapter adapter(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        // Lists with a footer are wrapped in a HeaderViewListAdapter; the wrapped adapter holds
        // only the data rows, so positions and counts match the data.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static SchemaModel item(View root, int id, int position) {
        // The position counts data rows only, because adapter strips the footer wrapper.
        return (SchemaModel) adapter((AdapterView<?>) root.findViewById(id)).getItem(position);
    }

    /** Taps the view id in the row at position, as built by the list's adapter. */
    private static void tapInRow(AdapterView<?> list, int position, int id) {
        // A null convertView makes the adapter build a new row bound to that position. The click
        // then runs that row's own listener, even for a row that is not on screen.
        adapter(list).getView(position, null, list).findViewById(id).performClick();
    }

    private static int publish(String name, int label) throws Exception {
        // Posts one schema with a fixed cover and a single prescription item, and returns the id
        // the server assigns (data.id). The label argument is sent as the labels field.
        return call("POST", "/controller/schema/publish", "name=" + enc(name) + "&cover=cover_1.png&labels=" + label
                + "&spi.name=" + enc("甘草") + "&spi.weight=3&spi.unit=" + enc("克")).getAsJsonObject("data").get("id").getAsInt();
    }

    /** Scrolls the list to its end, as a finger stopping on the last row does. */
    private static void scrollToEnd(ListView list) {
        // Robolectric does not scroll, so the list's own scroll listener is read by reflection and
        // called by hand. onScroll with first visible 0 and a visible count equal to the total
        // marks the last row as visible. The idle state that follows is what starts the next page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, list.getCount(), list.getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The list's loading footer, the last row of the list. */
    private static View footer(ListView list) {
        // Uses the wrapped adapter, whose last position is the footer. HeaderViewListAdapter hands
        // back the footer view itself, so text set on it later can be read from the returned view.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Taps the loading footer on screen with a finger, and lets the tap land. */
    private static void tapFooter(ListView list) {
        // The last child laid out is the footer. x and y are its centre in the list's coordinates,
        // so the down/up pair lands on it.
        View footer = list.getChildAt(list.getChildCount() - 1);
        float x = footer.getWidth() / 2f;
        float y = footer.getTop() + footer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click runs from a posted message after ACTION_UP; idling one second lets it run
        // before the caller checks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Asks for the next page offline, then with the server out of reach, and then as usual: the
     * footer tells each failure and the last try brings the list to total rows.
     */
    private static void nextPageAfterFailures(Activity a, ListView list, Runnable scroll, int total) throws Exception {
        // Each network known to the shadow is set to DISCONNECTED. The original NetworkInfo
        // objects are kept so they can be put back afterwards.
        ConnectivityManager connectivity = a.getSystemService(ConnectivityManager.class);
        NetworkInfo[] networks = connectivity.getAllNetworkInfo();
        for (NetworkInfo network : networks) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // With no network, the footer must show network_unavailable at once. No request is waited
        // for.
        scroll.run();
        TextView info = (TextView) footer(list).findViewById(R.id.load_info);
        assertEquals(a.getString(R.string.network_unavailable), info.getText().toString());
        // Puts back every original network, so the next try gets past the connectivity check and
        // reaches HTTP.
        for (NetworkInfo network : networks) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        }
        String server = HttpManager.SERVER;
        // Port 0 gives a free port. The socket closes at the end of the try block, so requests to
        // that port are refused and the footer shows load_error.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpManager.SERVER = "http://127.0.0.1:" + closed.getLocalPort();
        }
        scroll.run();
        waitFor(() -> info.getText().toString().equals(a.getString(R.string.load_error)));
        // Restored before the third try, which must load the page and bring the unwrapped count to
        // total.
        HttpManager.SERVER = server;
        scroll.run();
        waitFor(() -> adapter(list).getCount() == total);
    }

    @Test
    public void schemaListsLoadTheNextPageAfterAnOfflineTryAndAFailedOne() throws Exception {
        // This user publishes 11 schemas. The tab's total of 15 counts them along with the schemas
        // the stub server already holds.
        UserModel me = signIn("86", "13900000089", "abc123");
        for (int i = 0; i < 11; i++) {
            publish("方案" + i, 11);
        }
        HomeActivity home = schemaTab();
        // The tab's next page is driven by the scroll view's listener rather than the list's, so
        // onScrollToBottom stands in for the scroll.
        ScrollChangedScrollView.OnScrollViewChangedListener scroll =
                ReflectionHelpers.getField(tab(home).findViewById(R.id.scroll_view), "mListener");
        nextPageAfterFailures(home, (ListView) tab(home).findViewById(R.id.list), scroll::onScrollToBottom, 15);

        shadowOf(home).clickMenuItem(R.id.manage_schema);
        // The manager lists only this user's 11 schemas: a first page of 10, then 11 once the next
        // page loads.
        SchemaManagerActivity manager = open(SchemaManagerActivity.class, next(home));
        ListView mine = (ListView) manager.findViewById(R.id.list);
        waitFor(() -> adapter(mine).getCount() == 10);
        nextPageAfterFailures(manager, mine, () -> scrollToEnd(mine), 11);

        // The same paging is checked on the list of one user's schemas, opened for this user by
        // the userId extra.
        SchemaUserListActivity owner = open(SchemaUserListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SchemaUserListActivity.class).putExtra("userId", me.userId.intValue()));
        ListView theirs = (ListView) owner.findViewById(R.id.list);
        waitFor(() -> adapter(theirs).getCount() == 10);
        nextPageAfterFailures(owner, theirs, () -> scrollToEnd(theirs), 11);
    }

    /** Stops the window of a screen that another covers (Robolectric leaves it laying out). */
    private static void stopWindow(Activity covered) {
        // The decor view's parent is the window's root. Marking it stopped keeps the covered
        // screen from laying out while the test works on the screen above it.
        ReflectionHelpers.callInstanceMethod(covered.getWindow().getDecorView().getParent(), "setWindowStopped",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private static String plateImage(AdapterView<?> plates, int position) {
        // The cache file name the app uses for a category image: generatePassword of the image
        // field plus ".png". Tests create or fill that file to control what the cell finds in the
        // cache.
        return MD5Utils.generatePassword(((Category) plates.getItemAtPosition(position)).image) + ".png";
    }

    /** Runs the main looper until every request of the queue has had its answer. */
    private static void answered(RequestQueue queue) {
        // Volley keeps each request in mCurrentRequests until it finishes and guards the set by
        // locking on it. Locking here reads it safely from the test thread.
        Set<?> pending = ReflectionHelpers.getField(queue, "mCurrentRequests");
        waitFor(() -> {
            synchronized (pending) {
                return pending.isEmpty();
            }
        });
    }

    @Test
    public void schemaTabShowsBannersCategoriesAndLatestPagesAndKeepsTheCollectStateOfARow() throws Exception {
        // 8 new schemas plus those the server holds make 12 rows: 10 on the first page and 2 after
        // the scroll.
        signIn("86", "13900000081", "abc123");
        for (int i = 0; i < 8; i++) {
            publish("方案" + i, 11);
        }
        HomeActivity home = schemaTab();
        ViewPager banners = (ViewPager) tab(home).findViewById(R.id.img_pager);
        // Banners arrive by their own request, so the wait is for the pager's adapter to reach two
        // pages.
        waitFor(() -> banners.getAdapter().getCount() == 2);
        assertTrue(((AdapterView<?>) tab(home).findViewById(R.id.recommend_label_gv)).getCount() <= 6);
        assertEquals(10, rows(tab(home), R.id.list));
        ScrollChangedScrollView.OnScrollViewChangedListener scroll =
                ReflectionHelpers.getField(tab(home).findViewById(R.id.scroll_view), "mListener");
        scroll.onScrollToBottom();
        waitFor(() -> rows(tab(home), R.id.list) == 12);
        // Each id must be greater than the next one, across the page boundary too, so the list
        // runs newest first with no repeats.
        for (int i = 1; i < 12; i++) {
            assertTrue(item(tab(home), R.id.list, i - 1).schemaId > item(tab(home), R.id.list, i).schemaId);
        }

        ((View) banners.getAdapter().instantiateItem(banners, 0)).performClick();
        // The banner's click must open the schema that the server's first schema banner targets.
        int target = call("GET", "/controller/banner/query", "location=schema").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("target_id").getAsInt();
        assertEquals(target, next(home).getIntExtra("schemaId", -1));
        ((ListView) tab(home).findViewById(R.id.list)).performItemClick(null, 11, 0);
        Intent intent = next(home);
        assertEquals(11, intent.getIntExtra("position", -1));
        // Unlike a closed socket, this one stays open and never answers, so the detail's load
        // hangs. Back must still finish the screen.
        try (ServerSocket silent = new ServerSocket(0)) { // back while the schema is on its way
            HttpManager.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            SchemaDetailActivity early = open(SchemaDetailActivity.class, intent);
            early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(early.isFinishing());
        }
        // Set back to the stub server so the second detail loads normally.
        HttpManager.SERVER = "http://127.0.0.1:" + server.port();
        SchemaDetailActivity detail = open(SchemaDetailActivity.class, intent);
        waitFor(() -> detail.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        // The collection option is disabled while its request runs; waiting until it is enabled
        // again means the answer has arrived.
        detail.findViewById(R.id.options_collection).performClick();
        waitFor(() -> detail.findViewById(R.id.options_collection).isEnabled());
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Hands the detail's result to the home screen as the framework would. The home screen
        // then must mark row 11 as collected.
        shadowOf(home).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(item(tab(home), R.id.list, 11).collection_id > 0);
    }

    @Test
    public void categoryCellAndTheMoreCellListTheCategorysSchemasPageByPage() throws Exception {
        signIn("86", "13900000082", "abc123");
        // 15 schemas under label 12, which later fill the first page of the category's plate list.
        for (int i = 0; i < 15; i++) {
            publish("食疗" + i, 12);
        }
        HomeActivity home = schemaTab();
        AdapterView<?> grid = (AdapterView<?>) tab(home).findViewById(R.id.recommend_label_gv);
        waitFor(() -> grid.getCount() > 0);
        // The first category cell opens its list with the tag "recipe".
        grid.performItemClick(null, 0, 0);
        assertEquals("recipe", next(home).getStringExtra("tag"));
        int more = -1;
        // Keeps the last position whose tag is "MORE"; more stays -1 if no cell has that tag.
        for (int i = 0; i < grid.getCount(); i++) {
            more = "MORE".equals(((Category) grid.getItemAtPosition(i)).tag) ? i : more;
        }
        grid.performItemClick(null, more, 0);
        // External storage is not mounted yet, so the plate cells find no cached images.
        AllSchemaPlateActivity all = open(AllSchemaPlateActivity.class, next(home)); // no storage: no images yet
        stopWindow(home);
        AdapterView<?> plates = (AdapterView<?>) all.findViewById(R.id.recommend_label_gv);
        // Mounting storage lets FileUtils use the cache directory for the image files created
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an unreadable file decodes to null
        // the first plate's image cached empty, as a failed write leaves it; the second's cached whole
        FileUtils.getCacheImageFile(plateImage(plates, 0));
        // Plate 1 gets a readable 100×100 PNG in its cache file, so its cell can draw it without a
        // download.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", FileUtils.getCacheImageFile(plateImage(plates, 1)));
        // the schema tab's cell and banner with an image cached empty fetch it again too
        assertEquals(plateImage(grid, 0), plateImage(plates, 0));
        // Building the grid cell and then the first banner page, each with an empty cache file,
        // starts a new download for each.
        grid.getAdapter().getView(0, null, grid);
        ViewPager banners = (ViewPager) tab(home).findViewById(R.id.img_pager);
        waitFor(() -> banners.getAdapter().getCount() == 2);
        FileUtils.getCacheImageFile(MD5Utils.generatePassword("banner_3.png") + ".png");
        FileUtils.getCacheImageFile(MD5Utils.generatePassword("banner_4.png") + ".png");
        banners.getAdapter().instantiateItem(banners, 0);
        // Drops the home screen's pending downloads, including the refetches just started.
        home.mQueue.cancelAll((RequestQueue.RequestFilter) request -> true); // Robolectric can't draw their RGB_565 answers
        // a cell reused for the second plate while the first one's image downloads again keeps the second
        View cell = plates.getAdapter().getView(0, null, plates);
        plates.getAdapter().getView(1, cell, plates);
        Drawable second = ((ImageView) cell.findViewById(R.id.img)).getDrawable();
        answered(all.mQueue);
        assertSame(second, ((ImageView) cell.findViewById(R.id.img)).getDrawable());
        // Tapping the first plate opens its schema list.
        plates.performItemClick(null, 0, 0);

        SchemaPlateActivity plate = open(SchemaPlateActivity.class, next(all));
        assertEquals("食疗", plate.getActionBar().getTitle());
        // This list's first page holds 15 rows, so position 15 in the wrapped adapter is the
        // footer.
        waitFor(() -> rows(root(plate), R.id.schema_list) == 15);
        ListView schemas = (ListView) plate.findViewById(R.id.schema_list);
        TextView footer = (TextView) schemas.getAdapter().getView(15, null, schemas).findViewById(R.id.load_info);
        // Adding a path makes the next-page request fail once, so the footer shows load_error
        // before the retry.
        HttpManager.SERVER += "/nowhere"; // the next page fails once
        scrollToEnd(schemas);
        waitFor(() -> plate.getString(R.string.load_error).equals(footer.getText().toString()));
        HttpManager.SERVER = "http://127.0.0.1:" + server.port();
        scrollToEnd(schemas);
        // The retry adds a 16th row, the server's schema 401, which is older than the 15 published
        // here.
        waitFor(() -> rows(root(plate), R.id.schema_list) == 16);
        assertEquals(401, item(root(plate), R.id.schema_list, 15).schemaId.intValue());
        ((ListView) plate.findViewById(R.id.schema_list)).performItemClick(null, 15, 0);
        // The row's SchemaModel goes to the next screen as a serializable extra.
        assertEquals("红枣桂圆茶", ((SchemaModel) next(plate).getSerializableExtra("schemaModel")).name);
    }

    @Test
    public void focusButtonOfARowCollectsAndUncollectsForAUserAndAsksAGuestToLogIn() throws Exception {
        HomeActivity home = schemaTab();
        ListView list = (ListView) tab(home).findViewById(R.id.list);
        tapInRow(list, 0, R.id.focus_btn);
        // A guest gets the login_first toast, no dialog stays open, and the row stays uncollected.
        assertEquals(home.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(item(tab(home), R.id.list, 0).collection_id);

        signIn("86", "13900000083", "abc123");
        tapInRow(list, 0, R.id.focus_btn);
        // Once signed in, the first tap collects, which sets collection_id on the row's model.
        waitFor(() -> item(tab(home), R.id.list, 0).collection_id != null);
        // A new row built from the updated model shows the button's collected text. A second tap
        // clears collection_id.
        Button button = (Button) adapter(list).getView(0, null, list).findViewById(R.id.focus_btn);
        assertEquals(home.getString(R.string.already_focus), button.getText().toString());
        tapInRow(list, 0, R.id.focus_btn);
        waitFor(() -> item(tab(home), R.id.list, 0).collection_id == null);
    }

    private static ListFragment menu(SchemaCreator0Activity step0, int container) {
        // The label chooser is a support dialog fragment found by its tag. Its child manager holds
        // a ListFragment of groups in container1 and one of labels in container2. Null while the
        // dialog is not shown.
        android.support.v4.app.Fragment dialog = step0.getSupportFragmentManager().findFragmentByTag("");
        return dialog == null ? null : (ListFragment) dialog.getChildFragmentManager().findFragmentById(container);
    }

    private static Object firstLabel(SchemaCreator0Activity step0) {
        ListFragment labels = menu(step0, R.id.container2);
        // Null until the label list has an adapter, so callers can wait for labels to load.
        return labels == null || labels.getListAdapter() == null ? null : labels.getListAdapter().getItem(0);
    }

    /** Opens the label chooser and picks the first label of the group. */
    private static void chooseLabel(SchemaCreator0Activity step0, int group, String label) {
        // Opens the chooser, picks the group, and waits until the first label shown is the
        // expected one, so the click lands on the new group's labels. It then picks that label and
        // waits for the dialog to close.
        step0.findViewById(R.id.label_container).performClick();
        waitFor(() -> firstLabel(step0) != null);
        menu(step0, R.id.container1).getListView().performItemClick(null, group, 0);
        waitFor(() -> label.equals(firstLabel(step0)));
        menu(step0, R.id.container2).getListView().performItemClick(null, 0, 0);
        waitFor(() -> step0.getSupportFragmentManager().findFragmentByTag("") == null);
    }

    /** Adds the first suggested medicine for the name, with the dose in the first suggested unit. */
    private static void addDrug(SchemaCreator1Activity step1, String name, String dose) {
        // The adapter's cursor is kept before typing. Typing a name must replace it with new
        // suggestions and close the old cursor.
        step1.findViewById(R.id.add_drug_btn).performClick();
        Intent intent = next(step1);
        AddDrugItemActivity add = open(AddDrugItemActivity.class, intent);
        Cursor first = ((CursorAdapter) ((ListView) add.findViewById(R.id.tip_drug_listview)).getAdapter()).getCursor();
        ((EditText) add.findViewById(R.id.drug_name_et)).setText(name);
        assertTrue(first.isClosed());
        ((ListView) add.findViewById(R.id.tip_drug_listview)).performItemClick(null, 0, 0);
        ((EditText) add.findViewById(R.id.drug_unit_et)).setText(dose);
        ((ListView) add.findViewById(R.id.tip_unit_listview)).performItemClick(null, 0, 0);
        shadowOf(add).clickMenuItem(R.id.save);
        // Delivers the add screen's result to step1 as the framework would, adding the drug to the
        // schema.
        shadowOf(step1).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    @Test
    public void createdSchemaUploadsItsCroppedCoverAndItsDetailShowsTwoLabelsAndTwoDrugs() throws Exception {
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1.3 s of main-looper time is enough for the splash to start the login chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(LoginChooseActivity.class.getName(), next(start).getComponent().getClassName());
        signIn("86", "13900000084", "abc123");
        HomeActivity home = schemaTab();
        shadowOf(home).clickMenuItem(R.id.create_schema);
        // The creator covers the home screen.
        stopWindow(home);
        // Mounted storage is needed for the cover cache and for the crop's output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SchemaCreator0Activity step0 = open(SchemaCreator0Activity.class, next(home));

        step0.findViewById(R.id.select_cover).performClick();
        Intent coverIntent = next(step0);
        SchemaCoverActivity covers = open(SchemaCoverActivity.class, coverIntent);
        AdapterView<?> grid = (AdapterView<?>) covers.findViewById(R.id.cover_sc);
        // The cover grid holds five cells; position 0 is the photo tile and position 1 is
        // cover_1.png.
        waitFor(() -> grid.getCount() == 5);
        // a cell reused for the photo tile while its cover downloads stays the photo tile
        answered(covers.mQueue);
        FileUtils.deleteCacheImageFile(MD5Utils.generatePassword("cover_1.png") + ".png");
        View cell = grid.getAdapter().getView(1, null, grid);
        grid.getAdapter().getView(0, cell, grid);
        answered(covers.mQueue);
        assertEquals(View.GONE, cell.findViewById(R.id.cover).getVisibility());
        // Tapping cover 1 opens its big image; selecting there returns the choice, and covers
        // passes "cover_1.png" on as imageName.
        grid.performItemClick(null, 1, 1);
        Intent big = next(covers);
        ShowBigImage2Activity bigImage = open(ShowBigImage2Activity.class, big);
        bigImage.findViewById(R.id.select_btn).performClick();
        shadowOf(covers).receiveResult(big, Activity.RESULT_OK, shadowOf(bigImage).getResultIntent());
        assertEquals("cover_1.png", shadowOf(covers).getResultIntent().getStringExtra("imageName"));

        // The cover screen is opened again to test the photo path: the photo tile shows a dialog,
        // and item 1 asks for an image from the gallery.
        covers = open(SchemaCoverActivity.class, coverIntent);
        ((AdapterView<?>) covers.findViewById(R.id.cover_sc)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = next(covers);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image comes back; covers must then ask to crop that same URI into a file
        // named by EXTRA_OUTPUT.
        shadowOf(covers).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = next(covers);
        assertEquals(picked, crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 400×400 PNG where the crop would write its result, so the upload has real bytes
        // to send.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", new File(cropped.getPath()));
        shadowOf(covers).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The cover choice, now the cropped file, is handed to the first creator step.
        shadowOf(step0).receiveResult(coverIntent, Activity.RESULT_OK, shadowOf(covers).getResultIntent());

        chooseLabel(step0, 0, "气虚");
        chooseLabel(step0, 1, "失眠");
        // Each chosen label adds one view to the container.
        assertEquals(2, ((ViewGroup) step0.findViewById(R.id.label_container)).getChildCount());
        shadowOf(step0).clickMenuItem(R.id.nextStep);
        // With no name, next step shows schema_name_empty and starts nothing.
        assertEquals(step0.getString(R.string.schema_name_empty), ShadowToast.getTextOfLatestToast());
        assertNull(next(step0));
        ((EditText) step0.findViewById(R.id.schema_name)).setText("黄芪枸杞茶");
        shadowOf(step0).clickMenuItem(R.id.nextStep);

        SchemaCreator1Activity step1 = open(SchemaCreator1Activity.class, next(step0));
        addDrug(step1, "黄", "10");
        addDrug(step1, "枸杞", "15");
        ((EditText) step1.findViewById(R.id.take_method)).setText("水煎服");
        ((EditText) step1.findViewById(R.id.take_note)).setText("感冒时停用");
        ((EditText) step1.findViewById(R.id.introduction)).setText("补气明目");
        shadowOf(step1).clickMenuItem(R.id.save);
        // Saving posts the schema and finishes step1 once the server answers; the detail of the
        // new schema is started next.
        waitFor(step1::isFinishing);

        SchemaDetailActivity detail = open(SchemaDetailActivity.class, next(step1));
        assertEquals("黄芪枸杞茶", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The two labels are joined by two spaces.
        assertEquals("气虚  失眠", ((TextView) detail.findViewById(R.id.labels)).getText().toString());
        Adapter drugs = ((ListView) detail.findViewById(R.id.drug_list)).getAdapter();
        assertEquals(2, drugs.getCount());
        // The drugs come back as the first suggestions for the typed names, with the second dose
        // kept as "15".
        assertEquals("黄芪", ((PrescriptionItemModel) drugs.getItem(0)).name);
        assertEquals("枸杞子", ((PrescriptionItemModel) drugs.getItem(1)).name);
        assertEquals("15", ((PrescriptionItemModel) drugs.getItem(1)).weight);
        int id = detail.getIntent().getIntExtra("schemaId", -1);
        // The new schema is also stored in the local database under its server id.
        assertNotNull(new SchemaDAO(detail.getDBHelper()).getBySchemaId(id));
        String cover = call("GET", "/controller/schema/info/" + id, "")
                .getAsJsonObject("data").get("cover").getAsString();
        // The server's cover name is turned into a file URL. The uploaded file must exist and
        // match the cropped file's length.
        HttpURLConnection file = (HttpURLConnection) new URL(CommonUtils.getQiniuUrl(cover)).openConnection();
        assertEquals(200, file.getResponseCode());
        assertEquals(new File(cropped.getPath()).length(), file.getContentLengthLong());
    }

    /** Long-presses the first row on screen and returns whether its delete button is open. */
    private static SwipeLayout.Status longPressFirstRow(ListView list) {
        // The row is read before the long press so its status can be checked after the slide.
        SwipeLayout row = (SwipeLayout) list.getChildAt(0).findViewById(R.id.swipe);
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric does not draw, so computeScroll is called once to finish the slide after the
        // looper has idled.
        row.computeScroll(); // as the next frame's draw does, once the slide's time is over
        return row.getOpenStatus();
    }

    @Test
    public void managerDeletesOneOfMySchemasAndUncollectsACollectedOne() throws Exception {
        signIn("86", "13800000003", "abc123");
        // This seeded user owns schemas 403 and 404 and collects 401.
        call("POST", "/controller/collection/collect", "targetId=401&type=schema");
        HomeActivity home = schemaTab();
        shadowOf(home).clickMenuItem(R.id.manage_schema);
        SchemaManagerActivity manager = open(SchemaManagerActivity.class, next(home));
        // Own schemas are listed newest first, so 404 leads.
        waitFor(() -> rows(root(manager), R.id.list) == 2);
        assertEquals(404, item(root(manager), R.id.list, 0).schemaId.intValue());
        ListView mine = (ListView) manager.findViewById(R.id.list);
        // A tap on the loading footer must not open any screen.
        tapFooter(mine);
        assertNull(next(manager));
        // On the user's own list, a long press slides a row open to its delete button.
        assertEquals(SwipeLayout.Status.Open, longPressFirstRow(mine));
        // A row made for the second schema, reused for the first: delete acts on the one it shows.
        View reused = adapter(mine).getView(1, null, mine);
        adapter(mine).getView(0, reused, mine).findViewById(R.id.delete).performClick();
        waitFor(() -> rows(root(manager), R.id.list) == 1);
        assertEquals(403, item(root(manager), R.id.list, 0).schemaId.intValue());
        assertTrue(call("GET", "/controller/schema/info/404", "").get("code").getAsInt() != 0);

        // The collected tab lists 401; delete there uncollects it, leaving the server's collection
        // list empty.
        manager.findViewById(R.id.collection_schema).performClick();
        waitFor(() -> rows(root(manager), R.id.list) == 1 && item(root(manager), R.id.list, 0).schemaId == 401);
        tapInRow((AdapterView<?>) manager.findViewById(R.id.list), 0, R.id.delete);
        waitFor(() -> rows(root(manager), R.id.list) == 0);
        assertEquals(0, call("GET", "/controller/collection/query/schema", "").getAsJsonArray("data").size());
    }

    private static boolean defaultAvatar(View row) {
        // True when the avatar drawable was made from the default avatar resource.
        return shadowOf(((ImageView) row.findViewById(R.id.creator_avatar)).getDrawable()).getCreatedFromResId() == R.drawable.icon_default_avatar;
    }

    @Test
    public void aCollectedRowRefilledForAnAuthorWithoutAvatarShowsTheDefaultAvatar() throws Exception {
        signIn("86", "13900000088", "abc123");
        // Collects a new schema by this user, who has no avatar, and the seeded schema 401, whose
        // author has one.
        for (int id : new int[]{publish("无头像方案", 11), 401}) {
            call("POST", "/controller/collection/collect", "targetId=" + id + "&type=schema");
        }
        HomeActivity home = schemaTab();
        shadowOf(home).clickMenuItem(R.id.manage_schema);
        SchemaManagerActivity manager = open(SchemaManagerActivity.class, next(home));
        // The manager opens on the user's own schemas (one) before switching to collected (two).
        waitFor(() -> rows(root(manager), R.id.list) == 1);
        manager.findViewById(R.id.collection_schema).performClick();
        waitFor(() -> rows(root(manager), R.id.list) == 2);
        ListView list = (ListView) manager.findViewById(R.id.list);
        // Position of 401 among the two collected rows; the order is not fixed.
        int seed = item(root(manager), R.id.list, 0).schemaId == 401 ? 0 : 1;
        AppTestSupport.waitForImages();
        // Clearing the memory cache after pending loads settle makes 401's avatar load again, so
        // it is still on its way when the row is refilled.
        ImageLoader.getInstance().clearMemoryCache();
        // A row filled for 401 and refilled for the other before 401's author's avatar arrives; then one filled after.
        View early = adapter(list).getView(1 - seed, adapter(list).getView(seed, null, list), list);
        AppTestSupport.waitForImages();
        View row = adapter(list).getView(seed, null, list);
        // A row filled for 401 after its avatar loads; refilling it for the author without an
        // avatar must show the default avatar at once.
        waitFor(() -> !defaultAvatar(row));
        adapter(list).getView(1 - seed, row, list);
        assertTrue(defaultAvatar(row));
        assertTrue(defaultAvatar(early));
    }

    @Test
    public void aLatestRowRefilledForAnAuthorWithoutAvatarKeepsTheDefaultAvatar() throws Exception {
        signIn("86", "13900000089", "abc123");
        publish("无头像方案", 11);
        HomeActivity home = schemaTab();
        ListView list = (ListView) tab(home).findViewById(R.id.list);
        AppTestSupport.waitForImages();
        ImageLoader.getInstance().clearMemoryCache();
        // A row filled for a seed schema and refilled for mine (the newest) before the seed author's avatar arrives.
        View early = adapter(list).getView(0, adapter(list).getView(rows(tab(home), R.id.list) - 1, null, list), list);
        AppTestSupport.waitForImages();
        assertTrue(defaultAvatar(early));
    }

    @Test
    public void usersSchemaListShowsTheirSchemasAndOpensOne() {
        PersonalHomeActivity page = open(PersonalHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalHomeActivity.class).putExtra("userId", 2));
        // The page loads user 2's profile; the nickname shows once it arrives.
        waitFor(() -> "张大夫".equals(((TextView) page.findViewById(R.id.nickname)).getText().toString()));
        page.findViewById(R.id.schema_more).performClick();
        SchemaUserListActivity list = open(SchemaUserListActivity.class, next(page));
        waitFor(() -> rows(root(list), R.id.list) == 2);
        assertEquals(2, item(root(list), R.id.list, 0).userId.intValue());
        assertEquals("张大夫", item(root(list), R.id.list, 1).userName);
        // On another user's list, a long press does not open the delete button.
        assertEquals(SwipeLayout.Status.Close, longPressFirstRow((ListView) list.findViewById(R.id.list)));
        tapFooter((ListView) list.findViewById(R.id.list));
        assertNull(next(list));
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 0);
        // A row tap opens the detail of that row's schema by id.
        assertEquals(item(root(list), R.id.list, 1).schemaId.intValue(), next(list).getIntExtra("schemaId", -1));
    }

    @Test
    public void detailShowsASchemaCollectsItAndItsPrescriptionAndKeepsASentComment() throws Exception {
        signIn("86", "13900000087", "abc123");
        for (int i = 0; i < 7; i++) {
            // Seven new comments on 401 go in front of the server's own comment on it.
            call("POST", "/controller/comment/publish", "targetId=401&type=schema&content=" + i);
        }
        HomeActivity home = schemaTab();
        ((ListView) tab(home).findViewById(R.id.list)).performItemClick(null, 3, 0);
        Intent intent = next(home);
        SchemaDetailActivity detail = open(SchemaDetailActivity.class, intent);
        ListView comments = (ListView) detail.findViewById(R.id.comment_listview);
        // The ListView counts its footer, so more than one item means comments have arrived. The
        // first page holds 6, newest ("6") first.
        waitFor(() -> comments.getAdapter().getCount() > 1);
        assertEquals(6, adapter(comments).getCount());
        assertEquals("6", ((CommentModel) comments.getAdapter().getItem(0)).content);
        ((PullToZoomScrollViewEx) detail.findViewById(R.id.scroll_view)).getPullRootView().fullScroll(View.FOCUS_DOWN);
        waitFor(() -> adapter(comments).getCount() == 8);
        assertEquals("红枣桂圆茶", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("气虚  阳虚", ((TextView) detail.findViewById(R.id.labels)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.drug_list)).getAdapter().getCount());
        assertEquals("红枣、桂圆加水煮二十分钟，代茶饮", ((TextView) detail.findViewById(R.id.take_method)).getText().toString());
        assertEquals("很实用", ((CommentModel) comments.getAdapter().getItem(7)).content);

        // Toggles collection and prescription on, then off. After each answer, the server's field
        // for that option must be set exactly when the checkbox is checked.
        for (int id : new int[]{R.id.options_collection, R.id.options_drug_list, R.id.options_collection, R.id.options_drug_list}) {
            detail.findViewById(id).performClick();
            waitFor(() -> detail.findViewById(id).isEnabled());
            boolean on = ((CheckBox) detail.findViewById(id)).isChecked();
            JsonObject info = call("GET", "/controller/schema/info/401", "").getAsJsonObject("data");
            String key = id == R.id.options_collection ? "collection_id" : "collect_prescription_id";
            assertEquals(on, info.has(key) && !info.get(key).isJsonNull());
        }

        RecyclerView recommend = (RecyclerView) detail.findViewById(R.id.recyclerView);
        waitFor(() -> recommend.getAdapter() != null);
        // Builds and binds the first recommendation card by hand, since Robolectric does not lay
        // out the RecyclerView.
        RecyclerView.ViewHolder card = recommend.getAdapter().createViewHolder(recommend, 0);
        recommend.getAdapter().bindViewHolder(card, 0);
        card.itemView.performClick();
        // The first recommendation points back to schema 401.
        assertEquals(401, next(detail).getIntExtra("schemaId", -1));

        detail.findViewById(R.id.options_comment).performClick();
        Intent send = next(detail);
        assertEquals("schema", send.getStringExtra("type"));
        // The comment screen is opened with type "schema".
        SendCommentActivity sender = open(SendCommentActivity.class, send);
        ((EditText) sender.findViewById(R.id.dynamic_content)).setText("喝了一周，手脚暖多了");
        shadowOf(sender).clickMenuItem(R.id.send);
        waitFor(sender::isFinishing);
        // The sent comment comes back as a result and goes to the top of the list. Opening the
        // detail again shows it first, loaded from the server.
        shadowOf(detail).receiveResult(send, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        assertEquals("喝了一周，手脚暖多了", ((CommentModel) comments.getAdapter().getItem(0)).content);
        SchemaDetailActivity again = open(SchemaDetailActivity.class, intent);
        ListView reloaded = (ListView) again.findViewById(R.id.comment_listview);
        waitFor(() -> reloaded.getAdapter().getCount() > 2);
        assertEquals("喝了一周，手脚暖多了", ((CommentModel) reloaded.getAdapter().getItem(0)).content);
    }

    @Test
    public void collectedPrescriptionOpensFromSettingsWithItsDrugsAndItsTitleOpensTheSchema() throws Exception {
        signIn("86", "13900000088", "abc123");
        // Collects the prescription of schema 402 for this user.
        call("POST", "/controller/perscription/collect", "schema_id=402");
        SettingHomeActivity settings = Robolectric.buildActivity(SettingHomeActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.option_list)).performItemClick(null, 2, 0);
        MaterialListActivity list = open(MaterialListActivity.class, next(settings));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // The first card is built and bound by hand to read its title and to tap it.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(row, 0);
        assertEquals("酸枣仁安神汤", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        row.itemView.performClick();

        MaterialDetailActivity detail = open(MaterialDetailActivity.class, next(list));
        ListView drugs = (ListView) detail.findViewById(R.id.list);
        // The prescription's three drugs load into the detail list.
        waitFor(() -> drugs.getAdapter().getCount() == 3);
        assertEquals("酸枣仁", ((PrescriptionItemModel) drugs.getAdapter().getItem(0)).name);
        // Tapping the title opens schema 402, the prescription's schema.
        detail.findViewById(R.id.title).performClick();
        assertEquals(402, next(detail).getIntExtra("schemaId", -1));
    }
}
