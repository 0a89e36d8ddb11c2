/*
 * Starts the remotely configured dialog, taking its config URL from the mx.config system property
 * or a fallback.
 */
package Alpaca.diy_Mx;

import android.app.Activity;

import com.mx.peldetra.task.MxDialog;

public class ApiHelper {

    /**
     * 显示一个可连接到线上的弹窗，其弹窗配置根据线上的json数据转化得来
     */
    public static void ShowOnline(Activity ctx){
        MxDialog.init(ctx,System.getProperty("mx.config", "https://www.baidu.com"));
    }

}
