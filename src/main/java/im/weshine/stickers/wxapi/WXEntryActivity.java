/*
 * Receives WeChat's answers through the SDK and closes itself at once. onCreate and onNewIntent
 * both feed the intent to ShareHelper's IWXAPI, which calls back onReq or onResp. An intent the
 * API cannot handle, or a missing API, finishes the activity directly. onResp turns the answer's
 * error code into one call on the last WXEntryCallback set. That field is static, so it outlives
 * the activity and the next setCallback replaces it.
 */
package im.weshine.stickers.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import im.weshine.stickers.share.ShareHelper;

/**
 * The activity WeChat answers to (package.wxapi.WXEntryActivity, as the WeChat SDK requires) after
 * a log-in or a share. The answer goes to the callback set last, and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set by LoginManager or ShareHelper just before their request to WeChat; each request
     * replaces the one before.
     */
    private static WXEntryCallback callback;

    public static void setCallback(WXEntryCallback callback) {
        WXEntryActivity.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with this newest answer.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = ShareHelper.getWxApi();
        // An intent that is not WeChat's answer leaves nothing to wait for.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not served; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Read once into a local, so the branch below uses one callback even if setCallback runs
        // meanwhile.
        WXEntryCallback current = callback;
        if (current != null) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // A log-in answer carries the code the server exchanges for the user; a share
                    // answer has none.
                    current.onSuccess(resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    current.onCancel();
                    break;
                // Every other code, such as a denied authorisation or a failed send, counts as a
                // failure.
                default:
                    current.onFailure();
                    break;
            }
        }
        // Finished after every answer, with or without a callback, so the activity does not stay
        // over the caller's screen.
        finish();
    }

    /**
     * onSuccess gets null for a share answer; onCancel and onFailure carry no details.
     */
    public interface WXEntryCallback {
        void onSuccess(String code);

        void onCancel();

        void onFailure();
    }
}
