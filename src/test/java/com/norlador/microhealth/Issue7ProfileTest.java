/*
 * Drives the profile screens under Robolectric against a stub server started for each test. It
 * covers the settings header and rows, another user's page with its schemas, paged dynamics and
 * follow button, editing one's own profile through chained child screens, choosing an avatar or
 * album photos, the list of followed users, and friend search. Screens are chained by building
 * each started intent's target, and back() replays a child's result into its parent. Data is
 * usually seeded by calling endpoints directly as the signed-in user before a screen opens. A
 * nested ContentProvider stands in for the device's image store with an in-memory table.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.call;
import static com.norlador.microhealth.AppTestSupport.signIn;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.AlbumActivity;
import com.norlador.microhealth.ui.CityActivity;
import com.norlador.microhealth.ui.FocusActivity;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.IntroductionActivity;
import com.norlador.microhealth.ui.ModifyProfileActivity;
import com.norlador.microhealth.ui.NicknameActivity;
import com.norlador.microhealth.ui.PersonalHomeActivity;
import com.norlador.microhealth.ui.ProvinceActivity;
import com.norlador.microhealth.ui.SchemaUserListActivity;
import com.norlador.microhealth.ui.SearchFriendActivity;
import com.norlador.microhealth.ui.SendDynamicActivity;
import com.norlador.microhealth.ui.SettingHomeActivity;
import com.norlador.microhealth.ui.ShowPhotoViewActivity;
import com.norlador.microhealth.utils.CommonUtils;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/** Issue 7: settings header, a user's page, editing my profile, picking photos, follows, finding people. */
@RunWith(RobolectricTestRunner.class)
public class Issue7ProfileTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands what child finished with back to parent, which started it with request. */
    private static void back(Activity parent, Intent request, Activity child) {
        // The request must be the exact intent the parent started, so that Robolectric can match
        // it to the parent's pending request.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks the row of the screen's list that shows name. */
    private static void pick(Activity a, String name) {
        // Matches rows by their item rather than by position, so the province and city lists may
        // be in any order. A missing name fails with that name.
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(name);
    }

    /** Settings as the home screen's entry opens them for the signed-in user. */
    private static SettingHomeActivity settings() {
        // Reaches settings through the home screen's menu, the same way a user does, instead of
        // starting the screen directly.
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.action_setting);
        return start(SettingHomeActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static int register(String phone) throws Exception {
        // Registers a user straight through the API, with password abc123 and nickname "n" plus
        // the phone, and returns the new id found at data.user.id.
        return call("POST", "/controller/user/register/", "username=" + phone + "&zone=86&password=abc123&nickname=n" + phone)
                .getAsJsonObject("data").getAsJsonObject("user").get("id").getAsInt();
    }

    @Test
    public void settingsShowsMeAndItsHeaderOpensMyPage() throws Exception {
        UserModel me = signIn("86", "13800000001", "abc123");
        SettingHomeActivity settings = settings();
        // The header shows the signed-in user's nickname.
        assertEquals(me.nickName, text(settings, R.id.username));
        ImageView avatar = settings.findViewById(R.id.avatar);
        // The avatar counts as loaded once the image loader has shown it as a circle drawable.
        waitFor(() -> avatar.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
        settings.findViewById(R.id.personal_profile).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(PersonalHomeActivity.class.getName(), page.getComponent().getClassName());
        // The header opens PersonalHomeActivity with the user's own id as userId.
        assertEquals((int) me.userId, page.getIntExtra("userId", -1));

        ListView rows = settings.findViewById(R.id.option_list);
        List<String> opened = new ArrayList<>();
        // Only these positions are clicked, and the expected list below pairs them in order with
        // their screens; for example, 7 opens ModifyPasswordActivity.
        for (int i : new int[]{0, 1, 2, 4, 5, 7, 9, 10}) {
            rows.performItemClick(null, i, i);
            // replaceAll strips the package, so only the simple class name is compared.
            opened.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        assertEquals(Arrays.asList("SchemaManagerActivity", "DynamicCollectionActivity", "MaterialListActivity", "HealthSettingActivity",
                "MessageSettingActivity", "ModifyPasswordActivity", "FeedbackActivity", "AboutActivity"), opened);
    }

    @Test
    public void aUsersPageShowsProfileSchemasAndPagedDynamicsAndFollows() throws Exception {
        signIn("86", "13900000021", "abc123");
        // User 21 publishes five dynamics and five schemas. User 22 then signs in and views 21's
        // page.
        for (int i = 1; i <= 5; i++) {
            call("POST", "/controller/dynamic/publish", "content=D" + i);
            call("POST", "/controller/schema/publish", "name=S" + i);
        }
        signIn("86", "13900000022", "abc123");
        // Opens the page by nickname extra instead of by userId.
        PersonalHomeActivity page = start(PersonalHomeActivity.class,
                intent(PersonalHomeActivity.class).putExtra("nickname", "user13900000021"));
        ListView schemas = page.findViewById(R.id.schema_list), dynamics = page.findViewById(R.id.dynamic_list);
        waitFor(() -> schemas.getAdapter() != null && dynamics.getCount() == 5); // a page of 4 and the footer
        // Only three schema rows show, although five schemas were published.
        assertEquals(3, schemas.getCount());
        assertEquals("user13900000021", text(page, R.id.nickname));
        assertEquals(page.getString(R.string.fans_count, 0), text(page, R.id.follow_count));
        // Scrolling to the bottom loads page 2 with the fifth dynamic: four plus one plus the
        // footer makes 6 rows.
        page.onScrollToBottom();
        waitFor(() -> dynamics.getCount() == 6);

        View focus = page.findViewById(R.id.add_focus_btn);
        // Following selects the button, switches its label and raises the fan count from 0 to 1. A
        // second click reverses both.
        focus.performClick();
        waitFor(focus::isSelected);
        assertEquals(page.getString(R.string.already_focus), text(page, R.id.add_focus_btn));
        assertEquals(page.getString(R.string.fans_count, 1), text(page, R.id.follow_count));
        focus.performClick();
        waitFor(() -> !focus.isSelected());
        assertEquals(page.getString(R.string.fans_count, 0), text(page, R.id.follow_count));

        page.findViewById(R.id.schema_more).performClick();
        // The "more" link on schemas opens SchemaUserListActivity.
        assertEquals(SchemaUserListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDynamicRowShowsOnlyItsOwnPost() throws Exception {
        UserModel owner = signIn("86", "13900000023", "abc123");
        call("POST", "/controller/dynamic/publish", "content=words");
        call("POST", "/controller/dynamic/publish", "images=a.jpg&images=b.jpg"); // newest: pictures, no words
        PersonalHomeActivity page = start(PersonalHomeActivity.class, intent(PersonalHomeActivity.class).putExtra("userId", (int) owner.userId));
        ListView dynamics = page.findViewById(R.id.dynamic_list);
        waitFor(() -> dynamics.getCount() == 3);
        // The newest post comes first, so row 1 is the text post. Its view is rebound to row 0 and
        // back to check that a recycled row drops the fields of the other kind of post.
        View row = dynamics.getAdapter().getView(1, null, dynamics);
        dynamics.getAdapter().getView(0, row, dynamics); // the row recycled for the pictures
        // The pictures-only post must not show the text left over from the earlier binding.
        assertEquals("", ((TextView) row.findViewById(R.id.part1_content_tv)).getText().toString());
        dynamics.getAdapter().getView(1, row, dynamics); // and for the words again
        // Rebound to the text post, the row must hide the picture grid again.
        assertEquals(View.GONE, row.findViewById(R.id.part1_pic_gridview).getVisibility());
    }

    @Test
    public void aUsersPageRefreshesAfterAFailedRefreshAndDropsAPageTheRefreshOutran() throws Exception {
        UserModel owner = signIn("86", "13900000024", "abc123");
        for (int i = 1; i <= 5; i++) {
            call("POST", "/controller/dynamic/publish", "content=D" + i);
        }
        PersonalHomeActivity page = start(PersonalHomeActivity.class, intent(PersonalHomeActivity.class).putExtra("userId", (int) owner.userId));
        ListView dynamics = page.findViewById(R.id.dynamic_list);
        PullToRefreshScrollView pull = page.findViewById(R.id.pull_refresh_scrollview);
        waitFor(() -> dynamics.getCount() == 5); // a page of 4 and the footer
        String live = HttpManager.SERVER;
        HttpManager.SERVER = "http://127.0.0.1:1"; // no server there
        // A refresh whose profile request cannot connect shows the failure toast. The page must
        // still be able to refresh after that.
        pull.setRefreshing();
        waitFor(() -> "获取用户资料失败".equals(ShadowToast.getTextOfLatestToast()));
        HttpManager.SERVER = live;
        call("POST", "/controller/dynamic/publish", "content=D6");
        // With the server restored and a sixth post, a new refresh puts D6 on top, still as a page
        // of four plus the footer.
        pull.setRefreshing();
        waitFor(() -> dynamics.getCount() == 5 && "D6".equals(((DynamicModel) dynamics.getItemAtPosition(0)).content));

        call("POST", "/controller/dynamic/publish", "content=D7");
        AtomicBoolean profileAnswered = new AtomicBoolean();
        // Watches the page's Volley queue for the network side of the profile request finishing.
        // This happens off the main thread, before the answer is delivered on it.
        page.mQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.getUrl().contains("/user/info/")) {
                profileAnswered.set(true);
            }
        });
        pull.setRefreshing();
        // Sleeps in 10 ms steps for up to 30 s, without running the main looper. If the event
        // never fires, the test carries on after the limit.
        for (long end = System.currentTimeMillis() + 30000; !profileAnswered.get() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // until the refresh's answer waits on the main thread, not yet run
        }
        page.onScrollToBottom(); // page 2, asked for before the refresh's answer lands
        // Only the refresh's first page may remain, five rows with D7 on top. The page-2 answer
        // asked for before the refresh landed must be dropped rather than appended.
        waitFor(() -> dynamics.getCount() == 5 && "D7".equals(((DynamicModel) dynamics.getItemAtPosition(0)).content));
    }

    @Test
    public void editingMyProfileSavesEveryFieldAndTheAvatar() throws Exception {
        signIn("86", "13900000031", "abc123");
        SettingHomeActivity settings = settings();
        settings.findViewById(R.id.personal_profile).performClick();
        Intent mine = shadowOf(settings).getNextStartedActivity();
        PersonalHomeActivity page = start(PersonalHomeActivity.class, mine);
        // The page's container becomes visible once the profile has loaded.
        waitFor(() -> page.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.communicate_focus_layout).getVisibility()); // no follow on my page
        page.findViewById(R.id.edit_profile).performClick();
        Intent edit = shadowOf(page).getNextStartedActivity();
        ModifyProfileActivity modify = start(ModifyProfileActivity.class, edit);

        modify.findViewById(R.id.nickname).performClick();
        Intent request = shadowOf(modify).getNextStartedActivity();
        NicknameActivity nickname = start(NicknameActivity.class, request);
        ((TextView) nickname.findViewById(R.id.nickname)).setText("新名字");
        // Back is sent through onKeyDown so that the screen's own back handling sets the typed
        // nickname as its result.
        nickname.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(modify, request, nickname);

        modify.findViewById(R.id.introduce).performClick();
        request = shadowOf(modify).getNextStartedActivity();
        IntroductionActivity introduction = start(IntroductionActivity.class, request);
        ((TextView) introduction.findViewById(R.id.introduction)).setText("爱喝茶");
        introduction.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(modify, request, introduction);

        modify.findViewById(R.id.location).performClick();
        request = shadowOf(modify).getNextStartedActivity();
        ProvinceActivity province = start(ProvinceActivity.class, request);
        // The city screen's result goes to the province screen first, which then passes the
        // combined location to the profile screen. That is why the two back() calls run in this
        // order.
        pick(province, "广东");
        Intent cityRequest = shadowOf(province).getNextStartedActivity();
        CityActivity city = start(CityActivity.class, cityRequest);
        pick(city, "深圳");
        back(province, cityRequest, city);
        back(modify, request, province);

        modify.findViewById(R.id.sex).performClick();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        // Gender item 1 is saved as female, as the final assertion shows.
        shadowOf(gender).clickOnItem(1);
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        modify.findViewById(R.id.age).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the saved birthday reads
        // 1990-5-6.
        birthday.updateDate(1990, 4, 6);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        modify.findViewById(R.id.avatar).performClick();
        // Picks the album option in the avatar popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
        request = shadowOf(modify).getNextStartedActivity();
        byte[] photo = {1, 2, 3, 4};
        // Writes the photo bytes into the output file the app asked the picker to fill, then
        // returns OK with a small bitmap. The uploaded avatar is later expected to hold those file
        // bytes.
        Files.write(Paths.get(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), photo);
        shadowOf(modify).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));

        shadowOf(modify).clickMenuItem(R.id.save);
        waitFor(modify::isFinishing);
        UserModel saved = HealthApplication.PROFILE;
        assertEquals(Arrays.asList("新名字", "爱喝茶", "广东,深圳", "female", "1990-5-6"),
                Arrays.asList(saved.nickName, saved.introduction, saved.location, saved.gender, saved.birthday));
        // Downloads the saved avatar from the URL that CommonUtils builds for its key and compares
        // it byte for byte.
        try (InputStream in = new URL(CommonUtils.getQiniuUrl(saved.avatar)).openStream()) {
            assertTrue(Arrays.equals(photo, in.readAllBytes()));
        }
        // Replaying the edit result updates the page. The page's own result then updates the
        // settings header.
        back(page, edit, modify);
        assertEquals("新名字", text(page, R.id.nickname));
        // The page shows the location in parentheses.
        assertEquals("(广东,深圳)", text(page, R.id.location));
        back(settings, mine, page);
        assertEquals("新名字", text(settings, R.id.username));
    }

    @Test
    public void savingAgainKeepsWhatWasNotChanged() throws Exception {
        signIn("86", "13900000032", "abc123");
        // Sets a gender and a slash-form birthday on the server, and uses the answer as the local
        // profile.
        HealthApplication.PROFILE = new Gson().fromJson(call("PUT", "/controller/user/info/", "gender=male&birthday=1990%2F05%2F06")
                .get("data"), UserModel.class);
        ModifyProfileActivity modify = start(ModifyProfileActivity.class, intent(ModifyProfileActivity.class));
        modify.findViewById(R.id.age).performClick(); // a birthday in another form opens at today
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        modify.findViewById(R.id.sex).performClick();
        // Confirms the gender dialog without choosing an item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that is still queued before the avatar click.
        shadowOf(Looper.getMainLooper()).idle();
        modify.findViewById(R.id.avatar).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
        // A cancelled album pick leaves the avatar unchanged.
        shadowOf(modify).receiveResult(shadowOf(modify).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(modify).clickMenuItem(R.id.save);
        waitFor(modify::isFinishing);
        // Nothing was changed, so the gender and the birthday in its original slash form are both
        // kept.
        assertEquals(Arrays.asList("male", "1990/05/06"), Arrays.asList(HealthApplication.PROFILE.gender, HealthApplication.PROFILE.birthday));
    }

    @Test
    public void anImageThePickerReturnsUncroppedBecomesTheAvatar() throws Exception {
        signIn("86", "13900000033", "abc123");
        ActivityController<ModifyProfileActivity> modify = Robolectric.buildActivity(ModifyProfileActivity.class).setup();
        modify.get().findViewById(R.id.avatar).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
        Intent request = shadowOf(modify.get()).getNextStartedActivity();
        modify.recreate(); // the screen is rebuilt while the album is open
        byte[] photo = {5, 6, 7, 8};
        Path picked = Files.write(Files.createTempFile("picked", ".jpg"), photo);
        // The answer carries only the file URI as data and no bitmap. The request started before
        // recreate is answered on the new instance, and the upload must contain that file's bytes.
        shadowOf(modify.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked.toFile())));
        shadowOf(modify.get()).clickMenuItem(R.id.save);
        waitFor(modify.get()::isFinishing);
        try (InputStream in = new URL(CommonUtils.getQiniuUrl(HealthApplication.PROFILE.avatar)).openStream()) {
            assertTrue(Arrays.equals(photo, in.readAllBytes()));
        }
    }

    /** The device's MediaStore images, in a table. */
    public static class Media extends ContentProvider {
        /**
         * Created with create(null), so the database is in memory and each provider instance
         * starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, latitude REAL, longitude REAL,"
                    + " bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) { // one image: .../images/media/{id}
                // Replaces any selection the caller passed with a lookup by the id taken from the
                // last path segment.
                selection = "_id=?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended. The test keeps this URI as the chosen
            // image.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumListsTheImagesShowsOneAndReturnsTheChosen() {
        // Registers Media under the MediaStore authority, so the album screen reads the two rows
        // inserted here.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Uri chosen = null;
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            image.put(MediaStore.Images.Media.BUCKET_ID, "7");
            image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            image.put(MediaStore.Images.Media.ORIENTATION, 0);
            // After the loop, chosen holds the URI of the second image, b.jpg.
            chosen = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        SendDynamicActivity send = start(SendDynamicActivity.class, intent(SendDynamicActivity.class));
        send.findViewById(R.id.add_img).performClick();
        Intent request = shadowOf(send).getNextStartedActivity();
        AlbumActivity album = start(AlbumActivity.class, request);
        GridView grid = album.findViewById(R.id.photo_gridview);
        assertEquals(3, grid.getCount()); // the camera and two photos
        // Position 2 is the second photo, so its URI goes to the preview screen as the uri extra.
        grid.performItemClick(null, 2, 2);
        Intent show = shadowOf(album).getNextStartedActivity();
        assertEquals(chosen.toString(), show.getStringExtra("uri"));
        start(ShowPhotoViewActivity.class, show);

        ((CheckBox) grid.getAdapter().getView(2, null, grid).findViewById(R.id.select)).setChecked(true);
        // Checking the box on position 2 selects that photo. Confirm returns the selection to
        // SendDynamicActivity, whose grid then starts with it.
        shadowOf(album).clickMenuItem(R.id.confirm);
        back(send, request, album);
        assertEquals(chosen.toString(), ((GridView) send.findViewById(R.id.photo_gridview)).getAdapter().getItem(0));

        // A second album opened with the same request.
        ActivityController<AlbumActivity> again = Robolectric.buildActivity(AlbumActivity.class, request).setup();
        grid = again.get().findViewById(R.id.photo_gridview);
        ((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.select)).setChecked(true);
        // Position 0 opens the camera. After a recreate while it is open, an OK result must scan
        // exactly one new file and keep the box checked earlier on position 1.
        grid.performItemClick(null, 0, 0);
        Intent capture = shadowOf(again.get()).getNextStartedActivity();
        again.recreate(); // rebuilt while the camera is open
        shadowOf(again.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        grid = again.get().findViewById(R.id.photo_gridview);
        assertTrue(((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.select)).isChecked());
    }

    @Test
    public void focusListsPeopleIFollowPageByPage() throws Exception {
        UserModel followed = signIn("86", "13900000051", "abc123");
        // Gives user 51 an avatar, so that row has an image to load.
        call("PUT", "/controller/user/info/", "avatar=avatar_1.png");
        signIn("86", "13900000052", "abc123");
        PersonalHomeActivity page = start(PersonalHomeActivity.class, intent(PersonalHomeActivity.class).putExtra("userId", (int) followed.userId));
        waitFor(() -> page.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.add_focus_btn).performClick();
        waitFor(page.findViewById(R.id.add_focus_btn)::isSelected);
        // Follows 20 freshly registered users after 51, for 21 in all, so the focus list needs two
        // pages.
        for (int i = 10; i < 30; i++) {
            call("POST", "/controller/fans/subscribe", "targetId=" + register("137000000" + i));
        }

        SettingHomeActivity settings = settings();
        settings.findViewById(R.id.follow_count).performClick();
        FocusActivity focus = start(FocusActivity.class, shadowOf(settings).getNextStartedActivity());
        PullToRefreshListView refresh = focus.findViewById(R.id.list);
        ListView list = refresh.getRefreshableView();
        waitFor(() -> list.getCount() == 22); // a page of 20 between the loading rows
        // User 51, followed first, sits at position 1, right after the top loading row.
        assertEquals(followed.nickName, ((UserModel) list.getItemAtPosition(1)).nickName);
        View row = list.getAdapter().getView(1, null, list);
        ImageView avatar = row.findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
        list.getAdapter().getView(2, row, list); // the row recycled for a user without avatar
        assertEquals(R.drawable.icon_default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // Pulling up loads page 2 with the last user: 20 plus 1, plus two loading rows, makes 23.
        focus.onPullUpToRefresh(refresh);
        waitFor(() -> list.getCount() == 23);
        // A click on position 1 with id 0 opens user 51's page by userId.
        list.performItemClick(null, 1, 0);
        assertEquals((int) followed.userId, shadowOf(focus).getNextStartedActivity().getIntExtra("userId", -1));
    }

    @Test
    public void addFriendsFindsPeopleAndFollowsThem() throws Exception {
        signIn("86", "13900000061", "abc123");
        // User 61 gets an avatar and user 62 clears its nickname, so the search shows one row of
        // each kind.
        call("PUT", "/controller/user/info/", "avatar=avatar_1.png");
        signIn("86", "13900000062", "abc123");
        call("PUT", "/controller/user/info/", "nick_name=");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        home.findViewById(R.id.tab_communicate).performClick();
        // Runs queued main-thread work so the tab switch settles before the add-friends menu item
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.add_friends);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SearchFriendActivity> search = Robolectric.buildActivity(SearchFriendActivity.class, next).setup();
        // Delivers the query as a new intent, as the search widget would. The prefix matches both
        // 61 and 62.
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "1390000006"));
        ListView list = search.get().findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2); // newest first: me, without avatar or nickname, then 61
        View row = list.getAdapter().getView(1, null, list);
        ImageView follow = row.findViewById(R.id.focus_btn), avatar = row.findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
        // Follows 61, then rebinds the same view to row 0 before the answer arrives. The answer
        // must update list item 1, while the recycled view keeps showing user 62 with the default
        // avatar, an empty nickname and the add icon.
        follow.performClick();
        list.getAdapter().getView(0, row, list); // the row recycled for me before the answer
        waitFor(() -> Boolean.TRUE.equals(((UserModel) list.getAdapter().getItem(1)).isFocus));
        assertEquals(R.drawable.icon_add_focus, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        // Rebinding row 1 shows the followed icon from the updated item.
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.icon_focus, shadowOf(follow.getDrawable()).getCreatedFromResId());
        list.performItemClick(null, 1, 1);
        PersonalHomeActivity page = start(PersonalHomeActivity.class, shadowOf(search.get()).getNextStartedActivity());
        // User 61's page opens with the follow button already selected.
        waitFor(page.findViewById(R.id.add_focus_btn)::isSelected);
    }
}
