package com.privito.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's example app: one screen with a container, using the SDK's public API and logging every callback.
 */
public class ExampleActivity extends Activity {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    public static void log(String event) {
        System.out.println("[app] " + event);
        events.add(event);
    }
}
