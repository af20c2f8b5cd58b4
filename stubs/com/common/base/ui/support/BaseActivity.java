/*
 * Stand-in for com.common.base.ui.support.BaseActivity (a base library not served here): an
 * AppCompatActivity with RxLifecycle's lifecycle binding, which is all that its subclasses use.
 */
package com.common.base.ui.support;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

/**
 * Base activity: subscriptions composed with bindToLifecycle() or lifecycleTransformer() end at
 * the lifecycle event that matches the one they were made in.
 */
public class BaseActivity extends RxAppCompatActivity {

    /**
     * The same transformer as bindToLifecycle().
     */
    public final <T> LifecycleTransformer<T> lifecycleTransformer() {
        return bindToLifecycle();
    }
}
