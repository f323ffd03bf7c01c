package rm.aa.adremover;

import OooO00o.HiddenString;

import OooO0OO.BlockedActivityCloser;

import OooO0Oo.BlockedActivities;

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
        if (BlockedActivities.instance == null) {
            synchronized (BlockedActivities.class) {
                if (BlockedActivities.instance == null) {
                    BlockedActivities.instance = new BlockedActivities();
                }
            }
        }
        BlockedActivities instance = BlockedActivities.instance;
        JSONArray activityNames;
        try {
            InputStream open = getAssets().open(HiddenString.reveal("", ""));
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
                readLine = HiddenString.reveal(stringBuffer.toString(), HiddenString.reveal("", ""));
                activityNames = new JSONArray(readLine);
                for (int i = 0; i < activityNames.length(); i++) {
                    instance.classNames.add(activityNames.getString(i));
                }
            }
        } catch (Exception e) {
            String tag = HiddenString.reveal("", "");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(HiddenString.reveal("", ""));
            stringBuilder.append(e);
            Log.w(tag, stringBuilder.toString());
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new BlockedActivityCloser());
    }
}
