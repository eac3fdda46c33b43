/*
 * Drives the home screen, the category tabs, article detail and both search screens against
 * StubServer. home() enters as a guest through the skip button. firstTab waits until the first
 * category's first page is shown. search types a keyword and fires the keyboard's search action.
 * Several tests point the static HttpManager.SERVER at a socket that never answers, or at an
 * unreachable address, to catch requests that are still in flight or that fail. They restore it
 * afterwards.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.call;
import static com.norlador.microhealth.AppTestSupport.next;
import static com.norlador.microhealth.AppTestSupport.open;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.norlador.microhealth.db.CategoryDAO;
import com.norlador.microhealth.entity.BannerModel;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.entity.SearchArticleModel;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.DynamicDetailWebActivity;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.LoginChooseActivity;
import com.norlador.microhealth.ui.SearchActivity;
import com.norlador.microhealth.ui.SearchMoreActivity;
import com.norlador.microhealth.ui.SendCommentActivity;
import com.norlador.microhealth.ui.SettingHomeActivity;
import com.norlador.microhealth.ui.fragment.CommunicateFragment;
import com.norlador.microhealth.ui.fragment.NewsFragment;
import com.norlador.microhealth.ui.fragment.NewsItemFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Issue 5: the home screen, articles by category, reading an article, and search. */
@RunWith(RobolectricTestRunner.class)
public class Issue5HomeTest {
    /**
     * A fresh stub server per test, stopped in tearDown.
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

    private static HomeActivity home() {
        // Skipping login leads to the home screen with no signed-in user.
        LoginChooseActivity choose = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        choose.findViewById(R.id.skip_btn).performClick();
        return open(HomeActivity.class, next(choose));
    }

    /** The "health" category's first tab, once its first page is shown. */
    private static NewsItemFragment firstTab(HomeActivity home) {
        NewsFragment news = (NewsFragment) home.getFragmentManager().findFragmentById(R.id.home_container);
        // Waits for three things: the tab fragments to exist, the first one to have a view, and
        // its list to have rows. Reading any earlier could find an empty list.
        waitFor(() -> !news.fragments.isEmpty() && news.fragments.get(0).getView() != null
                && list(news.fragments.get(0)).getAdapter().getCount() > 0);
        return news.fragments.get(0);
    }

    private static ListView list(NewsItemFragment tab) {
        return (ListView) tab.getView().findViewById(R.id.news_list);
    }

    private static List<String> titles(ListView list) {
        // Keeps only NewsItemModel items, so other kinds of adapter rows are left out of the
        // comparisons.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsItemModel) {
                titles.add(((NewsItemModel) item).title);
            }
        }
        return titles;
    }

    private static SearchActivity search(SearchActivity search, String keyword) {
        EditText input = (EditText) search.findViewById(R.id.search_info);
        input.setText(keyword);
        // Fires the keyboard's search action, as pressing its search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    @Test
    public void guestLandsOnHomeWithItsTabsAndSettingsAskLogin() throws Exception {
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The tabs are built once the categories arrive, and the stub has three.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals("养生", pager.getAdapter().getPageTitle(0));
        // The indicator's first child holds one view per tab.
        assertEquals(3, ((ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0)).getChildCount());
        // The categories are also stored in the local database.
        assertEquals(3, new CategoryDAO(home.getDBHelper()).queryAll().size());
        NewsFragment news = (NewsFragment) home.getFragmentManager().findFragmentById(R.id.home_container);
        // Label ids 1 and 3 map to the first and third tab fragments.
        assertSame(news.fragments.get(0), news.getFragmentByLabelId(1));
        assertSame(news.fragments.get(2), news.getFragmentByLabelId(3));

        home.findViewById(R.id.tab_communicate).performClick();
        // Runs the pending fragment switch on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_container) instanceof CommunicateFragment);
        shadowOf(home).clickMenuItem(R.id.action_setting);
        // A guest who opens settings gets the log-in-first toast and the login screen.
        assertEquals(home.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginChooseActivity.class.getName(), next(home).getComponent().getClassName());

        // Once a user is signed in, the same menu item opens settings.
        AppTestSupport.signIn("86", "13900000004", "abc123");
        shadowOf(home).clickMenuItem(R.id.action_setting);
        Intent settings = next(home);
        assertEquals(SettingHomeActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null); // as after a log out
        assertTrue(home.isFinishing());
    }

    @Test
    public void categoryShowsBannersAndEveryArticleOnceInOrder() throws Exception {
        NewsItemFragment tab = firstTab(home());
        ListView list = list(tab);
        PullToRefreshScrollView pull = (PullToRefreshScrollView) tab.getView().findViewById(R.id.pull_refresh_scrollview);
        List<String> expected = new ArrayList<>();
        JsonArray all = call("GET", "/controller/article/query/category", "category=health&pageSize=100").getAsJsonArray("data");
        all.forEach(a -> expected.add(a.getAsJsonObject().get("name").getAsString()));
        // The stub holds 18 articles in this category, one page of 15 plus 3.
        assertEquals(18, expected.size());

        // The banner pager gets its single banner asynchronously.
        waitFor(() -> ((ViewPager) tab.getView().findViewById(R.id.img_pager)).getAdapter().getCount() == 1);
        assertEquals("春季养生指南", ((TextView) tab.getView().findViewById(R.id.pager_title)).getText().toString());
        assertEquals(expected.subList(0, 15), titles(list));
        // Pulling up loads the last 3 articles.
        tab.onPullUpToRefresh(pull);
        waitFor(() -> titles(list).size() == 18);
        // Pulling down reloads from the first page, leaving 15 rows.
        pull.setRefreshing();
        waitFor(() -> titles(list).size() == 15);
        tab.onPullUpToRefresh(pull);
        waitFor(() -> titles(list).size() == 18);
        ReflectionHelpers.callInstanceMethod(pull, "onScrolledToEnd"); // past the end: done at once, no request
        // The footer hides when there is nothing more to load.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(pull, "mFooterLayout")).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // After reload and paging, all 18 appear in server order with none repeated.
        assertEquals(expected, titles(list));
        assertEquals(1, ((ViewPager) tab.getView().findViewById(R.id.img_pager)).getAdapter().getCount());
    }

    @Test
    public void storedRowsLoadOnPullUpAndEndItAndBannersFollowTheServer() throws Exception {
        NewsItemFragment tab = firstTab(home());
        HomeActivity home = (HomeActivity) tab.getActivity();
        PullToRefreshScrollView pull = (PullToRefreshScrollView) tab.getView().findViewById(R.id.pull_refresh_scrollview);
        ViewPager banners = (ViewPager) tab.getView().findViewById(R.id.img_pager);
        waitFor(() -> banners.getAdapter().getCount() == 1);
        // Stored on an earlier visit: an older article and two more banners of this category.
        NewsItemModel older = new NewsItemModel();
        // An article of category 1 that the server does not have, stored as if from an earlier
        // visit.
        older.newsId = 100;
        older.categoryId = 1;
        older.title = "旧文";
        home.getNewsDAO().addBatch(Arrays.asList(older));
        for (int i = 0; i < 2; i++) {
            BannerModel banner = home.getBannerDAO().queryBycategoryId(1).get(0);
            // Clearing _id lets the copy be stored as another row; the later count of 3 expects
            // two copies added to the one banner.
            banner._id = null;
            home.getBannerDAO().addBatch(Arrays.asList(banner));
        }

        // With the server's first page shown, reaching the end adds the stored article at position
        // 15 and ends loading. It also shows all three stored banners.
        ReflectionHelpers.callInstanceMethod(pull, "onScrolledToEnd");
        assertEquals("旧文", titles(list(tab)).get(15));
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(pull, "mFooterLayout")).getVisibility());
        assertEquals(3, banners.getAdapter().getCount());
        banners.setCurrentItem(2);
        // Refreshing brings back the server's single banner and first page.
        pull.setRefreshing(); // the server has one banner
        waitFor(() -> banners.getAdapter().getCount() == 1 && titles(list(tab)).size() == 15);
        // The pager is reset to item 0, since item 2 no longer exists.
        assertEquals(0, banners.getCurrentItem());
    }

    @Test
    public void categoriesThatFailToLoadEndTheProgress() {
        // Nothing is expected to listen on port 1, so the category request fails.
        HttpManager.SERVER = "http://127.0.0.1:1";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The progress layout must still close when loading fails.
        waitFor(() -> home.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleRowAndBannerOpenItsDynamicWithPagedCommentsAndANewCommentOnTop() throws Exception {
        // Signed in so a comment can be sent later.
        AppTestSupport.signIn("86", "13900000005", "abc123");
        NewsItemFragment tab = firstTab(home());
        ListView list = list(tab);
        NewsItemModel first = (NewsItemModel) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        // An article row opens the detail of its dynamic_id.
        assertEquals(first.dynamic_id.intValue(), next(tab.getActivity()).getIntExtra("_id", -1));
        ViewPager banners = (ViewPager) tab.getView().findViewById(R.id.img_pager);
        // Banner views get click listeners only after banner data is bound.
        waitFor(() -> banners.getChildCount() > 0 && banners.getChildAt(0).hasOnClickListeners());
        banners.getChildAt(0).performClick();
        Intent intent = next(tab.getActivity());
        assertEquals(201, intent.getIntExtra("_id", -1)); // the dynamic of the banner's article
        for (int i = 1; i <= 8; i++) {
            // Eight comments on dynamic 201, posted in order, so c8 is the newest.
            call("POST", "/controller/comment/publish", "type=dynamic&targetId=201&content=c" + i);
        }

        DynamicDetailWebActivity detail = open(DynamicDetailWebActivity.class, intent);
        ListView comments = (ListView) detail.findViewById(R.id.comment_listview);
        // The first page holds 6 comments, newest first, plus the loading row.
        waitFor(() -> comments.getAdapter().getCount() == 6 + 1); // and the loading row
        assertEquals("c8", ((CommentModel) comments.getAdapter().getItem(0)).content);
        detail.onScrollToBottom();
        // The next page brings the other posted comments and the one the stub already had.
        waitFor(() -> comments.getAdapter().getCount() == 8 + 1 + 1); // and the seeded one
        // c1, the oldest posted comment, comes last among the eight.
        assertEquals("c1", ((CommentModel) comments.getAdapter().getItem(7)).content);
        // The article body is loaded from the show URL under the current SERVER.
        assertEquals(HttpManager.SERVER + "/controller/dynamic/show/201",
                shadowOf((WebView) detail.findViewById(R.id.content_webview)).getLastLoadedUrl());
        detail.findViewById(R.id.comment_btn).performClick();
        Intent send = next(detail);
        SendCommentActivity sender = open(SendCommentActivity.class, send);
        ((EditText) sender.findViewById(R.id.dynamic_content)).setText("写得好");
        shadowOf(sender).clickMenuItem(R.id.send);
        // The send screen finishes once the server accepts the comment.
        waitFor(sender::isFinishing);
        shadowOf(detail).receiveResult(send, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        // Handing back the send screen's result puts the new comment at the top.
        assertEquals("写得好", ((CommentModel) comments.getAdapter().getItem(0)).content);
    }

    @Test
    public void searchShowsUsersSchemasArticlesAndOpensEach() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.tab_dynamic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.search);
        // An empty keyword shows no dialog, so no search is started.
        SearchActivity s = search(open(SearchActivity.class, next(home)), "");
        assertNull(ShadowDialog.getLatestDialog());

        String server = HttpManager.SERVER;
        // A bound socket that never answers keeps the request in flight while its dialog is
        // cancelled. The socket closes when the try block ends.
        try (ServerSocket silent = new ServerSocket(0)) { // back while the answer is on its way
            HttpManager.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            search(s, "养");
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Restored before the real search, so the results come from the stub.
        HttpManager.SERVER = server;
        search(s, "养");
        waitFor(() -> s.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        // The stub's data gives one matching user.
        assertEquals(1, ((ViewGroup) s.findViewById(R.id.user_layout)).getChildCount());
        ListView schemas = (ListView) s.findViewById(R.id.schema_list);
        ListView articles = (ListView) s.findViewById(R.id.news_list);
        // Four rows are expected in the schema list.
        assertEquals(2 + 2, schemas.getAdapter().getCount());
        assertTrue(articles.getAdapter().getCount() > 2);

        ((ViewGroup) s.findViewById(R.id.user_layout)).getChildAt(0).performClick();
        // The user row opens that user by id, 3 in the stub.
        assertEquals(3, next(s).getIntExtra("userId", -1));
        schemas.performItemClick(null, 1, 0);
        assertTrue(next(s).getIntExtra("schemaId", -1) > 400);
        articles.performItemClick(null, 1, 0);
        Intent article = next(s);
        assertEquals(DynamicDetailWebActivity.class.getName(), article.getComponent().getClassName());
        // The detail's _id is the search result's id plus 100.
        assertEquals(((SearchArticleModel) articles.getAdapter().getItem(1)).id + 100, article.getIntExtra("_id", -1));
        articles.performItemClick(null, articles.getAdapter().getCount() - 1, 0);
        // The last article row opens the more screen with type 2, and the more-users button opens
        // it with type 4.
        assertEquals(2, next(s).getIntExtra("type", -1));
        s.findViewById(R.id.more_user).performClick();
        assertEquals(4, next(s).getIntExtra("type", -1));
    }

    @Test
    public void searchMoreLoadsTheNextPageOnScroll() throws Exception {
        SearchActivity search = search(Robolectric.buildActivity(SearchActivity.class).setup().get(), "就医");
        ListView found = (ListView) search.findViewById(R.id.news_list);
        waitFor(() -> found.getVisibility() == View.VISIBLE);
        // The last row of the article results opens the more screen.
        found.performItemClick(null, found.getAdapter().getCount() - 1, 0);
        String server = HttpManager.SERVER;
        SearchMoreActivity more;
        // The more screen starts its own request on opening. Aiming it at a silent socket keeps
        // that request in flight while the dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) { // an outside touch while the answer is on its way
            HttpManager.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            more = open(SearchMoreActivity.class, next(search));
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        HttpManager.SERVER = server;
        EditText input = (EditText) more.findViewById(R.id.search_info);
        // Searches again once SERVER is restored.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) more.findViewById(R.id.list);
        // A first page of 15 plus one extra row.
        waitFor(() -> list.getAdapter().getCount() == 15 + 1);

        // Calls the list's scroll listener directly. Reporting that the last of 16 rows is visible
        // and then idle asks for the next page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 16, 16);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings the total to 23 articles.
        waitFor(() -> list.getAdapter().getCount() == 23 + 1);
        for (int i = 0; i < 23; i++) {
            // Rows run from newsId 123 downward, so row i has 123 minus i.
            assertEquals(123 - i, ((NewsItemModel) list.getAdapter().getItem(i)).newsId.intValue());
        }
        list.performItemClick(null, 0, 0);
        // The first row opens _id 223, its newsId 123 plus the same offset of 100 the earlier
        // search test checks.
        assertEquals(223, next(more).getIntExtra("_id", -1));

        // An unknown path makes the new search fail. The list should drop the previous results
        // rather than keep them.
        HttpManager.SERVER = server + "/nowhere"; // a new search that fails leaves no old row
        input.setText("养生");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the search's dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Only one row is left, so none of the 23 earlier results remain.
        assertEquals(1, list.getCount());
        // Puts SERVER back for any code that runs after this test.
        HttpManager.SERVER = server;
    }
}
