package com.talvatia.pay.pdp.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;

/**
 * 排队屏主页：显示门店的排队队列，顾客按就餐人数取号并打印排队小票。
 */
public final class PDPMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_main);
        TextView poweredBy = findViewById(R.id.powered_by);
        poweredBy.setText(getString(R.string.pdp_powered_by, "1.0.1", ""));
    }

    @Override
    protected boolean blockBackKey() {
        return true;
    }
}
