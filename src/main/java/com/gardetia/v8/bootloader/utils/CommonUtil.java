/*
 * Loads the app's update configuration from an XML file in the app's files directory into shared
 * static state, and gathers small helpers used around start-up and exit. initHostInfo reads the
 * channel and host URL from manifest meta-data and then calls ReadUpdateConfig, which fills
 * hostUpdateInfo, pluginInfoMap, the joystick list, the payment fields and the privacy and
 * agreement URLs. Every download and document URL is built by prepending mHttpRoot and
 * mHttpSubDir, so these two values must be read before any plugin or host entry is processed. The
 * other helpers are independent static calls. They map download errors to messages, copy assets,
 * hand APKs to the installer or to RePlugin, sort memory and storage sizes into bands, and wrap
 * the analytics SDK and the privacy flag.
 */
package com.gardetia.v8.bootloader.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.gardetia.v8.bootloader.Application;
import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.gamesdk.data.Constants;
import com.zendarel.game.tvsdk.TvGameCallback;
import com.zendarel.game.tvsdk.TvGameManager;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 基础类，用来管理更新配置信息
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /**
     * Built by CreateTVInfoBundle from the launching intent's extras plus the query parameters of
     * its data URI. It stays null until that method runs.
     */
    public static Bundle mTVClientInfoBundle = null;

    /**
     * Looked up by ReadUpdateConfig directly under getFilesDir(), so the file must already be
     * there before initHostInfo runs.
     */
    public final static String UpdateConfigName = "update_config.xml";
    public final static String HostListXml = "host.xml";

    /**
     * Tag names that ReadUpdateConfig looks up under the root element. The host entry is found
     * differently, by an element whose tag equals GameChannel.
     */
    private static final String PLUGIN_LIST_NAME = "plugins";
    private static final String PARTICULAR_PLUGIN_LIST_NAME = "particular_plugins";
    public static final String HTTP_ROOT_NAME = "HTTP_ROOT";
    private static final String HOST_LIST_NAME = "host";
    private static final String HTTP_SUB_DIR_NAME = "HttpSubDir";

    /**
     * ReadUpdateConfig overwrites this with the first element under the plugins list. If that list
     * is absent or has no element children, it keeps this default. Entries from particular_plugins
     * never change it.
     */
    public static String DefaultLaunchPluginName = "LobbyV8";

    /**
     * Set from manifest meta-data in initHostInfo. It is used as the tag name of the host entry
     * and is compared, ignoring case, with the channel attribute of particular_plugins.
     */
    public static String GameChannel = ""; // UMENG_CHANNEL 配置
    /**
     * initHostInfo sets this to "release"; in the shown code it is only logged.
     */
    public static String UpdateConfigType = "test";

    /**
     * Both stay empty unless the config holds a Privacy or Agreement element. When present, they
     * get the same root and sub-directory prefix as the download URLs.
     */
    public static String PrivacyUrl = "";
    public static String AgreeUrl = "";
    public static String UpdateConfigUrl = ""; // host_url 配置

    /**
     * These two are joined to every relative URL by plain concatenation, with no separator added,
     * so the values must carry their own slashes. For example, root "R/", sub-directory "S/" and
     * ApkUrl "p.apk" give "R/S/p.apk".
     */
    public static String mHttpRoot = ""; // HttpRoot 配置
    public static String mHttpSubDir = ""; // HttpSubDir 配置
    /**
     * Read from the host entry's PayRequestUrl, PayNotifyUrl and PayAccount attributes on each
     * successful read.
     */
    public static String PaymentRequestUrl = ""; // 支付请求地址配置
    public static String PaymentCallbackUrl = ""; // 支付回调地址配置
    public static String PayAccount = ""; // 支付的账号配置
    public static String TVClientLaunchGame = "";

    /**
     * Keyed by each plugin element's tag name. It is cleared only when a plugins element exists,
     * and particular_plugins entries are put in afterwards, so they replace same-named entries.
     */
    private static Map<String, PluginUpdateInfo> pluginInfoMap = new HashMap<>();
    /**
     * A single instance that is updated in place on every read, so a reference taken earlier from
     * getHostUpdateInfo sees later values.
     */
    private static PluginUpdateInfo hostUpdateInfo = new PluginUpdateInfo();

    public static Map<String, PluginUpdateInfo> downloadPluginInfoMap = new HashMap<>();
    /**
     * Rebuilt only when the config has a GardetiaJoystick element; otherwise the previous entries
     * stay.
     */
    public static ArrayList<GardetiaJoystickDeviceInfo> GardetiaJoystickDeviceInfoList = new ArrayList<>();

    public static PluginUpdateInfo getHostUpdateInfo() {
        return hostUpdateInfo;
    }

    /**
     * Returns null for any name that the last read did not put in the map.
     */
    public static PluginUpdateInfo getPluginUpdateInfo(String key) {
        return pluginInfoMap.get(key);
    }

    /**
     * Returns the live map rather than a copy, so callers see later reads and their own changes
     * affect this class.
     */
    public static Map<String, PluginUpdateInfo> getPluginMap() {
        return pluginInfoMap;
    }

    /**
     * The channel must be read before ReadUpdateConfig, because the parse uses it to find the host
     * entry and to filter particular_plugins. The boolean result of the read is ignored here.
     */
    public static void initHostInfo() {
        UpdateConfigType = "release"; //发布固定写死
        UpdateConfigUrl = GetMetaData(Application.getContext(), "HOST_URL");
        GameChannel = GetMetaData(Application.getContext(), "UMENG_CHANNEL");
        ReadUpdateConfig();
        Log.i(TAG, "initHostInfo UpdateConfigType: " + UpdateConfigType + " UpdateConfigUrl: " + UpdateConfigUrl);
    }

    /**
     * 读取本地更新配置文件，解析宿主、插件、手柄以及隐私协议信息
     */
    public static boolean ReadUpdateConfig() {
        String filepath = Application.getContext().getFilesDir().toString() + File.separator + UpdateConfigName;
        Log.i(TAG, "ReadUpdateConfig path: " + filepath);
        try {

            XmlManager xmlinstance = new XmlManager();
            // Open is given the channel as well as the path. Each GetFirstNode call below may
            // return null for an absent section.
            Element updateRoot = xmlinstance.Open(filepath, GameChannel);
            Element firstNode = xmlinstance.GetFirstNode(updateRoot, PLUGIN_LIST_NAME);
            Element particularPlugins = xmlinstance.GetFirstNode(updateRoot, PARTICULAR_PLUGIN_LIST_NAME);
            Element httpRootNode = xmlinstance.GetFirstNode(updateRoot, HTTP_ROOT_NAME);
            Element httpSubRootNode = xmlinstance.GetFirstNode(updateRoot, HTTP_SUB_DIR_NAME);
            Element hostNode = xmlinstance.GetFirstNode(updateRoot, GameChannel);
            Element GardetiaJoystick = xmlinstance.GetFirstNode(updateRoot, "GardetiaJoystick");
            Element privacy = xmlinstance.GetFirstNode(updateRoot, "Privacy");
            Element agreement = xmlinstance.GetFirstNode(updateRoot, "Agreement");
            // HTTP_ROOT and HttpSubDir are required. A null node throws here and jumps to the
            // outer catch before any host or plugin field is touched.
            mHttpRoot = httpRootNode.getAttribute("value");
            Log.i(TAG, "ReadUpdateConfig httpRoot: " + mHttpRoot);

            mHttpSubDir = httpSubRootNode.getAttribute("value");
            Log.i(TAG, "ReadUpdateConfig HttpSubDir: " + mHttpSubDir);

            // The host entry's version and size are stored in hostUpdateInfo so they can be
            // compared against the installed build.
            int hostPluginVersion = xmlinstance.GetIntAttribute(hostNode, "ApkVersion"); //数据为数字
            int hostPluginSize = xmlinstance.GetIntAttribute(hostNode, "ApkSize"); //数据为数字
            boolean useChannelPayment = xmlinstance.GetBoolAttribute(hostNode, "UseChannelPayment");
            boolean autoUpdate = xmlinstance.GetBoolAttribute(hostNode, "AutoUpdate");
            PaymentRequestUrl = xmlinstance.GetAttribute(hostNode, "PayRequestUrl");
            PaymentCallbackUrl = xmlinstance.GetAttribute(hostNode, "PayNotifyUrl");
            PayAccount = xmlinstance.GetAttribute(hostNode, "PayAccount");
            String hostPluginUrl = xmlinstance.GetAttribute(hostNode, "ApkUrl"); //数据为字符串

            // The host APK URL gets the same root plus sub-directory prefix as the plugin URLs.
            hostPluginUrl = mHttpRoot + mHttpSubDir + hostPluginUrl;
            hostUpdateInfo.setPluginDownloadUrl(hostPluginUrl);

            hostUpdateInfo.setAutoUpdate(autoUpdate);
            hostUpdateInfo.setUseChannelPayment(useChannelPayment);
            // The host entry is named after the channel, matching the tag it was read from.
            hostUpdateInfo.setPluginName(GameChannel);
            hostUpdateInfo.setPluginSize(hostPluginSize);
            hostUpdateInfo.setPluginVersion(hostPluginVersion);
            Log.i(TAG, "ReadUpdateConfig  hostVersion: " + hostPluginVersion + " GameChannel: " + GameChannel +
                    " useChannelPayment: " + useChannelPayment + " autoUpdate: " + autoUpdate + "PaymentRequestUrl:" + PaymentRequestUrl + " PaymentCallbackUrl:" + PaymentCallbackUrl + " PayAccount:" + PayAccount);

            // read plugins list
            boolean isFirstPlugin = true;
            // The map is cleared inside this check, so a config without a plugins element keeps
            // the plugin entries from the previous read.
            if (firstNode != null) {
                NodeList nodes = firstNode.getChildNodes();
                pluginInfoMap.clear();
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Only element children are taken. Whitespace text, comments and other node
                    // types between plugin tags are skipped.
                    if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                        Element e = (Element) nodes.item(i);
                        // The tag name becomes the map key. If a tag appears twice, the later
                        // element replaces the earlier one in the map, but DefaultLaunchPluginName
                        // still points at the first.
                        String pluginName = e.getNodeName();
                        int pluginVersion = xmlinstance.GetIntAttribute(e, "ApkVersion"); //数据为数字
                        String launcherActivity = xmlinstance.GetAttribute(e, "ApkLauncherActivity"); //数据为字符串
                        String pluginUrl = xmlinstance.GetAttribute(e, "ApkUrl"); //数据为字符串
                        int pluginSize = xmlinstance.GetIntAttribute(e, "ApkSize"); //数据为数字
                        PluginUpdateInfo pluginUpdateInfo = new PluginUpdateInfo();
                        pluginUrl = mHttpRoot + mHttpSubDir + pluginUrl;
                        pluginUpdateInfo.setPluginDownloadUrl(pluginUrl);
                        pluginUpdateInfo.setPluginName(pluginName);
                        pluginUpdateInfo.setPluginSize(pluginSize);
                        pluginUpdateInfo.setPluginVersion(pluginVersion);
                        pluginUpdateInfo.setPluginLauncherActivity(launcherActivity);
                        pluginInfoMap.put(pluginName, pluginUpdateInfo);
                        // The first element in document order becomes the default launch plugin,
                        // whatever its version.
                        if (isFirstPlugin) {
                            DefaultLaunchPluginName = pluginUpdateInfo.getPluginName();
                            isFirstPlugin = false;
                        }
                        Log.i(TAG, "ReadUpdateConfig pluginName: " + pluginName + "  pluginVersion: " + pluginVersion + " DefaultLauncherPlugin: " + DefaultLaunchPluginName + " fullUrl: " + pluginUrl);
                    }
                }
            }

            //read particular plugins list
            if (particularPlugins != null) {
                // Channel-specific plugins apply only when the channel attribute equals
                // GameChannel, ignoring case. They are added without clearing the map, so if
                // plugins gives LobbyV8 version 3 and this list gives LobbyV8 version 5, the map
                // ends with version 5.
                String channel = xmlinstance.GetAttribute(particularPlugins, "channel");
                if (channel.equalsIgnoreCase(GameChannel)) {
                    NodeList nodes = particularPlugins.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                            Element e = (Element) nodes.item(i);
                            String pluginName = e.getNodeName();
                            int pluginVersion = xmlinstance.GetIntAttribute(e, "ApkVersion"); //数据为数字
                            String launcherActivity = xmlinstance.GetAttribute(e, "ApkLauncherActivity"); //数据为字符串
                            String pluginUrl = xmlinstance.GetAttribute(e, "ApkUrl"); //数据为字符串
                            int pluginSize = xmlinstance.GetIntAttribute(e, "ApkSize"); //数据为数字
                            PluginUpdateInfo pluginUpdateInfo = new PluginUpdateInfo();
                            pluginUrl = mHttpRoot + mHttpSubDir + pluginUrl;
                            pluginUpdateInfo.setPluginDownloadUrl(pluginUrl);
                            pluginUpdateInfo.setPluginName(pluginName);
                            pluginUpdateInfo.setPluginSize(pluginSize);
                            pluginUpdateInfo.setPluginVersion(pluginVersion);
                            pluginUpdateInfo.setPluginLauncherActivity(launcherActivity);
                            pluginInfoMap.put(pluginName, pluginUpdateInfo);
                            Log.i(TAG, "ReadUpdateConfig particular_plugins pluginName: " + pluginName + "  pluginVersion: " + pluginVersion);
                        }
                    }
                }
            }

            // read GardetiaJoystick list
            try {
                // The joystick section has its own try, so a failure here is printed and does not
                // make the whole read return false. Entries added before the failure stay in the
                // list.
                Log.i(TAG,"GardetiaUsbManager joystickItem= " +GardetiaJoystick);
                if (GardetiaJoystick != null) {
                    NodeList nodes = GardetiaJoystick.getChildNodes();
                    GardetiaJoystickDeviceInfoList.clear();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                            Element e = (Element) nodes.item(i);
                            String joystickName = e.getNodeName();
                            // DOM getAttribute returns an empty string, not null, when vid or pid
                            // is missing, so such devices are still added with empty ids.
                            String vid = e.getAttribute("vid");
                            String pid = e.getAttribute("pid");
                            GardetiaJoystickDeviceInfo joyInfo = new GardetiaJoystickDeviceInfo(joystickName, vid, pid);
                            GardetiaJoystickDeviceInfoList.add(joyInfo);
                            Log.i(TAG,"GardetiaUsbManager addjoystick " + joyInfo.Vid + " " + joyInfo.Pid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Privacy and agreement also have their own try, so a failure here leaves the method
            // returning true.
            try {
                //read privacy list
                if (privacy != null) {
                    // A missing url attribute gives an empty string, so the stored URL becomes
                    // just the root plus the sub-directory.
                    PrivacyUrl = privacy.getAttribute("url");
                    PrivacyUrl = mHttpRoot + mHttpSubDir + PrivacyUrl;
                }

                //read agreement list
                if (agreement != null) {
                    AgreeUrl = agreement.getAttribute("url");
                    AgreeUrl = mHttpRoot + mHttpSubDir + AgreeUrl;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing file or a null node gives false. Fields set before the failure keep their
            // new values; the rest keep their earlier ones.
            return false;
        }
        // Reached when host and plugin parsing finish, even if the joystick or privacy parts
        // failed.
        return true;
    }

    //全局Http错误信息
    public static String GetHttpErrorMsg(String errorMsg) {
        // Matches substrings in a fixed order, and the first match wins. A message containing both
        // "ECONNRESET" and "Timeout" maps to the network message, because that branch is tested
        // first. A null message or no match gives the generic connect-failed text.
        Log.i(TAG, "DownloadUtil HttpErrorMsg " + errorMsg);
        String exceptionError = Application.getContext().getString(R.string.connect_failed);
        if (errorMsg != null) {
            if (errorMsg.contains("ENOSPC") || errorMsg.contains("ENOENT")) {
                exceptionError = Application.getContext().getString(R.string.error_nospace);
            } else if (errorMsg.contains("ENETUNREACH") ||
                    errorMsg.contains("EHOSTUNREACH") ||
                    errorMsg.contains("ECONNRESET") ||
                    errorMsg.contains("UnknownHost") ||
                    errorMsg.contains("ECONNREFUSED") ||
                    errorMsg.contains("Connect")) {
                exceptionError = Application.getContext().getString(R.string.network_exception);
            } else if (errorMsg.contains("EBUSY")) {
                exceptionError = Application.getContext().getString(R.string.error_busy);
            } else if (errorMsg.contains("ETIMEDOUT") ||
                    errorMsg.contains("Timeout")) {
                exceptionError = Application.getContext().getString(R.string.error_timeout);
            } else if (errorMsg.contains("FileNotFound")) {
                exceptionError = Application.getContext().getString(R.string.error_filenotfound);
            } else if (errorMsg.contains("Error-Forbidden-Maintain")) {
                // This marker is returned as raw text, not as a localised string, so callers can
                // compare against it.
                exceptionError = "Error-Forbidden-Maintain";
            } else if (errorMsg.contains("Http Url Invalid")) {
                exceptionError = Application.getContext().getString(R.string.error_urlInvalid);
            } else if (errorMsg.contains("MD5Error")) {
                exceptionError = Application.getContext().getString(R.string.error_md5);
            } else if (errorMsg.contains("RenameFile")) {
                exceptionError = Application.getContext().getString(R.string.error_renamefile);
            } else if (errorMsg.contains("404")) {
                // "404" is tested last, so a message that also contains "FileNotFound" maps to the
                // file-not-found text.
                exceptionError = Application.getContext().getString(R.string.error_404);
            }
        }
        Log.i(TAG, "DownloadUtil HttpErrorMsg2 " + exceptionError);
        return exceptionError;
    }

    public static void copyAssetsFileToAppFiles(String assetsFilename, String appFilename) {
        InputStream is = null;
        FileOutputStream fos = null;
        int len = -1;
        try {
            is = Application.getContext().getAssets().open(assetsFilename);

            // MODE_PRIVATE replaces any existing file with the same name. Errors are only printed,
            // and a copy that fails partway deletes its partial file.
            fos = Application.getContext().openFileOutput(appFilename, Context.MODE_PRIVATE);
            // Copies in 1024-byte chunks and writes only the len bytes of each read, so the last
            // short chunk is not padded.
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                Application.getContext().deleteFile(appFilename);
            }
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Installs the APK at filepath through RePlugin. The file is deleted only when install returns
     * a non-null PluginInfo. A missing file or a failed install gives false and leaves the file in
     * place.
     */
    public static boolean InstallExternalPlugin(String filepath) {
        File externalPluginFile = new File(filepath);
        if (externalPluginFile.exists()) {
            PluginInfo pi = RePlugin.install(filepath);
            if (pi != null) {
                externalPluginFile.delete();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the package lookup fails. The int versionCode is widened to long.
     */
    public static long getAppVersionCode() {
        PackageInfo pkg = null;
        long verCode = 0;
        try {
            pkg = Application.getContext().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(Application.getContext().getPackageName(), 0);
            verCode = pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return verCode;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getAppVersionName() {
        PackageInfo pkg = null;
        String verName = "";
        try {
            pkg = Application.getContext().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(Application.getContext().getPackageName(), 0);
            verName = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return verName;
    }

    /*
    跳转安装程序
     */
    public static boolean install(Context context, String filePath) {
        // Returns true once the installer activity has been asked to start, not when installation
        // finishes. Catching both Exception and Error means any throwable from building the URI or
        // starting the activity gives false.
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets this start from a non-Activity context. The read grant lets
                    // the installer open the content URI produced on newer systems.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.i(TAG, "install: 111");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    i.setDataAndType(getPathUri(context, filePath), "application/vnd.android.package-archive");
                    context.startActivity(i);
                    Log.i(TAG, "install: 222");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取文件的Uri
     *
     * @param context
     * @param filePath
     * @return
     */
    public static Uri getPathUri(Context context, String filePath) {
        Uri data = null;
        // From API 24 a content URI comes from FileProvider. Its authority is the package name
        // plus ".fileProvider", and it must match a provider declared in the manifest, or
        // getUriForFile throws.
        if (Build.VERSION.SDK_INT >= 24) {
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
        } else {
            //需要chmod一下
            data = Uri.fromFile(new File(filePath));
            try {
                // Mode 604 gives the owner read and write and everyone else read, so the
                // installer, running as another app, can open a private file through the plain
                // file URI. The process is started but not waited for.
                String[] cmds = {"chmod", "604", filePath};
                Runtime.getRuntime().exec(cmds);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 通过meta-data获取配置值
     *
     * @return 配置值
     */
    public static String GetMetaData(Context context, String key) {
        // An empty string is returned only when the package lookup fails. A key absent from the
        // meta-data yields null from Bundle.getString.
        String value = "";
        try {
            value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取Assets中的图片
     *
     * @param context
     * @param fileName
     * @return
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        // Returns null on an I/O error, and also when BitmapFactory cannot decode the stream.
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {

            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    /**
     * Maps the running API level to a "level-version" label. Levels outside 4 to 29 give "unknow".
     */
    public static String GetSdkLevelName() {
        String osName = "unknow";
        switch (Build.VERSION.SDK_INT) {
            case 4:
                osName = "4-v1.6";
                break;
            case 5:
                osName = "5-v2.0";
                break;
            case 6:
                osName = "6-v2.0.1";
                break;
            case 7:
                osName = "7-v2.1";
                break;
            case 8:
                osName = "8-v2.2";
                break;
            case 9:
                osName = "9-v2.3";
                break;
            case 10:
                osName = "10-v2.3.3";
                break;
            case 11:
                osName = "11-v3.0";
                break;
            case 12:
                osName = "12-v3.1";
                break;
            case 13:
                osName = "13-v3.2";
                break;
            case 14:
                osName = "14-v4.0";
                break;
            case 15:
                osName = "15-v4.0.3";
                break;
            case 16:
                osName = "16-v4.1";
                break;
            case 17:
                osName = "17-v4.2";
                break;
            case 18:
                osName = "18-v4.3";
                break;
            case 19:
                osName = "19-v4.4";
                break;
            case 20:
                osName = "20-v4.4w";
                break;
            case 21:
                osName = "21-v5.0";
                break;
            case 22:
                osName = "22-v5.1";
                break;
            case 23:
                osName = "23-v6.0";
                break;
            case 24:
                osName = "24-v7.0";
                break;
            case 25:
                osName = "25-v7.1";
                break;
            case 26:
                osName = "26-v8.0";
                break;
            case 27:
                osName = "27-v8.1";
                break;
            case 28:
                osName = "28-v9.0";
                break;
            case 29:
                osName = "29-v10.0";
                break;

            default:
                break;
        }

        return osName;
    }

    public static String GetTotalMemory() {
        String memInfoPath = "/proc/meminfo"; // 系统内存信息文件
        String memTotalLine = null;
        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            // The reader is given an 8-character buffer. Only the first line, which holds
            // MemTotal, is read.
            bufferedReader = new BufferedReader(fileReader, 8);
            // 只读取第一行（MemTotal）
            while ((memTotalLine = bufferedReader.readLine()) != null) {
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long totalMemoryKb = -1;
        try {
            // Takes the text between the first ':' and the first 'k'. For "MemTotal: 3951620 kB"
            // that gives 3951620 KB, about 3.77 GB, which falls in the ">=3G" band. If the read or
            // the parse fails, the value stays at -1, which falls in "<1G".
            totalMemoryKb = Integer.parseInt(memTotalLine.substring(memTotalLine.indexOf(':') + 1, memTotalLine.indexOf('k')).trim());  //获得系统总内存，单位是KB
        } catch (Exception e) {

        }
        double totalMemorySize = totalMemoryKb / 1024.0 / 1024.0;
        String memorysize = "";
        if (totalMemorySize < 1) {
            memorysize = "<1G";
        } else if (totalMemorySize < 1.5) {
            memorysize = "1G~1.5G";
        } else if (totalMemorySize < 2) {
            memorysize = "1.5G~2G";
        } else if (totalMemorySize < 3) {
            memorysize = "2G~3G";
        } else {
            memorysize = ">=3G";
        }
        return memorysize;
    }

    public static String GetFreeMemory(Context context) {

        long freeMemorySize = -1;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // availMem is in bytes. For example, 734003200 bytes is 716800 KB, about 0.68 GB,
            // which falls in "0.5G~1G". A failure leaves -1, which falls in "<0.3G".
            freeMemorySize = info.availMem / 1024; //获得系统可用内存，单位是KB
        } catch (Exception e) {
            e.printStackTrace();
        }
        String memorysize = "";
        double freeMemoryGb = freeMemorySize / 1024.0 / 1024.0;
        if (freeMemoryGb < 0.3) {
            memorysize = "<0.3G";
        } else if (freeMemoryGb < 0.5) {
            memorysize = "0.3G~0.5G";
        } else if (freeMemoryGb < 1) {
            memorysize = "0.5G~1G";
        } else if (freeMemoryGb < 2) {
            memorysize = "1G~2G";
        } else {
            memorysize = ">=2G";
        }
        return memorysize;
    }

    /**
     * 获取手机的ROM
     *
     * @return 参数单位G
     */
    public static String GetSDTotalSize() {
        long blockSize = 0;
        long blockCount = 0;
        long total = -1;
        try {
            // Measures the data partition, not external storage. Below API 18 the int-based StatFs
            // getters are used, and from 18 the long versions.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            if (Build.VERSION.SDK_INT < 18) {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
                // The integer division truncates to whole gigabytes before the bands are compared,
                // so 7.9 GB becomes 7 and falls in "4G~8G". A failure leaves -1, which falls in
                // "<4G".
                total = blockCount * blockSize / 1024 / 1024 / 1024;
                Log.e(TAG, "GetSDTotalSize " + blockCount + " " + blockSize);
            } else {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
                total = blockCount * blockSize / 1024 / 1024 / 1024;
                Log.e(TAG, "GetSDTotalSize  " + blockCount + " " + blockSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String romSize = "";
        if (total < 4) {
            romSize = "<4G";
        } else if (total < 8) {
            romSize = "4G~8G";
        } else if (total < 16) {
            romSize = "8G~16G";
        } else if (total < 32) {
            romSize = "16G~32G";
        } else {
            romSize = ">=32G";
        }
        return romSize;
    }

    /**
     * 获取手机可用的ROM
     *
     * @return 参数单位G
     */
    public static String GetSDAvailableSize() {
        long blockSize = 0;
        long blockCount = 0;
        double free = -1;
        try {
            File sdcard_dir = Environment.getDataDirectory();
            StatFs sf = new StatFs(sdcard_dir.getAbsolutePath());
            if (Build.VERSION.SDK_INT < 18) {
                blockSize = sf.getBlockSize();
                // Counts blocks available to ordinary apps rather than all free blocks.
                blockCount = sf.getAvailableBlocks();
                free = blockCount * blockSize / 1024.0 / 1024.0 / 1024.0;
                Log.i(TAG, "GetSDAvailableSize " + blockCount + " " + blockSize);
            } else {
                blockSize = sf.getBlockSizeLong();
                blockCount = sf.getAvailableBlocksLong();
                // Floating-point division keeps the fraction. For example, 2000000 blocks of 4096
                // bytes is about 7.63 GB, which falls in ">=4G". A failure leaves -1, which falls
                // in "<0.5G".
                free = blockCount * blockSize / 1024.0 / 1024.0 / 1024.0;
                Log.i(TAG, "GetSDAvailableSize " + blockCount + " " + blockSize);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        String romSize = "";
        if (free < 0.5) {
            romSize = "<0.5G";
        } else if (free < 1) {
            romSize = "0.5G~1G";
        } else if (free < 2) {
            romSize = "1G~2G";
        } else if (free < 4) {
            romSize = "2G~4G";
        } else {
            romSize = ">=4G";
        }
        return romSize;
    }

    /**
     * 隐藏虚拟按键
     *
     * @param act
     */

    public static void HideVirtualSystemMenu(Activity act) {
        try {
            // API 12 to 18 only hide the navigation bar, which the system shows again on the next
            // touch. From API 19, sticky immersive mode with fullscreen and low profile keeps the
            // bars hidden and lets a swipe show them briefly. API 11 and below are left unchanged.
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= 19) {
                act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel exit and the analytics kill-process call run first so they finish before the
     * process ends. Each step has its own try, so a failure or a non-Activity context does not
     * stop System.exit from running.
     */
    public static void SystemExit(Context context) {
        Log.e(TAG, "SystemExit");
        try {
            ChannelHelper.getInstance().exit();
            UMengExit(context);
        } catch (Exception e) {

        }
        try {
            ((Activity) context).finish();
        } catch (Exception e) {

        }
        System.exit(0);

    }

    public static boolean GetPrivacyAgreement(Context context) {
        Log.e(TAG, "GetPrivacyAgree");
        try {
            // MODE_MULTI_PROCESS reloads the file when another process has changed it. A missing
            // key or any exception gives false.
            return context.getSharedPreferences("appShare", Context.MODE_MULTI_PROCESS).getBoolean("AgreePrivacy", false);
        } catch (Exception e) {

        }
        return false;
    }

    public static void SetPrivacyAgreement(Context context) {
        Log.e(TAG, "SetPrivacyAgreement");
        try {
            // commit writes synchronously to the same file and key that GetPrivacyAgreement reads.
            // Nothing in this class sets the flag back to false.
            context.getSharedPreferences("appShare", Context.MODE_MULTI_PROCESS).edit().putBoolean("AgreePrivacy", true).commit();
        } catch (Exception e) {

        }

    }


    public static void UMengPreInit(Context context) {
        try {
            // App key and channel are taken from manifest meta-data at call time.
            UMConfigure.preInit(context, CommonUtil.GetMetaData(context, "UMENG_APPKEY"), CommonUtil.GetMetaData(context, "UMENG_CHANNEL"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns on the SDK's debug log, initialises with the box device type, and switches page
     * collection to manual, so pages are recorded only through explicit page calls.
     */
    public static void UMengInit(Context context) {
        UMConfigure.setLogEnabled(true);// 打开调试日志
        UMConfigure.preInit(context, null, null);
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_BOX, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    public static void UMengExit(Context context) {
        MobclickAgent.onKillProcess(context.getApplicationContext());

    }

    /**
     * Meant to be paired with UMengPause in the same activity's lifecycle.
     */
    public static void UMengResume(Activity act) {
        MobclickAgent.onResume(act);

    }

    public static void UMengPause(Activity act) {
        MobclickAgent.onPause(act);

    }

    /**
     * A params string such as "level-3-mode-hard" is sent as the map {level: "3", mode: "hard"}. A
     * string that does not split into pairs is sent unchanged as a plain label, and empty or null
     * params send the bare event.
     */
    public static void UMengEvent(Context context, String eventId, String params) {
        if (params == null || params.isEmpty())
            MobclickAgent.onEvent(context, eventId);
        else {
            HashMap<String, Object> tempEventObject = ConvertStringToMap(params);
            if (tempEventObject == null)
                MobclickAgent.onEvent(context, eventId, params);
            else {
                Log.e(TAG, "onEventObject " + eventId + ", " + params + ", " + tempEventObject);
                MobclickAgent.onEventObject(context, eventId, tempEventObject);
            }
        }
    }


    public static void UMengEventValue(Context context, String eventId, Map<String, String> eventObject, int value) {
        MobclickAgent.onEventValue(context, eventId, eventObject, value);
    }

    public static void UMengEventObject(Context context, String eventId, Map<String, Object> eventObject) {
        MobclickAgent.onEventObject(context, eventId, eventObject);
    }

    public static void MiguSdkInit(Context context) {
        Log.e(TAG, "Do MiguSdkInit");
        // The callback only logs the status code and description. Nothing in this class stores the
        // result or waits for it.
        TvGameManager.getInstance().init(context, "YOUR_APP_ID",
                "YOUR_APP_KEY",
                Constants.MIGU_SDK_SERVER_MODE,
                "",
                "",
                "", new TvGameCallback() {
                    @Override
                    public void onResult(int statusCode, String des) {
                        Log.e(TAG, "TvGameManager init onResult: statusCode=" + statusCode + ", des=" + des);
                    }
                });
    }

    private static HashMap<String, Object> ConvertStringToMap(String event) {
        try {
            if (event != null && !event.isEmpty()) {
                // String.split drops trailing empty pieces, so "a-b-" yields two parts and counts
                // as one pair, while "a--b" yields three and returns null. Values cannot
                // themselves contain '-'. If a key repeats, the last value wins.
                String[] eventString = event.split("-");
                if (eventString.length % 2 != 0)
                    return null;
                HashMap<String, Object> tempEventObject = new HashMap<>();
                for (int i = 0; i < eventString.length / 2; i++)
                    tempEventObject.put(eventString[i * 2], eventString[i * 2 + 1]);
                return tempEventObject;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void CreateTVInfoBundle(Activity act) {
        try {
            Log.e(TAG, "CreateTVInfoBundle");
            // Intent extras form the base, and URI query parameters are then written over any
            // extras with the same key. Each call replaces the previous bundle.
            mTVClientInfoBundle = act.getIntent().getExtras();
            if (mTVClientInfoBundle == null) {
                mTVClientInfoBundle = new Bundle();
            }
            if (act.getIntent() != null) {
                Uri uri = act.getIntent().getData();
                if (uri != null) {
                    Log.e(TAG, "CreateTVInfoBundle put URI=" + uri.toString());
                    Set<String> set = uri.getQueryParameterNames();
                    for (String key : set) {
                        String value = uri.getQueryParameter(key);
                        Log.e(TAG, "CreateTVInfoBundle key=" + key + " value=" + value);
                        mTVClientInfoBundle.putString(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getJson(String path) {
        BufferedReader bufferedReader = null;
        String json = "";
        try {
            File file = new File(path);
            // Lines are appended without their line breaks. On any I/O error the result stays
            // empty, because json is assigned only after the whole file has been read.
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = "";
            StringBuilder buffer = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            json = buffer.toString();
            Log.d(TAG, "getJson: " + json);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
