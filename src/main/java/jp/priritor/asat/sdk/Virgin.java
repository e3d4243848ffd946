/*
 * Reads the URL scheme from manifest metadata and, when the device manager's notice flag is set,
 * passes it through AsatUrlCreator.audienceOne. It then builds the final link with
 * AsatUrlCreator.virgin and opens it with an ACTION_VIEW intent.
 */
package jp.priritor.asat.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import jp.priritor.asat.utils.AdStoreDeviceManager;
import jp.priritor.asat.utils.MetaDataProxy;
import jp.priritor.asat.utils.__Log;

/**
 * 通常リダイレクト用クラス
 */
class Virgin {
  public static void openBrowserVirgin(Context context) {
    String clickUrl = MetaDataProxy.getInstance(context).getStringValue("asat_url_scheme", "");
    // A missing or empty scheme throws before the try block, so this error reaches the caller
    // instead of only being logged.
    if (TextUtils.isEmpty(clickUrl)) {
      throw new IllegalStateException("ブラウザ起動するためにはURLスキームは必須です。ManifestファイルにURLスキームを設定してください。");
    }

    try {
      AdStoreDeviceManager device = AdStoreDeviceManager.getInstance(context);
      if (device.getAudienceOneNotice()) {
        String url = AsatUrlCreator.audienceOne(context, clickUrl);
        // A null result keeps the original scheme, so virgin still receives the manifest value.
        if (url != null) {
          clickUrl = url;
        }
        __Log.d("AONE-URL: " + url);
      }
      String url = AsatUrlCreator.virgin(context, clickUrl);
      __Log.d("ASAT-URL: " + url);

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      // Starting an activity from a non-Activity context requires NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception e) {
      // Any failure here, including no app able to handle the URI, is logged and swallowed.
      Log.w("startActivity_error", "ブラウザを起動できませんでした", e);
    }
  }
}
