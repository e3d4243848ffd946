/*
 * Process-wide singleton whose first creation checks that the manifest declares the permissions
 * needed by the identifier flags that are switched on. After that it returns device identifiers
 * through AdStoreDevice, each gated by a boolean manifest metadata flag, and holds the access
 * code, the environment and the notice flag. Metadata is read through MetaDataProxy on each call,
 * except the access code, which is kept once found. Because the check runs in the constructor, a
 * missing permission surfaces as an IllegalStateException from the first getInstance call.
 */
package jp.priritor.asat.utils;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

/**
 * デバイス情報管理用Manager
 */
public class AdStoreDeviceManager {

  /**
   * Guards only the lazy creation of ourInstance.
   */
  private static final Object LOCK = new Object();
  private static AdStoreDeviceManager ourInstance;
  /**
   * Private and only assigned at its declaration in this class, so the WithAll checks here depend
   * on the metadata flag alone.
   */
  private boolean mEnableAll = false;
  private AsatEnvironment environment = null;
  private boolean audienceOneNotice = false;
  private String accessCode = null;

  private AdStoreDeviceManager(Context context) {
    checkPermission(context);
  }

  /**
   * The Context of the first call is the one used for the permission check; contexts passed later
   * are not checked again.
   */
  public static AdStoreDeviceManager getInstance(Context context) {
    synchronized (LOCK) {
      if (ourInstance == null) {
        ourInstance = new AdStoreDeviceManager(context);
      }
    }
    return ourInstance;
  }

  private void checkPermission(Context context) {
    // Storage Permission
    final String[] needStorages = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Storage permission is required whatever the metadata flags say.
    if (!AsatUtil.hasNeedPermission(context, needStorages)) {
      throw new IllegalStateException("You MUST set permission "
              + TextUtils.join(", ", needStorages));
    }

    // WiFi Permission
    if(enableMetaDataValueWithAll(context,"asat_mac_address")) {
      String[] needPermissions;
      // Example: asat_mac_address true and asat_mac_address_force true require ACCESS_WIFI_STATE
      // and CHANGE_WIFI_STATE; with force false only ACCESS_WIFI_STATE is required.
      if (enableMetaDataValueWithoutAll(context, "asat_mac_address_force")) {
        needPermissions = new String[]{
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };
      } else {
        needPermissions = new String[]{
                Manifest.permission.ACCESS_WIFI_STATE
        };
      }
      if (!AsatUtil.hasNeedPermission(context, needPermissions)) {
        throw new IllegalStateException("You MUST set permission "
                + TextUtils.join(", ", needPermissions));
      }
    }
    // IMEI Permission
    if(enableMetaDataValueWithAll(context,"asat_imei")){
      final String[] needPhones = {
              Manifest.permission.READ_PHONE_STATE
      };
      if (!AsatUtil.hasNeedPermission(context, needPhones)){
        throw new IllegalStateException("You MUST set permission "
                + TextUtils.join(", ", needPhones));
      }
    }
  }

  public String getUuid(Context context) {
    return AdStoreDevice.getUuid(context);
  }

  public String getMacAddress(Context context) {
    // Returns an empty string when the flag is off; otherwise the force flag is passed through to
    // AdStoreDevice.getMacAddress.
    return (!enableMetaDataValueWithAll(
            context,
            "asat_mac_address")) ? "" :
            AdStoreDevice.getMacAddress(
                    context,
                    enableMetaDataValueWithoutAll(context,
                            "asat_mac_address_force")
            );
  }

  public String getImei(Context context) {
    return (!enableMetaDataValueWithAll(
            context,
            "asat_imei")) ? "" :
            AdStoreDevice.getImei(context);
  }

  public String getAndroidId(Context context) {
    return (!enableMetaDataValueWithAll(
            context,
            "asat_android_id")) ? "" :
            AdStoreDevice.getAndroidId(context);
  }

  public AdStoreDevice.AdvertisingId getGoogleAdvertisingId(Context context) {
    return AdStoreDevice.getGoogleAdvertisingId(context);
  }

  /**
   * 引数のメタデータkeyが TRUEかどうか、またはゲットオール値がtrueかどうか。
   * @param context
   * @param metaKey
   * @return true if enable.
   */
  public boolean enableMetaDataValueWithAll(Context context,String metaKey) {
    // An absent metadata key counts as false.
    return (mEnableAll || MetaDataProxy.getInstance(context).getBoolValue(metaKey,false));
  }

  /**
   * 引数のメタデータkeyが true かどうか。
   * @param context
   * @param metaKey
   * @return true if enable.
   */
  public boolean enableMetaDataValueWithoutAll(Context context,String metaKey) {
    return MetaDataProxy.getInstance(context).getBoolValue(metaKey,false);
  }
  /**
   * アクセスコード
   * @param context コンテキスト
   * @return アクセスコード
   */
  public String getAccessCode(Context context) {
    // Null means not loaded; if the metadata key is also missing it stays null, so metadata is
    // read again on every later call until a value appears or setAccessCode is used.
    if(accessCode == null) {
      accessCode = MetaDataProxy.getInstance(context).getStringValue("asat_access_code", null);
    }
    return accessCode;
  }
  /**
   * アクセスコード
   * @param accessCode アクセスコード
   */
  public void setAccessCode(String accessCode) {
    // Overrides the metadata value; setting null makes the next getAccessCode fall back to
    // metadata.
    this.accessCode = accessCode;
  }
  /**
   * 実行モード設定
   * @param environmentStr 実行モード
   */
  public void setEnvironment(String environmentStr) {
    // Matches case-insensitively against each constant's environment string; a null or unmatched
    // string clears the override so getEnvironment falls back to metadata.
    for(AsatEnvironment _environment : AsatEnvironment.values()) {
      if(_environment.environment.equalsIgnoreCase(environmentStr)) {
        this.environment = _environment;
        return;
      }
    }
    this.environment = null;
  }
  /**
   * 実行モード取得
   * @param context コンテキスト
   * @return 実行モード
   */
  public String getEnvironment(Context context) {
    // A value from setEnvironment takes priority over the manifest metadata.
    if(environment != null) {
      return environment.environment;
    }
    String env = MetaDataProxy.getInstance(context).getStringValue("asat_environment", null);
    // Only a case-insensitive match with the SNADBOX string selects it; any other value, or an
    // absent key, gives production.
    if(AsatEnvironment.SNADBOX.environment.equalsIgnoreCase(env)) {
      return AsatEnvironment.SNADBOX.environment;
    }else{
      return AsatEnvironment.PRODUCTION.environment;
    }
  }
  /**
   * 現在の実行モードが、sandboxかそうでないか
   * @param context コンテキスト
   * @return true if this environment is sandbox mode
   */
  public boolean isSandbox(Context context) {
    // Plain equals is enough because getEnvironment always returns a constant's own string.
    return AsatEnvironment.SNADBOX.environment.equals(getEnvironment(context));
  }

  public void setAudienceOneNotice(boolean notice) {
    this.audienceOneNotice = notice;
  }

  public boolean getAudienceOneNotice() {
    return this.audienceOneNotice;
  }
}
