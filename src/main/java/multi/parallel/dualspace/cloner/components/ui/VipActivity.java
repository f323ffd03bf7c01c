package multi.parallel.dualspace.cloner.components.ui;

import android.app.Activity;
import android.os.Bundle;

import multi.parallel.dualspace.cloner.R;

/**
 * The VIP offer; extra "from" tells which screen opened it. It only closes: this code has no
 * purchase.
 */
public class VipActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_activity);
        findViewById(R.id.btn_vip_close).setOnClickListener(v -> finish());
    }
}
