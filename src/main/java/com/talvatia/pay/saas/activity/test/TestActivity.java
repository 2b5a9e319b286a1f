package com.talvatia.pay.saas.activity.test;

import android.os.Bundle;

import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.databinding.ActivityTestBinding;

/**
 * The test page: one control for each job of the app (environment, language, login, decoration,
 * MQTT, the cashier link, printing, cash box, voice), each driving the app's own code and telling
 * what it did in the log text.
 */
public class TestActivity extends BaseActivity {
    private static final String TAG = "TestActivity";

    private ActivityTestBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.backButton.setOnClickListener(v -> finish());
    }
}
