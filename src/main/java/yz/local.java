/*
 * Implements a card-key login gate for an Android app: load reads a saved card and device id from
 * private files, either auto-submits the card or shows a login dialog, and then requests app info
 * (notice, version, extra buttons, heartbeat interval). Every request goes through strpost, which
 * runs post on a worker thread and joins it, and post fills the shared static message whose arg1
 * the caller set beforehand to say which kind of reply it is. The static handler dispatches on the
 * HTTP code and then arg1: app info drives the notice and update dialogs, a card login reply
 * starts the per-second expiry countdown and an apk_z report, and apk_z replies start the
 * repeating heartbeat or end the process. All state is kept in static fields, and context must be
 * assigned by load before any dialog, file or toast helper runs.
 */
package yz;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class local {
    //设置
    private static String host = "http://server.example/"; //通信服务器地址，确保后面带“/”
    /**
     * Sent as c1 in every request body built below.
     */
    private static String appId = "YOUR_APP_ID"; //项目编号，会员中心里获取。
    /**
     * Compared with the server's version by plain string equality in checkUpdate, and also sent as
     * c4 on login.
     */
    private static String versionName = "1.0"; //参数1,当前版本号，与服务器最新版本号不同时提示更新
    private static String title = "用户登录"; //参数2,自定义登录弹窗标题，不需修改请填默认
    private static String butatext ="购买链接"; //购买按钮文字
    /**
     * Replaced by fields at indices 6 and 7 of the app info reply only when both of them are
     * non-empty.
     */
    private static String butaurl ="https://www.baidu.com/"; //购买按钮链接，需以http:// 或 https://开头，留空则不显示按钮
    private static String butbtext = "加入QQ群"; //加入QQ群按钮文字
    private static String butburl = "https://group.example/"; //加入QQ群按钮链接，需以http:// 或 https://开头，留空则不显示按钮
    private static String ggtitle = "公告信息"; //参数3,自定义公告标题，不需修改请填默认
    private static String defaultNotice = "链接服务器失败，请联系客服处理。"; //参数4,自定义公告内容，失败才触发，平时显示远程公告。
    /**
     * gglog only tests equality with "ggcf", so the default "ggcf1" selects the mode in which an
     * unchanged notice is not shown again.
     */
    private static String ggcf = "ggcf1"; //参数5,ggcf（每次登录均弹窗）|其他（记住md5登录弹窗）默认记住md5登录弹窗。
    /**
     * Read by mCounter at expiry and by the apk_z reply branch, where a -2 result is ignored
     * unless this value is exactly "dqgb".
     */
    private static String dqgb = "dqgb"; //参数6,dqgb（到期关闭程序）|其他（到期不关闭程序）默认到期关闭程序。
    private static String dlts = "dlts"; //参数7,dlts（登录提示信息）|其他（登录不提示）
    //常用变量
    private static Integer heartbeatMinutes = 30;//参数8,心跳间隔（分钟，服务器下发时最低15，默认30）
    /**
     * Loaded from card.txt in load and overwritten when the login button is pressed; heartbeats
     * send it as c2.
     */
    private static String user = ""; //用户卡号
    /**
     * Filled on each load by getDeviceId, which caches it in uuid.txt so it stays the same across
     * runs.
     */
    private static String deviceId = ""; //设备编码
    private static String latestVersion = ""; //最新版本号
    private static String updateMessage = ""; //升级公告信息
    private static String updateUrl = ""; //升级链接下载地址
    /**
     * Only the exact value "yes" removes the postpone button from the update dialog.
     */
    private static String forceUpdate = ""; //是否必须更新
    private static String noticeContent = ""; //公告内容
    /**
     * Set only by a successful card login reply; load returns at once while it is true, so a
     * second call neither rebuilds the dialog nor repeats requests.
     */
    private static Boolean loggedIn = false; //登录成功后设置为true
    private static String err = ""; //异常信息/服务器错误信息
    private static String uuid = ""; //uuid
    /**
     * uuid is new on each load; this one is the previous run's value, read before a successful
     * login writes the new uuid to the same file, and both go into the first apk_z report.
     */
    private static String savedUuid = ""; //保存信息的uuid
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * initialises this class; the countdown and the heartbeat both run on it.
     */
    private static Handler timerHandler = new Handler(); // 创建全局Handler对象
    /**
     * The countdown ends when mCount reaches syms, e.g. syms 3600 gives about one hour of
     * one-second ticks.
     */
    private static Integer syms = 0; //剩余秒数
    private static Integer mCount = 0; //已计秒数
    /**
     * Prevents posting heartbeatTask twice, since every apk_z reply with result 1 reaches the
     * start code.
     */
    private static Boolean heartbeatStarted = false; // 心跳是否已启动


    /**
     * Assigned in load; dialogs, toasts and the file helpers all dereference it, so none of them
     * may run before load.
     */
    private static Context context; //上下文
    private static AlertDialog dialog; // 创建全局AlertDialog对象
    private static EditText editText; // 创建全局EditText对象
    private static Toast mtoast; // 创建全局Toast对象
    public static Handler handler; //主消息子程序


    public static void load(Context cont){
        if (loggedIn){
            return;
        }
        // Assigned first because getDeviceId, getuuid and getini all open files through it.
        context = cont;
        deviceId = getDeviceId(); //获取设备编码
        uuid = getuuid(); //获取本次运行uuid
        savedUuid = getini("ycuuid.txt");
        // 创建一个AlertDialog.Builder对象，并传入上下文
        AlertDialog.Builder dialogb = new AlertDialog.Builder(context);
        // 设置对话框的标题
        dialogb.setTitle(title);
        dialogb.setCancelable(false); //设置点击系统栏不关闭弹窗（手机左右返回键、下边系统虚拟键，不关）
        user = getini("card.txt"); //读取保存的卡号
        editText = new EditText(context);
        editText.setText(user);
        editText.setHint("请输入卡号...");
        //指定对话框的视图为一个EditText对象，即可以在对话框中显示一个可编辑的文本框
        dialogb.setView(editText);
        //设置对话框的取消按钮，点击事件在显示后设置
        dialogb.setNegativeButton("解绑", null);
        //设置对话框的确定按钮，点击事件在显示后设置
        dialogb.setPositiveButton("登录", null);
        //设置对话框的中立按钮，点击事件在显示后设置
        dialogb.setNeutralButton("试用", null);
        //创建对话框
        dialog = dialogb.create();
        dialog.create(); //先建好按钮，自动登录不弹窗时App信息也能设置按钮
        dialog.setCanceledOnTouchOutside(false);
        // A saved card of six or more characters is submitted without showing the dialog, which
        // then appears only if that login reply fails.
        if (user.length() > 5){ //如果保存的卡号长度大于5位，就提交去服务器登录。
            // A new Message with arg1 set must exist before strpost, because post writes what and
            // obj into this shared field and the handler reads arg1 to choose the reply branch.
            message = new Message();
            message.arg1 = 1;
            strpost("name=apk_login&c1="+appId+"&c2="+user+"&c4="+versionName+"&c5="+deviceId);
        }else{
            showLoginDialog();
        }
        // Runs after the login request has finished, since strpost joins its thread, so the login
        // reply is queued on the handler before the app info reply.
        message = new Message();
        message.arg1 = 0;
        strpost("name=apk_qr&c1="+appId+"&c2="); //发送获取App信息请求;
    }

    /**
     * Listeners set on the buttons replace the dialog's default dismiss-on-click, so pressing a
     * button keeps the dialog open until a reply closes it; calling this again just rebinds them.
     */
    private static void showLoginDialog() {
        dialog.show();
        //获取对话框的确定按钮，并设置点击事件的监听器
        Button PositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        PositiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { //设置确定按钮的点击事件的具体内容
                // Accepts five or more characters, e.g. "12345", while load's auto-login needs
                // more than five.
                if (editText.getText().length() < 5) { //如果输入的卡号长度小于5位
                    tips("请输入卡号。"); //提示
                } else { //提交登录
                    message = new Message();
                    message.arg1 = 1; //启动标识1，为卡密登录
                    user = editText.getText().toString();
                    // Saved before the reply arrives, so a card that fails is still remembered and
                    // tried again on the next load if it is long enough.
                    setini("card.txt",user); //保存卡号为提前用
                    strpost("name=apk_login&c1=" + appId + "&c2=" + editText.getText() + "&c4=" + versionName + "&c5=" + deviceId);
                }
            }
        });

        //获取对话框的取消按钮，并设置点击事件的监听器
        Button NegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        NegativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { //设置取消按钮的点击事件的具体内容

                //提交解绑
                message = new Message();
                message.arg1 = 2; //启动标识2，为解绑
                // Unbinding uses the current text box content plus the device id; its reply is
                // only shown as a toast.
                strpost("name=apk_jb&c1=" + appId + "&c2=" + editText.getText() + "&c4=" + deviceId);
            }
        });

        //获取对话框的中立按钮，并设置点击事件的监听器
        Button NeutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        NeutralButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { //设置中立按钮的点击事件的具体内容

                //提交试用
                message = new Message();
                message.arg1 = 3; //启动标识3，为开始试用
                // A trial is requested with the device id only, not a card.
                strpost("name=apk_sy&c1=" + appId + "&c2=" + deviceId);
            }
        });
    }

    private static void hideNegativeButton() {
        // 获取 NegativeButton
        Button NegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // 将 NegativeButton 设置为不可见（注意：这里用 INVISIBLE 而不是 GONE）
        NegativeButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Turns the trial button into a paste button, called when app info field 11 is "0"; with an
     * empty clipboard getjjbText returns null, isEmpty throws, the empty catch swallows it and the
     * text box is left unchanged.
     */
    private static void setntbut() {
        // 获取 NeutralButton
        Button NeutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        NeutralButton.setText("黏贴");
        NeutralButton.setOnClickListener(new View.OnClickListener() { //设置黏贴按钮，黏贴剪辑版的内容到卡号输入框
            public void onClick(View v) {
                try {
                    String jjbwb = getjjbText(context); //获取剪辑版内容
                    if (!jjbwb.isEmpty()){
                        editText.setText(jjbwb);
                    }
                } catch (Exception se) {}}
        });
    }

    /**
     * Returns the first clip item converted to text, or null when there is no clip or it has no
     * items.
     */
    public static String getjjbText(Context context) { //获取剪辑版内容
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).coerceToText(context).toString();
        }
        return null;
    }

    /**
     * Shows the notice dialog and then the update prompt; in remember mode the notice's MD5 hex is
     * kept in ggmd5.txt and an identical notice goes straight to checkUpdate.
     */
    private static void gglog() { //弹窗公告

        // Remember mode applies only when app info arrived with a non-empty notice; otherwise
        // control falls through to the failure or plain-notice handling below.
        if (!ggcf.equals("ggcf") && !latestVersion.isEmpty() && !noticeContent.isEmpty()) { //如果记住md5登录弹窗并成功获取App信息
            String scggmd5 = getini("ggmd5.txt"); //获取上次记住公告内容md5值
            // On the first run the hash is stored and the notice is still shown below.
            if (scggmd5.isEmpty()) { //如果不存在,创建
                scggmd5 = toHexString(noticeContent);
                setini("ggmd5.txt", scggmd5);
            } else { //如果存在,对比md5
                //判断md5
                String bcggmd5 = toHexString(noticeContent); //获取本次公告内容md5值
                if (!bcggmd5.equals(scggmd5)) { //如果和保存的不同，弹出公告并替换本地md5
                    //覆盖保存公告内容的md5
                    scggmd5 = toHexString(noticeContent); //获取本次公告内容md5值
                    setini("ggmd5.txt", scggmd5);
                } else { //如果相同，不弹公告
                    checkUpdate();
                    return; //结束此子程序
                }
            }
        }
        // An empty latestVersion means no app info reply was parsed, so the notice becomes the
        // default text plus the last exception text kept in err.
        if (latestVersion.isEmpty()){ //如果App信息服务器获取失败
            noticeContent = defaultNotice + "\n\n错误信息：" + err;
            ggtitle = "解决方案";
        }

        // An empty notice with valid app info skips the dialog; this return keeps checkUpdate from
        // running a second time through the final check.
        if ( noticeContent.isEmpty() && !latestVersion.isEmpty() ){ //如果公告内容是空,且App信息不是空。
            checkUpdate(); //升级更新
            return; //结束此子程序
        } else {
            // 创建一个AlertDialog.Builder对象并传入上下文
            AlertDialog.Builder gga = new AlertDialog.Builder(context);
            // 设置对话框的标题和消息文本
            gga.setTitle(ggtitle).setMessage(noticeContent);
            gga.setCancelable(false); //设置点击系统栏不关闭弹窗（手机左右返回键、下边系统虚拟键，不关）

            // Buttons are added only for non-empty links, and their listeners are attached after
            // show, so clicking one opens the browser without closing the notice; only the neutral
            // button dismisses it.
            if (!butaurl.isEmpty()){
                gga.setNegativeButton(butatext, null);
            }

            if (!butburl.isEmpty()){
                gga.setPositiveButton(butbtext, null);
            }

            gga.setNeutralButton("知道了", null);

            // 创建并显示对话框
            AlertDialog ggts = gga.create();
            ggts.setCanceledOnTouchOutside(false);
            ggts.show();

            if (!butaurl.isEmpty()){
                // 获取对话框上的按钮控件
                Button NegativeButton = ggts.getButton(DialogInterface.BUTTON_NEGATIVE);
                NegativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openBrowser(context,butaurl); //打开浏览器

                    }
                });
            }
            if (!butburl.isEmpty()){
                // 获取对话框上的按钮控件
                Button PositiveButton = ggts.getButton(DialogInterface.BUTTON_POSITIVE);
                PositiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openBrowser(context,butburl); //打开浏览器
                    }
                });
            }

        }if (!latestVersion.isEmpty()){ //获取到App信息时才提示升级
            // Reached after a notice dialog is shown; the update prompt is then shown on top of it
            // when app info was loaded.
            checkUpdate();
        }
    }



    private static void checkUpdate() { //对比版本号并提示升级
        if ( latestVersion.isEmpty() ){ //最新版本号为空，End;
            return; //结束此子程序
        }
        // Plain inequality, so "1.0" against "1.0.3" prompts, and so would a server version lower
        // than the local one.
        if (!versionName.equals(latestVersion)){ //最新版本不同于当前版本时提示升级
            // 创建一个AlertDialog.Builder对象并传入上下文
            AlertDialog.Builder gga = new AlertDialog.Builder(context);
            // 设置对话框的标题和消息文本
            gga.setTitle("版本更新").setMessage(updateMessage);
            gga.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    //使用浏览器下载更新
                    try {
                        // Opens the download link and exits the process right after, so the update
                        // is done outside the app.
                        openBrowser(context,updateUrl); //打开浏览器
                        dialog.dismiss();
                        //退出程序
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // For a forced update only the update action remains, and touching outside is disabled
            // below.
            if (!forceUpdate.equals("yes")){
                gga.setNegativeButton("下次再说", null); //不是强制更新，加显示下次再说按钮
            }



            // 创建并显示对话框
            AlertDialog gxts = gga.create();
            gxts.setCanceledOnTouchOutside(false);
            gxts.show();
        }
    }

    public static void openBrowser(Context context, String url) { //打开指定url
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // When some app can handle the link the user picks one from a chooser; otherwise the
            // plain intent is started, and any exception it throws becomes the toast below.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), "打开浏览器异常：" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void SendMessage(int msg, String val){ //页面主消息发送子程序。
        message = new Message();
        message.what = msg;
        message.obj = val;
        handler.sendMessage(message);
    }

    /**
     * Network I/O runs on a new thread, but join makes the caller wait, so the call is
     * synchronous; the reply reaches the program only as a message handled later on the handler's
     * thread.
     */
    public static void strpost(final String val){
        //创建子线程并启动
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The host can be replaced by the yz.host system property and must end with "/"
                // because api.php is appended directly.
                post(System.getProperty("yz.host", host) + "api.php",val); //向服务器接口发送指定值。

            }
        });
        thread.start(); //提交启动子线程
        try {
            // If the wait is interrupted the method returns while the request may still be
            // running.
            thread.join(); //让子线程同步完成。
        } catch (InterruptedException e) {}
    }

    public static String post(String url1, String data) { //向服务器发送POST请求，结果交主消息子程序处理

        try {
            URL url = new URL(url1);
            HttpURLConnection Connection = (HttpURLConnection) url.openConnection();
            Connection.setRequestMethod("POST");
            Connection.setConnectTimeout(10000);
            Connection.setReadTimeout(10000);
            Connection.setDoInput(true);
            Connection.setDoOutput(true);
            Connection.setUseCaches(false);

            Connection.connect();
            DataOutputStream dos = new DataOutputStream(Connection.getOutputStream());
            // The body is the already-built form string, sent as is in the platform default
            // charset.
            dos.write(data.getBytes());
            dos.flush();
            dos.close(); //提交数据

            int responseCode = Connection.getResponseCode();
            // The HTTP status becomes message.what: 200 goes to the reply branches keyed by arg1,
            // any other code to the handler's default toast.
            message.what = responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = Connection.getInputStream();
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int len = -1;
                while ((len = inputStream.read(bytes)) != -1) { //读取返回内容
                    arrayOutputStream.write(bytes, 0, len);
                    arrayOutputStream.flush();
                }
                inputStream.close(); //关闭返回内容
                String s = arrayOutputStream.toString(); //获取服务器返回的内容，用于交主消息子程序预处理
                message.obj = s;
                handler.sendMessage(message);
                return s;
            } else {
                Connection.disconnect(); //断开连接
                message.obj = "Error:错误号 - " + responseCode;
                handler.sendMessage(message);
                return "Error:错误号 - " + responseCode;
            }
        } catch (Exception e) {            // 处理异常，如网络问题
            // Connection and I/O failures use what -1, which the handler answers with a toast and
            // the notice dialog, whatever arg1 the request carried.
            message.what = -1;
            message.obj = e.toString();
            handler.sendMessage(message);
            err = e.toString(); //备份到异常错误变量，给公告变量用。
            return "错误：" + e.toString();
        }

    }

    /**
     * Overwrites the named private app file with the text; errors are only printed and not
     * reported to the caller.
     */
    private static void setini(String name, String inputText){
        BufferedWriter bufferedWriter = null;
        try {
            //创建 FileOutputStream对象
            FileOutputStream fileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            //创建 BufferedWriter 对象
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            //将指定文本写入文件中
            bufferedWriter.write(inputText);
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                //关闭 BufferedWriter 对象
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Returns the file's lines joined with no separator, or an empty string when the file is
     * missing or unreadable, which callers read as no saved value.
     */
    private static String getini(String name){

        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            //创建 FileInputStream 对象
            FileInputStream fileInputStream = context.openFileInput(name);
            //创建 BufferedReader 对象，读取文件中的文本
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                //关闭 BufferedReader 对象
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                System.out.println(e);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Reuses one Toast, so a new tip replaces the text of one still showing instead of queueing
     * behind it.
     */
    public static void tips(String val){ //屏幕最底部，弹出指定内容
        if (mtoast == null) {
            mtoast = Toast.makeText(context,val,Toast.LENGTH_LONG);//如果空时，创建一个
        } else {
            mtoast.setText(val);
        }
        mtoast.show();//显示
    }

    /**
     * Ticks once a second on timerHandler; if dqgb is not "dqgb" the timer just stops at expiry.
     * mCount is never reset, and syms 0 ends on the first tick.
     */
    private static Runnable mCounter = new Runnable() { //倒计时代码
        public void run() {
            mCount++;
            if (mCount >= syms) { // 如果达到了剩余秒数
                // 处理到期代码
                if (dqgb.equals("dqgb")){ //如果时间到，直接关闭程序
                    System.exit(0);
                }
            } else {
                // 再次延迟1秒后执行
                timerHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits, or
     * "null" if the digest cannot be computed.
     */
    private static String toHexString (String val){
        String output = "null";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(val.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hexStr = Integer.toHexString(b & 0xFF);
                // Pads single-digit bytes, e.g. 0x0A gives "a" and becomes "0a", keeping two
                // digits per byte.
                if (hexStr.length() == 1) {
                    hexStr = "0" + hexStr;
                }
                sb.append(hexStr);
            }
            output = sb.toString();
        } catch (Exception ex) {
        }
        return output;
    }

    /**
     * Hashes a random double joined with the device id and keeps hex characters 1 through 15,
     * giving a 15-character id that differs on each load.
     */
    private static String getuuid(){ //获取随机uuid
        try {
            String result = toHexString(Math.random() + getDeviceId());
            return result.substring(1,16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "null";
    }

    private static String getDeviceId (){ //获取设备编码
        try {
            Log.d("xxxxx",getDeviceInfo());
            // A cached id longer than five characters is reused; otherwise the MD5 of the Build
            // fields is computed and saved, so the id stays stable while the file exists.
            String j = getini("uuid.txt");
            if ( j.length() > 5 ){
                return j;
            }
            String result = getDeviceInfo();
            result = toHexString(result);
            setini("uuid.txt",result);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "null";
    }

    /**
     * Sends an apk_z report with c6=1 and reschedules itself; the default 30 minutes gives 30 *
     * 60000 = 1800000 ms, and heartbeatMinutes is read on every run, so a later app info reply
     * changes the next delay.
     */
    private static Runnable heartbeatTask = new Runnable() {
        public void run() {
            message = new Message();
            message.arg1 = 4;
            strpost("name=apk_z&c1=" + appId + "&c2=" + user + "&c4=" + uuid + "&c6=1");
            timerHandler.postDelayed(this, heartbeatMinutes * 60000);
        }
    };

    /**
     * Joins Build constants with no separator; the result is used only hashed, as the device id.
     */
    public static String getDeviceInfo() { //启动码规则
        String bui = "";
        //取手机中信息
        bui = Build.DISPLAY + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.BOARD + Build.HOST + Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER;
        return bui;
    }




    /**
     * Shared by callers and post: callers replace it and set arg1, post sets what and obj and
     * sends it, so two requests must not overlap.
     */
    private static Message message;
    static {
        // Built in the static initialiser with the default constructor, so the class must first be
        // loaded on a thread with a Looper, normally the main thread, where every reply is then
        // handled.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case -1:
                        //处理异常
                        Toast.makeText(context, "异常：" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        gglog();
                    break;
                    case 200:
                        Log.d("消息值：",msg.obj.toString()); //服务端返回的内容
                        try{ //服务器返回响应这里进行处理
                            if (msg.arg1 == 0){ //App信息
                                if (msg.obj == null){
                                    Toast.makeText(context, "获取公告信息失败。", Toast.LENGTH_SHORT).show();
                                }else{
                                    // Fields are separated by the literal <|>, so
                                    // "1.1<|>text<|>url<|>info<|>no" yields five parts and is
                                    // accepted; String.split drops trailing empty fields, so empty
                                    // trailing values shorten the array and can skip the optional
                                    // checks.
                                    String[] strz = msg.obj.toString().split("\\<\\|\\>");
                                    if (strz.length > 4){
                                        latestVersion = strz[0]; //参数1 - 最新版本号
                                        noticeContent = strz[1]; //参数2 - 公告内容
                                        updateUrl = strz[2]; //参数3 - 下载更新链接
                                        updateMessage = strz[3]; //参数4 - 升级信息
                                        forceUpdate = strz[4]; //参数5 是否必须更新
                                        if (strz.length > 5 && strz[5].length() > 0){
                                            // A non-numeric interval throws and is caught below,
                                            // skipping the remaining fields and gglog for this
                                            // reply.
                                            heartbeatMinutes = Integer.parseInt(strz[5]); //参数6 心跳间隔，单位分钟
                                            // E.g. a server value of 5 is raised to 15, giving a
                                            // 900000 ms heartbeat delay.
                                            if (heartbeatMinutes < 15){ //客户端心跳最低15分钟
                                                heartbeatMinutes = 15; //限制手机客户端的心跳
                                            }
                                        }
                                        if (strz.length > 9){ //参数7-10（第7、8、9、10个参数）
                                            if ( !strz[6].isEmpty() && !strz[7].isEmpty() ){ //参数7-8,额外按钮a文字和链接
                                                butatext = strz[6];
                                                butaurl = strz[7];
                                            }
                                            if ( !strz[8].isEmpty() && !strz[9].isEmpty() ){ //参数9-10，额外按钮b文字和链接
                                                butbtext = strz[8];
                                                butburl = strz[9];
                                            }
                                        }
                                        if (strz.length > 10 && strz[10].equals("0")){ //第11个参数增加按钮粘贴
                                            setntbut();
                                        }
                                        // The unbind button stays visible only when field 12 is
                                        // exactly "yes" or absent.
                                        if (strz.length > 11 && !strz[11].equals("yes")){ //参数12不为yes时隐藏解绑按钮
                                            hideNegativeButton();
                                        }
                                    }
                                }
                                gglog(); //弹窗公告
                            }else if(msg.arg1 == 1){ //卡密登录
                                // A reply with at least three parts counts as success, with part 0
                                // the remaining seconds and part 1 the expiry text; anything else
                                // is shown as an error message.
                                String[] strz = msg.obj.toString().split("\\<\\|\\>");
                                if (strz.length > 2){
                                    //设置剩余时间
                                    syms = Integer.parseInt(strz[0]);
                                    // 启动定时器
                                    timerHandler.post(mCounter);

                                    if (dlts.equals("dlts")){
                                        tips("到期时间："+ strz[1]);
                                    }

                                    loggedIn = true;
                                    //关闭登录弹窗
                                    dialog.dismiss();

                                    setini("ycuuid.txt",uuid); //保存本次uuid

                                    message = new Message();
                                    message.arg1 = 4;
                                    // Reports the new uuid with the previous run's savedUuid and
                                    // c6=0; this blocks the handler thread until sent, and its
                                    // numeric reply in the arg1 4 branch decides whether the
                                    // heartbeat starts.
                                    strpost("name=apk_z&c1=" + appId + "&c2=" + user + "&c4=" + uuid + "&c5=" + savedUuid + "&c6=0");

                                }else{ //登录失败，重新显示登录框并提示
                                    // Re-showing rebinds the buttons so the user can correct the
                                    // card and try again.
                                    showLoginDialog();
                                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }else if(msg.arg1 == 2){ //登录解绑
                                //提示服务器返回的结果
                                Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            }else if(msg.arg1 == 3){ //开始试用
                                String[] strz = msg.obj.toString().split("\\<\\|\\>");
                                // Trial replies use the other order: part 0 is the remaining trial
                                // count, part 1 the seconds, e.g. 1800 shows 30 minutes; this path
                                // neither sets loggedIn nor sends an apk_z report.
                                if (strz.length > 2){
                                    //设置剩余时间
                                    syms = Integer.parseInt(strz[1]);
                                    // 启动定时器
                                    timerHandler.post(mCounter);

                                    tips("开始试用，剩余次数："+ strz[0] + " 剩余时间：" + syms / 60 + "分钟");

                                    //关闭登录弹窗
                                    dialog.dismiss();
                                }else{ //提示错误，不关闭登录框
                                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }else if(msg.arg1 == 4){ //认证&心跳
                                // Only replies of 1 to 10 characters are parsed; non-numeric text
                                // throws and is caught below with no action.
                                if (msg.obj.toString().length() < 1){ //空，不做任何应答
                                    return;
                                }
                                if (msg.obj.toString().length() > 10){ //超长，不做任何应答
                                    return;
                                }
                                Integer xxz = Integer.parseInt(msg.obj.toString());
                                if (xxz == 1) { //整数等于1就表示正常。
                                    //启动心跳
                                    if (!heartbeatStarted) {
                                        timerHandler.post(heartbeatTask);
                                        heartbeatStarted = true;
                                    }

                                    return; //正常，结束处理
                                }else if (!dqgb.equals("dqgb") && xxz == -2){
                                    return; //免退出（参数6为非dqgb的状态）
                                }
                                // Zero or negative results report c6=2, clear the saved uuid so
                                // the next run sends none, then end the process.
                                if (xxz < 1){
                                    //认证失败：上报、清除保存的uuid后退出程序
                                    message = new Message();
                                    message.arg1 = 4;
                                    strpost("name=apk_z&c1=" + appId + "&c2=" + user + "&c4=" + uuid + "&c6=2"); //post未登录uuid内容
                                    setini("ycuuid.txt","");
                                    System.exit(0); //退出程序
                                }
                            }

                        }catch (Exception e){
                            //处理返回内容出错
                            e.printStackTrace();
                        }
                    break;
                    default: //默认提示标识
                        // Non-200 codes arrive here with the error text that post put in obj.
                        Toast.makeText(context, "错误号：" + msg.what + "\n" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
