// Stand-in for the SMSSDK verification service: codes are made on the device and shown in a Toast and the log.
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    /**
     * id, name, dialing code, MCC. Only id "42" (China) is the id the real service uses.
     */
    private static final String[][] COUNTRIES = {
            {"42", "中国", "86", "460"},
            {"43", "香港", "852", "454"},
            {"44", "澳门", "853", "455"},
            {"45", "台湾", "886", "466"},
    };

    private static final List<EventHandler> sHandlers = new ArrayList<EventHandler>();
    /**
     * The last code made for each "country phone", until it is accepted.
     */
    private static final HashMap<String, String> sCodes = new HashMap<String, String>();
    private static final Random sRandom = new Random();
    private static Context sContext;

    public static void initSDK(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
    }

    public static void registerEventHandler(EventHandler handler) {
        sHandlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        sHandlers.clear();
    }

    /**
     * Makes a 4-digit code for the number and shows it in place of the SMS.
     */
    public static void getVerificationCode(String country, String phone) {
        if (phone == null || phone.length() == 0) {
            afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("phone number is empty"));
            return;
        }
        String code = String.format("%04d", sRandom.nextInt(10000));
        sCodes.put(country + " " + phone, code);
        Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
        if (sContext != null) {
            Toast.makeText(sContext, "验证码：" + code, Toast.LENGTH_LONG).show();
        }
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, false);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String key = country + " " + phone;
        if (code != null && code.equals(sCodes.get(key))) {
            sCodes.remove(key);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code"));
        }
    }

    /**
     * Returns {name, dialing code}, or null. mcc may carry the MNC after its 3 digits.
     */
    public static String[] getCountryByMCC(String mcc) {
        for (String[] c : COUNTRIES) {
            if (mcc != null && mcc.startsWith(c[3])) {
                return new String[]{c[1], c[2]};
            }
        }
        return null;
    }

    public static String[] getCountry(String id) {
        for (String[] c : COUNTRIES) {
            if (c[0].equals(id)) {
                return new String[]{c[1], c[2]};
            }
        }
        return null;
    }

    /**
     * Calls the handlers later on the main thread, as the service answers asynchronously.
     */
    private static void afterEvent(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : new ArrayList<EventHandler>(sHandlers)) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
