/*
 * Wraps each server endpoint of the app in one method that builds a Volley request, queues it, and
 * reports back through an IResponse callback. Every method follows one path: it fills a parameter
 * map or pair list, usually adds an authorization header read from HealthApplication.ACCESS_TOKEN
 * at call time, hands both to a GvcHttp factory, and adds the request to the caller's
 * RequestQueue. Replies share one JSON envelope: code 0 means success and the data field is
 * parsed, often through Gson and sometimes through an intermediate JSON model copied into a
 * flatter local model. A non-zero code goes to doCommonSuccessErrorResponse. A transport failure
 * goes to doCommonErrorResponse when the server answered at all, or to onError(null) when it did
 * not.
 */
package com.norlador.microhealth.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.entity.BannerJSONModel;
import com.norlador.microhealth.entity.BannerModel;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.KeyValue;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.entity.MaterialDetailModel;
import com.norlador.microhealth.entity.MaterialModel;
import com.norlador.microhealth.entity.NewsItemJSONModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.entity.SchemaJSONModel;
import com.norlador.microhealth.entity.SchemaLabel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.entity.SearchAllModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.GvcHttp;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.SearchMoreActivity;
import com.google.gson.Gson;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName [HttpManager]
 * @Package [com.norlador.microhealth.manager]
 * @Description Http请求的管理类
 */
public class HttpManager {

    /** The server's address; every request and web page of the app goes to it. */
    public static String SERVER = "http://127.0.0.1:3000";

    /** An upload manager whose uploads go to SERVER. */
    public static UploadManager newUploadManager() {
        // SERVER is read each time this method runs, so a manager built after SERVER changes
        // uploads to the new value, while one built earlier keeps the old one.
        ServiceAddress address = new ServiceAddress(SERVER);
        // The same ServiceAddress is passed as both arguments of Zone, so whichever of the two
        // hosts the upload library picks, uploads still go to SERVER.
        return new UploadManager(new Configuration.Builder().zone(new Zone(address, address)).build());
    }

    /**
     * Tagged with getClass().getSimpleName(), so an instance of a subclass would log under the
     * subclass name. Many of the response listeners below write the raw reply body through this
     * logger before parsing it.
     */
    private Logger logger = new Logger(getClass().getSimpleName(), true);

    /**
     * 用户登录APi
     *
     * @param username   用户名
     * @param password   密码
     * @param gvcResponse
     */
    public void login(RequestQueue queue, String username, String password,final String countryCode, final IResponse<String> gvcResponse) {
        //创建请求参数
        Map<String, String> params = new HashMap<String, String>();
        // The three fields form the POST body of the login call. The country code travels under
        // the key zone, which is also the key that getVerifyCode, checkPhonenumExist, register and
        // resetpwd use for it.
        params.put("username", username);
        params.put("password", password);
        // All three values are put in unconditionally, so a null argument reaches the map as a
        // null value and how it is encoded is left to GvcHttp.
        params.put("zone",countryCode);

        // Only the username and zone reach the log line. The password stays out of it.
        logger.i("dologin requst： username=" + username + ", zone=" + countryCode);

        // The header map is null, so this call carries no authorization header, unlike most calls
        // further down, which read HealthApplication.ACCESS_TOKEN.
        Request<?> stringRequest = GvcHttp.postNormal(SERVER + "/controller/user/login/", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("dologin response： " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // The whole raw body goes to onSuccess, not just its data field, so any
                        // token or user fields inside it are left for the caller to read out of
                        // the text.
                        gvcResponse.onSuccess(response);
                    } else {//失败
                        // getString throws JSONException if msg is absent. That exception lands in
                        // the catch below, and then neither onSuccess nor onError is called.
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or one without a numeric code field, ends here. The
                    // stack trace is printed and gvcResponse receives no callback at all, so a
                    // caller waiting on it gets no reply.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley leaves networkResponse null when no HTTP reply arrived, for instance on a
                // timeout or without a connection. Only a real reply has a status and body worth
                // decoding, so doCommonErrorResponse is reached only in that case.
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    // A null ResponseError therefore means no reply was received. Callers of any
                    // method here must accept null in onError, as opposed to the filled-in errors
                    // from the two helper methods at the end.
                    gvcResponse.onError(null);
                }
            }
        });

        // Adding the request to the queue is what starts it. The method returns at once, and the
        // result arrives later through one of the two listeners above.
        queue.add(stringRequest);

    }

    /**
     * 获取用户信息
     *
     * @param queue
     * @param gvcResponse
     */
    public void getProfile(RequestQueue queue, final IResponse<UserModel> gvcResponse) {
        //创建请求参数
        Map<String, String> headers = new HashMap<String, String>();
        // The static token is read when the map is built, so the request carries whatever token is
        // current at the moment getProfile is called, not when Volley later sends it.
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // Logs only the header names from keySet, keeping the token value itself out of the log.
        logger.i("profile request: " + headers.keySet());
        // A GET with null params: the profile is selected by the token alone. getUserInfoById
        // reaches the same path with an id appended.
        Request<?> stringRequest = GvcHttp.getNormal(SERVER + "/controller/user/info/", null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("get profile response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // data must be a JSON object. getJSONObject throws if it is missing, null
                        // or an array, which falls into the catch and ends without a callback. The
                        // object is turned back into text so Gson can map it onto UserModel.
                        UserModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserModel.class);
                        gvcResponse.onSuccess(model);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(stringRequest);
    }

    /**
     * 获取验证码接口
     *
     * @param queue
     * @param countryCode
     * @param phoneNum
     * @param exist
     * @param gvcResponse
     */
    public void getVerifyCode(RequestQueue queue, String countryCode, String phoneNum, String exist, IResponse<String> gvcResponse) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("zone", countryCode);
        params.put("mobile", phoneNum);
        // The exist flag is passed through as the caller's string. This method neither checks nor
        // interprets it.
        params.put("exist", exist);
        // gvcResponse is not declared final here, but it is never reassigned, so the anonymous
        // listeners may still capture it as an effectively final variable.
        Request<?> stringRequest = GvcHttp.postNormal(SERVER + "/controller/common/verifyCode/mobile", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // Passes an empty string rather than any field of the body, so the caller
                        // learns only that the code was 0.
                        gvcResponse.onSuccess("");
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }


    /**
     * 验证短信验证码接口
     *
     * @param queue
     * @param phoneNum
     * @param verifyCode
     * @param gvcResponse
     */
    public void validateVerifyCode(RequestQueue queue, String phoneNum, String verifyCode, IResponse<String> gvcResponse) {
        Map<String, String> params = new HashMap<String, String>();
        // The phone number goes under username here, while getVerifyCode and checkPhonenumExist
        // send it as mobile. Each endpoint receives the key written in its own method, so changing
        // one method's keys does not change the others.
        params.put("username", phoneNum);
        params.put("verifyCode", verifyCode);
        // Sent as a GET, so the number and code go to GvcHttp.getNormal as params instead of into
        // a POST body.
        Request<?> stringRequest = GvcHttp.getNormal(SERVER + "/controller/common/verifyCode", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // The data field is handed on as a string. A missing data field makes
                        // getString throw, and the catch below prints it without any callback.
                        gvcResponse.onSuccess(jsonObject.getString("data"));
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }


    /**
     * 检验手机号是否存在的接口
     *
     * @param queue
     * @param phoneNum
     * @param gvcResponse
     */
    public void checkPhonenumExist(RequestQueue queue, String phoneNum, String countryCode, IResponse<Boolean> gvcResponse) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phoneNum);
        // No null checks here, so both values are always put in, unlike register, which drops
        // empty fields.
        params.put("zone",countryCode);
        Request<?> stringRequest = GvcHttp.getNormal(SERVER + "/controller/user/valid", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // getBoolean accepts a JSON boolean or the text true or false. Any other
                        // value throws JSONException, which is only printed, so the caller gets no
                        // answer.
                        gvcResponse.onSuccess(jsonObject.getBoolean("data"));
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }

    /**
     * 注册用户的接口
     *
     * @param queue
     * @param phonenum
     * @param nickname
     * @param password
     * @param gvcResponse
     */
    public void register(RequestQueue queue, String phonenum, String countryCode,String nickname, String password, String avatar, IResponse<String> gvcResponse) {
        //创建请求参数
        Map<String, String> params = new HashMap<String, String>();
        // Each field is added only when non-empty. TextUtils.isEmpty treats null and the empty
        // string alike, so a missing nickname or avatar is left out of the form instead of being
        // sent blank. For example, register(q, phone, zone, "", pwd, null, cb) sends only
        // username, zone and password.
        if (!TextUtils.isEmpty(phonenum))
            params.put("username", phonenum);
        if (!TextUtils.isEmpty(countryCode))
            params.put("zone",countryCode);
        if (!TextUtils.isEmpty(password))
            params.put("password", password);
        if (!TextUtils.isEmpty(nickname))
            params.put("nickname", nickname);
        if (!TextUtils.isEmpty(avatar))
            params.put("avatar", avatar);
        // A POST without headers, like login, since the form alone carries the new account's data.
        Request<?> stringRequest = GvcHttp.postNormal(SERVER + "/controller/user/register/", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("register response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // As with login, the whole reply body goes to onSuccess for the caller to
                        // parse.
                        gvcResponse.onSuccess(response);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);

    }

    /**
     * Sends the phone number, zone, verification code and new password in one form. All four are
     * put in unconditionally, and on code 0 the caller receives an empty string rather than any
     * field of the body.
     */
    public void resetpwd(RequestQueue queue, String phoneNum, String countryCode, String verifycode, String password, IResponse<String> gvcResponse) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phoneNum);
        params.put("verifyCode", verifycode);
        params.put("password", password);
        params.put("zone",countryCode);
        // Posted without the authorization header, so the reset rests only on the values in the
        // form.
        Request<?> stringRequest = GvcHttp.postNormal(SERVER + "/controller/user/losePwd/", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        gvcResponse.onSuccess("");
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }

    /**
     * The caller builds the field map itself. It is sent as a PUT to the same path that getProfile
     * reads with GET, and on code 0 the updated user object in data is parsed back into a
     * UserModel.
     */
    public void updateProfile(RequestQueue queue, Map<String, String> params, final IResponse<UserModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // The params map goes to GvcHttp untouched. This method adds no fields of its own and does
        // not check which keys the caller chose.
        Request<?> stringRequest = GvcHttp.putNormal(SERVER + "/controller/user/info/", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // Whatever the server returns in data replaces nothing here. Storing the
                        // new UserModel is left to the callback.
                        UserModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }

    /**
     * 发表动态的请求
     *
     * @param queue
     * @param params
     * @param gvcResponse
     */
    public void sendDynamic(RequestQueue queue, List<BasicNameValuePair> params, final IResponse<DynamicModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // A list of name-value pairs is used instead of a map so that one name can repeat. Two
        // pairs named a with values 1 and 2 both survive in the list, where a map would keep only
        // the second. postNormalWithRepeatParams takes the list as given.
        Request<?> postNormalRequest = GvcHttp.postNormalWithRepeatParams(SERVER + "/controller/dynamic/publish", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The published entry comes back in data as an object and is parsed into
                        // DynamicModel for the callback.
                        DynamicModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), DynamicModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(postNormalRequest);
    }

    /**
     * 获取关注了的好友列表
     *
     * @param queue
     * @param gvcResponse
     */
    public void getFocusedFriends(RequestQueue queue, String userid, String direction, String cursor, String pageSize, final IResponse<List<UserModel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Map<String, String> params = new HashMap<>();
        // Each of the four arguments is optional. An empty or null string drops its key, so a call
        // with all four empty sends no parameters at all, only the header.
        if (!TextUtils.isEmpty(userid))
            params.put("userId", userid);
        if (!TextUtils.isEmpty(direction))
            params.put("direction", direction);
        if (!TextUtils.isEmpty(cursor))
            params.put("cursor", cursor);
        if (!TextUtils.isEmpty(pageSize))
            params.put("pageSize", pageSize);

        // A GET with both params and the token header, so the list depends on the current token as
        // well as on the filters.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/fans/from", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("===" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The inline TypeToken subclass keeps List<UserModel> as a runtime type,
                        // which Gson needs to build UserModel elements. A plain List.class would
                        // give it no element type, and the elements would not be UserModel
                        // objects.
                        List<UserModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<UserModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(getNormalRequest);
    }

    /**
     * 获取个人收藏的动态
     *
     * @param queue
     * @param gvcResponse
     */
    public void getCollectionDynamic(RequestQueue queue,int currentPage, int pageSize, final IResponse<List<DynamicModel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String,String> params = new HashMap<>();
        // The page values are converted with String.valueOf, so any int, zero or negative
        // included, is sent as given. This endpoint pages by page number, while getFriendsDynamic
        // and getFocusedFriends page by cursor and direction.
        params.put("page",String.valueOf(currentPage));
        params.put("pageSize",String.valueOf(pageSize));

        // The collected entries are parsed into the same DynamicModel list type that the feed
        // methods return, so one adapter shape can display both.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/collection/query/dynamic", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getCollectionDynamic: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<DynamicModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<DynamicModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(getNormalRequest);
    }
    /**
     * 获取关注的或热门的动态
     *
     * @param queue
     * @param gvcResponse
     */
    public void getFriendsDynamic(RequestQueue queue,boolean isHot, String userid, String direction, String cursor, String pageSize, final IResponse<List<DynamicModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        String url=null;
        Map<String, String> headers = new HashMap<String, String>();
        // The two feeds differ in more than the path. Only the followed feed carries the
        // authorization header and the userId, while the hot feed is requested without either,
        // even when a userid is passed in.
        if(!isHot){
            url=SERVER + "/controller/dynamic/query/focus";
            headers.put("authorization", HealthApplication.ACCESS_TOKEN);
            if (!TextUtils.isEmpty(userid))
                params.put("userId", userid);
        }else{
            url=SERVER + "/controller/dynamic/query/hot";
        }
        // These paging fields apply to both feeds, and each is left out when its string is null or
        // empty.
        if (!TextUtils.isEmpty(direction))
            params.put("direction", direction);
        if (!TextUtils.isEmpty(cursor))
            params.put("cursor", cursor);
        if (!TextUtils.isEmpty(pageSize))
            params.put("pageSize", pageSize);

        // For the hot feed headers is an empty map rather than null, and it is passed to getNormal
        // the same way.
        Request<?> getNormalRequest = GvcHttp.getNormal(url, params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getFriendsDynamic: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The data array is parsed whole into DynamicModel objects. An empty array
                        // gives an empty list, not null.
                        List<DynamicModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<DynamicModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(getNormalRequest);
    }

    /**
     * 发表评论或回复
     *
     * @param queue
     * @param targetId
     * @param content
     * @param replyUserId
     * @param schemaId(reply方案ID)
     * @param gvcResponse
     */
    public void sendDynamicComment(RequestQueue queue, int targetId, String content, int replyUserId, int schemaId, final IResponse<DynamicModel> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("type", "dynamic");
        params.put("targetId", "" + targetId);
        // replyUserId and schemaId use 0 to mean absent, so an id of 0 cannot be sent through this
        // method. For example (targetId 12, replyUserId 0, schemaId 5) sends content, type
        // dynamic, targetId 12 and schemaId 5, with no replyUserId.
        if (replyUserId != 0)
            params.put("replyUserId", "" + replyUserId);
        if (schemaId != 0)
            params.put("schemaId", "" + schemaId);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);


        // Posts a plain map to the same publish path that sendDynamic uses, with type fixed to
        // dynamic. The data object of the reply is parsed as a DynamicModel, not as a
        // CommentModel.
        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/dynamic/publish", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        DynamicModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), DynamicModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 获取动态的评论列表
     *
     * @param queue
     * @param targetId
     * @param page
     * @param pageSize
     * @param type
     * @param gvcResponse
     */
    public void getDynamicComment(RequestQueue queue, String targetId, int page, int pageSize, String type, final IResponse<List<CommentModel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String, String> params = new HashMap<>();
        // targetId is dropped when empty, while page, pageSize and type are always sent. A null
        // type is put into the map as a null value.
        if (!TextUtils.isEmpty(targetId))
            params.put("targetId", targetId);
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // type is chosen by the caller here, while sendDynamicComment fixes it to dynamic. Both
        // this query and sendComment use the same comment endpoints for any type string.
        params.put("type", type);

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/comment/query", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getDynamicComment: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<CommentModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<CommentModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 舆情评论
     * POST /controller/comment/publish
     * Header：
     * authorization
     * Param：
     * type	    是	String
     * targetId 是 Long
     * content 是 String
     * replyId 否 Long
     * forward 选填 布尔值
     *
     * @param queue
     * @param targetId
     * @param content
     * @param replyUserId
     * @param schemaId(reply方案ID)
     * @param gvcResponse
     */
    public void sendComment(RequestQueue queue, String targetId, String content, String schemaId,String replyUserId, String type,boolean alsoForward, final IResponse<CommentModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // Note the argument order: schemaId comes before replyUserId, the reverse of
        // sendDynamicComment. Both are strings, so swapped arguments still compile.
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(targetId))
            params.put("targetId", targetId);
        if (!TextUtils.isEmpty(content))
            params.put("content", content);
        if (!TextUtils.isEmpty(schemaId))
            params.put("schemaId", schemaId);
        // The replyUserId argument is sent under the key replyId, matching the parameter table in
        // the Javadoc above, not under replyUserId as in sendDynamicComment.
        if (!TextUtils.isEmpty(replyUserId))
            params.put("replyId", replyUserId);
        params.put("type", type);
        // forward is always present, as the text true or false from String.valueOf, so the server
        // sees an explicit value even when alsoForward is false.
        params.put("forward",String.valueOf(alsoForward));

        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/comment/publish", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("sendComment: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The created comment comes back in data and is parsed into CommentModel,
                        // so the caller can insert it without reloading the list.
                        CommentModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), CommentModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 关注
     *
     * @param queue
     * @param targetId
     * @param gvcResponse
     */
    public void focusSomebody(RequestQueue queue, String targetId, final IResponse<String> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String, String> params = new HashMap<>();
        // An empty targetId leaves the form without it. The request is still sent, and any refusal
        // comes back through the non-zero code branch.
        if (!TextUtils.isEmpty(targetId))
            params.put("targetId", targetId);

        // Following is a POST to fans/subscribe. Its undo, unfocusSomebody, is a DELETE to
        // fans/unsubscribe with the same single targetId field.
        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/fans/subscribe", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("focus response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // The raw body is passed on, as with login, so the caller gets any
                        // returned fields in text form.
                        gvcResponse.onSuccess(response);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 取消关注
     *
     * @param queue
     * @param targetId
     * @param gvcResponse
     */
    public void unfocusSomebody(RequestQueue queue, String targetId, final IResponse<String> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(targetId))
            params.put("targetId", targetId);
        // The map holds at most the targetId here, so logging it exposes nothing else.
        logger.i("==params: " + params);
        // GvcHttp.deleteNormal receives the params map just as the GET and POST factories do.
        // Where the target id ends up in the DELETE request depends on GvcHttp.
        Request<?> deleteRequest = GvcHttp.deleteNormal(SERVER + "/controller/fans/unsubscribe", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("unfocusSomebody response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        gvcResponse.onSuccess(response);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(deleteRequest);
    }

    /**
     * 根据keyword查找用户
     *
     * @param queue
     * @param keyword
     * @param gvcResponse
     */
    public void searchUser(RequestQueue queue, String keyword, final IResponse<List<UserModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // The keyword is put in even when null or empty. No trimming or length check is done here.
        params.put("keyword", keyword);

        // No header map is passed, so this search is sent without the token, unlike searchAll and
        // searchMore, which both carry it.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/user/search", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("searchUser: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<UserModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<UserModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 根据用户的ID查看用户的信息
     *
     * @param id
     * @param gvcResponse
     */
    public void getUserInfoById(RequestQueue queue, int id, final IResponse<UserModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // The id is appended to the path, so id 42 requests /controller/user/info/42. Without the
        // suffix the same path is getProfile's call for the current user.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/user/info/" + id, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getUserInfoById: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        UserModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    // Here a parse failure is reported as onSuccess(null) instead of being
                    // swallowed. Callers of this method, of the two lookups below, and of the
                    // label, banner, news, cover and category calls must therefore accept a null
                    // result on success.
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);

    }

    /**
     * 根据nickname准确查找用户
     *
     * @param queue
     * @param nickname
     * @param gvcResponse
     */
    public void getUserInfoByNickname(RequestQueue queue, String nickname, final IResponse<UserModel> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // Exact lookup by nickname. Unlike searchUser, data is a single object, so a data value
        // that is missing or not an object makes getJSONObject throw, and the catch answers
        // onSuccess(null).
        params.put("nickname", nickname);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // Sent with the token header, though the search by keyword above is not.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/user/search/nickname", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getUserInfoByNickname: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        UserModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 根据用户名查找用户
     *
     * @param queue
     * @param username
     * @param gvcResponse
     */
    public void getUserInfoByUsername(RequestQueue queue, String username, final IResponse<UserModel> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // Same flow as the nickname lookup; only the key username and the path suffix username
        // differ.
        params.put("username", username);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // A null UserModel can reach the callback here on a parse failure, as with the other two
        // user lookups.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/user/search/username", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getUserInfoByUsername: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        UserModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 获取资讯的标签列表
     *
     * @param queue
     * @param gvcResponse
     */
    public void getNewsLabel(RequestQueue queue, final IResponse<List<LabelModel>> gvcResponse) {
        Map<String, String> params = new HashMap<String, String>();
        // The type is fixed to article, so this asks the shared label query only for labels of
        // that type. getHealthSettingLabel reads the user's own labels from a different path.
        params.put("type", "article");
        logger.i("====start request==");
        // Sent without the token header, so the label list does not depend on who is logged in.
        Request<?> stringRequest = GvcHttp.getNormal(SERVER + "/controller/label/query", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getNewsLabel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<LabelModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<LabelModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(stringRequest);
    }

    /**
     * 获取整个APP中的banner信息
     *  @param category_id    类别ID（有些banner是全局的，category传入-1即可）
     * @param location       位置
     * @param gvcResponse
     */
    public void getBanner(RequestQueue queue, int category_id, String location, final IResponse<List<BannerModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("location", location);
        // needTargetUser is always sent as true, yet the loop below still checks model.user for
        // null before copying from it, so a banner without a user is handled either way.
        params.put("needTargetUser", "true");
        // -1 is the sentinel for a banner that is not tied to a category: category_id is then left
        // out. For example getBanner(q, -1, loc, cb) sends location, needTargetUser and platform,
        // and getBanner(q, 7, loc, cb) also sends category_id 7.
        if (category_id != -1)
            params.put("category_id", "" + category_id);
        // platform is fixed to app, so this client only asks for banners meant for that platform
        // value.
        params.put("platform","app");

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/banner/query", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getLabelBanner: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The server's shape BannerJSONModel nests the user object. The loop below
                        // flattens it into BannerModel fields, so code reading a BannerModel needs
                        // no nested lookup.
                        List<BannerJSONModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<BannerJSONModel>>() {
                        }.getType());
                        logger.i("d=====33333");
                        List<BannerModel> finalList = new ArrayList<>();
                        if (response != null && !response.isEmpty()) {
                            for (BannerJSONModel model : modelList) {
                                logger.i("====343434==" + model);
                                BannerModel tmp = new BannerModel();
                                // A banner without a user keeps BannerModel's user fields at their
                                // defaults, while image, category, location, target, time and name
                                // are still copied.
                                if (model.user != null) {
                                    tmp.avatar = model.user.avatar;
                                    tmp.verify = model.user.verify;
                                    tmp.userId = model.user.userId;
                                    tmp.nickName = model.user.nickName;
                                }
                                tmp.image = model.image;
                                tmp.categoryId = model.categoryId;
                                tmp.location = model.location;
                                tmp.targetId = model.targetId;
                                tmp.targetTime = model.targetTime;
                                tmp.name = model.name;
                                finalList.add(tmp);
                            }
                        }
                        // On this path finalList is never null. With an empty data array it is an
                        // empty list.
                        gvcResponse.onSuccess(finalList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    // A malformed banner reply, or one whose data is not an array, comes back as
                    // onSuccess(null) rather than as an error.
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * @param queue
     * @param cursor
     * @param labelId
     * @param gvcResponse
     */
    @Deprecated
    public void getNewsByLabel(RequestQueue queue, String cursor, int labelId, String pageSize, final IResponse<List<NewsItemModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // "" + cursor turns a null cursor into the text null, rather than leaving the key out as
        // the TextUtils checks do for pageSize.
        params.put("cursor", "" + cursor);
        params.put("direction", "front");
        params.put("label_id", "" + labelId);
        if (!TextUtils.isEmpty(pageSize))
            params.put("pageSize", pageSize);

        String url = null;
        // labelId -1 selects the all-articles path, and any other id selects the label path.
        // label_id is sent in both cases, including the value -1.
        if (labelId == -1) {
            url = SERVER + "/controller/article/query/all";
        } else {
            url = SERVER + "/controller/article/query/label";
        }
        Request<?> getNormalRequest = GvcHttp.getNormal(url, params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getNewsByLabel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<NewsItemJSONModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<NewsItemJSONModel>>() {
                        }.getType());
                        List<NewsItemModel> finalList = new ArrayList<>();
                        if (modelList != null && !modelList.isEmpty()) {
                            for (NewsItemJSONModel model : modelList) {
                                // Each JSON item is copied into NewsItemModel, with id renamed to
                                // newsId and name to title, and with avatar and nickName lifted
                                // out of the nested user.
                                NewsItemModel tmp = new NewsItemModel();
                                tmp.collectionNum = model.collectionNum;
                                tmp.commentNum = model.commentNum;
                                tmp.cover = model.cover;
                                tmp.newsId = model.id;
                                tmp.title = model.name;
                                tmp.updateTime = model.updateTime;
                                // The nested user is read without a null check, so every item in
                                // data is expected to carry a user object.
                                tmp.userAvatar = model.user.avatar;
                                tmp.userId = model.userId;
                                tmp.userNickName = model.user.nickName;
                                tmp.dynamic_id = model.dynamic_id;
                                finalList.add(tmp);
                            }
                        }
                        gvcResponse.onSuccess(finalList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     *
     * @param queue
     * @param categoryId        资讯分类的ID
     * @param pageSize
     * @param page
     * @param tag
     * @param gvcResponse
     */
    public void getNewsByCategory(RequestQueue queue,int categoryId, int pageSize, int page,String tag,final IResponse<List<NewsItemModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // The filter sent to the server is the tag string under category. categoryId never leaves
        // the device: it is only stamped onto each result item below.
        params.put("category",tag);
        logger.i("==request data=="+params);

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/article/query/category", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getNewsByCategory: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        logger.i("result size=2222222==");
                        Gson gson=new Gson();
                        List<NewsItemJSONModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<NewsItemJSONModel>>() {
                        }.getType());
                        logger.i("result size==="+modelList.size());

                        List<NewsItemModel> finalList=new ArrayList<>();
                        if (modelList!=null && !modelList.isEmpty()){
                            for(NewsItemJSONModel json:modelList){
                                NewsItemModel model=new NewsItemModel();
                                model.collectionNum=json.collectionNum;
                                model.commentNum=json.commentNum;
                                model.cover=json.cover;
                                // categoryId is captured from the outer call by the anonymous
                                // listener, so every item of one page gets the same category,
                                // whatever the server returned.
                                model.categoryId=categoryId;
                                model.newsId=json.id;
                                model.title=json.name;
                                model.updateTime=json.updateTime;
                                model.userAvatar=json.user.avatar;
                                model.userId=json.userId;
                                model.userNickName=json.user.nickName;
                                if (json.labels!=null && !json.labels.isEmpty()){
                                    // labels is stored as a JSON string made by the same Gson
                                    // instance, so readers of NewsItemModel.labels must parse it
                                    // back. An absent or empty label list leaves the field
                                    // untouched.
                                    model.labels=gson.toJson(json.labels);
                                    logger.i("labels=="+model.labels);
                                }
                                model.dynamic_id=json.dynamic_id;
                                finalList.add(model);
                            }
                        }
                        gvcResponse.onSuccess(finalList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }


    /**
     * 获取封面
     *
     * @param gvcResponse
     */
    public void getCover(RequestQueue queue, final IResponse<List<String>> gvcResponse) {
        // No params and no headers: the cover list is fetched the same way for every user.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/cover/query", null, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getCover: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        List<String> resultList = new ArrayList<>();
                        // data is read by hand instead of through Gson. Each element is taken with
                        // getString, so an array of two file names becomes a list of two strings
                        // in the same order.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The length check only skips the loop. An empty array still produces an
                        // empty list, not null.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                resultList.add(jsonArray.getString(i));
                            }
                        }
                        gvcResponse.onSuccess(resultList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 获取方案分类
     *
     * @param location
     * @param gvcResponse
     */
    public void getCategory(RequestQueue queue, String location, final IResponse<List<Category>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // location is put in unconditionally, so a null location reaches GvcHttp as a null value.
        params.put("location", location);

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/category/query", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getCategory response==" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // The category array maps onto Category directly, with no intermediate
                        // JSON model and no copying step.
                        List<Category> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<Category>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    gvcResponse.onSuccess(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }


    /**
     * 新建治疗方案
     *
     * @param params
     * @param gvcResponse
     */
    public void createSchema(RequestQueue queue, List<BasicNameValuePair> params, final IResponse<SchemaModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // Posted with repeatable pairs, as sendDynamic is, so several values can share one name in
        // the form.
        Request<?> postNormalRequest = GvcHttp.postNormalWithRepeatParams(SERVER + "/controller/schema/publish", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("createSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        // Converts the nested JSON shape into the flat SchemaModel. The user's
                        // avatar, nickName and userId become userAvatar, userName and userId, and
                        // the labels and prescriptionItems collections are kept as JSON strings.
                        SchemaJSONModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), SchemaJSONModel.class);
                        SchemaModel tmp = null;
                        if (model != null) {
                            tmp = new SchemaModel();
                            tmp.attention = model.attention;
                            tmp.collectionNum = model.collectionNum;
                            tmp.commentNum = model.commentNum;
                            tmp.cover = model.cover;
                            tmp.createTime = model.createTime;
                            tmp.hot = model.hot;
                            tmp.introduction = model.introduction;
                            tmp.method = model.method;
                            tmp.name = model.name;
                            tmp.schemaId = model.schemaId;
                            tmp.userAvatar = model.user.avatar;
                            tmp.userName = model.user.nickName;
                            tmp.userId = model.user.userId;
                            // The two collections are serialized only when non-empty, so an empty
                            // list and a missing list both leave the string field at its default.
                            if (model.labels != null && !model.labels.isEmpty()) {
                                tmp.labels = gson.toJson(model.labels);
                            }
                            if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                tmp.prescriptionItems = gson.toJson(model.prescriptionItems);
                            }
                        }
                        // tmp is null only if Gson returned null for the data object. Unlike
                        // getSchemaDetail, the two collection ids are not copied here.
                        gvcResponse.onSuccess(tmp);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 获取当前方案详情
     *
     * @param queue
     * @param schemaId
     * @param gvcResponse
     */
    public void getSchemaDetail(RequestQueue queue, String schemaId, final IResponse<SchemaModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // schemaId is a string appended to the path, so "15" requests /controller/schema/info/15.
        // deleteSchema sends a DELETE to the same path shape with an int id.
        Request<?> getRequest = GvcHttp.getNormal(SERVER + "/controller/schema/info/" + schemaId, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getSchemaDetail: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        SchemaJSONModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), SchemaJSONModel.class);
                        SchemaModel tmp = null;
                        if (model != null) {
                            tmp = new SchemaModel();
                            tmp.attention = model.attention;
                            tmp.collectionNum = model.collectionNum;
                            tmp.commentNum = model.commentNum;
                            tmp.cover = model.cover;
                            tmp.createTime = model.createTime;
                            tmp.hot = model.hot;
                            tmp.introduction = model.introduction;
                            tmp.method = model.method;
                            tmp.name = model.name;
                            tmp.schemaId = model.schemaId;
                            tmp.userAvatar = model.user.avatar;
                            tmp.userName = model.user.nickName;
                            tmp.userId = model.user.userId;
                            if (model.labels != null && !model.labels.isEmpty()) {
                                tmp.labels = gson.toJson(model.labels);
                            }
                            if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                tmp.prescriptionItems = gson.toJson(model.prescriptionItems);
                            }
                            // The two collection ids are copied only when non-null. An absent
                            // value keeps the SchemaModel default, which tells the detail view
                            // whether the schema or its material has been collected.
                            if (model.collection_id != null){
                                tmp.collection_id = model.collection_id;
                            }
                            if (model.collect_prescription_id != null){
                                tmp.collect_prescription_id = model.collect_prescription_id;
                            }
                        }
                        gvcResponse.onSuccess(tmp);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getRequest);
    }

    /**
     * 方案广场推荐方案
     *
     * @param params
     * @param gvcResponse
     */
    public void getRecommendSchema(RequestQueue queue, List<BasicNameValuePair> params, final IResponse<List<SchemaModel>> gvcResponse) {
        String url = SERVER + "/controller/schema/query/recommand";

        // Builds the query string by hand instead of passing a map, so repeated names survive. The
        // pairs (a,1) and (a,2) give ?a=1&a=2& appended to the path, always ending in an
        // ampersand. A null or empty list leaves the URL bare.
        if (params != null && !params.isEmpty()) {
            url += "?";
            for (BasicNameValuePair pair : params) {
                // Names and values are concatenated exactly as they are. This loop adds no
                // escaping of its own.
                url += pair.getName() + "=" + pair.getValue() + "&";
            }
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        logger.i("request url:" + url);
        // params is null because the whole query is already part of the URL built above.
        Request<?> getRequest = GvcHttp.getNormal(url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getRecommendSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        List<SchemaJSONModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaJSONModel>>() {
                        }.getType());
                        //convert to local class
                        List<SchemaModel> finalResult = new ArrayList<>();

                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            // Each element goes through the same field-by-field conversion as
                            // getSchemaDetail, collection ids included, and is added in the order
                            // the server sent it.
                            for (SchemaJSONModel model : tmpResult) {
                                SchemaModel result = new SchemaModel();
                                result.attention = model.attention;
                                result.collectionNum = model.collectionNum;
                                result.commentNum = model.commentNum;
                                result.cover = model.cover;
                                result.createTime = model.createTime;
                                result.hot = model.hot;
                                result.introduction = model.introduction;
                                result.method = model.method;
                                result.name = model.name;
                                result.schemaId = model.schemaId;
                                result.userAvatar = model.user.avatar;
                                result.userName = model.user.nickName;
                                result.userId = model.user.userId;
                                if (model.labels != null && !model.labels.isEmpty()) {
                                    result.labels = gson.toJson(model.labels);
                                }
                                if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                    result.prescriptionItems = gson.toJson(model.prescriptionItems);
                                }
                                if (model.collection_id != null){
                                    result.collection_id = model.collection_id;
                                }
                                if (model.collect_prescription_id != null){
                                    result.collect_prescription_id = model.collect_prescription_id;
                                }
                                finalResult.add(result);
                            }
                        }
                        gvcResponse.onSuccess(finalResult);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getRequest);
    }

    /**
     * 版块下推荐的方案
     *
     * @param queue
     * @param pageSize
     * @param page
     * @param tag
     * @param gvcResponse
     */
    public void getPlateSchema(RequestQueue queue, int pageSize, int page, String tag, final IResponse<List<SchemaModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // Pages by page number and filters by the category tag, like getNewsByCategory, but this
        // call also sends the token header.
        params.put("category", tag);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // The reply is converted element by element into SchemaModel, exactly as in the recommend
        // list above.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/schema/query/category", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getPlateSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<SchemaJSONModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaJSONModel>>() {
                        }.getType());
                        //convert to local class
                        List<SchemaModel> finalResult = new ArrayList<>();

                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            for (SchemaJSONModel model : tmpResult) {
                                SchemaModel result = new SchemaModel();
                                result.attention = model.attention;
                                result.collectionNum = model.collectionNum;
                                result.commentNum = model.commentNum;
                                result.cover = model.cover;
                                result.createTime = model.createTime;
                                result.hot = model.hot;
                                result.introduction = model.introduction;
                                result.method = model.method;
                                result.name = model.name;
                                result.schemaId = model.schemaId;
                                result.userAvatar = model.user.avatar;
                                result.userName = model.user.nickName;
                                result.userId = model.user.userId;
                                if (model.labels != null && !model.labels.isEmpty()) {
                                    result.labels = gson.toJson(model.labels);
                                }
                                if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                    result.prescriptionItems = gson.toJson(model.prescriptionItems);
                                }
                                if (model.collection_id != null){
                                    result.collection_id = model.collection_id;
                                }
                                if (model.collect_prescription_id != null){
                                    result.collect_prescription_id = model.collect_prescription_id;
                                }
                                finalResult.add(result);
                            }
                        }
                        gvcResponse.onSuccess(finalResult);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 获取最新的方案列表
     *
     * @param queue
     * @param cursor
     * @param pageSize
     * @param gvcResponse
     */
    public void getLatestSchema(RequestQueue queue, int cursor, String pageSize, final IResponse<List<SchemaModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // A cursor of 0 means no cursor: the key is left out, so that call sends only direction
        // and the optional pageSize. A non-zero cursor is sent as its decimal text, for example 37
        // becomes cursor 37.
        if (cursor != 0)
            params.put("cursor", "" + cursor);
        // direction is always front here, so this method cannot page in the other direction.
        params.put("direction", "front");
        if (!TextUtils.isEmpty(pageSize))
            params.put("pageSize", pageSize);


        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/schema/query/all", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getLatestSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        List<SchemaJSONModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaJSONModel>>() {
                        }.getType());
                        //convert to local class
                        List<SchemaModel> finalResult = new ArrayList<>();

                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            for (SchemaJSONModel model : tmpResult) {
                                SchemaModel result = new SchemaModel();
                                result.attention = model.attention;
                                result.collectionNum = model.collectionNum;
                                result.commentNum = model.commentNum;
                                result.cover = model.cover;
                                result.createTime = model.createTime;
                                result.hot = model.hot;
                                result.introduction = model.introduction;
                                result.method = model.method;
                                result.name = model.name;
                                result.schemaId = model.schemaId;
                                result.userAvatar = model.user.avatar;
                                result.userName = model.user.nickName;
                                result.userId = model.user.userId;
                                if (model.labels != null && !model.labels.isEmpty()) {
                                    result.labels = gson.toJson(model.labels);
                                }
                                if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                    result.prescriptionItems = gson.toJson(model.prescriptionItems);
                                }
                                if (model.collection_id != null){
                                    result.collection_id = model.collection_id;
                                }
                                if (model.collect_prescription_id != null){
                                    result.collect_prescription_id = model.collect_prescription_id;
                                }
                                finalResult.add(result);
                            }
                        }
                        gvcResponse.onSuccess(finalResult);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 获取我发布的或收藏的方案
     *
     * @param queue
     * @param isMine
     * @param cursor
     * @param pageSize
     * @param gvcResponse
     */
    public void getManagerSchema(RequestQueue queue, boolean isMine, int cursor, String pageSize, final IResponse<List<SchemaModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        if (cursor != 0)
            params.put("cursor", "" + cursor);
        params.put("direction", "front");
        if (!TextUtils.isEmpty(pageSize))
            params.put("pageSize", pageSize);
        String url;
        // true picks the user's own schemas and false the collected schemas. Both lists share the
        // paging fields and the conversion below, so the same adapter can show either.
        if (isMine) {
            url = SERVER + "/controller/schema/query/my";
        } else {
            // The collected list lives under the collection controller, not the schema controller,
            // but it is parsed with the same SchemaJSONModel type.
            url = SERVER + "/controller/collection/query/schema";
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Request<?> getRequest = GvcHttp.getNormal(url, params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getMySchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        List<SchemaJSONModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaJSONModel>>() {
                        }.getType());
                        //convert to local class
                        List<SchemaModel> finalResult = new ArrayList<>();

                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            for (SchemaJSONModel model : tmpResult) {
                                SchemaModel result = new SchemaModel();
                                result.attention = model.attention;
                                result.collectionNum = model.collectionNum;
                                result.commentNum = model.commentNum;
                                result.cover = model.cover;
                                result.createTime = model.createTime;
                                result.hot = model.hot;
                                result.introduction = model.introduction;
                                result.method = model.method;
                                result.name = model.name;
                                result.schemaId = model.schemaId;
                                result.userAvatar = model.user.avatar;
                                result.userName = model.user.nickName;
                                result.userId = model.user.userId;
                                // Same conversion as the other schema lists, with the two
                                // collection ids copied first. The order of the copies does not
                                // matter, since each field is assigned once.
                                if (model.collection_id != null) {
                                    result.collection_id = model.collection_id;
                                }
                                if (model.collect_prescription_id != null) {
                                    result.collect_prescription_id = model.collect_prescription_id;
                                }
                                if (model.labels != null && !model.labels.isEmpty()) {
                                    result.labels = gson.toJson(model.labels);
                                }
                                if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                    result.prescriptionItems = gson.toJson(model.prescriptionItems);
                                }
                                finalResult.add(result);
                            }
                        }
                        gvcResponse.onSuccess(finalResult);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getRequest);
    }

    /**
     * 删除方案
     *
     * @param queue
     * @param schemaId
     * @param gvcResponse
     */
    public void deleteSchema(RequestQueue queue, int schemaId, final IResponse<String> gvcResponse) {
        // The int id is appended to the info path, so schema 15 deletes
        // /controller/schema/info/15, the path that getSchemaDetail reads.
        String url = SERVER + "/controller/schema/info/" + schemaId;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> deleteRequest = GvcHttp.deleteNormal(url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("deleteSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // onSuccess(null) is the only success signal. The body of the reply is not
                        // read beyond its code.
                        gvcResponse.onSuccess(null);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(deleteRequest);
    }

    /**
     * 收藏
     *
     * @param queue
     * @param targetId
     * @param type
     * @param gvcResponse
     */
    public void collection(RequestQueue queue, final int targetId, String type, final IResponse<Integer> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // targetId and type together name what is collected. type is sent as given, with no check
        // against a fixed set.
        params.put("targetId", String.valueOf(targetId));
        params.put("type", type);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/collection/collect", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("collection: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The new record's id is read from data.id and returned as an Integer.
                        // collectionCancel addresses the same collect path with an id appended.
                        int id = jsonObject.getJSONObject("data").getInt("id");
                        gvcResponse.onSuccess(id);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(postNormalRequest);
    }

    /**
     * 取消收藏
     *
     * @param queue
     * @param collectionId
     * @param gvcResponse
     */
    public void collectionCancel(RequestQueue queue, int collectionId, final IResponse<String> gvcResponse) {
        // The id sits in the path and no params are sent, so the DELETE is fully described by its
        // URL.
        String url = SERVER + "/controller/collection/collect/" + collectionId;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> deleteRequest = GvcHttp.deleteNormal(url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("collectionCancel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // A cancelled collection is confirmed with onSuccess(null). No field of
                        // the body is passed on.
                        gvcResponse.onSuccess(null);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(deleteRequest);
    }

    /**
     * 收藏素材
     *
     * @param queue
     * @param schema_id
     * @param gvcResponse
     */
    public void collectionMaterial(RequestQueue queue, final int schema_id, final IResponse<Integer> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // Only the schema id is sent, under schema_id, to the perscription collect path.
        params.put("schema_id", String.valueOf(schema_id));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/perscription/collect", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("collectionMaterial: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Here data is a bare integer, unlike collection, where the id sits inside
                        // an object. getInt throws if data is not numeric, and that failure gives
                        // no callback.
                        gvcResponse.onSuccess(jsonObject.getInt("data"));
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });

        queue.add(postNormalRequest);
    }

    /**
     * 删除收藏的素材
     *
     * @param queue
     * @param materialId
     * @param gvcResponse
     */
    public void collectionMaterialCancel(RequestQueue queue, int materialId, final IResponse<String> gvcResponse) {
        // materialId is appended after collect/, mirroring the shape of collectionCancel.
        String url = SERVER + "/controller/perscription/collect/" + materialId;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> deleteRequest = GvcHttp.deleteNormal(url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("collectionMaterialCancel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        gvcResponse.onSuccess(null);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(deleteRequest);
    }

    /**
     * 获取我收藏的素材列表
     *
     * @param currentPage
     * @param pageSize
     * @param gvcResponse
     */
    public void getMyMaterialCollection(RequestQueue queue, int currentPage, int pageSize, final IResponse<List<MaterialModel>> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // Pages by page number like getCollectionDynamic, with both values sent as their decimal
        // text.
        params.put("page", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/perscription/my", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getMyMaterialCollection: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        // The material list maps onto MaterialModel directly, with no intermediate
                        // JSON model.
                        List<MaterialModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<MaterialModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(tmpResult);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 收藏素材详情
     *
     * @param queue
     * @param materialId
     * @param gvcResponse
     */
    public void materialDetail(RequestQueue queue, int materialId, final IResponse<MaterialDetailModel> gvcResponse) {
        // The material id goes into the info path, so material 8 reads
        // /controller/perscription/info/8.
        String url = SERVER + "/controller/perscription/info/" + materialId;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Request<?> getNormalRequest = GvcHttp.getNormal(url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======materialDetail: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        // The detail is parsed straight into MaterialDetailModel. A missing or
                        // non-object data falls into the catch without a callback.
                        MaterialDetailModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), MaterialDetailModel.class);
                        gvcResponse.onSuccess(model);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 意见反馈
     *
     * @param queue
     * @param content
     * @param gvcResponse
     */
    public void feedback(RequestQueue queue, String content, final IResponse<Void> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Map<String, String> params = new HashMap<String, String>();
        // content is sent as given, empty or null included, so any length check must happen before
        // this call.
        params.put("content", content);

        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/feedback/publish", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======feedback: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // IResponse<Void> means success can only carry null.
                        gvcResponse.onSuccess(null);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 修改密码
     *
     * @param queue
     * @param oldpwd
     * @param newpwd
     * @param gvcResponse
     */
    public void modifyPwd(RequestQueue queue, String oldpwd, String newpwd, final IResponse<Void> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        // The old and new password go into the POST form together with the token. This method does
        // not compare them or check their length.
        params.put("oldPwd", oldpwd);
        params.put("newPwd", newpwd);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/user/modifyPwd", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======modifyPwd: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // A wrong old password is expected to come back as a non-zero code and
                        // reach onError through doCommonSuccessErrorResponse, not through this
                        // branch.
                        gvcResponse.onSuccess(null);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }

    /**
     * 获取所有的方案标签
     *
     * @param queue
     * @param gvcResponse
     */
    public void getSchemaLabel(RequestQueue queue, final IResponse<List<SchemaLabel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // No params: the systematic label groups are selected by the path alone, with the token
        // sent along.
        Request<?> getRequest = GvcHttp.getNormal(SERVER + "/controller/labelGroup/query/systematic", null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======getSchemaLabel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        // The groups are parsed straight into SchemaLabel objects. An empty array
                        // gives an empty list.
                        List<SchemaLabel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaLabel>>() {
                        }.getType());
                        gvcResponse.onSuccess(tmpResult);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getRequest);
    }

    /**
     * 刷新用户的token
     *
     * @param queue
     * @param refreshToken
     * @param gvcResponse
     */
    public void refreshToken(RequestQueue queue, String refreshToken, final IResponse<String> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("refreshToken", refreshToken);

        // Sent without the authorization header; only the refresh token goes along, as a
        // parameter. Nothing here stores a new token into HealthApplication.ACCESS_TOKEN, so that
        // is left to the callback.
        Request<?> getRequest = GvcHttp.getNormal(SERVER + "/controller/user/refreshToken/", params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======refreshToken: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The raw body is returned on code 0, so the caller must pull any new
                        // token fields out of the text itself.
                        gvcResponse.onSuccess(response);
                    } else {
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getRequest);
    }


    /**
     * 根据用户查找他所发表的动态
     *
     * @param queue
     * @param userId
     * @param currentPage
     * @param pageSize
     * @param gvcResponse
     */
    public void queryUserDynamic(RequestQueue queue, int userId, int currentPage, int pageSize, final IResponse<List<DynamicModel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        // order is fixed to create_time here, whereas queryUserSchema lets the caller choose it.
        params.put("order", "create_time");

        // userId goes into the path, so user 9 yields /controller/dynamic/query/owner/9.
        // queryUserSchema sends the id as a userId parameter instead.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/dynamic/query/owner/" + userId, params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======queryUserDynamic: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<DynamicModel> modelList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<DynamicModel>>() {
                        }.getType());
                        gvcResponse.onSuccess(modelList);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 根据动态的ID获取动态的详情
     * @param queue
     * @param dynamicId
     * @param gvcResponse
     */
    public void getDynamicDetail(RequestQueue queue, int dynamicId, final IResponse<DynamicModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        // The dynamic id goes into the info path, and the single data object is parsed into
        // DynamicModel.
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/dynamic/info/" + dynamicId, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======getDynamicDetail: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        DynamicModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), DynamicModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * Lists one user's schemas page by page in a caller-chosen order, converting each entry into
     * SchemaModel the same way getManagerSchema does.
     */
    public void queryUserSchema(RequestQueue queue, int userId, int currentPage, int pageSize, String order, final IResponse<List<SchemaModel>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("page", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        // order is put in as given, so a null order reaches GvcHttp as a null value.
        params.put("order", order);

        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/schema/query/owner", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======queryUserSchema: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<SchemaJSONModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<SchemaJSONModel>>() {
                        }.getType());
                        //convert to local class
                        List<SchemaModel> finalResult = new ArrayList<>();

                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            for (SchemaJSONModel model : tmpResult) {
                                SchemaModel result = new SchemaModel();
                                result.attention = model.attention;
                                result.collectionNum = model.collectionNum;
                                result.commentNum = model.commentNum;
                                result.cover = model.cover;
                                result.createTime = model.createTime;
                                result.hot = model.hot;
                                result.introduction = model.introduction;
                                result.method = model.method;
                                result.name = model.name;
                                result.schemaId = model.schemaId;
                                result.userAvatar = model.user.avatar;
                                result.userName = model.user.nickName;
                                result.userId = model.user.userId;
                                if (model.collection_id != null) {
                                    result.collection_id = model.collection_id;
                                }
                                if (model.collect_prescription_id != null) {
                                    result.collect_prescription_id = model.collect_prescription_id;
                                }
                                if (model.labels != null && !model.labels.isEmpty()) {
                                    result.labels = gson.toJson(model.labels);
                                }
                                if (model.prescriptionItems != null && !model.prescriptionItems.isEmpty()) {
                                    result.prescriptionItems = gson.toJson(model.prescriptionItems);
                                }
                                finalResult.add(result);
                            }
                        }
                        gvcResponse.onSuccess(finalResult);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(getNormalRequest);
    }

    /**
     * 举报
     *
     * @param queue
     * @param content
     * @param type
     * @param targetId
     * @param targetType
     * @param gvcResponse
     */
    public void report(RequestQueue queue, String content, String type, int targetId, String targetType, final IResponse<String> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Map<String, String> params = new HashMap<>();
        // content is optional and dropped when empty. target_id, target_type and type are always
        // sent, with underscore keys unlike the camelCase targetId of the comment and collection
        // calls.
        if (!TextUtils.isEmpty(content))
            params.put("content", content);
        params.put("target_id", String.valueOf(targetId));
        params.put("target_type", targetType);
        // type and target_type are both free strings chosen by the caller. This method does not
        // tie one to the other.
        params.put("type", type);

        Request<?> postNormalRequest = GvcHttp.postNormal(SERVER + "/controller/complaint", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("======report: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        gvcResponse.onSuccess(null);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        queue.add(postNormalRequest);
    }



    /**
     * 通过健康设置页面更新标签
     *
     * @param queue
     * @param params
     * @param gvcResponse
     */
    public void updateHealthSettingLabel(RequestQueue queue, List<BasicNameValuePair> params, final IResponse<Void> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        // Repeatable pairs let the same name appear several times, so a whole set of labels can be
        // posted in one request.
        Request<?> postNormalRequest = GvcHttp.postNormalWithRepeatParams(SERVER + "/controller/user/label", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("updateHealthSettingLabel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        gvcResponse.onSuccess(null);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        // The tag lets RequestQueue.cancelAll("health_label") cancel this request together with
        // the one from getHealthSettingLabel, which carries the same tag.
        postNormalRequest.setTag("health_label");
        queue.add(postNormalRequest);
    }


    /**
     * 获取用户健康设置的标签
     * @param queue
     * @param gvcResponse
     */
    public void getHealthSettingLabel(RequestQueue queue, final IResponse<List<KeyValue>> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);
        Request<?> getNormalRequest = GvcHttp.getNormal(SERVER + "/controller/user/label", null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("getHealthSettingLabel: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson = new Gson();
                        List<KeyValue> finalData=new ArrayList<>();
                        List<LabelModel> tmpResult = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<LabelModel>>() {
                        }.getType());
                        if (tmpResult != null && !tmpResult.isEmpty()) {
                            for (LabelModel model : tmpResult) {
                                // Each label becomes a KeyValue with its numeric labelId as text
                                // for the key and its name as the value. For example labelId 3
                                // named Sleep gives the key "3" and the value Sleep.
                                KeyValue keyValue=new KeyValue(String.valueOf(model.labelId),model.name);
                                finalData.add(keyValue);
                            }
                        }
                        // finalData is never null on this path. An empty data array gives an empty
                        // list.
                        gvcResponse.onSuccess(finalData);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        // Shares the health_label tag with the update call, so one cancelAll on that tag drops
        // both the read and the write.
        getNormalRequest.setTag("health_label");
        queue.add(getNormalRequest);
    }

    /**
     * 搜索
     *
     * @param queue
     * @param keyword
     * @param gvcResponse
     */
    public void searchAll(RequestQueue queue, String keyword, final IResponse<SearchAllModel> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String, String> params = new HashMap<>();
        // The keyword is put in unconditionally. searchMore uses the same key for its paged
        // results.
        params.put("keyword", keyword);
        Request<?> getNormalRequest =GvcHttp.getNormal(SERVER + "/controller/search/all", params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("searchAll: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        Gson gson=new Gson();
                        SearchAllModel model = gson.fromJson(jsonObject.getJSONObject("data").toString(), SearchAllModel.class);
                        gvcResponse.onSuccess(model);
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null&& error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        // The search_all tag lets RequestQueue.cancelAll drop a pending request of this kind
        // without touching other queued calls.
        getNormalRequest.setTag("search_all");
        queue.add(getNormalRequest);
    }

    /**
     * Pages through one kind of search result. type picks the path among SearchMoreActivity's four
     * TYPE constants, and the data object is handed back unparsed as a JSONObject for the caller
     * to read.
     */
    public void searchMore(RequestQueue queue,int type,int page,int pageSize,String keyword, final IResponse<JSONObject> gvcResponse) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", HealthApplication.ACCESS_TOKEN);

        Map<String, String> params = new HashMap<>();
        params.put("keyword",keyword);
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        String url="";
        // Each case label must be a compile-time constant for this switch to compile, so
        // SearchMoreActivity's TYPE values are static final ints.
        switch (type){
            case SearchMoreActivity.TYPE_SCHEMA:
                url= SERVER + "/controller/search/schema";
                break;
            case SearchMoreActivity.TYPE_ARTICLE:
                url= SERVER + "/controller/search/article";
                break;
            case SearchMoreActivity.TYPE_DYNAMIC:
                url= SERVER + "/controller/search/dynamic";
                break;
            case SearchMoreActivity.TYPE_USER:
                url= SERVER + "/controller/search/user";
                break;
        }

        Request<?> getNormalRequest =GvcHttp.getNormal(url, params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("searchMore: " + response+"==");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // Only data is returned. Parsing it into schemas, articles, dynamics or
                        // users is left to the caller, who knows which type it asked for.
                        gvcResponse.onSuccess(jsonObject.getJSONObject("data"));
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null&& error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        getNormalRequest.setTag("search_more");
        queue.add(getNormalRequest);
    }

    /**
     * 根据平台账号登录
     * @param queue
     * @param platform
     * @param token
     * @param openId
     * @param gvcResponse
     */
    public void thirdPartLogin(RequestQueue queue, String platform, String token, String openId,final IResponse<JSONObject> gvcResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("platform",platform);
        // source is always ANDROID. The caller's platform token goes under accessToken and the
        // platform's user id under openid, without any header.
        params.put("source","ANDROID");
        params.put("accessToken",token);
        params.put("openid",openId);

        Request<?> postNormalRequest=GvcHttp.postNormal(SERVER + "/controller/login/thirdParty",params,null,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.i("thirdPartLogin: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // Returns the data object rather than the whole body, unlike login, which
                        // passes on the raw response text.
                        gvcResponse.onSuccess(jsonObject.getJSONObject("data"));
                    } else {//失败
                        String msg = jsonObject.getString("msg");
                        doCommonSuccessErrorResponse(code, msg, gvcResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null&& error.networkResponse != null) {
                    doCommonErrorResponse(error, gvcResponse);
                } else {
                    gvcResponse.onError(null);
                }
            }
        });
        // Tagged so that a pending third-party login can be cancelled by tag through
        // RequestQueue.cancelAll.
        postNormalRequest.setTag("thirdPartLogin");
        queue.add(postNormalRequest);
    }

    /**
     * Reached only when error.networkResponse is non-null, because every error listener above
     * checks that first. A VolleyError without a network response would throw NullPointerException
     * at the data read.
     */
    private void doCommonErrorResponse(VolleyError error, IResponse<?> gvcResponse) {
        try {
            byte[] data = error.networkResponse.data;
            System.out.println("doCommonErrorResponse==" + new String(data, "utf-8"));
            ResponseError responseError = new ResponseError();
            // statusCode is set and errorCode stays at its default, which is how an HTTP-level
            // failure differs from a server code in the ResponseError given to onError. For
            // example a 401 reply with body X gives statusCode 401 and shortDetail X.
            responseError.statusCode = error.networkResponse.statusCode;
            responseError.shortDetail = new String(data, "utf-8");
            gvcResponse.onError(responseError);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a non-zero envelope code into a ResponseError: errorCode carries the server's code and
     * shortDetail its msg, while statusCode stays at its default because the HTTP exchange itself
     * succeeded.
     */
    private void doCommonSuccessErrorResponse(int code,String msg, IResponse<?> gvcResponse){
        ResponseError responseError = new ResponseError();
        responseError.errorCode = code;
        responseError.shortDetail = msg;
        // For example a reply with code 3 and msg x reaches onError with errorCode 3 and
        // shortDetail x, so callers can tell server codes from HTTP failures by which field is
        // set.
        gvcResponse.onError(responseError);
    }
}
