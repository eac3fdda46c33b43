/*
 * Drives the account screens under Robolectric against a stub HTTP server that is started for each
 * test. It covers sign-in, registration with a country choice and a verification code, password
 * reset and change, signing in again at launch, guest entry, sign-out, and several settings rows.
 * Tests move between screens by taking the intent a screen started and building the target
 * activity from it, so each step depends on the step before it having launched something. Network
 * answers are awaited by polling with waitFor. The app keeps the token and profile in static
 * fields, so setUp clears them before every test.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.signIn;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Issue6AccountsTest {
    /**
     * Stub backend for the current test, started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        // The sign-in state is static on HealthApplication and outlives activities, so it is reset
        // here so that no test starts signed in.
        HealthApplication.ACCESS_TOKEN = "";
        HealthApplication.PROFILE = null;
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /** Waits for a's next started screen, checks its class and starts it. */
    private static <T extends Activity> T next(Activity a, Class<T> cls) {
        // Polls until some screen has been started, because many screens only navigate after a
        // network answer arrives. getNextStartedActivity then consumes that intent, so a later
        // call sees the following one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails when the screen went somewhere else, for example to the chooser instead of
        // HomeActivity.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The target is built from the very intent that was started, so any extras the source put
        // on it reach the new screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so a newer toast that replaces it before a poll makes
        // this wait time out.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static LoginActivity login(String phone, String password) {
        // Each call opens a fresh login screen, fills both fields and submits. The caller then
        // waits for the outcome.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phonenum, phone);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Opens row of the settings screen of a signed-in user. */
    private static <T extends Activity> T setting(int row, Class<T> cls) throws Exception {
        // Rows are fixed positions in the settings list. The tests below use 7 for password
        // change, 9 for feedback, 10 for About, 5 for message settings and 4 for health labels.
        SettingHomeActivity home = Robolectric.setupActivity(SettingHomeActivity.class);
        ((ListView) home.findViewById(R.id.option_list)).performItemClick(null, row, row);
        return next(home, cls);
    }

    private static void startAgain() {
        // Simulates a later launch: it sets a boolean in the app's common preferences and drops
        // the static token and profile, so the splash screen has only stored data to go on.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_common_file", 0).edit()
                .putBoolean("sp_comm_key_chn_medicine", true).commit();
        HealthApplication.ACCESS_TOKEN = "";
        HealthApplication.PROFILE = null;
    }

    @Test
    public void logIn() {
        LoginChooseActivity choose = Robolectric.setupActivity(LoginChooseActivity.class);
        choose.findViewById(R.id.login_btn).performClick();
        // The chooser's request intent is kept, so the login screen's result can be fed back to
        // the chooser at the end.
        Intent request = shadowOf(choose).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        // An empty form is rejected at once with a toast and no network round trip, so this is
        // asserted without waiting.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phonenum, "13800000001");
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.login_btn).performClick();
        toast("wrong phone number or password");
        // A wrong password leaves the login screen open.
        assertFalse(login.isFinishing());
        type(login, R.id.password, "abc123");
        login.findViewById(R.id.login_btn).performClick();
        next(login, HomeActivity.class);
        // A successful sign-in stores the phone as the username and keeps a non-empty refresh
        // token.
        assertEquals("13800000001", HealthApplication.getInstance().getAPPUsername());
        assertFalse(HealthApplication.getInstance().getRefreshToken().isEmpty());
        // Replays login's result code into the chooser. The chooser then finishes too, so both
        // screens end up closing.
        shadowOf(choose).receiveResult(request, shadowOf(login).getResultCode(), null);
        assertTrue(login.isFinishing() && choose.isFinishing());
    }

    @Test
    public void register() {
        LoginChooseActivity choose = Robolectric.setupActivity(LoginChooseActivity.class);
        choose.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = next(choose, RegisterActivity.class);
        type(register, R.id.phonenum, "13800000001");
        register.findViewById(R.id.get_verify_code).performClick();
        // This phone is already registered on the stub, so asking for a code is refused with a
        // toast.
        toast("手机号码已经被注册了，请使用其他手机号");
        // Chooses a country on the country screen and returns it. List row 1 must yield the +852
        // entry asserted below.
        register.findViewById(R.id.country_code).performClick();
        Intent request = shadowOf(register).getNextStartedActivity();
        RegisterCountryActivity country = Robolectric.buildActivity(RegisterCountryActivity.class, request).setup().get();
        ((ListView) country.findViewById(R.id.country_list)).performItemClick(null, 1, 1);
        shadowOf(register).receiveResult(request, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("+852 香港", ((TextView) register.findViewById(R.id.country_code)).getText().toString());
        register.findViewById(R.id.get_verify_code).performClick();
        // The stub shows the code in a toast that starts with a four-character label, so
        // substring(4) leaves just the code to type.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码："));
        type(register, R.id.verify_code, ShadowToast.getTextOfLatestToast().substring(4));
        register.findViewById(R.id.register_btn).performClick();
        RegisterStep2Activity step2 = next(register, RegisterStep2Activity.class);
        step2.findViewById(R.id.register_btn).performClick();
        assertEquals("请输入昵称和密码", ShadowToast.getTextOfLatestToast());
        type(step2, R.id.nickname, "新用户");
        type(step2, R.id.pwd, "abc123");
        step2.findViewById(R.id.register_btn).performClick();
        next(step2, HomeActivity.class);
        assertEquals("新用户", HealthApplication.PROFILE.nickName);
        // The zone chosen on the country screen, 852, is sent with the registration and comes back
        // on the profile.
        assertEquals(852, (int) HealthApplication.PROFILE.zone);
        Uri sms = Uri.parse("content://sms/");
        // Counts the SMS content observers, then creates and destroys another register screen. An
        // unchanged count means the screen unregisters whatever observer it registered.
        int listening = shadowOf(register.getContentResolver()).getContentObservers(sms).size();
        Robolectric.buildActivity(RegisterActivity.class).setup().destroy(); // a closed screen stops listening
        assertEquals(listening, shadowOf(register.getContentResolver()).getContentObservers(sms).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void forgotPassword() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phonenum, "13800000002");
        // The phone typed on the login screen is carried over to the reset screen.
        login.findViewById(R.id.forget_pwd).performClick();
        ForgetPwd2Activity reset = next(login, ForgetPwd2Activity.class);
        TextView error = (TextView) reset.findViewById(R.id.error_tip);
        reset.findViewById(R.id.submit_btn).performClick();
        assertEquals("请输入验证码", error.getText().toString());
        // Reads the stub's private codes map by reflection to get the code issued for this phone,
        // since no SMS is delivered in the test.
        Field codes = StubServer.class.getDeclaredField("codes");
        codes.setAccessible(true);
        type(reset, R.id.verify_code, ((Map<String, String>) codes.get(server)).get("13800000002"));
        type(reset, R.id.pwd, "new123");
        type(reset, R.id.confirm_pwd, "new124");
        reset.findViewById(R.id.submit_btn).performClick();
        assertEquals("确保两次输入的密码一致", error.getText().toString());
        // Passwords that match but contain only digits fail the letters-and-digits rule.
        type(reset, R.id.pwd, "123456");
        type(reset, R.id.confirm_pwd, "123456");
        reset.findViewById(R.id.submit_btn).performClick();
        assertEquals(reset.getString(R.string.pwd_num_letter), error.getText().toString());
        type(reset, R.id.pwd, "new123");
        type(reset, R.id.confirm_pwd, "new123");
        reset.findViewById(R.id.submit_btn).performClick();
        waitFor(reset::isFinishing);
        // After the reset, the old password is refused and the new one reaches HomeActivity.
        login("13800000002", "abc123");
        toast("wrong phone number or password");
        next(login("13800000002", "new123"), HomeActivity.class);
    }

    @Test
    public void signInAgainAtStart() throws Exception {
        signIn("86", "13800000003", "abc123");
        startAgain();
        // With the token and profile cleared, the splash screen signs in again from the stored
        // refresh token and reloads the profile before opening HomeActivity.
        next(Robolectric.setupActivity(SplashActivity.class), HomeActivity.class);
        assertEquals("13800000003", HealthApplication.PROFILE.userName);
        startAgain();
        // A refresh token that the stub refuses sends the splash screen to the chooser with no
        // profile set.
        HealthApplication.getInstance().setRefreshToken("refused");
        next(Robolectric.setupActivity(SplashActivity.class), LoginChooseActivity.class);
        assertNull(HealthApplication.PROFILE);
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers success without data
        bare.createContext("/", exchange -> {
            // The declared length of 10 equals the byte length of the JSON body written next.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        bare.start();
        // Points all requests at the bare server. Its code-0 answer carries no data, and the
        // splash screen must still fall back to the chooser.
        HttpManager.SERVER = "http://127.0.0.1:" + bare.getAddress().getPort();
        startAgain();
        HealthApplication.getInstance().setRefreshToken("any");
        next(Robolectric.setupActivity(SplashActivity.class), LoginChooseActivity.class);
        bare.stop(0);
    }

    @Test
    public void guest() {
        LoginChooseActivity choose = Robolectric.setupActivity(LoginChooseActivity.class);
        // Skipping sign-in opens HomeActivity, closes the chooser and leaves the profile null.
        choose.findViewById(R.id.skip_btn).performClick();
        next(choose, HomeActivity.class);
        assertTrue(choose.isFinishing());
        assertNull(HealthApplication.PROFILE);
    }

    @Test
    public void logOut() throws Exception {
        signIn("86", "13800000001", "abc123");
        SettingHomeActivity setting = Robolectric.setupActivity(SettingHomeActivity.class);
        setting.findViewById(R.id.logout_btn).performClick();
        next(setting, LoginChooseActivity.class);
        // Signing out reports RESULT_OK to whatever opened settings.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        startAgain();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Advances the main looper by 1.5 s so that delayed work on the splash screen runs. After
        // sign-out, the next launch goes to the chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(splash, LoginChooseActivity.class);
        assertNull(HealthApplication.PROFILE);
    }

    @Test
    public void changePassword() throws Exception {
        signIn("86", "13900000007", "abc123");
        ModifyPasswordActivity modify = setting(7, ModifyPasswordActivity.class);
        type(modify, R.id.current_password, "abc123");
        type(modify, R.id.new_password, "new123");
        type(modify, R.id.confirm_password, "new12");
        modify.findViewById(R.id.confirm).performClick();
        assertEquals("两次输入的密码不一致", ((TextView) modify.findViewById(R.id.error_tip)).getText().toString());
        type(modify, R.id.confirm_password, "new123");
        // The error hides as soon as the confirmation matches, before any submit, so the screen
        // checks as the text changes.
        assertEquals(View.GONE, modify.findViewById(R.id.error_tip).getVisibility());
        modify.findViewById(R.id.confirm).performClick();
        waitFor(modify::isFinishing);
        // The new password works for a fresh login.
        next(login("13900000007", "new123"), HomeActivity.class);
    }

    @Test
    public void feedback() throws Exception {
        signIn("86", "13800000001", "abc123");
        FeedbackActivity feedback = setting(9, FeedbackActivity.class);
        // Send is a menu item. With empty content it only shows a toast.
        shadowOf(feedback).clickMenuItem(R.id.send);
        assertEquals("请留下点什么", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_content, "很好用");
        shadowOf(feedback).clickMenuItem(R.id.send);
        toast("感谢您的宝贵意见");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutAndTerms() throws Exception {
        signIn("86", "13800000001", "abc123");
        AboutActivity about = setting(10, AboutActivity.class);
        // Version name shown on the About screen.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.findViewById(R.id.user_term).performClick();
        WebviewActivity web = next(about, WebviewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.webview);
        // The terms page loads from the current server base plus /term.
        assertEquals(HttpManager.SERVER + "/term", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void messageSettings() throws Exception {
        signIn("86", "13800000001", "abc123");
        MessageSettingActivity messages = setting(5, MessageSettingActivity.class);
        // The home (up) menu item closes the screen.
        shadowOf(messages).clickMenuItem(android.R.id.home);
        assertTrue(messages.isFinishing());
    }

    @Test
    public void healthLabels() throws Exception {
        signIn("86", "13800000001", "abc123");
        HealthSettingActivity health = setting(4, HealthSettingActivity.class);
        ListView list = (ListView) health.findViewById(R.id.label_list);
        // Waits until the user's saved labels have loaded and exactly one row is checked.
        waitFor(() -> list.getCheckedItemCount() == 1);
        int own = list.getCheckedItemPositions().keyAt(0);
        assertEquals("失眠", list.getItemAtPosition(own));
        list.setItemChecked(own, false);
        // Moves the check to the next row and saves. Afterwards the server's first stored label
        // must be the newly checked one.
        list.setItemChecked(own + 1, true);
        health.findViewById(R.id.save_btn).performClick();
        waitFor(health::isFinishing);
        assertEquals("咳嗽", AppTestSupport.call("GET", "/controller/user/label", "").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("name").getAsString());
    }
}
