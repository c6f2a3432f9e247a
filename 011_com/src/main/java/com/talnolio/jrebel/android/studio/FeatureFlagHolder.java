package com.talnolio.jrebel.android.studio;

public class FeatureFlagHolder {
    public final NamedFlag flag;

    public FeatureFlagHolder(NamedFlag flag) {
        this.flag = flag;
    }
}
