/*
 * Checks a remote config parameter, "host_check_update", for a JSON array of plugin update
 * entries, then starts a background download through DownloadService for each entry that
 * qualifies. An entry qualifies when its ".pkd" name maps to an apk in the plugin folder with a
 * lower version code, and the version and network rules are met. This service registers itself as
 * a download listener: endConnecting turns each finished ".pkd" file into an ".apk", and
 * downloadTaskDone stops both DownloadService and this service. The mRunning flag keeps a second
 * start from running the check again. The service stops itself when there is no network, the
 * config is empty, nothing qualifies or parsing fails.
 */
package com.raldelia.gongjudashi.host.service;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.ryg.dynamicload.DLBasePluginService;
import com.raldelia.gongjudashi.host.bean.UpdateInfoInHost;
import com.raldelia.gongjudashi.lib.commen.FileCheckUtil;
import com.raldelia.gongjudashi.lib.downloader.DownloadContent;
import com.raldelia.gongjudashi.lib.downloader.DownloadException;
import com.raldelia.gongjudashi.lib.downloader.DownloadService;
import com.raldelia.gongjudashi.lib.downloader.DownloadTaskListener;
import com.raldelia.gongjudashi.lib.downloader.DownloadTaskManager;
import com.raldelia.gongjudashi.lib.downloader.DownloadUtils;
import com.raldelia.gongjudashi.lib.downloader.data.AppItem;
import com.raldelia.gongjudashi.lib.downloader.data.DownloadItem;
import com.raldelia.gongjudashi.util.ConnectionUtil;
import com.raldelia.gongjudashi.util.Constants;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostUpdateService extends DLBasePluginService implements DownloadTaskListener{

    /**
     * Plugin folder path, recomputed on every download call and handed to
     * DownloadUtils.initDataDir.
     */
    String dataDir;

    /**
     * Set when a check begins and cleared in onDestroy and downloadTaskDone, so only one check
     * pass runs at a time.
     */
    boolean mRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeat start while a check is running returns without work. A missing network stops
        // the service whatever the flag is.
        if(mRunning || !ConnectionUtil.isNetworkAvailable(that)){
            if(!ConnectionUtil.isNetworkAvailable(that)){
                that.stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
        }

        mRunning = true;

        // A null or empty value skips the check and stops the service.
        String result = MobclickAgent.getConfigParams(that, "host_check_update");
        if(result != null && !"".equals(result)){
            try{
                //容错步骤，宿主版本最低要求自身最低vcode
                PackageManager pm = that.getPackageManager();
                // The installed package's version code, later compared against each entry's
                // pknMinVCode.
                PackageInfo pkgInfo = pm.getPackageInfo("com.raldelia.gongjudashi", PackageManager.GET_ACTIVITIES);
                int pkgVcode = pkgInfo.versionCode;
                String pkgPath = that.getApplication().getApplicationInfo().dataDir + File.separator + Constants.PLUGIN_FOLDER + File.separator + "GongJuDaShiHost.apk";
                // Version code read from the host apk file in the plugin folder, later compared
                // against each entry's hostMinVCode.
                int hostVcode = FileCheckUtil.getApkFileVcode(that,pkgPath);
                //end 容错步骤

                JSONArray jArr = new JSONArray(result);
                // If this is still zero after the loop, no download was started that could reach
                // downloadTaskDone, so the service stops itself here.
                int couldUpget = 0;//已开始下载的插件数
                for (int i = 0;i<jArr.length();i++){
                    JSONObject o = jArr.getJSONObject(i);
                    UpdateInfoInHost ui = new UpdateInfoInHost();
                    // A missing key throws and lands in the catch, which abandons the remaining
                    // entries and stops the service.
                    ui.vCode = o.getInt("vcode");
                    ui.sid = o.getInt("sid");
                    ui.forceUpdate = o.getBoolean("force_up");
                    ui.path = o.getString("path");
                    ui.md5 = o.getString("md5");
                    ui.name = o.getString("name");
                    ui.pknMinVCode = o.getInt("pknMinVCode");
                    ui.hostMinVCode = o.getInt("hostMinVCode");

                    // lastIndexOf matches ".pkd" anywhere in the name, not only at the end. For
                    // example, "a.pkd.bak" becomes "a.apk".
                    if(ui.name.lastIndexOf(".pkd") < 0){
                        continue;
                    }
                    String apkName = ui.name.substring(0,ui.name.lastIndexOf(".pkd"))+".apk";
                    String pluginDir = that.getApplication().getApplicationInfo().dataDir + File.separator + Constants.PLUGIN_FOLDER;
                    // Both names must resolve strictly inside the plugin folder. Names such as
                    // "../x.pkd" or "." are skipped.
                    if(!isInPluginDir(pluginDir, ui.name) || !isInPluginDir(pluginDir, apkName)){
                        continue;
                    }
                    String apkPath = pluginDir + File.separator + apkName;
                    int oldVcode = FileCheckUtil.getApkFileVcode(that,apkPath);
                    // Downloads only for a strictly newer version code. Forced updates skip the
                    // wifi requirement, but both minimum-version checks still apply.
                    if(ui.vCode>oldVcode){
                        if(ui.forceUpdate || ConnectionUtil.isInWifiNetwork(that)){
                            if(pkgVcode >= ui.pknMinVCode && hostVcode >= ui.hostMinVCode){
                                couldUpget ++;
                                download(ui);
                            }
                        }
                    }
                }
                if(couldUpget == 0){
                    that.stopSelf();
                }
            }catch (Exception e){
                e.printStackTrace();
                that.stopSelf();
            }
        }else{
            that.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Canonicalises both paths and requires the base path plus a separator as a prefix, so the
     * folder itself does not count. An IOException propagates to onStartCommand's catch.
     */
    private static boolean isInPluginDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    private int getVersionCode() throws Exception {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionCode;
    }

    private void download(UpdateInfoInHost apkInfo){
        // Same value as pluginDir in onStartCommand.
        dataDir = that.getApplication().getApplicationInfo().dataDir + File.separator + Constants.PLUGIN_FOLDER;
        // 设置应用程序下载APK文件的根目录
        DownloadUtils.initDataDir(dataDir);
        // 注册进度监听接口
        DownloadTaskManager.getInstance(that).addListener(this);

        // 开始下载APK文件
        Intent intent = new Intent();
        intent.setClass(that, DownloadService.class);
        intent.putExtra(DownloadService.EXT_COMMAND, DownloadService.COMMAND_BG_DOWNLOAD);
        
        // 下载的地址APK信息
        AppItem item = new AppItem();
        item.sid = apkInfo.sid;
        item.apk = apkInfo.path;
        item.name = apkInfo.name;
        item.hash = apkInfo.md5;
        item.vcode = apkInfo.vCode;

        intent.putExtra(DownloadService.EXT_APPITEM, item);

        DownloadItem dItem = new DownloadItem();
        dItem.fill(item);
        // Any leftover temp file for this item is deleted before the download service is started.
        File file = new File(DownloadUtils.getTempFileDownloadPath(dItem));
        if(file.exists()){
            file.delete();
        }

        that.startService(intent);

    }

    @Override
    public void refreshUI() {

    }

    @Override
    public void onDestroy() {
        mRunning = false;
        super.onDestroy();
    }

    @Override
    public void startConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask) {

    }

    @Override
    public void downloadStarted(DownloadContent.DownloadTask task, int totalTask, int progressTask, long totalSize) {

    }

    @Override
    public void downloadProgress(DownloadContent.DownloadTask task, int totalTask, int progressTask, long progressSize, long totalSize) {

    }

    @Override
    public void downloadEnded(DownloadContent.DownloadTask task, int totalTask, int progressTask) {

    }

    @Override
    public void endConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask, DownloadException result) {
        // Acts only on a successful connection whose downloaded file exists. Failures leave files
        // untouched.
        if (result == null){
            File existingDownloadFile = new File(DownloadUtils.getFileDownloadPath(task.mDownloadItem));
            if (existingDownloadFile.exists()) {
                String srcFileName = DownloadUtils.getFileDownloadPath(task.mDownloadItem);
                // For example, ".../x.pkd" is renamed to ".../x.apk", and an existing "x.apk" is
                // deleted first. Other extensions keep their name, but the install state is still
                // updated.
                if (srcFileName.endsWith(".pkd")){
                    srcFileName = srcFileName.substring(0,srcFileName.lastIndexOf(".pkd"))+".apk";
                    File f = new File(srcFileName);
                    if (f.exists()){
                        f.delete();
                    }
                    existingDownloadFile.renameTo(f);
                }
                DownloadTaskManager.getInstance(that).updateInstallState(task,12);
            }
        }
    }

    @Override
    public void downloadTaskDone(int totalTask, int progressTask, boolean successful) {
        // 停止下载服务
        Intent service = new Intent();
        service.setClass(that, DownloadService.class);
        that.stopService(service);

        mRunning = false;
        that.stopSelf();
    }
}
