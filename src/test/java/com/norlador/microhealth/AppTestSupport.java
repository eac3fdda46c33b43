package com.norlador.microhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.utils.MD5Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.uptoken.QiNiuConstants;
import com.easemob.applib.utils.EMMsgUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** What the job tests share: the stand-in server, waiting on the main looper, a signed-in user. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Starts a fresh stand-in server on a free port and points the app, signed out, at it, with the
     * upload keys that the server checks.
     */
    public static StubServer startServer() {
        HealthApplication.ACCESS_TOKEN = "";
        HealthApplication.PROFILE = null;
        QiNiuConstants.ACCESS_KEY = System.getProperty("qiniu.accessKey", "stub-access-key");
        QiNiuConstants.SECRET_KEY = System.getProperty("qiniu.secretKey", "stub-secret-key");
        StubServer server = StubServer.start(0);
        HttpManager.SERVER = "http://127.0.0.1:" + server.port();
        return server;
    }

    /**
     * Lets the answers still on their way reach the main looper (it must stay quiet for half a
     * second), then stops the server, so that no late answer runs into the next test.
     */
    public static void stop(StubServer server) {
        int quiet = 0;
        while (quiet < 10) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        server.stop();
    }

    /** Runs the main looper, with short sleeps for network answers, until cond holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the image loader has no load on its way, then lets the finished ones hand over their answers. */
    public static void waitForImages() {
        Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
        waitFor(() -> Stream.of("taskDistributor", "taskExecutor", "taskExecutorForCachedImages")
                .map(name -> (ThreadPoolExecutor) ReflectionHelpers.getField(engine, name))
                .allMatch(e -> e == null || e.getTaskCount() == e.getCompletedTaskCount()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen that a started last, taken off its list. */
    public static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Builds and shows the screen that intent names, after checking that it names type. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Posts a form to the server and returns the answer's JSON. */
    public static JsonObject call(String method, String path, String form) throws Exception {
        String url = HttpManager.SERVER + path;
        boolean query = method.equals("GET") || method.equals("DELETE");
        HttpURLConnection c = (HttpURLConnection) new URL(query && !form.isEmpty() ? url + "?" + form : url).openConnection();
        c.setRequestMethod(method);
        if (!HealthApplication.ACCESS_TOKEN.isEmpty()) {
            c.setRequestProperty("authorization", HealthApplication.ACCESS_TOKEN);
        }
        if (!query) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Registers the user (if new) and signs in as LoginActivity would: tokens, profile, chat. */
    public static UserModel signIn(String zone, String phone, String password) throws Exception {
        HealthApplication.ACCESS_TOKEN = "";
        call("POST", "/controller/user/register/", "username=" + phone + "&zone=" + zone + "&password=" + password
                + "&nickname=" + enc("user" + phone));
        JsonObject data = call("POST", "/controller/user/login/", "username=" + phone + "&password=" + password
                + "&zone=" + zone).getAsJsonObject("data");
        HealthApplication.ACCESS_TOKEN = data.get("accessToken").getAsString();
        HealthApplication.getInstance().setRefreshToken(data.get("refreshToken").getAsString());
        HealthApplication.getInstance().setAPPUsername(phone);
        UserModel user = new Gson().fromJson(call("GET", "/controller/user/info/", "").get("data"), UserModel.class);
        HealthApplication.PROFILE = user;
        String emName = EMMsgUtils.getEMName(user.zone, user.userName);
        EMChatManager.getInstance().login(emName, MD5Utils.generatePassword(emName), new EMCallBack() {
            @Override public void onSuccess() {
            }

            @Override public void onError(int code, String message) {
                fail(message);
            }

            @Override public void onProgress(int progress, String status) {
            }
        });
        return user;
    }
}
