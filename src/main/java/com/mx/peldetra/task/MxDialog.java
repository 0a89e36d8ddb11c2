/*
 * Fetches a dialog configuration over HTTP and shows it as an alert dialog whose layout, view ids
 * and background come from a plugin APK bundled in assets. init stores the activity in a static
 * field and runs the task. onPreExecute copies the APK to files/plugin before the background GET
 * runs. onPostExecute trims and cleans the response, parses it as JSON, loads the APK's resources
 * and dex path by reflection, then builds and shows the dialog. The button ids and event strings
 * saved in fields during onPostExecute are read later by onClick, which passes the matching event
 * string to onClickEvent.
 */
package com.mx.peldetra.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.dialogplugin.utils.AppUtil;
import com.mx.dialogplugin.view.FeatureButton;
import com.mx.dialogplugin.view.FeatureLinearLayout;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MxDialog extends AsyncTask<String, Void, String> implements View.OnClickListener {
    /**
     * Kept so the "无" event can dismiss the dialog it belongs to.
     */
    private AlertDialog dialog;
    /**
     * Static, so each init call replaces the activity that every running instance uses.
     */
    private static Activity mActivity;
    /**
     * Resolved from the plugin's resources in onPostExecute; onClick compares clicked view ids
     * against these three.
     */
    private int btn_neutralId;
    private int btn_negativeId;
    private int btn_positiveId;
    /**
     * These event strings are read from the config and matched by keyword in onClickEvent.
     */
    private String neutralButtonEvent;//中立按钮事件
    private String negativeButtonEvent;//取消按钮事件
    private String positiveButtonEvent;//确定按钮事件
    /**
     * Kept so onPostExecute can pick the trimming rule by host, even when the request failed.
     */
    private String url;//链接

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires; each call runs a fresh task.
     */
    public static void init(Activity activity, String url) {
        mActivity = activity;
        MxDialog mxDialog = new MxDialog();
        mxDialog.execute(url);
    }

    /**
     * Runs off the UI thread and returns the body as text. On any failure it returns the
     * exception's toString instead, which then fails JSON parsing in onPostExecute, so no dialog
     * appears.
     */
    @Override
    protected String doInBackground(String... objs) {
        // Set before the request so the field holds the URL whether or not the fetch succeeds.
        url = objs[0];
        String result;
        HttpURLConnection httpURLConnection = null;
        InputStream in = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // This local shadows the url field set just above.
            URL url = new URL(objs[0]);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            // Connect and read each time out after 8 seconds, and a timeout lands in the catch
            // below.
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5010) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.127 Mobile Safari/537.36");
            in = httpURLConnection.getInputStream();
            outputStream = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read returns -1; a 2500-byte body, for example, takes
            // reads of 1024, 1024 and 452 bytes.
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = in.read(data)) != -1) {
                outputStream.write(data, 0, len);
            }
            outputStream.flush();
            // The body is decoded as UTF-8 whatever charset the server declares.
            result = new String(outputStream.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result = e.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Runs on the UI thread before doInBackground, so the plugin APK is on disk before
     * onPostExecute reads it. If the copy fails, copyPluginApk finishes the activity, but the
     * request still runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        copyPluginApk();
    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);
        // For the first host the text is cut from the first start marker up to the end marker. The
        // second host's page holds the start marker twice, so the cut begins at the second one.
        // The start marker stays at the front of the result. For example, x//配置开始{...}//配置结束
        // becomes //配置开始{...}.
        if (url.contains("sharechain.qq.com") && json.contains("//配置开始") && json.contains("//配置结束")){
            json = json.substring(json.indexOf("//配置开始"), json.indexOf("//配置结束"));
        }else if (url.contains("share.weiyun.com") && json.indexOf("//配置开始", json.indexOf("//配置开始") + 1) >= 0 && json.contains("//配置结束")){
            json = json.substring(json.indexOf("//配置开始", json.indexOf("//配置开始") + 1), json.indexOf("//配置结束"));
        }
        // Strips the HTML wrapping that shared-document pages add around the JSON text.
        json = replaceString(json);
        try {
            // Every key is read with getBoolean or getString, so a missing key or a wrong type
            // throws JSONException and nothing is shown.
            JSONObject jsonObject = new JSONObject(json);
            boolean switchs = jsonObject.getBoolean("总开关");//总开关
            boolean outside_close = jsonObject.getBoolean("点击外部关闭弹窗");//点击外部关闭弹窗
            String title_text = jsonObject.getString("标题");//标题的文本内容
            String message_text = jsonObject.getString("信息");//信息的文本内容
            String color = jsonObject.getString("主题颜色");//主题颜色
            boolean neutral_switch = jsonObject.getBoolean("中立按钮");//中立按钮的开关
            String neutral_text = jsonObject.getString("中立按钮文本");//中立按钮的文本内容
            neutralButtonEvent = jsonObject.getString("中立按钮事件");//中立按钮事件
            boolean negative_switch = jsonObject.getBoolean("取消按钮");//取消按钮的开关
            String negative_text = jsonObject.getString("取消按钮文本");//取消按钮的文本内容
            negativeButtonEvent = jsonObject.getString("取消按钮事件");//取消按钮事件
            boolean positive_switch = jsonObject.getBoolean("确定按钮");//确定按钮的开关
            String positive_text = jsonObject.getString("确定按钮文本");//确定按钮的文本内容
            positiveButtonEvent = jsonObject.getString("确定按钮事件");//确定按钮事件
            // When the master switch is false, nothing is shown; the event fields are still set.
            if (switchs) {
                try {
                    // Must match the path copyPluginApk writes to.
                    String filePath = mActivity.getFilesDir().getAbsolutePath()+File.separator+"plugin"+File.separator+"MxDialogPlugin.apk";
                    // Builds a Resources over the plugin APK alone by calling addAssetPath through
                    // reflection, so the plugin package's ids, layout and drawable can be looked
                    // up.
                    AssetManager assetManager = AssetManager.class.newInstance();
                    Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                    addAssetPath.setAccessible(true);
                    addAssetPath.invoke(assetManager, filePath);
                    Resources resources = new Resources(assetManager, mActivity.getResources().getDisplayMetrics(), mActivity.getResources().getConfiguration());
                    PackageInfo packageArchiveInfo = mActivity.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                    // Adds the APK to the app's class loader so the view classes used in the
                    // plugin layout can be loaded during inflation.
                    BaseDexClassLoader pathClassLoader = (BaseDexClassLoader) mActivity.getClassLoader();
                    Method addDexPath = BaseDexClassLoader.class.getMethod("addDexPath", String.class);
                    addDexPath.invoke(pathClassLoader, filePath);
                    // getIdentifier returns 0 for a name the plugin lacks. The view lookup then
                    // gives null and its first use throws, which the catch below only logs.
                    int icon = resources.getIdentifier("icon", "id", packageArchiveInfo.packageName);
                    int title = resources.getIdentifier("tv_title", "id", packageArchiveInfo.packageName);
                    int name = resources.getIdentifier("tv_name", "id", packageArchiveInfo.packageName);
                    int message = resources.getIdentifier("tv_message", "id", packageArchiveInfo.packageName);
                    int desc = resources.getIdentifier("tv_desc", "id", packageArchiveInfo.packageName);
                    int root_linear = resources.getIdentifier("root_linear", "id", packageArchiveInfo.packageName);
                    btn_positiveId = resources.getIdentifier("btn_positive", "id", packageArchiveInfo.packageName);
                    btn_neutralId = resources.getIdentifier("btn_neutral", "id", packageArchiveInfo.packageName);
                    btn_negativeId = resources.getIdentifier("btn_negative", "id", packageArchiveInfo.packageName);
                    int dialog_mx_common = resources.getIdentifier("dialog_mx_common", "layout", packageArchiveInfo.packageName);
                    int shape_dialog = resources.getIdentifier("shape_dialog", "drawable", packageArchiveInfo.packageName);
                    // Inflates from the plugin's XML parser rather than by layout id, since that
                    // id belongs to the plugin's resources and not the app's.
                    XmlResourceParser xmlResourceParser = resources.getXml(dialog_mx_common);
                    View view = LayoutInflater.from(mActivity).inflate(xmlResourceParser, null);
                    FeatureLinearLayout root_lin = view.findViewById(root_linear);
                    ImageView icon_image = view.findViewById(icon);
                    TextView tv_name = view.findViewById(name);
                    TextView tv_desc = view.findViewById(desc);
                    TextView tv_title = view.findViewById(title);
                    TextView tv_message = view.findViewById(message);
                    FeatureButton btn_neutral = view.findViewById(btn_neutralId);
                    FeatureButton btn_negative = view.findViewById(btn_negativeId);
                    FeatureButton btn_positive = view.findViewById(btn_positiveId);
                    // Icon, name and version come from the host app; the version reads as
                    // name(code), e.g. 1.2(5).
                    icon_image.setImageBitmap(AppUtil.getBitmap(mActivity));
                    tv_name.setText(AppUtil.getAppName(mActivity));
                    tv_desc.setText(new StringBuffer().append(AppUtil.getVersionName(mActivity)).append("(")
                            .append(AppUtil.getVersionCode(mActivity)).append(")").toString());
                    // HTML is rendered, so the <br> tags that replaceString restores become line
                    // breaks.
                    tv_title.setText(Html.fromHtml(title_text));
                    tv_message.setText(Html.fromHtml(message_text));
                    // Each switch either sets the button text or removes the button from the
                    // layout with GONE.
                    if (neutral_switch) {
                        btn_neutral.setText(neutral_text);
                    } else {
                        btn_neutral.setVisibility(View.GONE);
                    }
                    if (negative_switch) {
                        btn_negative.setText(negative_text);
                    } else {
                        btn_negative.setVisibility(View.GONE);
                    }
                    if (positive_switch) {
                        btn_positive.setText(positive_text);
                    } else {
                        btn_positive.setVisibility(View.GONE);
                    }
                    // The colour string goes to the root and all three buttons, hidden ones
                    // included.
                    root_lin.setColor(color);
                    btn_neutral.setColor(color);
                    btn_negative.setColor(color);
                    btn_positive.setColor(color);
                    // All three buttons share this listener, and onClick tells them apart by view
                    // id.
                    btn_neutral.setOnClickListener(this);
                    btn_negative.setOnClickListener(this);
                    btn_positive.setOnClickListener(this);
                    // setCancelable(false) blocks both the back key and taps outside from closing
                    // the dialog.
                    dialog = new AlertDialog.Builder(mActivity)
                            .setView(view)
                            .setCancelable(outside_close)
                            .show();
                    // Replaces the window background with the plugin's shape drawable.
                    dialog.getWindow().setBackgroundDrawable(resources.getDrawable(shape_dialog));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btn_neutralId) {
            onClickEvent(neutralButtonEvent);
        } else if (v.getId() == btn_negativeId) {
            onClickEvent(negativeButtonEvent);
        } else if (v.getId() == btn_positiveId) {
            onClickEvent(positiveButtonEvent);
        }
    }

    /**
     * Tests keywords in order: exact 无 and 退出 first, then contains checks. A string holding
     * several keywords runs only the first matching branch. The keyword is removed and the rest
     * becomes the argument, e.g. 提示Hello shows the toast Hello.
     */
    private void onClickEvent(String event) {
        if (event.equals("无")) {//无功能时关闭弹窗
            dialog.dismiss();
        } else if (event.equals("退出")) {//退出时关闭当前Activity
            mActivity.finish();
        } else if (event.contains("访问")) {//访问网页
            // replace removes every occurrence of the keyword, not just a leading one.
            String url = event.replace("访问", "");
            try {
                // startActivity throws when no app handles the URI, and the catch then shows a
                // toast.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "未安装浏览器或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (event.contains("提示")) {//弹出提示消息
            String msg = event.replace("提示", "");
            Toast.makeText(mActivity,msg, Toast.LENGTH_SHORT).show();
        } else if (event.contains("QQ名片")) {//打开QQ名片
            // The remaining digits are spliced into a chat-app profile-card URI as the uin
            // parameter.
            String uin = event.replace("QQ名片", "");
            String url = new StringBuffer().append("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=")
                    .append(uin)
                    .append("&card_type=person&source=qrcode")
                    .toString();
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (event.contains("QQ群")) {//打开QQ群名片
            // Same pattern, but this URI asks for a group card.
            String num = event.replace("QQ群", "");
            String url = new StringBuffer().append("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=")
                    .append(num)
                    .toString();
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (event.contains("QQ咨询")) {//打开对话窗口
            // This URI opens a chat window with the given number.
            String qq = event.replace("QQ咨询", "");
            String url = new StringBuffer().append("mqqwpa://im/chat?chat_type=wpa&uin=")
                    .append(qq)
                    .toString();
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any event matching no keyword shows a configuration-error toast.
            Toast.makeText(mActivity, "糟糕，弹窗配置错误！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites files/plugin/MxDialogPlugin.apk from assets on every run, and mkdirs creates the
     * plugin directory the first time. On any failure the host activity is finished.
     */
    private void copyPluginApk() {
        try {
            InputStream is = mActivity.getAssets().open("MxDialogPlugin.apk");
            File file = new File(mActivity.getFilesDir().getAbsolutePath()+File.separator+"plugin","MxDialogPlugin.apk");
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            is.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.finish();
        }
    }

    /**
     * replaceAll takes regexes, but none of these patterns uses special characters. For example,
     * <p>a&nbsp;b</p> becomes ab followed by a newline, and &lt;br&gt; becomes <br>.
     */
    private String replaceString(String content) {
        return content.replaceAll("<div>", "")
                .replaceAll("</div>", "")
                .replaceAll("&nbsp;", "")
                .replaceAll("&lt;br&gt;", "<br>")
                .replaceAll("<p>", "")
                .replaceAll("</p>", "\n");
    }
}
