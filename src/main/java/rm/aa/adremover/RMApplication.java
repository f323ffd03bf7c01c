package rm.aa.adremover;

import OooO00o.OooO00o_2;

import OooO0Oo.OooO0O0;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import multi.parallel.dualspace.cloner.DualApp;

import org.json.JSONArray;

public class RMApplication extends DualApp {

    @Override
    public final void onCreate() {
        super.onCreate();
        if (OooO0O0.OooO0O0 == null) {
            synchronized (OooO0O0.class) {
                if (OooO0O0.OooO0O0 == null) {
                    OooO0O0.OooO0O0 = new OooO0O0();
                }
            }
        }
        OooO0O0 instance = OooO0O0.OooO0O0;
        instance.getClass();
        JSONArray jSONArray;
        try {
            InputStream open = getAssets().open(OooO00o_2.OooO0O0("", ""));
            StringBuffer stringBuffer = new StringBuffer();
            String readLine;
            if (open != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open));
                while (true) {
                    readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    stringBuffer.append(readLine);
                }
                open.close();
            }
            if (!TextUtils.isEmpty(stringBuffer.toString())) {
                // The asset content is encoded; decode it before parsing as a JSON array.
                readLine = OooO00o_2.OooO0O0(stringBuffer.toString(), OooO00o_2.OooO0O0("", ""));
                jSONArray = new JSONArray(readLine);
                for (int i = 0; i < jSONArray.length(); i++) {
                    instance.OooO00o.add(jSONArray.getString(i));
                }
            }
        } catch (Exception e) {
            String tag = OooO00o_2.OooO0O0("", "");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(OooO00o_2.OooO0O0("", ""));
            stringBuilder.append(e);
            Log.w(tag, stringBuilder.toString());
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new OooO0OO.OooO00o_2());
    }
}
