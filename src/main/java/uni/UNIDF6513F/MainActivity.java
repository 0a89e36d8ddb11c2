/*
 * Launcher Activity whose onCreate starts local's card login first, then ApiHelper's online config
 * dialog.
 */
package uni.UNIDF6513F;

import android.app.Activity;
import android.os.Bundle;

import Alpaca.diy_Mx.ApiHelper;
import yz.local;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        local.load(this); //卡密登录
        ApiHelper.ShowOnline(this); //线上配置弹窗
    }
}
