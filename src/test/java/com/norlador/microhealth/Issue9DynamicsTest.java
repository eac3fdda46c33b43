/*
 * Robolectric tests drive the app's dynamics screens against a local stub server. Each test signs
 * in over HTTP with the support helpers, seeds posts, comments and collections through direct
 * calls, and then opens activities to check what their lists, views and started intents show.
 * Results are not passed between activities automatically here. Each flow therefore reads the
 * started intent with next(), opens that screen itself and hands its result back with
 * receiveResult. The session lives in static fields of HealthApplication, and HttpManager.SERVER
 * is static too.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.call;
import static com.norlador.microhealth.AppTestSupport.enc;
import static com.norlador.microhealth.AppTestSupport.next;
import static com.norlador.microhealth.AppTestSupport.open;
import static com.norlador.microhealth.AppTestSupport.signIn;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norlador.microhealth.db.DynamicDAO;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.DynamicCollectionActivity;
import com.norlador.microhealth.ui.DynamicDetailActivity;
import com.norlador.microhealth.ui.DynamicDetailWebActivity;
import com.norlador.microhealth.ui.FocusActivity;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.PersonalHomeActivity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SendCommentActivity;
import com.norlador.microhealth.ui.SendDynamicActivity;
import com.norlador.microhealth.ui.SettingHomeActivity;
import com.norlador.microhealth.ui.ShareActivity;
import com.norlador.microhealth.ui.fragment.DynamicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Issue 9: the dynamics feed, reading, commenting, collecting, reporting, sharing, posting and forwarding. */
@RunWith(RobolectricTestRunner.class)
public class Issue9DynamicsTest {
    /**
     * Started before and stopped after every test; the report test reads its private db map by
     * reflection.
     */
    private StubServer server;

    /**
     * The static session is cleared first because those fields outlive earlier tests in the same
     * run, and the guest-feed checks expect nobody signed in.
     */
    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        signOut();
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /**
     * Taps the dynamics tab, then drains the main looper so the fragment transaction is committed
     * before the container is looked up; without the idle the lookup could miss the new fragment.
     */
    private static DynamicFragment feed(HomeActivity home) {
        home.findViewById(R.id.tab_dynamic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DynamicFragment) home.getFragmentManager().findFragmentById(R.id.home_container);
    }

    /**
     * Works for any fragment that uses this list id, so the collection screen's fragment is
     * reached through it too.
     */
    private static PullToRefreshListView pull(android.app.Fragment f) {
        return (PullToRefreshListView) f.getView().findViewById(R.id.dynamic_pull_refresh_list);
    }

    /**
     * Item positions and the adapter belong to this inner ListView, including the extra rows that
     * the pull-to-refresh wrapper adds.
     */
    private static ListView rows(android.app.Fragment f) {
        return pull(f).getRefreshableView();
    }

    /**
     * Position 0 and the last position are skipped because the list counts one extra row at each
     * end, which is why the tests compare counts as n + 2. For 5 dynamics, getCount() is 7 and i
     * runs from 1 to 5.
     */
    private static List<String> contents(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getCount() - 1; i++) {
            out.add(((DynamicModel) list.getItemAtPosition(i)).content);
        }
        return out;
    }

    /** The row of the dynamic with this text, bound afresh; its views carry the adapter's clicks. */
    private static View row(ListView list, String content) {
        // The index into contents is one less than the list position, hence the +1. A null convert
        // view makes the adapter bind a new row. If the text is absent, indexOf gives -1 and
        // position 0 is bound instead.
        int i = contents(list).indexOf(content);
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** Taps the first link in a row's text view and returns the screen it starts, of that type. */
    private static Intent tap(Activity a, View row, int id, Class<?> type) {
        // Only the first clickable span is used, so the expected link must come first in that
        // text. The text must be Spanned and hold at least one span, or the next line throws.
        TextView tv = (TextView) row.findViewById(id);
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
        // next() gives the intent the tap started, and its target class is checked before the
        // caller opens it.
        Intent intent = next(a);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens dynamic 302 from its row in the signed-in user's feed. */
    private static DynamicDetailWebActivity detail() {
        // A new home screen is built on every call, so calling this twice gives an independent
        // feed and detail; that is how reloading is tested.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = rows(feed(home));
        // The row exists only after the signed-in user's feed has loaded; clicking earlier would
        // find no row.
        waitFor(() -> contents(list).contains("秋冬季节注意润肺，多喝水。"));
        row(list, "秋冬季节注意润肺，多喝水。").findViewById(R.id.part1_content_tv).performClick();
        DynamicDetailWebActivity detail = open(DynamicDetailWebActivity.class, next(home));
        // An empty username means the dynamic has not arrived yet. Returning only after it fills
        // lets callers tap buttons that need the loaded dynamic.
        waitFor(() -> text(detail, R.id.username).length() > 0);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView comments(Activity detail) {
        return (ListView) detail.findViewById(R.id.comment_listview);
    }

    /** Sends text from SendCommentActivity opened by the detail, and hands its result back. */
    private static CommentModel send(Activity detail, Intent request, String content) {
        // The sender is opened from the same request intent the detail started, so the result
        // handed back below matches that request.
        SendCommentActivity sender = open(SendCommentActivity.class, request);
        ((EditText) sender.findViewById(R.id.dynamic_content)).append(content);
        shadowOf(sender).clickMenuItem(R.id.send);
        // Sending finishes the sender only after the server answers, so its result code and intent
        // are read after this wait.
        waitFor(sender::isFinishing);
        // The sender's result reaches the detail by hand, as its onActivityResult would receive
        // it.
        shadowOf(detail).receiveResult(request, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        // Position 0 is read because the detail shows a newly sent comment at the top.
        return (CommentModel) comments(detail).getItemAtPosition(0);
    }

    private static void signOut() {
        // Both static session fields are reset, the token to an empty string rather than null.
        HealthApplication.PROFILE = null;
        HealthApplication.ACCESS_TOKEN = "";
    }

    @Test
    public void feedShowsHotToGuestsFollowedToUsersAndOlderOnPullUp() throws Exception {
        // With nobody signed in, the feed shows the five seeded dynamics plus the two extra rows.
        ListView hot = rows(feed(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        waitFor(() -> hot.getCount() == 5 + 2);
        // The account ending 0001 publishes posts n0 to n9; the account ending 0003 then sees them
        // among its followed posts.
        signIn("86", "13800000001", "abc123");
        for (int i = 0; i < 10; i++) {
            call("POST", "/controller/dynamic/publish", "content=n" + i);
        }
        signIn("86", "13800000003", "abc123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DynamicFragment feed = feed(home);
        ListView list = rows(feed);
        feed.onPullDownToRefresh(pull(feed));
        // A pull-down loads one page of ten, newest first, so n9 leads; the count alone could also
        // match a stale page.
        waitFor(() -> list.getCount() == 10 + 2 && contents(list).get(0).equals("n9"));
        feed.onPullUpToRefresh(pull(feed));
        // Pull-up appends the next page, which holds only the three older seeded posts. That gives
        // 13 rows, with those three at indices 10 to 12.
        waitFor(() -> list.getCount() == 13 + 2);
        assertEquals(Arrays.asList("推荐一个安神的方子", "早睡早起身体好。", "秋冬季节注意润肺，多喝水。"), contents(list).subList(10, 13));
        // Each loaded row is also stored, so all 13 come back from the DAO for cursor 0.
        assertEquals(13, new DynamicDAO(home.getDBHelper()).queryByCursorId(0).size());
    }

    @Test
    public void storedOlderRowsLoadOnPullUpAndEndIt() throws Exception {
        // Twenty posts fill two pages of ten, and the three older seeded posts form a short third
        // page, so the pulls give 10, 20 and then 23 rows.
        signIn("86", "13800000001", "abc123");
        for (int i = 0; i < 20; i++) {
            call("POST", "/controller/dynamic/publish", "content=n" + i);
        }
        signIn("86", "13800000003", "abc123");
        DynamicFragment feed = feed(Robolectric.buildActivity(HomeActivity.class).setup().get());
        feed.onPullDownToRefresh(pull(feed));
        waitFor(() -> rows(feed).getCount() == 10 + 2 && contents(rows(feed)).get(0).equals("n19"));
        feed.onPullUpToRefresh(pull(feed));
        waitFor(() -> rows(feed).getCount() == 20 + 2);
        feed.onPullUpToRefresh(pull(feed));
        waitFor(() -> rows(feed).getCount() == 23 + 2);
        // A new home screen shows the newest 20 stored rows; pulling up adds the other 3 from storage.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DynamicFragment again = feed(home);
        assertEquals(20 + 2, rows(again).getCount());
        // onScrolledToEnd is private in the list library, so reflection triggers the end-of-list
        // load as a scroll would.
        ReflectionHelpers.callInstanceMethod(pull(again), "onScrolledToEnd");
        // The rebuilt list matches the first one row for row, so the stored rows come back in the
        // same order.
        assertEquals(contents(rows(feed)), contents(rows(again)));
        // The footer is hidden once the last stored rows are in.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(pull(again), "mFooterLayout")).getVisibility());
        new DynamicDAO(home.getDBHelper()).deleteAllData(); // the store outlives the test
    }

    @Test
    public void aRowRecycledForAPostByAUserWithoutAvatarShowsTheDefaultAvatar() throws Exception {
        // The account 13900000091 has no avatar, so its post "plain" should bind with the default
        // image.
        signIn("86", "13900000091", "pass1234");
        call("POST", "/controller/dynamic/publish", "content=plain");
        signOut();
        ListView list = rows(feed(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        waitFor(() -> contents(list).contains("plain"));
        // A seeded post's row is bound first; the wait holds until its real avatar replaces the
        // default.
        View row = row(list, "早睡早起身体好。");
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.icon_default_avatar);
        // Passing the loaded row as the convert view reuses it, so the check shows the default
        // replacing the picture left from the earlier post.
        list.getAdapter().getView(contents(list).indexOf("plain") + 1, row, list);
        assertEquals(R.drawable.icon_default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowsOpenTheWebDetailWithPagedCommentsOrTheNativeDetailOfAForward() throws Exception {
        // Eight comments on dynamic 303 are more than the web detail's first page, which holds
        // six.
        signIn("86", "13800000002", "abc123");
        for (int i = 0; i < 8; i++) {
            call("POST", "/controller/comment/publish", "type=dynamic&targetId=303&content=c" + i);
        }
        signOut();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = rows(feed(home));
        waitFor(() -> list.getCount() == 5 + 2);
        row(list, "早睡早起身体好。").findViewById(R.id.part1_content_tv).performClick();
        DynamicDetailWebActivity web = open(DynamicDetailWebActivity.class, next(home));
        // Six comments plus one extra position make 7; the rest arrive only when scrolled for.
        waitFor(() -> comments(web).getCount() == 6 + 1);
        assertEquals("健康小编", text(web, R.id.username));
        // Calling onScrollToBottom directly asks for the next comment page, which brings in all
        // eight.
        web.onScrollToBottom();
        waitFor(() -> comments(web).getCount() == 8 + 1);

        // "说得对" is a forward: tapping it starts the native detail rather than the web one, with
        // the forward's own id 304 as dynamicId.
        row(list, "说得对").findViewById(R.id.part1_content_tv).performClick();
        Intent forward = next(home);
        assertEquals(304, forward.getIntExtra("dynamicId", -1));
        DynamicDetailActivity detail = open(DynamicDetailActivity.class, forward);
        // The part2 container holds the quoted original and becomes visible only once the forward
        // has loaded.
        waitFor(() -> detail.findViewById(R.id.part2_container_ll).getVisibility() == View.VISIBLE);
        assertEquals("说得对", text(detail, R.id.part1_content_tv));
        // endsWith is used because the quoted text has the original author before the content, as
        // the forward test's exact match shows.
        assertTrue(text(detail, R.id.part2_content_tv).endsWith("秋冬季节注意润肺，多喝水。"));
    }

    @Test
    public void commentWithEmotionAndFriendShowsOnTopAndAfterReloadAndRepliesNameTheUser() throws Exception {
        signIn("86", "13800000003", "abc123");
        DynamicDetailWebActivity detail = detail();
        // comment_btn starts the comment screen; a send with an empty box leaves it open.
        detail.findViewById(R.id.comment_btn).performClick();
        Intent request = next(detail);
        SendCommentActivity sender = open(SendCommentActivity.class, request);
        shadowOf(sender).clickMenuItem(R.id.send);
        assertFalse(sender.isFinishing());

        // add_face shows the emotion pager; instantiating page 0 gives its grid, and clicking item
        // 0 inserts one emotion into the box as an image span.
        sender.findViewById(R.id.add_face).performClick();
        ViewPager pager = (ViewPager) sender.findViewById(R.id.face_viewpager);
        GridView faces = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        faces.performItemClick(null, 0, 0);
        EditText input = (EditText) sender.findViewById(R.id.dynamic_content);
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        sender.findViewById(R.id.add_at).performClick();
        Intent pick = next(sender);
        // option_type 3 opens FocusActivity to pick a user to mention; sharing to chat uses 4
        // instead.
        assertEquals(3, pick.getIntExtra("option_type", -1));
        FocusActivity focus = open(FocusActivity.class, pick);
        ListView friends = ((PullToRefreshListView) focus.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> friends.getCount() > 2);
        // Position 1 skips the header row and picks the first friend; the picker's result is then
        // handed to the sender.
        friends.performItemClick(null, 1, 0);
        shadowOf(sender).receiveResult(pick, shadowOf(focus).getResultCode(), shadowOf(focus).getResultIntent());
        // The text holds the emotion's bracketed code followed by the @ mention; the image span is
        // drawn over that code.
        String typed = input.getText().toString();
        assertTrue(typed, typed.startsWith("[微笑]@"));
        // The first add_img tap opens the album, whose result hands back one chosen content URI.
        sender.findViewById(R.id.add_img).performClick();
        Intent album = next(sender);
        ArrayList<String> picked = new ArrayList<>(Arrays.asList("content://media/external/images/media/7"));
        shadowOf(sender).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedItem", picked));
        // A second tap passes the earlier choice back to the album under the same key it came back
        // in.
        sender.findViewById(R.id.add_img).performClick();
        assertEquals(picked, next(sender).getStringArrayListExtra("selectedItem"));
        shadowOf(sender).clickMenuItem(R.id.send);
        waitFor(sender::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        // The comment shown at the top has exactly the typed text, mention and emotion code
        // included.
        assertEquals(typed, ((CommentModel) comments(detail).getItemAtPosition(0)).content);

        // A new detail reloads comments from the server: the sent one first, one earlier comment,
        // and the extra position.
        DynamicDetailWebActivity again = detail();
        waitFor(() -> comments(again).getCount() == 2 + 1);
        assertEquals(typed, ((CommentModel) comments(again).getItemAtPosition(0)).content);
        View first = comments(again).getAdapter().getView(0, null, comments(again));
        // After reload, the first character of the stored comment is drawn as an emotion image
        // again.
        assertTrue(((Spanned) ((TextView) first.findViewById(R.id.content)).getText()).getSpans(0, 1, ImageSpan.class).length > 0);
        // Replying passes the comment author's nickname, and the sent reply comes back prefixed
        // with "回复@" and that name.
        first.findViewById(R.id.comment_reply_btn).performClick();
        Intent reply = next(again);
        assertEquals("养生达人", reply.getStringExtra("nickname"));
        assertEquals("回复@养生达人: 谢谢", send(again, reply, "谢谢").content);
    }

    @Test
    public void webDetailIgnoresTapsUntilItsDynamicArrivesAndClosesWhenItCannotLoad() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = rows(feed(home));
        waitFor(() -> list.getCount() == 5 + 2);
        View row = row(list, "早睡早起身体好。");
        // The original server URL is kept in a local that shadows the field of the same name.
        String server = HttpManager.SERVER;
        // Port 0 picks a free port. Nothing reads from or answers on that socket, so the detail's
        // request does not complete while the block runs and the dynamic stays pending.
        try (ServerSocket silent = new ServerSocket(0)) { // the dynamic is still on its way
            HttpManager.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            row.findViewById(R.id.part1_content_tv).performClick();
            DynamicDetailWebActivity waiting = open(DynamicDetailWebActivity.class, next(home));
            // Share is tapped before the dynamic arrives, and next() giving null shows that the
            // tap started nothing.
            waiting.findViewById(R.id.share_btn).performClick();
            assertNull(next(waiting));
        }
        // An unserved path makes the load fail, and the detail then finishes itself; the static
        // URL is put back afterwards so later tests reach the stub.
        HttpManager.SERVER = server + "/nowhere";
        row.findViewById(R.id.part1_content_tv).performClick();
        DynamicDetailWebActivity failed = open(DynamicDetailWebActivity.class, next(home));
        waitFor(failed::isFinishing);
        HttpManager.SERVER = server;
    }

    /**
     * Compares by the resource the drawable was created from, as recorded by Robolectric's shadow.
     */
    private static boolean defaultAvatar(ImageView avatar) {
        return shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.icon_default_avatar;
    }

    /** Binds a row to the older comment, whose user has an avatar, then reuses it for the newer one. */
    private static void reuseRowOfOlderComment(ListView comments) {
        // Newest comments come first, so position 1 is the older one by the user with an avatar
        // and position 0 the newer one by the user without.
        waitFor(() -> comments.getCount() == 2 + 1);
        View row = comments.getAdapter().getView(1, null, comments);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        waitFor(() -> !defaultAvatar(avatar));
        // Rebinding the same row for position 0 must swap the loaded picture back to the default.
        comments.getAdapter().getView(0, row, comments);
        assertTrue(defaultAvatar(avatar));
    }

    @Test
    public void commentRowReusedForAUserWithoutAvatarShowsTheDefaultOne() throws Exception {
        signIn("86", "13800000002", "abc123");
        // Dynamics 303 and 304 each get an old comment from an account with an avatar and a newer
        // one from an account without, so both detail screens are checked the same way.
        call("POST", "/controller/comment/publish", "type=dynamic&targetId=303&content=old");
        call("POST", "/controller/comment/publish", "type=dynamic&targetId=304&content=old");
        signIn("86", "13900000091", "abc123"); // a user without avatar
        call("POST", "/controller/comment/publish", "type=dynamic&targetId=303&content=new");
        call("POST", "/controller/comment/publish", "type=dynamic&targetId=304&content=new");
        signOut();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = rows(feed(home));
        waitFor(() -> list.getCount() == 5 + 2);
        row(list, "早睡早起身体好。").findViewById(R.id.part1_content_tv).performClick();
        // The web detail for 303 is checked here, and the native detail for forward 304 below,
        // with the same row reuse.
        reuseRowOfOlderComment(comments(open(DynamicDetailWebActivity.class, next(home))));
        row(list, "说得对").findViewById(R.id.part1_content_tv).performClick();
        reuseRowOfOlderComment(comments(open(DynamicDetailActivity.class, next(home))));
    }

    @Test
    public void collectingFollowsTheLabelAndFillsMyCollectedDynamics() throws Exception {
        signIn("86", "13800000003", "abc123");
        DynamicDetailWebActivity detail = detail();
        // The label reads 收藏 before collecting and changes to 已收藏 once the server accepts the
        // collect.
        assertEquals("收藏", text(detail, R.id.collect_status_tip));
        detail.findViewById(R.id.collection_btn).performClick();
        waitFor(() -> text(detail, R.id.collect_status_tip).equals("已收藏"));

        SettingHomeActivity setting = Robolectric.buildActivity(SettingHomeActivity.class).setup().get();
        ListView options = (ListView) setting.findViewById(R.id.option_list);
        // Position 1 of the settings list opens the collected dynamics.
        options.performItemClick(null, 1, 1);
        DynamicCollectionActivity collected = open(DynamicCollectionActivity.class, next(setting));
        // The collection fragment uses the feed's list id, so pull() and rows() work on it.
        ListView list = rows(collected.getFragmentManager().findFragmentById(R.id.container));
        waitFor(() -> list.getCount() == 1 + 2);
        assertEquals("秋冬季节注意润肺，多喝水。", contents(list).get(0));
        // Forwarding from a collected row starts the forward screen with the dynamic's id as _id.
        list.getAdapter().getView(1, null, list).findViewById(R.id.forward_fl).performClick();
        assertEquals(302, next(collected).getIntExtra("_id", -1));
        // The comment button opens the native detail, which shows the same collected state and can
        // undo it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.comment_fl).performClick();
        DynamicDetailActivity again = open(DynamicDetailActivity.class, next(collected));
        waitFor(() -> text(again, R.id.username).length() > 0);
        assertEquals("已收藏", text(again, R.id.collect_status_tip));
        again.findViewById(R.id.collection_btn).performClick();
        waitFor(() -> text(again, R.id.collect_status_tip).equals("收藏"));
        // After uncollecting, the server's list of collected dynamics is empty.
        assertEquals(0, call("GET", "/controller/collection/query/dynamic", "").getAsJsonArray("data").size());
    }

    private static void collect(int id) throws Exception {
        // Collects as the signed-in user; the response is not checked.
        call("POST", "/controller/collection/collect", "targetId=" + id + "&type=dynamic");
    }

    /** Publishes a dynamic as the signed-in user and returns its id. */
    private static int publish(String form) throws Exception {
        // The stub's response carries the new dynamic's id under data.id.
        return call("POST", "/controller/dynamic/publish", form).getAsJsonObject("data").get("id").getAsInt();
    }

    @Test
    public void collectedRowsShowOnlyTheirOwnPostAndMorePagesLoadAfterARefresh() throws Exception {
        signIn("86", "13900000091", "abc123");
        // Three collected rows: post 303, a forward of 303 with no text of its own, and a forward
        // of 302 whose text is 转.
        collect(303);
        collect(publish("targetId=303"));
        collect(publish("targetId=302&content=" + enc("转")));
        DynamicCollectionActivity collected = Robolectric.buildActivity(DynamicCollectionActivity.class).setup().get();
        android.app.Fragment fragment = collected.getFragmentManager().findFragmentById(R.id.container);
        ListView list = rows(fragment);
        waitFor(() -> list.getCount() == 3 + 2);
        // A row shown for a post with text, avatar and images, then reused for a forward without
        // them, then for a forward of a post without images.
        View row = row(list, "早睡早起身体好。");
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        // The drawable shown before loading is kept to compare against after reuse.
        Drawable unloaded = avatar.getDrawable();
        waitFor(() -> avatar.getDrawable() != unloaded);
        // contents gives "" for the forward with no text, so that row's position is the one
        // rebound.
        list.getAdapter().getView(contents(list).indexOf("") + 1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.part1_content_tv)).getText().toString());
        // Comparing constant states checks that the placeholder came back, even if a new drawable
        // object was made for it.
        assertEquals(unloaded.getConstantState(), avatar.getDrawable().getConstantState());
        assertEquals(View.GONE, row.findViewById(R.id.part1_pic_gridview).getVisibility());
        // The 转 forward quotes 302, and its quoted-post image grid must be hidden on the reused
        // row.
        list.getAdapter().getView(contents(list).indexOf("转") + 1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.part2_pic_gridview).getVisibility());

        // The four publish calls run while the array is built, before any collect, so eight more
        // collections make eleven.
        for (int id : new int[]{301, 302, 304, 305, publish("content=a"), publish("content=b"), publish("content=c"), publish("content=d")}) {
            collect(id);
        }
        // A short first page, then a pull-down that finds a full one: the end of the list loads on.
        pull(fragment).setRefreshing();
        waitFor(() -> list.getCount() == 10 + 2);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> list.getCount() == 11 + 2);
    }

    @Test
    public void reportSendsTheChosenReasonAndTheServerKeepsIt() throws Exception {
        signIn("86", "13800000003", "abc123");
        DynamicDetailWebActivity detail = detail();
        detail.findViewById(R.id.report_btn).performClick();
        // The report dialog lists reasons, and item 1 reaches the server as "advertising".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub server's private db map is read by reflection to see what it stored.
        Map<String, List<JsonObject>> db = ReflectionHelpers.getField(server, "db");
        // The report is sent in the background, so the wait holds until the server has it.
        waitFor(() -> db.get("complaints").size() == 1);
        JsonObject complaint = db.get("complaints").get(0);
        assertEquals("advertising", complaint.get("type").getAsString());
        assertEquals(302, complaint.get("target_id").getAsInt());
    }

    @Test
    public void shareForwardsADynamicAndSendsASchemaToChat() throws Exception {
        signIn("86", "13800000003", "abc123");
        DynamicDetailWebActivity detail = detail();
        detail.findViewById(R.id.share_btn).performClick();
        Intent request = next(detail);
        // Sharing a dynamic hands the share screen the dynamic's show URL on the server.
        assertTrue(request.getStringExtra("url").endsWith("/controller/dynamic/show/302"));
        ShareActivity share = open(ShareActivity.class, request);
        assertEquals("养生说-动态", text(share, R.id.share_title));
        share.findViewById(R.id.share_forward).performClick();
        // Choosing forward returns a result that makes the detail start the post screen for
        // dynamic 302.
        shadowOf(detail).receiveResult(request, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent forward = next(detail);
        assertEquals(SendDynamicActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(302, forward.getIntExtra("_id", -1));

        // The schema detail is opened straight from an intent for schema 402.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchemaDetailActivity.class).putExtra("schemaId", 402);
        SchemaDetailActivity schema = open(SchemaDetailActivity.class, intent);
        // The progress layout hides once the schema has loaded; only then is its share option
        // tapped.
        waitFor(() -> schema.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        schema.findViewById(R.id.options_share).performClick();
        request = next(schema);
        share = open(ShareActivity.class, request);
        // Sharing to chat returns a result that starts FocusActivity with option_type 4.
        share.findViewById(R.id.share_chat).performClick();
        shadowOf(schema).receiveResult(request, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent chat = next(schema);
        assertEquals(FocusActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(4, chat.getIntExtra("option_type", -1));
    }

    @Test
    public void postWithAPhotoShowsOnTheAuthorsPageAndInAFollowersFeed() throws Exception {
        // signIn returns the signed-in user, whose id later opens the author's page.
        UserModel author = signIn("86", "13800000001", "abc123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        feed(home);
        shadowOf(home).clickMenuItem(R.id.edit);
        SendDynamicActivity post = open(SendDynamicActivity.class, next(home));
        ((EditText) post.findViewById(R.id.dynamic_content)).setText("新动态");
        post.findViewById(R.id.add_img).performClick();
        Intent album = next(post);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver is given three bytes for the photo URI, so the upload has a known
        // size.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(post).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedItem", new ArrayList<>(Arrays.asList(photo.toString()))));
        shadowOf(post).clickMenuItem(R.id.send);
        // The post screen finishes only after publishing completes.
        waitFor(post::isFinishing);

        Intent page = new Intent(home, PersonalHomeActivity.class).putExtra("userId", author.userId.intValue());
        ListView mine = (ListView) open(PersonalHomeActivity.class, page).findViewById(R.id.dynamic_list);
        waitFor(() -> mine.getCount() > 1);
        assertEquals("新动态", ((DynamicModel) mine.getItemAtPosition(0)).content);
        // images holds a JSON array string; stripping the brackets and quotes leaves the single
        // stored file key.
        String key = ((DynamicModel) mine.getItemAtPosition(0)).images.replaceAll("[\\[\\]\"]", "");
        // The file served under that key is exactly the three uploaded bytes.
        assertEquals(3, new URL(HttpManager.SERVER + "/files/" + key).openConnection().getContentLength());
        signIn("86", "13800000003", "abc123");
        DynamicFragment feed = feed(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The account ending 0003 sees the author's post at the top of its feed after a pull-down.
        feed.onPullDownToRefresh(pull(feed));
        waitFor(() -> rows(feed).getCount() > 2 && contents(rows(feed)).get(0).equals("新动态"));
    }

    @Test
    public void forwardQuotesTheOriginalAndSchemaForwardLinksTheSchema() throws Exception {
        signIn("86", "13800000003", "abc123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = rows(feed(home));
        // The signed-in feed starts with three posts.
        waitFor(() -> list.getCount() == 3 + 2);
        row(list, "秋冬季节注意润肺，多喝水。").findViewById(R.id.forward_fl).performClick();
        SendDynamicActivity forward = open(SendDynamicActivity.class, next(home));
        // The forward screen quotes the original as @, the author, a space, a colon and its text.
        assertEquals("@张大夫 :秋冬季节注意润肺，多喝水。", text(forward, R.id.forward_content));
        ((EditText) forward.findViewById(R.id.dynamic_content)).setText("转了");
        shadowOf(forward).clickMenuItem(R.id.send);
        waitFor(forward::isFinishing);
        // The link in the schema post's text opens that schema's detail.
        SchemaDetailActivity schema = open(SchemaDetailActivity.class,
                tap(home, row(list, "推荐一个安神的方子"), R.id.part1_content_tv, SchemaDetailActivity.class));
        waitFor(() -> schema.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        schema.findViewById(R.id.options_share).performClick();
        Intent request = next(schema);
        ShareActivity share = open(ShareActivity.class, request);
        share.findViewById(R.id.share_forward).performClick();
        shadowOf(schema).receiveResult(request, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        SendDynamicActivity linked = open(SendDynamicActivity.class, next(schema));
        // Forwarding a schema fills the quote with its title after a [方案] tag, and the post is
        // sent with no text of its own.
        assertEquals("[方案]酸枣仁安神汤", text(linked, R.id.forward_content));
        shadowOf(linked).clickMenuItem(R.id.send);
        waitFor(linked::isFinishing);

        signOut();
        HomeActivity guest = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView hot = rows(feed(guest));
        // The guest feed now holds seven: the five seeded posts and the two new forwards.
        waitFor(() -> hot.getCount() == 7 + 2);
        // The schema forward has empty text, so its row is found by "", and its link carries
        // schema id 402.
        assertEquals(402, tap(guest, row(hot, ""), R.id.part1_content_tv, SchemaDetailActivity.class).getIntExtra("schemaId", -1));
        View forwarded = row(hot, "转了");
        // In the forward's quoted text, the first link opens the original author's page, user 2.
        assertEquals(2, tap(guest, forwarded, R.id.part2_content_tv, PersonalHomeActivity.class).getIntExtra("userId", -1));
        // Tapping the forward's own text opens the native detail, which shows both the forward and
        // its quote.
        forwarded.findViewById(R.id.part1_content_tv).performClick();
        DynamicDetailActivity detail = open(DynamicDetailActivity.class, next(guest));
        waitFor(() -> detail.findViewById(R.id.part2_container_ll).getVisibility() == View.VISIBLE);
        assertEquals("转了", text(detail, R.id.part1_content_tv));
        assertEquals("@张大夫 :秋冬季节注意润肺，多喝水。", text(detail, R.id.part2_content_tv));
    }
}
