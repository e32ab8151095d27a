/*
 * Runs three sign-in flows (a phone code, WeChat authorization and QQ single sign-on), and each
 * ends in the same signed request to the account auth endpoint. Every flow first checks
 * connectivity, where network type 0 means none, and reports any early failure through the
 * optional LoginCallback. The code or token that each provider returns becomes the "code"
 * parameter of a signed URL, which requestLogin sends before storing the returned Login and
 * calling back. The activity is held only softly, so every step checks it again before using it.
 */
package im.weshine.stickers.login;

import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.dialog.PhoneLoginDialog;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.wxapi.WXEntryActivity;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private PhoneLoginDialog phoneDialog;

    /**
     * A soft reference lets the activity be collected while a login is in flight; every use checks
     * get() for null again, and a missing activity counts as a failure.
     */
    private SoftReference<BaseActivity> activityRef;
    private LoginCallback callback;

    public LoginManager(BaseActivity activity) {
        this.activityRef = new SoftReference<BaseActivity>(activity);
    }

    public LoginManager(BaseActivity activity, LoginCallback callback) {
        this(activity);
        this.callback = callback;
    }

    /**
     * Fails at once with a toast when there is no network; the dialog is created once per manager
     * and then reused, so its callback is registered only on the first call.
     */
    public void loginByPhone() {
        int networkType = DeviceUtils.getNetworkType();
        if (networkType == 0) {
            ToastUtils.showLongToast("没有网络");
            if (callback != null) {
                callback.onFailure();
            }
        } else {

            if (activityRef.get() == null) {
                if (callback != null) {
                    callback.onFailure();
                }
            } else {
                if (phoneDialog == null) {
                    phoneDialog = new PhoneLoginDialog();
                    phoneDialog.setCallback(new PhoneLoginDialog.PhoneLoginCallback() {
                        @Override
                        public void onCancel() {
                            ToastUtils.showToast("取消");

                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onLogin(String phone, String code) {
                            SignedUrlBuilder builder = new SignedUrlBuilder("https://api.example/v3.0/account/auth");
                            // The verification code is hashed with DeviceUtils.md5 before it is
                            // sent, while the phone number is sent as it is.
                            code = DeviceUtils.md5(code);
                            String url = builder.addParam("account", "phone")
                                    .addParam("code", code)
                                    .addParam("phonenum", phone)
                                    .buildSignedUrl();

                            requestLogin(url);
                        }
                    });
                }

                // The dialog is shown only when it has no dialog yet or its dialog is hidden, so
                // repeated taps do not add a second fragment under the "phone_login" tag.
                if (phoneDialog.getDialog() == null ||
                        !phoneDialog.getDialog().isShowing()) {
                    phoneDialog.show(activityRef.get().getSupportFragmentManager(),
                            "phone_login");
                }
            }
        }
    }

    /**
     * This flow does no activity check up front: the request goes out through the shared WeChat
     * API object, and the result comes back later through a static callback on WXEntryActivity.
     */
    public void loginByWechat() {
        int networkType = DeviceUtils.getNetworkType();
        if (networkType == 0) {
            ToastUtils.showLongToast("没有网络");
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            IWXAPI api = ShareHelper.getWxApi();
            if (api != null &&
                    api.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                api.sendReq(req);
                // The callback is registered right after sendReq, and every branch clears it
                // again, so a later authorization result is not routed to this manager.
                WXEntryActivity.setCallback(new WXEntryActivity.WXEntryCallback() {
                    @Override
                    public void onSuccess(String code) {
                        SignedUrlBuilder builder = new SignedUrlBuilder("https://api.example/v3.0/account/auth");
                        String url = builder.addParam("account", "wechat")
                                .addParam("code", code)
                                .buildSignedUrl();

                        requestLogin(url);
                        WXEntryActivity.setCallback(null);
                    }

                    @Override
                    public void onFailure() {
                        ToastUtils.showToast("登陆失败");
                        if (callback != null) {
                            callback.onFailure();
                        }
                        WXEntryActivity.setCallback(null);
                    }

                    @Override
                    public void onCancel() {
                        ToastUtils.showToast("取消");
                        if (callback != null) {
                            callback.onFailure();
                        }
                        WXEntryActivity.setCallback(null);
                    }
                });
            } else {
                ToastUtils.showToast("请安装最新版微信");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }

    /**
     * Returns the listener given to the SDK so the caller can keep it, or null when the activity
     * is gone, there is no network, or single sign-on is not supported; each null return has
     * already reported failure.
     */
    public IUiListener loginByQq(Fragment fragment) {
        if (activityRef.get() == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return null;
        } else {
            int networkType = DeviceUtils.getNetworkType();
            if (networkType == 0) {
                ToastUtils.showLongToast("没有网络");
                if (callback != null) {
                    callback.onFailure();
                }
                return null;
            } else {
                Tencent tencent = ShareHelper.getTencent();
                if (tencent != null &&
                        tencent.isSupportSSOLogin(activityRef.get())) {
                    IUiListener listener = new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                            if (o instanceof JSONObject) {
                                try {
                                    // The access token from the SDK's JSON result is sent as the
                                    // code parameter with the account set to qq; a missing
                                    // "access_token" throws JSONException and reports failure.
                                    JSONObject object = (JSONObject) o;
                                    String token = object.getString("access_token");

                                    SignedUrlBuilder builder = new SignedUrlBuilder("https://api.example/v3.0/account/auth");
                                    String url = builder.addParam("account", "qq")
                                            .addParam("code", token)
                                            .buildSignedUrl();
                                    requestLogin(url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(UiError uiError) {
                            ToastUtils.showToast("登陆失败:" + uiError.errorMessage);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onCancel() {
                            ToastUtils.showToast("取消");
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    };
                    // With a fragment, the SDK login is started from that fragment; otherwise it
                    // is started from the activity.
                    if (fragment == null) {
                        tencent.login(activityRef.get(), "", listener);
                    } else {
                        tencent.login(fragment, "", listener);
                    }
                    return listener;
                } else {
                    ToastUtils.showToast("请安装最新版qq");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs only while the activity is alive; the progress indicator shown here is hidden again on
     * every outcome handled below.
     */
    private void requestLogin(String url) {
        if (activityRef.get() != null) {
            activityRef.get().showProgress();
            HttpRequest<Login> request = new HttpRequest<>();
            request.setUrl(url)
                    .setResponseType(new TypeToken<BaseBean<Login>>() {
                    }.getType())
                    .setCallback(new HttpRequest.Callback<Login>() {
                        @Override
                        public void onError(Exception e) {
                            if (activityRef.get() != null) {
                                activityRef.get().hideProgress();
                            }
                            ToastUtils.showToast(e.getMessage());

                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onSuccess(Login response, BaseBean.Pagination pagination) {
                            // A successful request with an empty body counts as a failed login.
                            if (response == null) {
                                if (activityRef.get() != null) {
                                    activityRef.get().hideProgress();
                                }
                                ToastUtils.showToast("登陆失败");

                                if (callback != null) {
                                    callback.onFailure();
                                }
                            } else {
                                // The login is saved to preferences before the callback runs; the
                                // uid is then reported as an analytics sign-in, and the progress
                                // indicator is hidden last.
                                UserPrefs.saveLogin(response);

                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                MobclickAgent.onProfileSignIn(response.uid);

                                if (activityRef.get() != null) {
                                    activityRef.get().hideProgress();
                                }
                            }
                        }
                    })
                    .execute();
        }

    }

    /**
     * onSuccess follows a saved login, and onFailure covers the other endings, including cancel,
     * no network, a missing client app and request errors.
     */
    public interface LoginCallback {
        void onSuccess();

        void onFailure();
    }
}
